/*
 * Checks which daily texts the program shows. str.contenttoday and str.contenttomorrow must equal
 * content.<n> for the current day index and the one after it. The index is kept in the record
 * "daily_" + storeId. It advances on restart when the stored day of the month differs from today,
 * or when * and then # are pressed, and it stops at a cap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.display.DomUtil;
import app.display.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

public class DailyContentTest {

    /** Stores a day index and a day of the month other than today's, as the program does. */
    private static void storeDay(int index) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(index);
        // d % 28 + 1 never equals d for any day d from 1 to 31: 5 gives 6, 28 gives 1 and 31 gives
        // 4. So the next start always sees a new day.
        data.writeInt(Calendar.getInstance().get(Calendar.DATE) % 28 + 1);
        DomUtil.writeBytes("daily_" + DomUtil.storeId, out.toByteArray());
    }

    private static void assertDays(int today, int tomorrow) {
        assertEquals(DomUtil.getString("content." + today), DomUtil.getString("str.contenttoday"));
        assertEquals(DomUtil.getString("content." + tomorrow), DomUtil.getString("str.contenttomorrow"));
    }

    @Test
    public void dayAdvancesByDateAndByStarPoundAndSurvivesRestart() throws Exception {
        Emulator.start();
        assertDays(1, 2);
        Emulator.restart();
        assertDays(1, 2);
        Emulator.press('*');
        Emulator.press('#');
        assertTrue(Emulator.output().contains("TODAY: 2"));
        Emulator.restart();
        assertDays(2, 3);
        // Index 2 with a stale day makes the next start advance to 3.
        storeDay(2);
        Emulator.restart();
        assertDays(3, 4);
    }

    @Test
    public void dayIsCappedAtContentLength() throws Exception {
        Emulator.start();
        // A stale day at index 5 would advance to 6, but the cap holds it at 5 for both today and
        // tomorrow.
        storeDay(5);
        Emulator.restart();
        assertDays(5, 5);
        Emulator.press('*');
        Emulator.press('#');
        assertEquals("5", DomUtil.getString("today"));
    }

    @Test
    public void withoutContentPrefixTheKeysAreBareNumbers() throws Exception {
        File shadow = new File("target/test-classes/app.prop");
        String prop = new String(Files.readAllBytes(new File("src/main/resources/app.prop").toPath()), "UTF-8");
        // Prefixing "#" turns the content.prefix line into a properties comment, and the bare keys
        // 1 and 2 are appended.
        Files.write(shadow.toPath(), (prop.replace("content.prefix=", "#") + "1=One\n2=Two\n").getBytes("UTF-8"));
        try {
            Emulator.start();
        } finally {
            // The file is deleted as soon as start returns or fails, so later tests read the
            // unchanged properties.
            shadow.delete();
        }
        assertEquals("One", DomUtil.getString("str.contenttoday"));
        assertEquals("Two", DomUtil.getString("str.contenttomorrow"));
    }
}
