package app.view.element;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.display.DomUtil;
import app.display.Renderer;
import app.xml.dom.AppHost;

/**
 * Renders a DOM image element inside its bounds, with optional alignment and flashing. Data-bound
 * images can be reloaded on data changes.
 */
final class ImageElement implements Renderable, Renderer {

	private int x, y;
	private int width, height;
	private Image image;
	private AppHost element;
	private boolean flash;
	private int vAlign, hAlign;

	/**
	 * Load image from resource if no data binding exists. Otherwise, load image
	 * through the resource loader.
	 * 
	 * @return true if the element has a data binding
	 */
	private boolean loadImage() {

		/* Look up data binding */
		String binding = DomUtil.getAttribute(element, "data-binding");
		String path = "";
		// The image is cleared first, so any failed path below leaves null and render draws
		// nothing.
		image = null;

		/* Check for binding existence */
		if (binding != null) {
			// A non-empty resolved path means the image is data-bound; an empty one falls back to
			// the static "src" attribute.
			path = ImageRegistry.resolveBinding(binding);
		}

		/* Load image either from resource or binding */
		if (path.length() != 0) {

			/* Data-bound image, get cached image or image from resource loader */
			ResourceLoader loader = ImageRegistry.resourceLoader;
			// Without a resource loader, a data-bound image stays null.
			if (loader != null) {

				/* With absolute path? */
				if (path.indexOf("/") == 0) {

					/* Load image from resource */
					image = DomUtil.loadImage(path, false);

				} else {

					/* Load image if the loader reports status 1 */
					int status = loader.getStatus(path);
					// Any status other than 1 leaves the image null until onDataChanged triggers a
					// reload.
					if (status == 1) {

						/* Check cache first */
						image = DomUtil.getCachedImage(path);

						/* Fetch image from loader if cache not found */
						if (image == null) {
							image = (Image) loader.getResource(path);
						}
					}
				}
			}

		} else {

			/* Static content, get image from resource */
			try {
				String src = DomUtil.getAttribute(element, "src");
				// A missing or unloadable "src" is caught and leaves no image.
				image = DomUtil.loadImage(src, false);
			} catch (Exception e) {

				/* No image */
				image = null;
			}
		}

		/* Return true if data-bound */
		return (binding != null);
	}

	/**
	 * Add item to renderer.
	 * 
	 * @param x       The x coordinate for the item
	 * @param y       The y coordinate for the item
	 * @param element The DOM element to which this renderable belongs
	 */
	public final void addItem(int x, int y, AppHost element, boolean setFocus) {

		String attr;

		/* Store element reference */
		this.element = element;
		// Defaults are top-left and not flashing. Attribute values must match exactly, and unknown
		// values keep the defaults.
		this.flash = false;
		this.vAlign = Graphics.TOP;
		this.hAlign = Graphics.LEFT;

		if (((attr = DomUtil.getAttribute(element, "flash")) != null) && (attr.compareTo("true") == 0)) {
			this.flash = true;
		}

		if ((attr = DomUtil.getAttribute(element, "valign")) != null) {
			if (attr.compareTo("bottom") == 0) {
				this.vAlign = Graphics.BOTTOM;
			} else if (attr.compareTo("center") == 0) {
				this.vAlign = Graphics.VCENTER;
			}
		}

		if ((attr = DomUtil.getAttribute(element, "halign")) != null) {
			if (attr.compareTo("right") == 0) {
				this.hAlign = Graphics.RIGHT;
			} else if (attr.compareTo("center") == 0) {
				this.hAlign = Graphics.HCENTER;
			}
		}

		/* Load image */
		if (loadImage()) {

			/* Add data-bound elements to image registry */
			ImageRegistry.register(this);
		}
	}

	/**
	 * Set position for this item.
	 * 
	 * @param x     Top-left rectangle x coordinate
	 * @param y     Top-left rectangle y coordinate
	 * @param width Drawing width
	 * @param h Drawing height
	 */
	public final void setBounds(int x, int y, int width, int h) {

		/* Store */
		this.x = x;
		this.y = y;
		this.width = width;
		// This box is both the clip area and the frame used for alignment.
		this.height = h;
	}

	/**
	 * Set new position for this item.
	 * 
	 * @param deltaX The x coordinate delta for the item
	 * @param deltaY The y coordinate delta for the item
	 */
	public final void setPosition(int deltaX, int deltaY) {

		/* Update internal coordinates */
		x += deltaX;
		// Only the position moves; the size is unchanged.
		y += deltaY;
	}

	/**
	 * Release the image when the item is deactivated.
	 */
	public final void setActive(boolean active) {

		/* Drop image */
		if (!active) {
			image = null;
		}
	}

	/**
	 * Render item.
	 * 
	 * @param g The graphics context to use for painting
	 */
	public final void render(Graphics g) {

		int drawX, drawY;

		/* Render item, if not flashing or flasher says so */
		if (image != null && (!flash || DomUtil.isFlashOn())) {

			// Clipping crops images larger than the box. restoreClip below must pair with this
			// call.
			DomUtil.clipTo(g, x, y, width, height);

			/* Calculate x position to draw at, default is left alignment */
			drawX = x;
			drawY = y;

			/* Adjust for right alignment */
			if (hAlign == Graphics.RIGHT) {
				// Box x 10, width 100 and image width 40 give drawX 70.
				drawX = (x + width) - image.getWidth();
			} else if (hAlign == Graphics.HCENTER) {
				// Halves round down: box x 10, width 100 and image width 41 give 10 + 50 - 20 =
				// 40.
				drawX = x + (width >> 1) - (image.getWidth() >> 1);
			}

			/* Adjust for vertical alignment */
			if (vAlign == Graphics.BOTTOM) {
				// The bottom edge of the image lines up with the bottom of the box.
				drawY = (y + height) - image.getHeight();
			} else if (vAlign == Graphics.VCENTER) {
				drawY = y + (height >> 1) - (image.getHeight() >> 1);
			}

			/* Draw image */
			g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			/* Leave drawing area */
			DomUtil.restoreClip(g);
		}
	}

	/**
	 * The user has pressed a pointer on this item.
	 * 
	 * @param x x coordinate of position where pointer was pressed
	 * @param y y coordinate of position where pointer was pressed
	 */
	public final void pointerPressed(int x, int y) {

		/* Images do not show any specific operation on pointer events.. */
	}

	/**
	 * The user has released a pointer on this item.
	 * 
	 * @param x x coordinate of position of pointer release
	 * @param y y coordinate of position of pointer release
	 */
	public final void pointerReleased(int x, int y) {

		/* Images do not show any specific operation on pointer events.. */
	}

	/**
	 * Update contents of image. Does nothing.
	 */
	public final void update() {
	}

	/**
	 * Data has changed for a data-bound item.
	 * 
	 * @param dataSet The data set that has been modified
	 */
	public final void onDataChanged(String dataSet) {

		String binding;

		/* Check if there is a relevant data binding */
		if (((binding = DomUtil.getAttribute(element, "data-binding")) != null)
				&& ImageRegistry.isBindingAffected(binding, dataSet)) {

			/* Reload image */
			loadImage();
		}
	}

	/**
	 * The arguments are not used; the image stays null until addItem loads it.
	 */
	ImageElement(ImageRegistry registry, ViewContext context) {
		image = null;
	}
}
