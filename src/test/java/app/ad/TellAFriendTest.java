/*
 * Tests that the tell-a-friend view, view 3, writes the number and the taf.message text as one
 * tab-separated line to the emulator's SMS outbox. It also checks that nothing is sent without a
 * number and that the number is capped at fourteen digits.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.display.DomUtil;
import app.display.Emulator;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TellAFriendTest {

    private static String outbox() throws Exception {
        // An absent outbox reads as "", the same as an empty one.
        return Emulator.OUTBOX.exists() ? new String(Files.readAllBytes(Emulator.OUTBOX.toPath()), "UTF-8") : "";
    }

    private static boolean sent(String number) throws Exception {
        // True only for a whole outbox line equal to the number, a tab and the current
        // taf.message.
        return Arrays.asList(outbox().split("\n")).contains(number + "\t" + DomUtil.getString("taf.message"));
    }

    /** Opens the view and goes from its confirm text to the keypad. */
    private static void openKeypad() throws Exception {
        Emulator.open(3);
        // The confirm text's left softkey must read Continue before select moves on to the keypad.
        assertEquals("Continue", Emulator.leftLabel());
        Emulator.press(DomUtil.KEY_SELECT);
    }

    @Test
    public void numberAndMessageAreSentAsSms() throws Exception {
        Emulator.start();
        openKeypad();
        Emulator.press('5');
        Emulator.press('5');
        Emulator.press('5');
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor(() -> sent("55"));
        // After sending, the confirm text comes back, and select leaves to view 1.
        Emulator.waitFor(() -> "Continue".equals(Emulator.leftLabel()));
        Emulator.press(DomUtil.KEY_SELECT);
        Emulator.waitFor(() -> DomUtil.currentView() == 1);
    }

    @Test
    public void withoutNumberNothingIsSentAndTheViewIsLeftAfterViewDone() throws Exception {
        Emulator.start();
        openKeypad();
        // The outbox before the presses, kept to show that nothing is appended.
        String before = outbox();
        Emulator.pressAction(Canvas.UP);
        Emulator.pressAction(Canvas.FIRE);
        long done = System.currentTimeMillis();
        Emulator.waitFor(() -> DomUtil.currentView() == 1);
        // View 1 opens no sooner than taf.viewdone ms after the last press, or 0 ms when that
        // property is unset.
        assertTrue(System.currentTimeMillis() - done >= DomUtil.getInt("taf.viewdone", 0));
        assertEquals(before, outbox());
    }

    @Test
    public void cursorWrapsAndNumberStopsAtFourteenDigits() throws Exception {
        Emulator.start();
        openKeypad();
        Emulator.pressAction(Canvas.LEFT);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.pressAction(Canvas.UP);
        Emulator.pressAction(Canvas.UP);
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor(() -> sent("4"));
        Emulator.waitFor(() -> DomUtil.currentView() == 1);

        openKeypad();
        // Sixteen presses, but only fourteen 1s are sent: digits past the fourteenth are dropped.
        for (int i = 0; i < 16; i++) {
            Emulator.press('1');
        }
        Emulator.pressAction(Canvas.UP);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor(() -> sent("11111111111111"));
    }
}
