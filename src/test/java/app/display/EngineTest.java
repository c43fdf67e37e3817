/*
 * Drives the program through the emulator's key presses and checks the static state that DomUtil
 * exposes, such as the menu flag, the current view, the busy flag, the running flag and the
 * properties. Each test calls Emulator.start first.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EngineTest {

    @Test
    public void softkeysAndMenuOpenTheirViewsAndExitEndsTheProgram() throws Exception {
        Emulator.start();
        assertNull(DomUtil.splash);
        assertEquals("Select", Emulator.leftLabel());
        assertEquals("Exit", Emulator.rightLabel());
        Emulator.press(DomUtil.KEY_SELECT);
        assertTrue(DomUtil.showMenu);
        // Down and then Fire on the opened menu picks an entry, which makes view 3 current and
        // closes the menu.
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor(() -> DomUtil.currentView() == 3);
        assertFalse(DomUtil.showMenu);
        Emulator.press(DomUtil.KEY_BACK);
        Emulator.waitFor(() -> DomUtil.currentView() == 1);
        Emulator.press(DomUtil.KEY_BACK);
        // Back from view 1 ends the program: running drops and the emulator no longer holds the
        // program's MIDlet.
        Emulator.waitFor(() -> !DomUtil.running && MIDletBridge.getCurrentMIDlet() != DomUtil.midlet);
    }

    @Test
    public void menuWrapsUpwardsAndTheRightSoftkeyClosesIt() throws Exception {
        Emulator.start();
        Emulator.press(DomUtil.KEY_SELECT);
        // The right softkey closes the menu and stays on view 1.
        Emulator.press(DomUtil.KEY_BACK);
        assertFalse(DomUtil.showMenu);
        assertEquals(1, DomUtil.currentView());
        Emulator.press(DomUtil.KEY_SELECT);
        // Up from the first entry wraps to the last one, and selecting it opens view 8.
        Emulator.pressAction(Canvas.UP);
        Emulator.press(DomUtil.KEY_SELECT);
        Emulator.waitFor(() -> DomUtil.currentView() == 8);
    }

    @Test
    public void otherKeysReachTheScreenUnlessBusy() throws Exception {
        Emulator.start();
        Emulator.open(7);
        // While busy, the key '2' leaves sel.image unchanged.
        DomUtil.setBusy(true);
        Emulator.press('2');
        assertEquals("/pic_a.png", DomUtil.getString("sel.image"));
        DomUtil.setBusy(false);
        Emulator.press('2');
        assertEquals("/pic_b.png", DomUtil.getString("sel.image"));
    }
}
