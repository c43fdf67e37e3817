package app.view.element;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Fetches a resource over HTTP. */
public final class Downloader {

    /**
     * Gets url, reporting the percent of Content-Length received to listener as data arrives and
     * 100 at the end. On any failure listener hears onLoadFinished with the HTTP code, or -1, and
     * null is returned. listener may be null.
     */
    public static byte[] fetch(String url, Screen listener) {
        return fetch(url, listener, null);
    }

    /** The same, with a User-Agent header when userAgent is not null. */
    public static byte[] fetch(String url, Screen listener, String userAgent) {
        HttpConnection connection = null;
        InputStream in = null;
        int status = -1;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            long length = connection.getLength();
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The last report, 100, is kept for the end.
                if (listener != null && out.size() < length) {
                    listener.onProgress((int) (out.size() * 100 / length));
                }
            }
            if (listener != null) {
                listener.onProgress(100);
            }
            return out.toByteArray();
        } catch (Exception e) {
            if (listener != null) {
                listener.onLoadFinished(status);
            }
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
