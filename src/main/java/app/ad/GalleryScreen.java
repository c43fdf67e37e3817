package app.ad;

import app.display.DomUtil;
import app.display.Renderer;
import app.view.element.Downloader;
import app.view.element.ImageLoader;
import app.view.element.Screen;
import app.view.element.UiFactory;
import app.xml.dom.AppHost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen gallery driven by the application document.
 *
 * <p>The screen fetches the picture of the selected item in a worker thread.
 * When a gallery item provides multiple URLs, the pictures are treated as
 * ordered frames of a simple animation and are kept in the "gallery_cache"
 * store.</p>
 *
 * <p>The class owns both the document-backed selection strip and the optional
 * text description panel shown for the currently loaded picture.</p>
 */
public final class GalleryScreen implements Screen, Renderer, Runnable {

    /** Delegate completed after loading the backing design renderer. */
    private Renderer loadedDelegate;

    /** Screen id this gallery was loaded for; used to reject stale callbacks. */
    private int loadRequestId;

    /** Array of medium icon images. */
    private Image[] mediumIconImages;

    /** Array of medium image urls from the DOM */
    private String[] mediumImageUrls;

    /** Array of titles from the DOM*/
    private String[] titles;

    /** Array of descriptions from the DOM */
    private String[] descriptions;

    /** Array of controls from the DOM */
    private boolean[] controls;

    /** Number of gallery items in the document. */
    private int galleryCount;

    /** Currently loaded image. */
    private Image currentImage;


    /** Array of speeds from the DOM */
    private int[] speeds;

    /** Description panel currently displayed for the current item. */
    private Renderer textScreen;

    /** Current description panel offset in pixels. */
    private int textScreenOffset;

    /** Background icon drawn behind the selection strip. */
    private Image iconBackground;

    /** Index of the currently selected gallery item. */
    private int currentItemIndex;

    /** Number of visible icon cells in the selection strip. */
    private int numCellX;

    /** Left screen position of the first icon cell. */
    private int cellStartX;

    /** Top screen position of the icon row. */
    private int cellY;

    /** Worker thread used to load gallery frames. */
    private Thread imageThread;

    /** Accumulated frame count for the active image sequence. */
    private int imagesLoaded;

    /** Active frame index for the animation cycle. */
    private int currentAnimImageIndex;

    /** Timestamp of the most recent frame change. */
    private long lastAnimImage;

    /** Animation direction flag. */
    private boolean animDirection;

    /** Slide-in amount for the full screen picture. */
    private int pictureSlideDistance;

    /** Visible height of the description panel in pixels. */
    private int textHeight;

    /** Temporary pause switch for animated items with a control gesture. */
    private boolean paused;

    /** Pending resume request used when the pause gesture ends. */
    private boolean resume;

    /** Timestamp of the most recent interaction or animation activity. */
    private long lastActivity;

    /** Vertical offset of the overview strip; 0 when fully shown, negative while retracted. */
    private int stripOffset;

    /** Timestamp from which the description panel's hold time is measured. */
    private long textShownAt;

    /** Indicates whether the description panel is sliding in. */
    private boolean textAnim;

    /** Accumulated download progress percentage. */
    private int progress;

    /** Current resource part being downloaded for the active gallery item. */
    private int currentPart;

    /** Expected number of resource parts for the active gallery item. */
    private int totalParts;

    /** Index of the gallery item whose picture is being loaded. */
    private int loadingItemIndex;

    /** Lazily creates the delegate renderer used by the design view. */
    private void lazyLoadImpl() {
        if (loadedDelegate == null) {
            loadedDelegate = DomUtil.createRenderer("pharo.design");
        }
    }

    /** Sets the left soft key label for the current gallery state. */
    private void updateSoftKeys() {
        // The three labels follow two conditions: the strip shown with no download, a download
        // running, or the strip retracted with no download.
        if (imageThread == null && stripOffset == 0) {
            DomUtil.setLeftSoftKey(DomUtil.getString("str.gallery.retrieve"));
        } else if (imageThread != null) {
            DomUtil.setLeftSoftKey("");
        } else {
            DomUtil.setLeftSoftKey(DomUtil.getString("str.gallery.overview"));
        }
    }

    /**
     * Loads gallery items from the current document and resets the
     * presentation surface.
     *
     * @param requestId id of the screen being loaded
     * @param maxItems value passed through to the delegate
     * @param host document passed through to the delegate
     * @param clearExisting flag passed through to the delegate
     */
    public final void addItem(int requestId, int maxItems, AppHost host, boolean clearExisting) {
        loadRequestId = requestId;
        lazyLoadImpl();
        if (loadedDelegate != null) {
            loadedDelegate.addItem(requestId, maxItems, host, clearExisting);
        }

        textScreen = null;

        AppHost view = UiFactory.host();
        ImageLoader imageLoader = UiFactory.imageLoader();

        //DOM extract the loop with the urls, images and descriptions
        galleryCount = 0;
        mediumIconImages = null;
        mediumImageUrls = null;
        titles = null;

        if (view != null) {
            // Counts items by probing "GALLERY/ITEM" with a rising second index from 1 until the
            // host returns null. For example, three items succeed at 1, 2 and 3 and stop at 4,
            // giving 4 - 1 = 3.
            int[] indexes = {1, 1};
            while (view.select("GALLERY/ITEM", indexes) != null) {
                indexes[1]++;
            }
            galleryCount = indexes[1] - 1;
            if (galleryCount > 0) {
                mediumIconImages = new Image[galleryCount];
                mediumImageUrls = new String[galleryCount];
                titles = new String[galleryCount];
                descriptions = new String[galleryCount];
                controls = new boolean[galleryCount];
                speeds = new int[galleryCount];

                // The per-item arrays are filled only for items with an "icon" attribute; for the
                // others every entry keeps its default null, false or 0.
                for (int i = 0; i < galleryCount; i++) {
                    indexes[1] = i + 1;
                    AppHost item = view.select("GALLERY/ITEM", indexes);

                    String url = DomUtil.getAttribute(item, "icon");
                    if (url != null) {
                        // A leading "/" marks a bundled resource. Any other value is tried in the
                        // icon store first, then fetched through the image loader.
                        if (url.indexOf("/") == 0) //resource
                            mediumIconImages[i] = DomUtil.loadImage(url, false);
                        else {
                            mediumIconImages[i] = DomUtil.loadIcon(url);
                            if (mediumIconImages[i] == null)
                            	mediumIconImages[i] = (Image)imageLoader.load(url);
                        }
                        mediumImageUrls[i] = DomUtil.getAttribute(item, "src");
                        titles[i] = DomUtil.getAttribute(item, "title");
                        descriptions[i] = DomUtil.getAttribute(item, "description");

                        controls[i] = false;
                        String control = DomUtil.getAttribute(item, "control");
                        // Any attribute value containing "true" turns on the pause gesture for the
                        // item.
                        if (control != null && control.indexOf("true") > -1) {
                            controls[i] = true;
                        }

                        String speed = DomUtil.getAttribute(item, "speed");
                        // Frame delay in milliseconds. It defaults to 200 when the attribute is
                        // missing, empty or not a number.
                        speeds[i] = 200;
                        if (speed != null && speed.length() > 0) {
                            try {
                                speeds[i] = Integer.parseInt(speed);
                            } catch (Exception e) {
                                speeds[i] = 200;
                            }
                        }
                    }
                }
            }
        }
        iconBackground = DomUtil.loadImage("/gallery_iconbg.png", false);
        if (iconBackground != null) {
            int arrowPixels = DomUtil.getArrowSize();
            // Cells fit between the two arrows. For example, width 240, arrow 8 and cell 40 give
            // (240 - 16) / 40 = 5 cells, and a start of 120 - (5 * 40 >> 1) = 20.
            numCellX = (DomUtil.screenWidth -(arrowPixels << 1)) / iconBackground.getWidth();
            cellStartX = (DomUtil.screenWidth >> 1) - (numCellX * iconBackground.getWidth() >> 1);
            cellY = 4;
        }
        // Every load starts at the first item, with the strip fully shown and the idle timer
        // restarted.
        currentItemIndex = 0;
        stripOffset = 0;
        lastActivity = System.currentTimeMillis();
        updateSoftKeys();
    }

    /**
     * Passes the bounds on to the delegated design.
     *
     * @param off x offset
     * @param offY y offset
     * @param width screen width
     * @param height screen height
     */
    public final void setBounds(int off, int offY, int width, int height) {
        lazyLoadImpl();
        if (loadedDelegate != null) {
            loadedDelegate.setBounds(off, offY, width, height);
        }
    }

    /**
     * Moves the selection strip or launches item retrieval from an input event.
     *
     * @param keyCode raw key code
     * @param gameAction mapped game action when supplied by the host
     */
    public final void pointerPressed(int keyCode, int gameAction) {
        if (loadedDelegate != null) {
            loadedDelegate.pointerPressed(keyCode, gameAction);
        }

        // While the strip is retracted, the first LEFT only reveals it; the selection moves only
        // when the strip was already shown.
        if (gameAction == Canvas.LEFT) {
            if (stripOffset == 0 && currentItemIndex > 0) currentItemIndex--;
            stripOffset = 0;
            lastActivity = System.currentTimeMillis();
            updateSoftKeys();
        }

        if (gameAction == Canvas.RIGHT) {
            // RIGHT wraps from the last item back to the first. LEFT stops at the first item.
            if (stripOffset == 0) {
                if (currentItemIndex < (galleryCount-1)) {
                    currentItemIndex++;
                } else {
                    currentItemIndex = 0; //wrap around to the first element
                }
            }
            stripOffset = 0; //show the overview again
            lastActivity = System.currentTimeMillis();
            updateSoftKeys();
        }
        if (gameAction == Canvas.UP) {
            // Backdating by the 5000 ms idle limit makes the next update start retracting the
            // strip.
            lastActivity = System.currentTimeMillis()-5000;
        }
        if (gameAction == Canvas.DOWN) {
            stripOffset = 0;
            lastActivity = System.currentTimeMillis();
            updateSoftKeys();
        }
        // On an item with the control flag, FIRE while the strip is retracted pauses the
        // animation. Setting resume as well lets the animation run until it returns to the first
        // frame.
        if(galleryCount > 0 && controls[currentItemIndex] && stripOffset != 0 && gameAction == Canvas.FIRE) {
            paused = true;
            resume = true;
        } else if (gameAction == Canvas.FIRE || keyCode == DomUtil.fireKey) {
            // A download starts only while the strip is fully shown and no worker is running.
            // Otherwise FIRE just reveals the strip.
            if (stripOffset == 0 ) {
                //start image download
                if (imageThread == null) {
                    // Clears the previous picture, panel and slide state before the worker begins,
                    // so the progress text replaces the old item.
                    paused = false;
                    resume = false;
                    textScreen = null;
                    currentImage = null;
                    pictureSlideDistance = 0;
                    imageThread = new Thread(this);
                    imageThread.start();
                    updateSoftKeys();
                }
            } else {
                stripOffset = 0; //show the overview again
                lastActivity = System.currentTimeMillis();
                updateSoftKeys();
            }
        }
    }

    /** Passes the event on to the delegate design view. */
    public final void pointerReleased(int x, int y) {
        if (loadedDelegate != null) {
            loadedDelegate.pointerReleased(x, y);
        }
    }

    /** Passes the position on to the delegate design view. */
    public final void setPosition(int x, int y) {
        if (loadedDelegate != null) {
            loadedDelegate.setPosition(x, y);
        }
    }

    /** Renders the selection strip. */
    private void paintGallery(Graphics g) {
        int scroll=0;
        // A negative stripOffset shifts the whole strip up off the screen. The matching translate at
        // the end restores the origin for later drawing.
        g.translate(0,stripOffset);
        g.setColor(0);
        g.fillRect(0,0,DomUtil.screenWidth,iconBackground.getHeight()+(cellY<<1));

        g.drawImage(iconBackground, DomUtil.screenWidth >> 1, cellY, Graphics.HCENTER | Graphics.TOP);
        Image currentIcon = galleryCount > 0 ? mediumIconImages[currentItemIndex] : null;
        if (currentIcon != null) {
            g.drawImage(currentIcon, DomUtil.screenWidth >> 1, cellY + (iconBackground.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setColor(0xffffff);
        g.drawRect((DomUtil.screenWidth >> 1) - (iconBackground.getWidth() >> 1), cellY, iconBackground.getWidth(), iconBackground.getHeight());

        // left arrow
        if (currentItemIndex > 0) {
            int arrowPixels = DomUtil.getArrowSize();
            int ly = cellY + (iconBackground.getHeight() >> 1) - (arrowPixels >> 1);
            int lx = (DomUtil.screenWidth >> 1) - (iconBackground.getWidth() >> 1) - 2;
            DomUtil.drawLeftArrow(g, lx, ly, Graphics.RIGHT | Graphics.TOP);
        }
        // right arrow
        if (currentItemIndex < (galleryCount-1)) {
            int arrowPixels = DomUtil.getArrowSize();
            int rY = cellY + (iconBackground.getHeight() >> 1) - (arrowPixels >> 1);
            int rX = (DomUtil.screenWidth >> 1) + (iconBackground.getWidth() >> 1) + 2;
            DomUtil.drawRightArrow(g, rX, rY, Graphics.LEFT | Graphics.TOP);
        }

        //left overview other icons
        int displayX = (DomUtil.screenWidth >> 1) - iconBackground.getWidth() - (DomUtil.getArrowSize() << 1);
        int index = currentItemIndex - 1;
        for (int i = 0; i < numCellX >> 1; i++, index--) {
            if (index >= 0) {
                Image otherIcon = mediumIconImages[index];
                if (otherIcon != null) {
                    g.drawImage(otherIcon, displayX, cellY + (iconBackground.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    displayX -= iconBackground.getWidth();
                }
            } else
                break;
        }
        //right overview other icons
        displayX = (DomUtil.screenWidth >> 1) + iconBackground.getWidth() + (DomUtil.getArrowSize() << 1);
        index = currentItemIndex + 1;
        for (int i = 0; i < numCellX >> 1; i++, index++) {
            if (index < galleryCount) {
                Image otherIcon = mediumIconImages[index];
                if (otherIcon != null) {
                    g.drawImage(otherIcon, displayX, cellY + (iconBackground.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    displayX += iconBackground.getWidth();
                }
            } else {
                break;
            }
        }

        g.translate(0,-stripOffset);
    }

    /** Renders the active picture, overview, and optional description panel. */
    public final void render(Graphics g) {
        if (loadedDelegate != null) {
            loadedDelegate.render(g);
        }
        int centerX = DomUtil.screenWidth >> 1;
        int centerY = DomUtil.screenHeight >> 1;
        // While the worker runs, only the percentage is drawn and any finished picture stays
        // hidden.
        if (imageThread != null && progress >= 0) {
            g.setFont(DomUtil.getFont(""));
            g.setColor(Screen.progressColor);
            int progressY = DomUtil.screenHeight
                             - g.getFont().getHeight()
                             - (g.getFont().getHeight() >> 1);
            StringBuffer percent = new StringBuffer();
            percent.append(progress).append("%");
            g.drawString(percent.toString(), centerX, progressY,
                              Graphics.TOP | Graphics.HCENTER);
        } else if (currentImage != null) {
            g.drawImage(currentImage, centerX, centerY,
                             Graphics.VCENTER | Graphics.HCENTER);
            // Two overlay bars cover the picture from the top and bottom edges and shrink as the
            // slide grows. For example, with a height of 320 and a slide of 40, each bar is 120 px
            // tall and leaves an 80 px band in the middle.
            if (pictureSlideDistance < (DomUtil.screenHeight >> 1)) {
                g.setColor(Screen.overlayColor);
                g.fillRect(0, 0, DomUtil.screenWidth,
                                (DomUtil.screenHeight >> 1) - pictureSlideDistance);
                g.fillRect(0, (DomUtil.screenHeight >> 1) + pictureSlideDistance,
                                DomUtil.screenWidth,
                                (DomUtil.screenHeight >> 1) - pictureSlideDistance);
            }
        }

        paintGallery(g);

        if (textScreen != null) {
            g.setClip(0, 0,
                           DomUtil.screenWidth, DomUtil.screenHeight);
            g.setColor(Screen.panelFill);
            // The panel is placed relative to the bottom edge, so a negative offset lifts it into
            // view.
            g.fillRoundRect(0, DomUtil.screenHeight + textScreenOffset,
                                 DomUtil.screenWidth, textHeight, 8, 8);
            g.setColor(Screen.panelBorder);
            g.drawRoundRect(0, DomUtil.screenHeight + textScreenOffset,
                                 DomUtil.screenWidth, textHeight, 8, 8);
            g.translate(0, textScreenOffset);
            textScreen.render(g);
            g.translate(0, -textScreenOffset);
        }
    }

    /**
     * Propagates activation changes to the delegate design view.
     *
     * @param isActive true when the screen is current
     */
    public final void setActive(boolean isActive) {
        if (loadedDelegate != null) {
            loadedDelegate.setActive(isActive);
        }
    }

    /** Advances overview retraction, text panel animation, and gallery frames. */
    public final void update() {
        if (loadedDelegate != null) {
            loadedDelegate.update();
        }

        // After 5000 ms without interaction the strip retracts 4 px per tick. It stops at its
        // height plus 10 px, but only while a picture exists; without one it stays shown.
        if (lastActivity + 5000 < System.currentTimeMillis())  {
            if (currentImage == null) {
                stripOffset = 0;
            } else {
                stripOffset -=4;
                if (stripOffset <= -(iconBackground.getHeight()+10)) {
                    stripOffset = -(iconBackground.getHeight()+10);
                }
            }
            updateSoftKeys();
        }

        if (textScreen != null) {
            textScreen.update();
            // The panel rises 5 px per tick until it is fully above the bottom edge, then holds
            // for 5000 ms. It then sinks 3 px per tick and is dropped once the offset passes the
            // screen height.
            if (textAnim) {
                textScreenOffset-=5;
                if (textScreenOffset < -textHeight) {
                    textAnim = false;
                    textShownAt = System.currentTimeMillis();
                }
            } else {
                if (textShownAt + 5000 < System.currentTimeMillis()) {
                    textScreenOffset+=3;
                    if (textScreenOffset > DomUtil.screenHeight) {
                        textScreen = null;
                    }
                }
            }
        }

        //slide in picture
        if (currentImage != null && pictureSlideDistance < (DomUtil.screenHeight >> 1)) {
            pictureSlideDistance+=10;
        }

        //animate image
        if (imageThread == null && imagesLoaded > 1) {
            int currentAnimDelay = speeds[currentItemIndex];

            // The animation runs back and forth across the frames. A pending resume is cleared
            // when it reaches frame 0, so a pause takes effect at the first frame.
            if (lastAnimImage + currentAnimDelay < System.currentTimeMillis() && (!paused || resume)) {
                //run forwards and backwards through the cached frames
                if (animDirection) {
                    currentAnimImageIndex++;
                    if (currentAnimImageIndex >= imagesLoaded) {
                        currentAnimImageIndex = imagesLoaded - 1;
                        animDirection = false;
                    }
                } else {
                    currentAnimImageIndex--;
                    if (currentAnimImageIndex < 0) {
                        currentAnimImageIndex = 0;
                        resume = false;
                        animDirection = true;
                    }
                }
                // Cache entries are numbered from 1 while frame indexes start at 0.
                byte[] frame = DomUtil.loadCacheEntry("gallery_cache",currentAnimImageIndex + 1);
                currentImage = Image.createImage(frame,0,frame.length);
                lastAnimImage = System.currentTimeMillis();
            }
        }
    }

    /** Consumes progress callbacks from the downloader. */
    public final void onProgress(int status) {
        // Callbacks that arrive after the user has left this screen are ignored.
        if (loadRequestId != DomUtil.currentScreenId()) {
            /* ignored */
        } else {
            // Combines progress within the current part with the parts already done. For example,
            // with 4 parts and part 3 at 50%: 50 / 4 + (100 / 4) * 2 = 12 + 50 = 62.
            progress = (status / totalParts) + ((100 / totalParts) * (currentPart - 1));
            // The load counts as finished only when the last part reports 100. Earlier parts that
            // reach 100 advance currentPart instead.
            if (currentPart >= totalParts && status >= 100) {
                imageThread = null;
                if (descriptions[loadingItemIndex] != null) {
                    //start description screen
                    textShownAt = System.currentTimeMillis();

                    textAnim = true;
                    textScreenOffset = 0;
                    String description = descriptions[loadingItemIndex];
                    if (description.length() > 0) {
                        textHeight = DomUtil.getFont("").getHeight() + 8;
                        // The panel is created just below the bottom edge, and textAnim slides it
                        // up from there.
                        textScreen = UiFactory.createText(description, 2, 1 + DomUtil.screenHeight, DomUtil.screenWidth - 4,
                                                              textHeight,true, false,"", descriptionColor, "center", "center");
                    }
                } else {
                    textScreen = null;
                }
                updateSoftKeys();
            } else {
                if (status >= 100)
                    currentPart++;
            }
        }

    }

    /** Clears loading marker once the worker finishes or fails. */
    public final void onLoadFinished(int status) {
        if (loadRequestId != DomUtil.currentScreenId())
            return;
        imageThread = null;
        updateSoftKeys();
    }

    public final void run() {
        int result;
        imagesLoaded = 0;
        currentAnimImageIndex = 0;
        result = 0;

        // A comma-separated src list makes the item an animation with one frame per URL, in list
        // order.
        loadingItemIndex = currentItemIndex;
        String urlList = galleryCount > 0 ? mediumImageUrls[loadingItemIndex] : null;
        if (urlList != null && urlList.length() > 0) {
            String[] urls;
            if (urlList.indexOf(",") > -1) {
                urls = DomUtil.split(urlList,',');
            } else {
                urls = new String[1];
                urls[0] = urlList;
            }
            progress = 0;
            currentPart = 1;
            totalParts = urls.length;
            for (int i = 0; i <urls.length; i++) {
                try {
                    // Stops fetching further frames as soon as the user leaves this screen.
                    if (loadRequestId == DomUtil.currentScreenId()) {
                        byte[] data = Downloader.fetch(urls[i],this);
                        if (data == null) {
                            result = -1;
                            break;
                        }
                        lastActivity = System.currentTimeMillis()-5000; //let the overview retract
                        if (i == 0) {
                            imagesLoaded = 1;
                            currentAnimImageIndex = 0;
                            // The first frame is shown at once. It is written to "gallery_cache"
                            // only when more frames follow, and saveCache begins the sequence that
                            // later frames are appended to.
                            currentImage = Image.createImage(data,0,data.length);
                            if (urls.length > 1)
                                DomUtil.saveCache("gallery_cache", data);
                        } else {
                            DomUtil.appendCache(
                                              "gallery_cache",data,true);
                            imagesLoaded++;
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // Any failed or empty fetch ends the sequence and marks it as broken.
                    result = -1;
                    break;
                }

            }




        } else {
            result = -1;
            onLoadFinished(-1);
        }
        // The broken picture replaces the frames only if the user is still on this screen. Frame
        // counters are reset so no animation runs.
        if (result == -1 && loadRequestId == DomUtil.currentScreenId()) {
            imagesLoaded = 0;
            currentAnimImageIndex = 0;
            lastActivity = System.currentTimeMillis();
            currentImage = DomUtil.loadImage("/gallery_broken.png",false); //show broken image
        }
    }
}
