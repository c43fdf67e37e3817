/*
 * Full-screen canvas that hosts the DomUtil engine: the constructor creates the engine's render
 * and input locks and seeds the shared Random, showNotify starts the engine on first display and
 * hideNotify stops it. Key presses and releases reach engine.handleKey under inputLock, but only
 * while the engine is running, holds focus and is not busy. paint centres the screenWidth by
 * screenHeight app area in the device canvas, draws either the splash or the engine layers, then
 * paints the leftover margins black.
 */
package app.display;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Full-screen canvas that draws the DomUtil engine and forwards key input to it. */
final class DisplayCanvas extends Canvas {
    private final DomUtil engine;

    /** Creates the canvas, the engine's locks and the shared random generator. */
    public DisplayCanvas(DomUtil engine) {
        this.engine = engine;
        // The locks are created here, before any key or paint callback can take them.
        engine.renderLock = new Object();
        engine.inputLock = new Object();
        DomUtil.rng = new Random();
        // Seeded with the current time so that each run gets a different sequence.
        DomUtil.rng.setSeed(System.currentTimeMillis());
    }

    /** Starts the engine when the canvas first becomes visible. */
    public final void showNotify() {
        // The engine is started only while getScreenState returns null; once it returns a value,
        // later showNotify calls leave the engine alone.
        if (DomUtil.getScreenState(engine) == null) {
            setFullScreenMode(true);
            DomUtil.startEngine(engine);
            System.out.println("PHARO DISPLAY: " + DomUtil.screenWidth
                    + "x" + DomUtil.screenHeight);
            System.out.println("  device size: " + getWidth() + "x"
                    + getHeight());
            System.out.println("PHARO BUILD: " + DomUtil.buildTag);
        }
    }

    /** Forwards a key press to the engine when it is running, focused and not busy. */
    public final void keyPressed(int keyCode) {
        if (!DomUtil.running) {
            return;
        }
        // Keys are dropped while another component holds focus.
        if (DomUtil.focusId != DomUtil.engineId) {
            return;
        }
        if (DomUtil.isBusy()) {
            return;
        }
        // inputLock keeps key handling apart from any other code holding the same lock.
        synchronized (engine.inputLock) {
            engine.handleKey(true, keyCode);
        }
    }

    /** Forwards a key release to the engine when it is running, focused and not busy. */
    public final void keyReleased(int keyCode) {
        if (!DomUtil.running) {
            return;
        }
        if (DomUtil.focusId != DomUtil.engineId) {
            return;
        }
        if (DomUtil.isBusy()) {
            return;
        }
        synchronized (engine.inputLock) {
            engine.handleKey(false, keyCode);
        }
    }

    /** Requests a repaint and flushes LCDUI repaint work immediately. */
    public final void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint has finished; holding renderLock during
        // that wait keeps other holders of the lock out.
        synchronized (engine.renderLock) {
            serviceRepaints();
        }
    }

    /** Draws the current DomUtil view and fills any device-resolution padding outside the app bounds. */
    public final void paint(Graphics graphics) {
        int deviceOffsetX;
        int deviceOffsetY;
        synchronized (graphics) {
            // Each offset is half the unused device space. On a 240-wide canvas with a 176-wide
            // app, drawing shifts right by 32.
            if (DomUtil.screenWidth < getWidth()) {
                graphics.translate((getWidth() - DomUtil.screenWidth) >> 1, 0);
            }
            if (DomUtil.screenHeight < getHeight()) {
                graphics.translate(0, (getHeight() - DomUtil.screenHeight) >> 1);
            }

            // The splash takes priority over everything else and is drawn centred on a fillColor
            // background.
            if (DomUtil.splash != null) {
                graphics.setColor(DomUtil.fillColor);
                graphics.fillRect(0, 0, DomUtil.screenWidth, DomUtil.screenHeight);
                graphics.drawImage(DomUtil.splash, DomUtil.screenWidth >> 1,
                        DomUtil.screenHeight >> 1, Graphics.VCENTER + Graphics.HCENTER);
                if (DomUtil.splashOverlay != null) {
                    graphics.drawImage(DomUtil.splashOverlay,
                            DomUtil.screenWidth >> 1, DomUtil.screenHeight >> 1,
                            Graphics.VCENTER + Graphics.HCENTER);
                }
            } else if (DomUtil.loaded) {
                // The clip keeps engine drawing inside the app area, and the four frameTargets
                // vectors are emptied before each frame is drawn.
                graphics.setClip(0, 0, DomUtil.screenWidth, DomUtil.screenHeight);
                DomUtil.frameTargetsA.removeAllElements();
                DomUtil.frameTargetsB.removeAllElements();
                DomUtil.frameTargetsC.removeAllElements();
                DomUtil.frameTargetsD.removeAllElements();
                engine.drawBackground(graphics);

                // Layer order: background, then menu, then overlay, then the engine's own render
                // on top while running.
                if (DomUtil.showMenu) {
                    DomUtil.drawMenu(graphics);
                }
                if (DomUtil.showOverlay) {
                    DomUtil.drawOverlay(graphics);
                }
                if (DomUtil.running) {
                    engine.render(graphics);
                }
            }
            // The margins: the translation is undone, the clip is widened to the whole canvas, and
            // the strips on either side of the app area are filled black. With offset 32 on a
            // 240-wide canvas and a 176-wide app, the strips cover x 0 to 31 and x 208 to 239.
            graphics.setColor(0, 0, 0);
            if (DomUtil.screenWidth < getWidth()) {
                deviceOffsetX = (getWidth() - DomUtil.screenWidth) >> 1;
                graphics.translate(-deviceOffsetX, 0);
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.fillRect(0, 0, deviceOffsetX, getHeight());
                graphics.fillRect(DomUtil.screenWidth + deviceOffsetX, 0,
                        getWidth() - DomUtil.screenWidth - deviceOffsetX, getHeight());
            }
            if (DomUtil.screenHeight < getHeight()) {
                deviceOffsetY = (getHeight() - DomUtil.screenHeight) >> 1;
                graphics.translate(0, -deviceOffsetY);
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.fillRect(0, 0, getWidth(), deviceOffsetY);
                graphics.fillRect(0, DomUtil.screenHeight + deviceOffsetY,
                        getWidth(), getHeight() - DomUtil.screenHeight - deviceOffsetY);
            }
        }
    }

    /** Stops the engine when the canvas leaves the foreground. */
    protected final void hideNotify() {
        // The engine is stopped before the superclass callback runs.
        DomUtil.stopEngine(engine);
        super.hideNotify();
    }
}
