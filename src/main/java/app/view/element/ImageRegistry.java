package app.view.element;

import app.display.DomUtil;

import java.util.Vector;

/** The data-bound elements of the open view and the properties they follow. */
public final class ImageRegistry {
    /** Loads the images that bindings name; the engine sets it at start. */
    public static ResourceLoader resourceLoader;

    private static Vector elements = new Vector();

    /** The value of the property a binding names, "" when unset. */
    public static String resolveBinding(String binding) {
        return DomUtil.getString(binding, "");
    }

    public static void register(Renderable element) {
        elements.addElement(element);
    }

    public static boolean isBindingAffected(String binding, String dataSet) {
        return binding.equals(dataSet);
    }

    /** Tells the registered elements that a property was set. */
    public static void dataChanged(String name) {
        for (int i = 0; i < elements.size(); i++) {
            ((Renderable) elements.elementAt(i)).onDataChanged(name);
        }
    }

    /** Forgets the elements of the view that is left. */
    public static void clear() {
        elements.removeAllElements();
    }
}
