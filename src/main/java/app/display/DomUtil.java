/*
 * startApp installs a canvas, and startEngine reads the document and starts the tick thread. That
 * thread opens the first view, then loops every tickStep milliseconds: under inputLock it opens a
 * pending view, updates the screen, fires a timed dismissal and saves changed properties, and
 * after the lock it repaints. Key presses go through handleKey, which feeds the menu and softkeys
 * before the screen. Most view changes it makes are deferred through pendingView, so they happen
 * on the tick thread. Properties live in props, and the persisted subset is also kept in stored
 * and written to the record store "props_" plus the document id.
 */
package app.display;

import app.audio.SoundPlayer;
import app.view.element.ImageRegistry;
import app.view.element.UiFactory;
import app.xml.dom.AppHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.kxml2.io.KXmlParser;

/**
 * The engine behind the MIDlet. It loads the application document /app.xml, opens its views on a
 * full-screen canvas, turns keys into softkey, menu and view changes, ticks the open screen, and
 * keeps the properties, record stores and images that the screens share.
 */
public abstract class DomUtil extends MIDlet implements Runnable {
    /** Key codes of the left and right softkeys. */
    public static final int KEY_SELECT = -6;
    public static final int KEY_BACK = -7;

    /** View ids: none, and the one that ends the program. */
    public static final int NO_VIEW = -1;
    public static final int EXIT_VIEW = -2;

    /** Record store of downloaded icons, each record the URL then the image data. */
    public static final String ICON_STORE = "icons";

    /**
     * Set by startApp; the static helpers reach the instance hooks (createScreen, setValue,
     * getStyleFont) through it.
     */
    public static DomUtil midlet;
    public static Display display;
    /**
     * canvasHeight is the screen height minus the softkey bar height, set in update; screens and
     * the menu lay out above it.
     */
    public static int screenWidth, screenHeight, canvasHeight;
    public static String appId = "", storeId = "", buildTag = "";
    public static Image splash, splashOverlay;
    public static int fillColor;
    public static boolean loaded, running, showMenu, showOverlay;
    public static Vector frameTargetsA = new Vector(), frameTargetsB = new Vector(),
            frameTargetsC = new Vector(), frameTargetsD = new Vector();
    public static Random rng;
    /**
     * Target length of one tick in milliseconds; run sleeps only what is left of it after the
     * tick's work.
     */
    public static int tickStep = 100;
    public static int focusId, engineId;
    public static int fireKey = KEY_SELECT;

    /** The node of the open view. */
    public static AppHost viewNode;

    protected Font font;
    protected boolean hasBackground;
    protected Image background;
    protected int barColor, barY, barHeight;
    protected String selectText = "", rightText = "";
    protected int textX, rightPad;
    protected boolean hasShadow;
    protected int textColor;
    /**
     * run holds inputLock for the state changes of each tick.
     */
    Object renderLock, inputLock;

    private static DisplayCanvas canvas;
    private static Thread ticker;
    private static AppHost document;
    private static Renderer screen;
    private static Image viewBackground;
    /**
     * screenId counts opened views and is handed to each new screen as its activation key;
     * pendingView is consumed, then reset, by the next tick.
     */
    private static int viewId = NO_VIEW, screenId, pendingView = NO_VIEW;
    /**
     * softKeyMode 1 makes a left softkey press that reaches the screen also dismiss the view;
     * openView resets it to 0.
     */
    private static int leftView = NO_VIEW, rightView = NO_VIEW, softKeyMode, menuIndex, ticks;
    private static Vector menu = new Vector();
    private static boolean busy, seenWelcome, propsDirty;
    /**
     * Absolute deadline in milliseconds for dismissing the view, 0 when none is set.
     */
    private static long viewDoneAt;
    /**
     * props holds every property, and stored only those set with persist, which saveProps writes
     * out; images caches by path.
     */
    private static Hashtable props = new Hashtable(), stored = new Hashtable(), images = new Hashtable();
    /**
     * One stack of saved clip boxes per Graphics object, so clipTo calls can nest.
     */
    private static Hashtable clips = new Hashtable();

    // ---- start and stop

    protected void startApp() {
        // The guard keeps state when startApp is called again on the same instance after a pause;
        // only a new instance resets the document, view and properties.
        if (midlet != this) {
            midlet = this;
            display = Display.getDisplay(this);
            document = null;
            viewId = pendingView = NO_VIEW;
            busy = showOverlay = false;
            props = new Hashtable();
            canvas = new DisplayCanvas(this);
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        stopEngine(this);
    }

    /** Reads the document, then starts the thread that shows the splash, opens the view and ticks. */
    static void startEngine(DomUtil e) {
        // The canvas size is read here, so startApp must have created the canvas first.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        splash = loadImage("/splash.png", false);
        loadDocument();
        ticker = new Thread(e);
        ticker.start();
    }

    static void stopEngine(DomUtil e) {
        running = false;
        ticker = null;
        SoundPlayer.stopAll();
        saveProps();
    }

    /** The tick thread, null while the engine is stopped. */
    static Thread getScreenState(DomUtil e) {
        return ticker;
    }

    public final void run() {
        Thread self = Thread.currentThread();
        // The first repaint happens while loaded is still false, before the bar and the view are
        // set up.
        canvas.refresh();
        update();
        loaded = true;
        splash = null;
        running = true;
        // A view id already set is kept; otherwise the root's start attribute is used. With no
        // start attribute the id is NO_VIEW, which matches a VIEW lacking an id, since its id also
        // parses to NO_VIEW.
        openView(viewId != NO_VIEW ? viewId : parseInt(getAttribute(document, "start"), NO_VIEW));
        // stopEngine clears ticker and a later startEngine replaces it, so either ends this loop
        // after the current tick.
        while (ticker == self) {
            long start = System.currentTimeMillis();
            synchronized (inputLock) {
                if (pendingView != NO_VIEW) {
                    int id = pendingView;
                    pendingView = NO_VIEW;
                    openView(id);
                }
                if (screen != null) {
                    screen.update();
                }
                ticks++;
                // Example: scheduleViewDone(2000) at time T fires on the first tick at or after
                // T+2000, which is within about one tickStep of the deadline.
                if (viewDoneAt != 0 && System.currentTimeMillis() >= viewDoneAt) {
                    viewDoneAt = 0;
                    dismiss();
                }
                // Runs on every tick but returns at once unless a persisted property changed.
                saveProps();
            }
            canvas.refresh();
            try {
                // With tickStep 100, a tick that took 30 ms sleeps 70; one that took 150 ms sleeps
                // 1, never zero or less.
                Thread.sleep(Math.max(1, tickStep - (System.currentTimeMillis() - start)));
            } catch (InterruptedException ex) {
            }
        }
    }

    /** Loads the document and the stored properties once, and sets the softkey bar from the root. */
    public void update() {
        // loadDocument does nothing once the document is loaded, so update can run again without
        // reparsing.
        loadDocument();
        barHeight = parseInt(getAttribute(document, "bar-height"), 20);
        // Example: screenHeight 320 and no bar-height attribute give a bar 20 high, so barY and
        // canvasHeight are both 300.
        barY = canvasHeight = screenHeight - barHeight;
        barColor = parseInt(getAttribute(document, "bar-color"), 0);
        textColor = parseInt(getAttribute(document, "text-color"), 0xFFFFFF);
        fillColor = parseInt(getAttribute(document, "fill-color"), 0);
        hasShadow = "true".equals(getAttribute(document, "shadow"));
        // One padding value sets both the left text inset and the right inset.
        textX = rightPad = parseInt(getAttribute(document, "padding"), 2);
        String bar = getAttribute(document, "bar-image");
        background = bar == null ? null : loadImage(bar, true);
        font = getFont("");
    }

    private static void loadDocument() {
        if (document == null) {
            try {
                KXmlParser parser = new KXmlParser();
                parser.setInput(midlet.getClass().getResourceAsStream("/app.xml"), "UTF-8");
                parser.nextTag();
                document = new AppHost();
                document.parse(parser);
            } catch (Exception e) {
                throw new RuntimeException("/app.xml: " + e);
            }
            // storeId must be set before loadStored, since it names the property record store.
            appId = storeId = getAttribute(document, "id");
            buildTag = getAttribute(document, "build");
            loadStored();
            ImageRegistry.resourceLoader = UiFactory.imageLoader();
        }
    }

    private static void exit() {
        stopEngine(midlet);
        midlet.notifyDestroyed();
    }

    // ---- views

    private static void openView(int id) {
        if (id == EXIT_VIEW) {
            exit();
            return;
        }
        AppHost node = null;
        // VIEW elements are tried by 1-based index until one's id attribute matches; an unknown id
        // leaves node null and keeps the current view unchanged.
        for (int i = 1; (node = document.select("VIEW", new int[] { i })) != null; i++) {
            if (parseInt(getAttribute(node, "id"), NO_VIEW) == id) {
                break;
            }
        }
        if (node == null) {
            return;
        }
        // The old screen is deactivated before the image registry is cleared and the new screen is
        // built.
        if (screen != null) {
            screen.setActive(false);
            screen = null;
        }
        ImageRegistry.clear();
        viewNode = node;
        showMenu = false;
        menuIndex = softKeyMode = 0;
        viewDoneAt = 0;
        // Softkey labels and targets go back to the view's own attributes, so setLeftView or
        // setRightLabel calls last only until the next view opens.
        setLeftLabel(getDefaultLeftLabel());
        setRightLabel(getDefaultRightLabel());
        leftView = getDefaultLeftView();
        rightView = getDefaultRightView();
        String path = getAttribute(node, "background");
        viewBackground = path == null ? null : loadImage(path, true);
        midlet.hasBackground = viewBackground != null;
        menu.removeAllElements();
        AppHost item;
        // Index 1 picks the first MENU, and i walks its ITEM children.
        for (int i = 1; (item = node.select("MENU/ITEM", new int[] { 1, i })) != null; i++) {
            menu.addElement(item);
        }
        String page = getAttribute(node, "page");
        // A view with no page attribute asks the MIDlet hook for page "", and a null result leaves
        // the view with no screen.
        Renderer opened = createRenderer(page == null ? "" : page);
        // The counter advances even when no screen is created, so ids stay unique per view
        // opening.
        screenId++;
        if (opened != null) {
            opened.setBounds(0, 0, screenWidth, canvasHeight);
            opened.addItem(screenId, 0, node, "true".equals(getAttribute(node, "fullscreen")));
            opened.setActive(true);
        }
        screen = opened;
        String sound = getAttribute(node, "sound");
        if (sound != null) {
            SoundPlayer.playSound(sound, false);
        }
        // viewId changes only after the new screen is in place and only when the view was found.
        viewId = id;
    }

    /** Overridden by the MIDlet to create the screen of a page; none here. */
    public Renderer createScreen(String page) {
        return null;
    }

    public static Renderer createRenderer(String page) {
        return midlet.createScreen(page);
    }

    public static int currentView() {
        return viewId;
    }

    public static int currentScreenId() {
        return screenId;
    }

    /** Opens a view at once, or at the next tick when now is false. */
    public static void restoreView(int id, boolean now) {
        if (now) {
            openView(id);
        } else {
            pendingView = id;
        }
    }

    /** Leaves for the view's own right-softkey target, or exits when it has none. */
    public static void dismiss() {
        // Reads the view's rsk-view attribute, not the rightView field, so setRightView does not
        // change where dismiss goes. The change waits for the next tick.
        int target = getDefaultRightView();
        restoreView(target == NO_VIEW ? EXIT_VIEW : target, false);
    }

    public static String getDefaultLeftLabel() {
        return getAttribute(viewNode, "lsk");
    }

    public static String getDefaultRightLabel() {
        return getAttribute(viewNode, "rsk");
    }

    public static int getDefaultLeftView() {
        return parseInt(getAttribute(viewNode, "lsk-view"), NO_VIEW);
    }

    public static int getDefaultRightView() {
        return parseInt(getAttribute(viewNode, "rsk-view"), NO_VIEW);
    }

    public static void setLeftView(int id) {
        leftView = id;
    }

    public static void setRightView(int id) {
        rightView = id;
    }

    /** A label "$x" shows the property sys.str.x. */
    public static void setLeftLabel(String label) {
        midlet.selectText = label(label);
    }

    public static void setRightLabel(String label) {
        midlet.rightText = label(label);
    }

    private static String label(String label) {
        if (label == null) {
            return "";
        }
        // Example: "$ok" shows the property sys.str.ok, or "" when it is unset or empty; any other
        // text shows as given.
        return label.startsWith("$") ? getString("sys.str." + label.substring(1), "") : label;
    }

    public static void setLeftSoftKey(String label) {
        setLeftLabel(label);
    }

    public static void setRightSoftKey(String label) {
        setRightLabel(label);
    }

    public static void setSoftKeyMode(int mode) {
        softKeyMode = mode;
    }

    /** Fills the screen, then draws the view's background image and its screen. */
    final void drawBackground(Graphics g) {
        g.setColor(fillColor);
        // The fill covers the bar area too, and the clip is reset after the screen draws in case
        // it narrowed it.
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (viewBackground != null) {
            g.drawImage(viewBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (screen != null) {
            screen.render(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** Draws the softkey bar. */
    protected abstract void render(Graphics g);

    // ---- keys

    protected void handleKey(boolean keyPressed, int keyCode) {
        // getGameAction can throw for a key with no game action; the action then stays 0.
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        // A key release goes straight to the screen whatever the menu or softkey state.
        if (!keyPressed) {
            if (screen != null) {
                screen.pointerReleased(keyCode, action);
            }
        } else if (showMenu) {
            if (action == Canvas.UP || action == Canvas.DOWN) {
                // Example with four items: UP from 0 gives (0+3)%4 = 3, and DOWN from 3 gives 0.
                // The menu has items whenever it is open, because it opens only when it has items
                // and openView closes it before clearing the list.
                setPosition(viewId, (menuIndex + (action == Canvas.UP ? menu.size() - 1 : 1)) % menu.size());
            } else if (action == Canvas.FIRE || keyCode == KEY_SELECT) {
                showMenu = false;
                // An item without a numeric view attribute gives NO_VIEW, which opens the first
                // VIEW lacking an id if one exists, and otherwise changes nothing.
                restoreView(parseInt(getAttribute((AppHost) menu.elementAt(menuIndex), "view"), NO_VIEW), false);
            } else if (keyCode == KEY_BACK) {
                showMenu = false;
            }
        } else if (keyCode == KEY_SELECT && leftView != NO_VIEW) {
            restoreView(leftView, false);
        } else if (keyCode == KEY_SELECT && menu.size() > 0) {
            showMenu = true;
        } else if (keyCode == KEY_BACK && rightView != NO_VIEW) {
            restoreView(rightView, false);
        } else {
            if (screen != null) {
                screen.pointerPressed(keyCode, action);
            }
            if (keyCode == KEY_SELECT && softKeyMode == 1) {
                dismiss();
            }
        }
    }

    /** Moves the menu selection. */
    protected void setPosition(int targetId, int targetIndex) {
        menuIndex = targetIndex;
    }

    /** Draws the open menu on /menu_bg.png rows above the softkey bar, the selected row framed. */
    static void drawMenu(Graphics g) {
        Image row = loadImage("/menu_bg.png", true);
        // Rows stack upward from the bar: canvasHeight 300, three items and 20-pixel rows give top
        // = 240.
        int top = canvasHeight - menu.size() * row.getHeight();
        g.setFont(getFont(""));
        for (int i = 0; i < menu.size(); i++) {
            int y = top + i * row.getHeight();
            g.drawImage(row, 0, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(midlet.textColor);
            if (i == menuIndex) {
                g.drawRect(0, y, row.getWidth() - 1, row.getHeight() - 1);
            }
            // Item text goes through label, so "$name" texts read sys.str properties as softkey
            // labels do.
            g.drawString(label(getAttribute((AppHost) menu.elementAt(i), "text")), midlet.textX + 2,
                    y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** True while the menu is open. */
    public static boolean showRightLabel() {
        return showMenu;
    }

    public static void setBusy(boolean b) {
        // The overlay flag always follows busy; the repaint shows or hides the wait box at once.
        busy = showOverlay = b;
        canvas.repaint();
    }

    public static boolean isBusy() {
        return busy;
    }

    /** Shows sys.str.wait in a box. */
    static void drawOverlay(Graphics g) {
        String text = getString("sys.str.wait", "");
        Font f = getFont("");
        // The box is the text size plus 8 pixels on each side, centred horizontally on the screen
        // and vertically in the area above the bar.
        int w = f.stringWidth(text) + 16;
        int h = f.getHeight() + 16;
        int y = (canvasHeight - h) / 2;
        g.setFont(f);
        g.setColor(0xFFFFFF);
        g.fillRect((screenWidth - w) / 2, y, w, h);
        g.setColor(0);
        g.drawRect((screenWidth - w) / 2, y, w - 1, h - 1);
        g.drawString(text, screenWidth / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
    }

    // ---- properties

    public static String getString(String name) {
        return (String) props.get(name);
    }

    /** The value, or def when it is unset or empty. */
    public static String getString(String name, String def) {
        String value = getString(name);
        // An empty value counts as unset, so getString("x", "d") gives "d" when x is "".
        return value == null || value.length() == 0 ? def : value;
    }

    /** The value as a number, or def when it is unset, empty or not a number. */
    public static int getInt(String name, int def) {
        return parseInt(getString(name), def);
    }

    public static int parseInt(String value, int def) {
        try {
            // Decimal only, with spaces trimmed: " 42 " gives 42, while null, "" or "0x10" give
            // def.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Sets a property, kept in RMS for the next start when persist is true; null removes it. */
    public static void setString(String name, String value, boolean persist) {
        // The in-memory value always changes; only persist also marks the RMS copy dirty, and the
        // image registry is told about each change by name.
        put(props, name, value);
        if (persist) {
            put(stored, name, value);
            propsDirty = true;
        }
        ImageRegistry.dataChanged(name);
    }

    private static void put(Hashtable table, String name, String value) {
        if (value == null) {
            table.remove(name);
        } else {
            table.put(name, value);
        }
    }

    public static String getProperty(String name) {
        return getString(name);
    }

    public static void setProperty(String name, String value, boolean persist) {
        setString(name, value, persist);
    }

    public static int getIntSetting(String name, int def) {
        return getInt(name, def);
    }

    public static void loadProperties(String path) {
        loadProps(path);
    }

    /** Reads the key=value lines of a resource. */
    public static void loadProps(String path) {
        try {
            // A missing resource gives a null stream, and the exception this causes is swallowed,
            // so nothing is set.
            InputStream in = midlet.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String[] lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                // Lines with no '=', starting with '=' or starting with '#' are skipped; the value
                // runs past the first '=', so "a=b=c" sets a to "b=c". Trimming also removes a
                // trailing carriage return.
                if (eq > 0 && !lines[i].startsWith("#")) {
                    setString(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim(), false);
                }
            }
        } catch (Exception e) {
        }
    }

    /** The MIDlet's hook for setting a property from the document's actions. */
    protected void setValue(String name, String value) {
        setString(name, value, false);
    }

    /** Runs an ACTION of the document: its name is set to its value through the setValue hook. */
    public static void runAction(AppHost action) {
        // A missing value attribute passes null, which removes the property under the default
        // hook.
        midlet.setValue(getAttribute(action, "name"), getAttribute(action, "value"));
    }

    public static void setStarted(boolean started) {
        // Persisted, so the next start's loadStored finds it and hasSeenWelcome turns true.
        setString("sys.started", started ? "1" : "0", true);
    }

    /** Whether an earlier run had stored the started flag. */
    public static boolean hasSeenWelcome() {
        return seenWelcome;
    }

    private static void loadStored() {
        stored = new Hashtable();
        // Record 1 holds alternating UTF key and value strings. A missing store gives null data,
        // the stream constructor throws, and stored stays empty.
        byte[] data = readBytes("props_" + storeId, 1);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            while (in.available() > 0) {
                stored.put(in.readUTF(), in.readUTF());
            }
        } catch (Exception e) {
        }
        seenWelcome = "1".equals(stored.get("sys.started"));
        // Stored values are copied over props, so they replace same-named values set earlier.
        for (Enumeration keys = stored.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            props.put(key, stored.get(key));
        }
    }

    /**
     * Each save writes the whole stored table as one record, replacing the previous contents.
     */
    private static void saveProps() {
        if (!propsDirty) {
            return;
        }
        propsDirty = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            for (Enumeration keys = stored.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                data.writeUTF(key);
                data.writeUTF((String) stored.get(key));
            }
        } catch (Exception e) {
        }
        writeBytes("props_" + storeId, out.toByteArray());
    }

    // ---- storage and images

    /** A record, null when the store or the record is absent. */
    public static synchronized byte[] readBytes(String store, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(recordId);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes data as record 1 of the store. */
    public static synchronized void writeBytes(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // A new store gets its data through addRecord, which becomes record 1; after that
            // record 1 is overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** Makes the store anew with data as record 1. */
    public static synchronized void saveCache(String store, byte[] data) {
        try {
            // Deleting a store that does not exist throws, which is ignored, so saveCache also
            // works the first time.
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
        appendCache(store, data, true);
    }

    public static synchronized void appendCache(String store, byte[] data, boolean create) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, create);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    public static byte[] loadCacheEntry(String store, int recordId) {
        return readBytes(store, recordId);
    }

    /**
     * A null store, left after a failed open, makes closeRecordStore throw, which is swallowed.
     */
    private static void close(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** An image resource, kept in the image cache when cache is true; null when it fails. */
    public static Image loadImage(String path, boolean cache) {
        try {
            // The cache is checked even when cache is false, so a path cached earlier is returned
            // from the cache.
            Image image = getCachedImage(path);
            if (image == null) {
                image = Image.createImage(path);
                if (cache) {
                    cacheImage(path, image);
                }
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    public static Image getCachedImage(String path) {
        return (Image) images.get(path);
    }

    public static void cacheImage(String path, Image image) {
        images.put(path, image);
    }

    /** The downloaded icon of url from the icon store, null when it is not there. */
    public static synchronized Image loadIcon(String url) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(ICON_STORE, false);
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                byte[] record = rs.getRecord(id);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                if (in.readUTF().equals(url)) {
                    // readUTF has consumed the URL, so the remaining byte count gives the image
                    // start: a 100-byte record with a 2-byte URL has 4 bytes of header and 96 of
                    // image.
                    int offset = record.length - in.available();
                    return Image.createImage(record, offset, record.length - offset);
                }
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        return null;
    }

    // ---- drawing helpers

    /** The font of a style id, from the MIDlet's hook. */
    public static Font getFont(String id) {
        return midlet.getStyleFont(id);
    }

    protected Font getStyleFont(String styleId) {
        return Font.getDefaultFont();
    }

    public static int getArrowSize() {
        return 8;
    }

    public static void drawLeftArrow(Graphics g, int x, int y, int anchor) {
        drawArrow(g, x, y, anchor, true);
    }

    public static void drawRightArrow(Graphics g, int x, int y, int anchor) {
        drawArrow(g, x, y, anchor, false);
    }

    private static void drawArrow(Graphics g, int x, int y, int anchor, boolean left) {
        int size = getArrowSize();
        // Without RIGHT or BOTTOM in the anchor, x and y are the top-left of the size-by-size box.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= size;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= size;
        }
        g.setColor(0xFFFFFF);
        int tip = left ? x : x + size;
        int base = left ? x + size : x;
        // With size 8, the tip sits at mid-height y+4 and the base edge spans y to y+8.
        g.fillTriangle(base, y, base, y + size, tip, y + size / 2);
    }

    /** Narrows the clip to a box until restoreClip. */
    public static void clipTo(Graphics g, int x, int y, int w, int h) {
        // restoreClip must be called on the same Graphics for each clipTo, because it pops that
        // object's stack.
        Vector stack = (Vector) clips.get(g);
        if (stack == null) {
            clips.put(g, stack = new Vector());
        }
        stack.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        g.clipRect(x, y, w, h);
    }

    public static void restoreClip(Graphics g) {
        Vector stack = (Vector) clips.get(g);
        int[] clip = (int[]) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        if (stack.isEmpty()) {
            clips.remove(g);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /** On for five ticks, off for five. */
    public static boolean isFlashOn() {
        // Ticks 0 to 4 give true and 5 to 9 false; at tickStep 100 that is half a second each.
        return ticks / 5 % 2 == 0;
    }

    public static String[] split(String s, char ch) {
        Vector parts = new Vector();
        int start = 0;
        // Empty fields are kept: "a,,b" gives a, "" and b, a trailing separator adds a final "",
        // and "" gives one empty string.
        for (int i; (i = s.indexOf(ch, start)) >= 0; start = i + 1) {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** URL encoding of the UTF-8 bytes. */
    public static String encode(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255 before the range checks.
                char c = (char) (bytes[i] & 0xFF);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || "-_.*".indexOf(c) >= 0) {
                    out.append(c);
                } else {
                    // OR with 0x100 forces three hex digits so the first can be dropped: c = 0x0A
                    // gives "10a", then "0A"; a space gives %20.
                    out.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
                }
            }
        } catch (Exception e) {
        }
        return out.toString();
    }

    public static String getAttribute(AppHost node, String name) {
        return node == null ? null : node.getAttributeValue(null, name);
    }

    // ---- device

    public static boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends an SMS through the Wireless Messaging API; true when it went. */
    public static boolean sendText(String number, String text) {
        MessageConnection connection = null;
        try {
            // If Connector.open fails, connection stays null and the close in finally throws into
            // its own empty catch.
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isSoundOn() {
        // Only the exact value "off" turns sound off; an unset property leaves it on.
        return !"off".equals(getString("sys.sound"));
    }

    public static boolean isMuted() {
        // Muted whenever the tick loop is not running, including during the splash and after
        // stopEngine.
        return !running;
    }

    /** A device without pointer is taken to have a keypad. */
    public static boolean hasKeypad() {
        return !canvas.hasPointerEvents();
    }

    /** Full-screen mode is off while editing on a device without keypad, so it shows its own. */
    public static void setEditing(boolean editing) {
        if (!hasKeypad()) {
            // On a pointer device, leaving full-screen mode while editing makes room for the
            // device's own input.
            canvas.setFullScreenMode(!editing);
        }
    }

    public static void hideKeyboard() {
        setEditing(false);
    }

    /** Cancels a pending view-done. */
    public static void applyViewDone(int ms) {
        viewDoneAt = 0;
    }

    /** Leaves the view ms from now; none for 0 or less. */
    public static void scheduleViewDone(int ms) {
        // Setting a new time replaces any earlier one; the tick loop compares against it on each
        // tick.
        viewDoneAt = ms > 0 ? System.currentTimeMillis() + ms : 0;
    }
}
