package app.view.element;

/** The view an element is created for; ImageElement takes it and does not use it. */
public final class ViewContext {
}
