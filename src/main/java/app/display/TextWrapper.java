package app.display;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Breaks text into lines that fit a width. */
public final class TextWrapper {

    /**
     * Breaks at spaces so that each line fits width; a word wider than width stands alone on its
     * line.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(longer) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
