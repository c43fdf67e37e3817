package unnamed;

import LorviTro.Ad;

import app.view.element.Downloader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Fetches the image of an image ad from its own thread and hands it to the ad. After cancel or a
 * failure the ad is left alone, and the ad's own 10 second check dismisses it.
 */
public final class AdLoader extends Thread {
    private Ad ad;
    private Canvas canvas;
    private String url;
    private String userAgent;
    private boolean cancelled;

    public AdLoader(Ad ad, Canvas canvas, String url, String userAgent) {
        this.ad = ad;
        this.canvas = canvas;
        this.url = url;
        this.userAgent = userAgent;
        ad.loadRequested = true;
    }

    /** Makes the running load drop its result. */
    public final void cancel() {
        cancelled = true;
    }

    public final void run() {
        byte[] data = Downloader.fetch(url, null, userAgent);
        try {
            if (data != null && !cancelled) {
                ad.setImage(Image.createImage(data, 0, data.length));
                ad.imageReady = true;
                canvas.repaint();
            }
        } catch (Exception e) {
        }
    }
}
