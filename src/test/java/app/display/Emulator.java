package app.display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import standin.HttpStandIn;
import unnamed.MIDletEntry;

/**
 * Runs the program in MicroEmulator inside the test JVM, without a window and with RMS in memory.
 * Its HTTP goes through the stand-in of stubs/, which serves ANSWERS before stubs/www; what it
 * prints and the URLs it hands to the platform are kept.
 */
public final class Emulator {
    public static final File ANSWERS = new File("target/answers");
    public static final File OUTBOX = new File("target/sms-outbox.txt");
    public static final Vector<String> platformRequests = new Vector<String>();
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static HttpServer server;

    /** Starts the program in a new emulator and waits until its start view is open. */
    public static void start() throws Exception {
        if (server == null) {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public synchronized void write(int b) {
                    output.write(b);
                    out.write(b);
                }
            }, true));
            delete(ANSWERS);
            ANSWERS.mkdirs();
            OUTBOX.delete();
            server = HttpStandIn.start(0, new File[] { ANSWERS, new File("stubs/www") });
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            System.setProperty("sms.outbox", OUTBOX.getPath());
            Message.addListener((level, title, text, throwable) -> platformRequests.add(text));
        }
        DomUtil old = DomUtil.midlet;
        Headless.main(new String[] { "--usesystemclassloader", MIDletEntry.class.getName() });
        waitForStart(old);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts a new instance of the program in the same emulator, its record stores kept. */
    public static void restart() throws Exception {
        DomUtil old = DomUtil.midlet;
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), MIDletEntry.class, MIDletBridge.getMIDletAccess(old));
        waitForStart(old);
    }

    private static void waitForStart(DomUtil old) throws Exception {
        waitFor(() -> DomUtil.midlet != old && DomUtil.running && DomUtil.currentView() != DomUtil.NO_VIEW);
    }

    /** Serves content as the answer to a request path. */
    public static void answer(String path, String content) throws Exception {
        File file = new File(ANSWERS, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /** Everything printed since the first start. */
    public static String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** The softkey labels shown now. */
    public static String leftLabel() {
        return DomUtil.midlet.selectText;
    }

    public static String rightLabel() {
        return DomUtil.midlet.rightText;
    }

    /** Presses and releases a key on the program's canvas. */
    public static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    /** Presses the key of a game action. */
    public static void pressAction(int action) {
        press(canvas().getKeyCode(action));
    }

    private static DisplayCanvas canvas() {
        return (DisplayCanvas) DomUtil.display.getCurrent();
    }

    /** Opens a view at the next tick and waits until it is open. */
    public static void open(int view) throws Exception {
        DomUtil.restoreView(view, false);
        waitFor(() -> DomUtil.currentView() == view && !DomUtil.isBusy());
    }

    /** The frame the canvas paints now. */
    public static Image frame() {
        Image image = Image.createImage(DomUtil.screenWidth, DomUtil.screenHeight);
        canvas().paint(image.getGraphics());
        return image;
    }

    /** The colour at x, y of the frame painted now. */
    public static int pixel(int x, int y) {
        return pixel(frame(), x, y);
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether some pixel of the box has the colour. */
    public static boolean contains(Image image, int x, int y, int w, int h, int color) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (pixel(image, i, j) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits up to 30 s for the condition. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
