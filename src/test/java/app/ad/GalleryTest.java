/*
 * Tests the gallery in the emulator by sampling the colours of single pixels in painted frames. It
 * covers the icon strip's wrap-around, the picture, strip and panel animations, the cached frame
 * animation and the broken picture. It also checks a GalleryScreen with no items and Downloader's
 * progress and failure reports.
 */
package app.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.display.DomUtil;
import app.display.Emulator;
import app.view.element.Downloader;
import app.view.element.Screen;
import app.view.element.UiFactory;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GalleryTest {
    private static final int BACKGROUND = 0x101010, ICON1 = 0x20A040, ICON2 = 0xE0E0E0, ICON3 = 0xA0A020,
            PICTURE = 0x4080C0, FRAME1 = 0xC04040, FRAME2 = 0x40C040, BROKEN = 0x802020;

    private static void waitForPixel(int x, int y, int color) throws Exception {
        // Paints a new frame on each poll until the pixel matches, failing after 30 s.
        Emulator.waitFor(() -> Emulator.pixel(x, y) == color);
    }

    @Test
    public void iconsPicturesFramesAndBrokenPicture() throws Exception {
        Emulator.start();
        Emulator.open(2);
        assertEquals(ICON1, Emulator.pixel(88, 24));
        Emulator.pressAction(Canvas.RIGHT);
        assertEquals(ICON2, Emulator.pixel(88, 24));
        Emulator.pressAction(Canvas.RIGHT);
        assertEquals(ICON3, Emulator.pixel(88, 24));
        Emulator.pressAction(Canvas.RIGHT);
        // RIGHT on the third icon wraps back to the first.
        assertEquals(ICON1, Emulator.pixel(88, 24));

        // The picture slides in, the strip retracts, and the description panel rises and falls.
        Emulator.press(DomUtil.KEY_SELECT);
        waitForPixel(88, 60, PICTURE);
        waitForPixel(88, 24, BACKGROUND);
        waitForPixel(88, 196, Screen.panelFill);
        // Waiting for the fill first and only then for the background proves that the panel rose
        // before it fell.
        waitForPixel(88, 196, BACKGROUND);
        // Shown again, the strip retracts after 5 s without keys.
        Emulator.pressAction(Canvas.DOWN);
        assertEquals(ICON1, Emulator.pixel(88, 24));
        long shown = System.currentTimeMillis();
        waitForPixel(88, 24, BACKGROUND);
        // The time counts from when the DOWN press returned, so at least 5000 ms must pass before
        // the strip is gone.
        assertTrue(System.currentTimeMillis() - shown >= 5000);

        // The frames animate back and forth from the record store; FIRE stops them at the first.
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        // Entry 3 of gallery_cache appearing shows that the frames have reached the record store.
        Emulator.waitFor(() -> DomUtil.loadCacheEntry("gallery_cache", 3) != null);
        waitForPixel(88, 110, FRAME2);
        waitForPixel(88, 110, FRAME1);
        waitForPixel(88, 24, BACKGROUND);
        Emulator.pressAction(Canvas.FIRE);
        Thread.sleep(2000);
        // After a 2 s settle, ten samples about 100 ms apart must all show FRAME1, so the
        // animation has stopped.
        for (int i = 0; i < 10; i++, Thread.sleep(100)) {
            assertEquals(FRAME1, Emulator.pixel(88, 110));
        }

        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        waitForPixel(88, 110, BROKEN);
    }

    @Test
    public void galleryWithoutItemsShowsTheBrokenPicture() throws Exception {
        Emulator.start();
        Emulator.open(6);
        GalleryScreen gallery = new GalleryScreen();
        // The screen is driven by hand in view 6, with update and render into a frame of its own
        // on each poll.
        gallery.addItem(DomUtil.currentScreenId(), 0, UiFactory.host(), false);
        gallery.pointerPressed(0, Canvas.FIRE);
        Image frame = Image.createImage(DomUtil.screenWidth, DomUtil.screenHeight);
        Emulator.waitFor(() -> {
            gallery.update();
            gallery.render(frame.getGraphics());
            return Emulator.pixel(frame, 88, 110) == BROKEN;
        });
    }

    /** Keeps what the downloader reports. */
    private static final class Listener implements Screen {
        /**
         * Progress percents in the order reported; status stays 0 unless onLoadFinished is called.
         */
        Vector<Integer> progress = new Vector<Integer>();
        int status;

        public void onProgress(int percent) {
            progress.add(percent);
        }

        public void onLoadFinished(int status) {
            this.status = status;
        }
    }

    @Test
    public void downloaderReportsProgressAndFailures() throws Exception {
        Emulator.start();
        byte[] big = new byte[5000];
        // Every char is U+0000, which UTF-8 writes as one zero byte, so the served body equals
        // big.
        Emulator.answer("big", new String(big, "ISO-8859-1"));
        Listener listener = new Listener();
        assertArrayEquals(big, Downloader.fetch("http://pics.example.com/big", listener));
        assertTrue(listener.progress.size() > 2);
        for (int i = 1; i < listener.progress.size(); i++) {
            // With 512-byte reads the reports would be 10, 20, 30, 40, 51, 61, 71, 81, 92; the
            // read reaching 5000 is not reported, and 100 comes last.
            assertTrue(listener.progress.get(i) > listener.progress.get(i - 1));
        }
        assertEquals(100, (int) listener.progress.lastElement());
        assertEquals(0, listener.status);

        listener = new Listener();
        assertNull(Downloader.fetch("http://pics.example.com/none", listener));
        assertEquals(404, listener.status);
        // A failed fetch reports the status, 404 here, and no progress.
        assertTrue(listener.progress.isEmpty());
        assertNull(Downloader.fetch("http://pics.example.com/none", null));
    }
}
