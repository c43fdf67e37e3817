package LorviTro;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AdLoader;
import unnamed.RefreshTask;

/**
 * Simple ad container.
 * 
 */
public class Ad {

    /* Text version of this advertisement */
    private String text;

    /* Is this ad visible? */
    private boolean visible;

    /* Border color */
    private int borderColor;

    /* Background color */
    private int backgroundColor;

    /* Is border enabled? */
    private boolean borderEnabled;

    /* Is background fill enabled? */
    private boolean backgroundEnabled;

    /* Cached canvas reference */
    private Canvas canvas;

    /* Cached graphics context */
    private Graphics graphics;

    /* Last x coordinate */
    private int x;

    /* Last y coordinate */
    private int y;

    /* Last drawn width */
    private int width;

    /* Last drawn height */
    private int height;

    /* Ad image */
    private Image image;

    /* URL where to load the image */
    private String adUrl;

    /* Image loader thread */
    private AdLoader loader;

    /* Time when image was requested */
    private long loadStartTime;

    /* The ClickID of the ad */
    public int clickId;

    /* Has a load request been made? */
    public boolean loadRequested;

    /* Has image been fully loaded? */
    public boolean imageReady;

    /** The manager responsible for this ad */
    public Injector manager;

    /* Fixed override width */
    private int fixedWidth;

    /* Padding for border and background elements: top, right, bottom, left */
    private int[] padding = { 3, 3, 3, 3 };

    /* One timer thread runs the refreshes of every ad */
    private static Timer refreshTimer = new Timer();

    /**
     * Constructor.
     * 
     * @param id    Unique click id of the ad.
     * @param image Image URL
     * @param name  Name of the ad, shown if image is missing
     */
    public Ad(int id, String image, String name) {
        clickId = id;
        adUrl = image;
        text = name;
    }

    /**
     * Get ad type.
     * 
     * @return int 1 for a text ad, 2 for an image ad
     */
    public final int getType() {
        // An empty image URL makes this a text ad (1); any other value makes it an image ad (2). A
        // null URL throws a NullPointerException here.
        return (adUrl.equals("")) ? 1 : 2;
    }

    /**
     * Get text representation of the ad. Used when displaying ad as text on
     * canvas.
     * 
     * @return String Text-based description of ad
     */
    public final String getText() {
        // paint calls getText on every repaint, so the placeholder schedules another refresh each
        // time it is drawn. Before its first paint it has no canvas to refresh.
        if (clickId == 0 && canvas != null) {
            // Loading placeholder: schedule a refresh after one second
            refreshTimer.schedule(new RefreshTask(1, canvas), 1000);
        }
        return text;
    }

    /**
     * Paint image onto canvas
     * 
     * @param c    Canvas to paint onto
     * @param g    Graphic context to use for painting
     * @param x    x coordinate
     * @param y    y coordinate
     * @param show Visibility flag (not used)
     */
    public final void paint(Canvas c, Graphics g, int x, int y, boolean show) {

        /* Store values */
        visible = true;
        // These must be stored before painting, because paintContent, getText and the loader read
        // canvas, graphics, x and y from the fields.
        canvas = c;
        graphics = g;
        this.x = x;
        this.y = y;

        /* Paint content */
        if (getType() == 2) {

            paintContent();

        } else {

            /* Fixed width? */
            width = (fixedWidth != 0) ? fixedWidth : (graphics.getClipWidth() / 2);

            /* Get text and font, and build lines */
            String text = getText();
            Font font = graphics.getFont();
            // Without a fixed width, text wraps at half the clip width: a 240-pixel clip gives
            // 120.
            int maxWidth = width;
            Vector words = new Vector();
            int length = text.length();
            for (int i = 0; i < length;) {

                /* Get a possible line */
                String line = "";
                // A lastSpaceIndex of 0 means no usable space has been seen, so characters are
                // taken regardless of width until one appears. The first word of a line is
                // therefore never split, even when it is wider than maxWidth.
                int lastSpaceIndex = 0;
                int count = 0;
                boolean overflow = false;
                for (; i < length && (lastSpaceIndex == 0
                        || font.stringWidth(line + this.text.charAt(i)) <= maxWidth); count++) {
                    // A space at position 0 of a line leaves lastSpaceIndex at 0, so it does not
                    // count as a break point.
                    if (text.charAt(i) == ' ') {
                        lastSpaceIndex = count;
                    }
                    line += text.charAt(i++);
                    if (font.stringWidth(line) > maxWidth) {
                        // An overflowing line is kept whole instead of being cut back at a space.
                        overflow = true;
                    }
                }

                /* Break the line at the last space */
                if (i < length && text.charAt(i) != ' ' && !overflow && lastSpaceIndex > 0) {
                    // Rewind i to just past the last space. Example: line "ab cd" read from 0
                    // leaves i = 5 and lastSpaceIndex = 2, so i = 5 + 2 - 5 + 1 = 3 and the next
                    // line starts at "cd".
                    i = i + lastSpaceIndex - line.length() + 1;
                    line = line.substring(0, lastSpaceIndex);
                }

                /* Add line */
                words.addElement(line);
            }

            /* Store lines in temporary array */
            String[] arr = new String[words.size()];
            for (int i = 0, l = words.size(); i < l; i++) {
                arr[i] = (String) words.elementAt(i);
            }

            /* Set height */
            height = arr.length * font.getHeight();

            /* Background */
            if (clickId != 0 && visible && backgroundEnabled) {
                // The background is filled before the text so the text stays on top. Padding order
                // is top, right, bottom, left, so a width of 120 gives a 126-pixel fill. The
                // caller's colour is restored for the text.
                int color = graphics.getColor();
                graphics.setColor(backgroundColor);
                graphics.fillRect(this.x - padding[3], this.y - padding[0], width + padding[1] + padding[3],
                        height + padding[2] + padding[0]);
                graphics.setColor(color);
            }

            /* Draw lines */
            for (int i = 0; i < arr.length; i++) {
                graphics.drawString(arr[i], this.x, this.y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        /* Draw border */
        if (clickId != 0 && (getType() != 2 || imageReady) && visible && borderEnabled) {
            // The placeholder (click id 0) and an image ad whose image has not arrived get no
            // border.
            int color = g.getColor();
            g.setColor(borderColor);
            g.drawRect(x - padding[3], y - padding[0], width + padding[1] + padding[3], height + padding[2] + padding[0]);
            g.setColor(color);
        }
    }

    /**
     * Get total width with padding included.
     * 
     * @return int Total width in pixels
     */
    public final int getTotalWidth() {
        return width + padding[0] + padding[2];
    }

    /**
     * Get total height with padding included.
     * 
     * @return int Total height in pixels
     */
    public final int getTotalHeight() {
        return height + padding[1] + padding[3];
    }

    /**
     * Set border color
     * 
     * @param color Border color
     */
    public final void setBorderColor(int color) {
        // Setting a colour also enables drawing of that element; nothing here turns it off again.
        borderEnabled = true;
        borderColor = color;
    }

    /**
     * Set background color
     * 
     * @param color Background color
     */
    public final void setBackgroundColor(int color) {
        backgroundEnabled = true;
        backgroundColor = color;
    }

    /**
     * Set fixed width
     * 
     * @param width Ad box fixed width, text wrapped if necessary
     */
    public final void setFixedWidth(int width) {
        // Zero means no fixed width, and text wraps at half the clip width.
        fixedWidth = width;
    }

    /**
     * Paint content
     */
    public final void paintContent() {
        if (!imageReady) {

            /* Loading message */
            String loading = "Please wait.. Loading..";

            /* Draw loading message */
            Font font = graphics.getFont();
            // The ad size is taken from the message so the border and total size match what is
            // drawn.
            width = font.stringWidth(loading);
            height = font.getHeight();

            /* Draw white background */
            int color = graphics.getColor();
            graphics.setColor(255, 255, 255);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(color);

            /* Draw loading text */
            graphics.drawString(loading, x, y, Graphics.TOP | Graphics.LEFT);

            /* Image not yet requested? */
            if (!loadRequested) {

                /* Start a new image loader */
                loadStartTime = System.currentTimeMillis();
                // manager must be set before this point; getAd and nextAd assign it for image ads.
                loader = new AdLoader(this, canvas, adUrl, manager.getUserAgent());
                loader.start();

                /* Schedule a refresh after 10 seconds */
                refreshTimer.schedule(new RefreshTask(2, this), 10000);

            } else {

                /* If waited too long, dismiss this ad */
                if (System.currentTimeMillis() - loadStartTime > 10000L) {
                    // This is the same 10-second limit as the refresh scheduled when loading
                    // began, so that refresh is what gets this check to run.
                    manager.dismissAd(canvas);
                }
            }

        } else {

            /* Draw white background */
            int color = graphics.getColor();
            // The white fill sits under the image, so transparent image areas show white.
            graphics.setColor(255, 255, 255);
            graphics.fillRect(x, y, image.getWidth(), image.getHeight());

            /* Draw ad image */
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

            /* Set color back to default */
            graphics.setColor(color);
        }
    }

    /**
     * Set image. Paint method uses these values for sizing.
     * 
     * @param img Image to use
     */
    public final void setImage(Image img) {
        image = img;
        // The size is taken from the image so the border matches it; a null image throws here.
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Reset and forget image request and loaded image
     */
    public final void reset() {
        // Clearing these makes the next paint request the image again. The loader is cancelled
        // only while its thread is still running.
        image = null;
        loadRequested = false;
        imageReady = false;
        if (loader != null && loader.isAlive()) {
            loader.cancel();
        }
    }
}
