/*
 * Builds its elements from the view node in addItem, then forwards each Renderer call to every
 * element in document order, so later children draw over earlier ones.
 */
package app.ad;

import app.display.DomUtil;
import app.display.Renderer;
import app.view.element.UiFactory;
import app.xml.dom.AppHost;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The design page: one element per IMAGE or TEXT child of the view, placed from its x, y, width
 * and height attributes. Every call is passed on to all the elements.
 */
public final class DesignScreen implements Renderer {
    private Vector elements = new Vector();

    public final void addItem(int activationKey, int targetKey, AppHost view, boolean consumeKeys) {
        // Clearing first makes addItem a rebuild: a second call for another view leaves none of
        // the old elements behind.
        elements.removeAllElements();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Text and other non-element children are skipped, and children for which UiFactory
            // returns null are dropped without a trace.
            if (view.getType(i) != AppHost.ELEMENT) {
                continue;
            }
            AppHost child = (AppHost) view.getElement(i);
            Renderer element = UiFactory.createElement(child);
            if (element != null) {
                // Missing or non-numeric attributes become 0, so a child with no x, y, width or
                // height gets an empty box at the top-left corner.
                int x = DomUtil.parseInt(UiFactory.attribute(child, "x"), 0);
                int y = DomUtil.parseInt(UiFactory.attribute(child, "y"), 0);
                element.setBounds(x, y, DomUtil.parseInt(UiFactory.attribute(child, "width"), 0),
                        DomUtil.parseInt(UiFactory.attribute(child, "height"), 0));
                // The element gets its own x and y as its activation and target keys, and key
                // consumption is always off.
                element.addItem(x, y, child, false);
                elements.addElement(element);
            }
        }
    }

    private Renderer element(int i) {
        return (Renderer) elements.elementAt(i);
    }

    public final void setBounds(int x, int y, int width, int height) {
    }

    public final void setPosition(int x, int y) {
        for (int i = 0; i < elements.size(); i++) {
            element(i).setPosition(x, y);
        }
    }

    public final void render(Graphics g) {
        for (int i = 0; i < elements.size(); i++) {
            element(i).render(g);
        }
    }

    public final void pointerPressed(int x, int y) {
        for (int i = 0; i < elements.size(); i++) {
            element(i).pointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        for (int i = 0; i < elements.size(); i++) {
            element(i).pointerReleased(x, y);
        }
    }

    public final void setActive(boolean active) {
        for (int i = 0; i < elements.size(); i++) {
            element(i).setActive(active);
        }
    }

    public final void update() {
        for (int i = 0; i < elements.size(); i++) {
            element(i).update();
        }
    }
}
