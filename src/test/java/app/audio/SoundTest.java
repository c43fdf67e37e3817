/*
 * Tests sound playback and SoundPlayer's slots by counting lines the program prints, as kept in
 * the emulator's output since the first start. It also checks the rendered sound file for non-zero
 * bytes.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.display.DomUtil;
import app.display.Emulator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SoundTest {

    private static int count(String line) {
        // Counts matches of line in the whole output; split with limit -1 keeps trailing empty
        // pieces, so a match at the very end still counts, e.g. "aXbX" split on "X" gives 3
        // pieces, so 2.
        return Emulator.output().split(line, -1).length - 1;
    }

    /** Whether the sound card stand-in has rendered anything but silence. */
    private static boolean soundRendered() throws Exception {
        File rendered = new File("/tmp/midlet-sound.raw");
        byte[] data = rendered.exists() ? Files.readAllBytes(rendered.toPath()) : new byte[0];
        for (byte b : data) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void viewWithSoundPlaysItUnlessSoundIsOff() throws Exception {
        Emulator.start();
        // Removing the file makes soundRendered see only this test's sound.
        new File("/tmp/midlet-sound.raw").delete();
        // Counts are taken first because the output holds earlier tests' lines too.
        int loading = count("LOADING SOUND: ");
        int playing = count("PLAYING SOUND: ");
        Emulator.open(8);
        assertEquals(loading + 1, count("LOADING SOUND: "));
        assertEquals(playing + 1, count("PLAYING SOUND: "));
        Emulator.waitFor(SoundTest::soundRendered);

        DomUtil.setString("sys.sound", "off", false);
        // Going through view 1 makes view 8 open anew with sound off, so no new PLAYING line
        // appears.
        Emulator.open(1);
        Emulator.open(8);
        assertEquals(playing + 1, count("PLAYING SOUND: "));
    }

    @Test
    public void fourthSoundTakesTheFirstSlot() throws Exception {
        Emulator.start();
        for (String name : new String[] { "a", "b", "c", "d" }) {
            DomUtil.setString("snd." + name, "/intro.mid", false);
        }
        int popped = count("POP SOUND");
        SoundPlayer.loadSound("snd.a");
        SoundPlayer.loadSound("snd.b");
        SoundPlayer.loadSound("snd.c");
        SoundPlayer.loadSound("snd.d");
        // Loading a fourth sound pops one already loaded.
        assertEquals(popped + 1, count("POP SOUND"));
        assertTrue(Emulator.output().endsWith("LOADING SOUND: 2\n"));
        // The first sound was let go: playing it loads it again in the last slot.
        SoundPlayer.playSound("snd.a", false);
        assertEquals(popped + 2, count("POP SOUND"));
        assertTrue(Emulator.output().endsWith("PLAYING SOUND: 2\n"));
        SoundPlayer.playSound("snd.d", false);
        assertTrue(Emulator.output().endsWith("PLAYING SOUND: 1\n"));
    }
}
