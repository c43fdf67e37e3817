package app.view.element;

import app.display.DomUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/** Loads images over HTTP into the engine's image cache and icon store. */
public final class ImageLoader implements ResourceLoader {

    /** The image at url from the cache, the icon store or the network; null when it cannot be had. */
    public final Object load(String url) {
        Image image = DomUtil.getCachedImage(url);
        if (image != null) {
            return image;
        }
        image = DomUtil.loadIcon(url);
        if (image == null) {
            byte[] data = Downloader.fetch(url, null);
            if (data == null) {
                return null;
            }
            try {
                image = Image.createImage(data, 0, data.length);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream record = new DataOutputStream(out);
                record.writeUTF(url);
                record.write(data);
                DomUtil.appendCache(DomUtil.ICON_STORE, out.toByteArray(), true);
            } catch (Exception e) {
                return null;
            }
        }
        DomUtil.cacheImage(url, image);
        return image;
    }

    public final int getStatus(String path) {
        return load(path) != null ? 1 : 0;
    }

    public final Object getResource(String path) {
        return load(path);
    }
}
