package app.view.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.display.DomUtil;
import app.display.Emulator;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DesignTest {
    private static final int MARK = 0xC040C0, PIC_A = 0xE08020, PIC_B = 0x20A0E0, ICON2 = 0xE0E0E0;

    @Test
    public void designViewPlacesItsImagesAndTextsAndFlashes() throws Exception {
        Emulator.start();
        Emulator.open(6);
        Image frame = Emulator.frame();
        // The mark in its 176 x 100 box: left top, centre, right bottom.
        assertEquals(MARK, Emulator.pixel(frame, 0, 0));
        assertEquals(MARK, Emulator.pixel(frame, 23, 23));
        assertEquals(MARK, Emulator.pixel(frame, 76, 38));
        assertEquals(MARK, Emulator.pixel(frame, 99, 61));
        assertEquals(MARK, Emulator.pixel(frame, 152, 76));
        assertEquals(MARK, Emulator.pixel(frame, 175, 99));
        assertEquals(DomUtil.fillColor, Emulator.pixel(frame, 24, 24));
        // The data-bound image shows the property design.image.
        assertEquals(PIC_A, Emulator.pixel(frame, 125, 140));
        // The bold text, right and bottom aligned in its box.
        assertTrue(Emulator.contains(frame, 120, 185, 56, 15, 0xFFFFFF));
        assertFalse(Emulator.contains(frame, 0, 180, 60, 20, 0xFFFFFF));
        // The flashing image blinks.
        Emulator.waitFor(() -> Emulator.pixel(30, 140) == PIC_B);
        Emulator.waitFor(() -> Emulator.pixel(30, 140) == DomUtil.fillColor);
    }

    @Test
    public void actionKeysChangeTheBoundImage() throws Exception {
        Emulator.start();
        Emulator.open(7);
        assertEquals(PIC_A, Emulator.pixel(88, 120));
        Emulator.press('2');
        assertEquals(PIC_B, Emulator.pixel(88, 120));
        Emulator.press('3');
        assertEquals(ICON2, Emulator.pixel(88, 120));
        Emulator.press('1');
        assertEquals(PIC_A, Emulator.pixel(88, 120));
    }

    @Test
    public void bindingRules() throws Exception {
        Emulator.start();
        Emulator.open(7);
        // Another property leaves the image as it is.
        DomUtil.setString("design.image", "/pic_b.png", false);
        assertEquals(PIC_A, Emulator.pixel(88, 120));
        // An empty value falls back to src.
        DomUtil.setString("sel.image", "", false);
        assertEquals(MARK, Emulator.pixel(88, 120));
        // A picture that cannot be had leaves no image.
        DomUtil.setString("sel.image", "http://pics.example.com/gallery/none.png", false);
        assertEquals(DomUtil.fillColor, Emulator.pixel(88, 120));
    }
}
