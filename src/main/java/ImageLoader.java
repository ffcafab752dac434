import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images from file and resource addresses.
 */
public final class ImageLoader {
	/**
	 * The image at the address, or null; a required image that can't be had is logged.
	 */
	public static Image load(String address, boolean required) {
		InputStream in = ResourceLoader.open(address);
		try {
			if (in != null) {
				try {
					// The stream is closed whether the image is made or not.
					return Image.createImage(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
		}
		// A missing or unreadable image gives null either way; only a required one is logged.
		if (required) {
			Logger.log("NO IMAGE:" + address, true);
		}
		return null;
	}
}
