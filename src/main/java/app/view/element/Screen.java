package app.view.element;

/** A screen that follows a download and the colours it draws it with. */
public interface Screen {
    int progressColor = 0xFFFFFF;
    int overlayColor = 0x000000;
    int panelFill = 0x303030;
    int panelBorder = 0xFFFFFF;
    int descriptionColor = 0xFFFFFF;

    /** Percent of the download received; 100 when it is complete. */
    void onProgress(int percent);

    /** The download failed with this HTTP code, or -1. */
    void onLoadFinished(int status);
}
