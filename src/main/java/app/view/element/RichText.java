/*
 * Draws a text string inside a box on a Graphics. The font comes from DomUtil.getFont by id, and
 * the lines come from TextWrapper when wrap is set. The first line's top follows vAlign and the
 * anchor follows hAlign. When clip is set, the clip is narrowed to the box around the drawing.
 * setBounds and setPosition keep the box that render reads, and the input and focus methods do
 * nothing.
 */
package app.view.element;

import app.display.DomUtil;
import app.display.Renderer;
import app.display.TextWrapper;
import app.xml.dom.AppHost;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text in a box: font by style id, colour, alignment, wrapped and clipped on request. */
public final class RichText implements Renderer {
    private String text;
    private int x, y, width, height;
    private boolean clip, wrap;
    private String font;
    private int color;
    private String hAlign, vAlign;

    RichText(String text, int x, int y, int w, int h, boolean clip, boolean wrap, String font,
            int color, String hAlign, String vAlign) {
        this.text = text;
        setBounds(x, y, w, h);
        this.clip = clip;
        this.wrap = wrap;
        // A null font id is kept as "", so render never passes null to DomUtil.getFont.
        this.font = font == null ? "" : font;
        this.color = color;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public final void render(Graphics g) {
        if (text == null) {
            return;
        }
        Font f = DomUtil.getFont(font);
        // Without wrap the whole text is one line, drawn even when it is wider than the box.
        String[] lines = wrap ? TextWrapper.wrap(text, width, f) : new String[] { text };
        int top = y;
        if ("center".equals(vAlign)) {
            // Example: height 40 and two lines of font height 12 give top = y + 8; more lines than
            // fit make the offset negative, and the text starts above y.
            top = y + (height - lines.length * f.getHeight()) / 2;
        } else if ("bottom".equals(vAlign)) {
            top = y + height - lines.length * f.getHeight();
        }
        int left = x;
        // Any hAlign but "center" or "right", null included, draws from x with a LEFT anchor.
        int anchor = Graphics.LEFT;
        if ("center".equals(hAlign)) {
            left = x + width / 2;
            anchor = Graphics.HCENTER;
        } else if ("right".equals(hAlign)) {
            left = x + width;
            anchor = Graphics.RIGHT;
        }
        if (clip) {
            // The clip set here is undone by restoreClip below under the same flag, so the two
            // calls always pair.
            DomUtil.clipTo(g, x, y, width, height);
        }
        g.setFont(f);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], left, top + i * f.getHeight(), anchor | Graphics.TOP);
        }
        if (clip) {
            DomUtil.restoreClip(g);
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves the box by the deltas and keeps its width and height.
     */
    public final void setPosition(int deltaX, int deltaY) {
        x += deltaX;
        y += deltaY;
    }

    public final void addItem(int x, int y, AppHost node, boolean setFocus) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void setActive(boolean active) {
    }

    public final void update() {
    }
}
