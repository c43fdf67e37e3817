/*
 * Tests the ad views in the emulator: the text ad's countdown and click, and which lines of the
 * served ad answer become properties. It also covers the ad client's banner, click URL and timers,
 * and Injector's impression counts, which outlive an instance and are cleared by a click.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import LorviTro.Ad;
import LorviTro.Injector;

import app.display.DomUtil;
import app.display.Emulator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AdTest {
    private static final int BOX = 0xFECC81, BANNER = 0xF0C040;

    /**
     * Matches a URL handed to the platform only when the request text ends with a space followed
     * by that URL.
     */
    private static boolean requested(String url) {
        for (String text : Emulator.platformRequests) {
            if (text.endsWith(" " + url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of live threads starting with "Timer-", the default names of java.util.Timer threads.
     */
    private static Set<String> timerThreads() {
        Set<String> names = new HashSet<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                names.add(thread.getName());
            }
        }
        return names;
    }

    @Test
    public void textAdCountsDownAndOpensItsUrl() throws Exception {
        Emulator.start();
        new File(Emulator.ANSWERS, "ad").delete();
        Emulator.open(4);
        // While it counts down, the right softkey reads "Wait [ …"; afterwards it reads
        // "Continue".
        assertTrue(Emulator.rightLabel().startsWith("Wait [ "));
        assertTrue(Emulator.contains(Emulator.frame(), 26, 60, 124, 80, BOX));
        Emulator.waitFor(() -> "Continue".equals(Emulator.rightLabel()));
        Emulator.press(DomUtil.KEY_SELECT);
        Emulator.waitFor(() -> requested("http://ads.example.com/click?ad=7") && DomUtil.currentView() == 1);
    }

    @Test
    public void answerParsingNoAdAndFailurePassOn() throws Exception {
        Emulator.start();
        // Values keep their colons, only ad.* keys are kept, and an empty line ends the answer.
        Emulator.answer("ad", "ad.text: Tea: hot\nnot-ad: x\n\nad.url: http://ads.example.com/x\n");
        Emulator.open(6);
        // View 4 is requested without waiting for it to open, and the test then waits for view 1,
        // which view 4 passes on to.
        DomUtil.restoreView(4, false);
        Emulator.waitFor(() -> DomUtil.currentView() == 1);
        assertEquals("Tea: hot", DomUtil.getString("ad.text"));
        // The ad.url line after the empty line is not taken, so the property reads "" and not the
        // served URL.
        assertEquals("", DomUtil.getString("ad.url"));
        assertNull(DomUtil.getString("not-ad"));

        DomUtil.setProperty("url.ad-server", "http://ads.example.com/none", false);
        Emulator.open(6);
        DomUtil.restoreView(4, false);
        Emulator.waitFor(() -> DomUtil.currentView() == 1);
    }

    @Test
    public void adClientShowsItsFirstAdAndClickSendsImpressions() throws Exception {
        Emulator.start();
        Emulator.answer("ad", "ad.madi: 1\nad.time: 1000\nad.rsk-view: 1\n");
        Emulator.open(5);
        assertTrue(Emulator.output().contains("&channelID=1&userAgent="));
        Emulator.waitFor(() -> Emulator.contains(Emulator.frame(), 38, 70, 100, 60, BANNER));
        Set<String> timers = timerThreads();
        Emulator.pressAction(Canvas.FIRE);
        // imps=11-1 reports one impression of ad 11, the ad that was clicked.
        Emulator.waitFor(() -> requested("http://ads.example.com/click?pub=98807684&version=1.1&clickID=11&imps=11-1")
                && DomUtil.currentView() == 1);

        // The text ad comes next, then the banner again, its image loaded anew with no new timer.
        Emulator.open(5);
        Emulator.open(1);
        Emulator.open(5);
        Emulator.waitFor(() -> Emulator.contains(Emulator.frame(), 38, 70, 100, 60, BANNER));
        // Every timer thread now was already running before the click, so showing the banner again
        // started none.
        assertTrue(timers.containsAll(timerThreads()));
    }

    @Test
    public void impressionsAreCountedKeptAndClearedByAClick() throws Exception {
        Emulator.start();
        Injector injector = new Injector(DomUtil.midlet, 1, 2, 0);
        assertEquals(0, injector.getAd().clickId);
        Emulator.waitFor(() -> injector.getAd().clickId == 11);
        // Impressions read as clickId-count pairs joined by commas.
        assertEquals("11-1", injector.getImpressions());
        injector.nextAd();
        injector.nextAd();
        assertEquals("11-2,12-1", injector.getImpressions());
        // A new Injector reads the same counts, so they outlive the instance.
        assertEquals("11-2,12-1", new Injector(DomUtil.midlet, 1, 2, 0).getImpressions());
        Ad shown = injector.getAd();
        injector.dismissAd((Canvas) DomUtil.display.getCurrent());
        // Dismissing takes back one impression of the ad shown, here 11, lowering it from 2 to 1.
        assertEquals("11-1,12-1", injector.getImpressions());
        injector.handleClick(shown);
        assertEquals("", injector.getImpressions());
        assertEquals("", new Injector(DomUtil.midlet, 1, 2, 0).getImpressions());

        // An unknown publisher gets the free offer.
        Emulator.answer("export/index", "no publisher\n");
        Injector unknown = new Injector(DomUtil.midlet, 3, 4, 0);
        unknown.getAd();
        Emulator.waitFor(() -> unknown.getAd().clickId == -1);
    }
}
