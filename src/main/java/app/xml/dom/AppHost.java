package app.xml.dom;

import app.display.DomUtil;

import org.kxml2.kdom.Element;

/** An element of the application document; its child elements are AppHost too. */
public class AppHost extends Element {

    public Element createElement(String namespace, String name) {
        AppHost element = new AppHost();
        element.setNamespace(namespace);
        element.setName(name);
        return element;
    }

    /**
     * Follows the '/'-separated tag names from this node, taking at level k the indexes[k]-th child
     * (counted from 1) with that name.
     *
     * @return the node reached, or null when there is none
     */
    public AppHost select(String path, int[] indexes) {
        AppHost node = this;
        String[] names = DomUtil.split(path, '/');
        for (int k = 0; k < names.length; k++) {
            AppHost found = null;
            int wanted = indexes[k];
            for (int i = 0; i < node.getChildCount() && found == null; i++) {
                if (node.getType(i) == ELEMENT && names[k].equals(node.getElement(i).getName())
                        && --wanted == 0) {
                    found = (AppHost) node.getElement(i);
                }
            }
            if (found == null) {
                return null;
            }
            node = found;
        }
        return node;
    }
}
