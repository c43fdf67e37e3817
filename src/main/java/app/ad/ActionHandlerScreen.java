/*
 * Delegates drawing, layout and input to an inner renderer that the MIDlet creates for the page
 * name, and adds only the key-to-action step on top. addItem must run before pointerPressed,
 * because that call is what sets the view.
 */
package app.ad;

import app.display.DomUtil;
import app.display.Renderer;
import app.xml.dom.AppHost;

import javax.microedition.lcdui.Graphics;

/**
 * The action handler page: draws its view through the design page, and a key press runs the
 * view's ACTION whose key attribute is that key code.
 */
public final class ActionHandlerScreen implements Renderer {
    private Renderer design = DomUtil.createRenderer("pharo.design");
    private AppHost view;

    public final void addItem(int activationKey, int targetKey, AppHost view, boolean consumeKeys) {
        this.view = view;
        design.addItem(activationKey, targetKey, view, consumeKeys);
    }

    /**
     * The inner renderer sees the key first. Then ACTION children are read by 1-based index until
     * select returns null, and each one whose key attribute equals the decimal key code runs, so
     * two ACTIONs with key "-6" both run on the left softkey.
     */
    public final void pointerPressed(int keyCode, int gameAction) {
        design.pointerPressed(keyCode, gameAction);
        AppHost action;
        for (int i = 1; (action = view.select("ACTION", new int[] { i })) != null; i++) {
            if (String.valueOf(keyCode).equals(DomUtil.getAttribute(action, "key"))) {
                DomUtil.runAction(action);
            }
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        design.setBounds(x, y, width, height);
    }

    public final void setPosition(int x, int y) {
        design.setPosition(x, y);
    }

    public final void render(Graphics g) {
        design.render(g);
    }

    public final void pointerReleased(int x, int y) {
        design.pointerReleased(x, y);
    }

    public final void setActive(boolean active) {
        design.setActive(active);
    }

    public final void update() {
        design.update();
    }
}
