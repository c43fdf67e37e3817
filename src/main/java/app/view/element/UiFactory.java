package app.view.element;

import app.display.DomUtil;
import app.display.Renderer;
import app.xml.dom.AppHost;

/** Creates the elements of a view and hands out the engine's shared parts. */
public final class UiFactory {
    private static ImageLoader imageLoader = new ImageLoader();

    /** The node of the open view. */
    public static AppHost host() {
        return DomUtil.viewNode;
    }

    /** The one image loader. */
    public static ImageLoader imageLoader() {
        return imageLoader;
    }

    public static RichText createText(String text, int x, int y, int w, int h, boolean clip,
            boolean wrap, String font, int color, String hAlign, String vAlign) {
        return new RichText(text, x, y, w, h, clip, wrap, font, color, hAlign, vAlign);
    }

    /** An ImageElement for an IMAGE node, a RichText for a TEXT node, else null. */
    public static Renderer createElement(AppHost node) {
        if ("IMAGE".equals(node.getName())) {
            return new ImageElement(null, null);
        }
        if ("TEXT".equals(node.getName())) {
            return createText(attribute(node, "text"), 0, 0, 0, 0,
                    "true".equals(DomUtil.getAttribute(node, "clip")),
                    "true".equals(DomUtil.getAttribute(node, "wrap")),
                    DomUtil.getAttribute(node, "font"), DomUtil.parseInt(attribute(node, "color"), 0),
                    DomUtil.getAttribute(node, "halign"), DomUtil.getAttribute(node, "valign"));
        }
        return null;
    }

    /** The attribute's value, or the property it names when there is one. */
    public static String attribute(AppHost node, String name) {
        String value = DomUtil.getAttribute(node, name);
        String property = value == null ? null : DomUtil.getString(value);
        return property != null ? property : value;
    }
}
