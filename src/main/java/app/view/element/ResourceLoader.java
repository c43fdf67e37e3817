package app.view.element;

/** Gives data-bound elements the resources their bindings name. */
public interface ResourceLoader {
    /** 1 when the resource is ready. */
    int getStatus(String path);

    Object getResource(String path);
}
