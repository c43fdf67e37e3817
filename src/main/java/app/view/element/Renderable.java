package app.view.element;

/** An element that follows the properties it is bound to. */
public interface Renderable {
    void onDataChanged(String dataSet);
}
