import javax.microedition.lcdui.Image;

/**
 * Makes the pixels of the layers. A colour's top byte is its transparency (0 opaque, 255
 * hidden); in the pixels it becomes MIDP's opacity.
 */
public final class ImageUtil {
	private static int pixel(int color) {
		// Top byte t becomes opacity 255 - t: 0x00FF0000 gives opaque 0xFFFF0000, and top byte 255
		// gives opacity 0.
		return (color & 0xFFFFFF) | ((255 - (color >>> 24)) << 24);
	}

	/**
	 * Pixels that run from one colour to the other, down the image, or across it when
	 * direction is 1.
	 */
	public static int[] gradient(int width, int height, int from, int to, int direction) {
		int[] pixels = new int[width * height];
		// The last row or column index, and at least 1, so a one-pixel side doesn't divide by
		// zero; the last row or column gets to exactly.
		int steps = Math.max((direction == 1 ? width : height) - 1, 1);
		for (int i = 0; i < pixels.length; i++) {
			int step = (direction == 1) ? i % width : i / width;
			int color = 0;
			// Each byte, transparency included, is blended on its own: from 0 to 200 over 5 rows
			// (steps 4) gives 100 on row 2.
			for (int shift = 0; shift < 32; shift += 8) {
				int a = (from >>> shift) & 255;
				int b = (to >>> shift) & 255;
				color |= (a + (b - a) * step / steps) << shift;
			}
			pixels[i] = pixel(color);
		}
		return pixels;
	}

	public static int[] solidPixels(int width, int height, int color) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixel(color);
		}
		return pixels;
	}

	public static Image solidImage(int width, int height, int color) {
		return Image.createRGBImage(solidPixels(width, height, color), width, height, true);
	}

	/**
	 * The image's pixels made more transparent by alpha (0 leaves them, 255 hides them).
	 */
	public static int[] applyAlpha(Image image, int alpha) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// Opacity scales by (255 - alpha) / 255: 255 at alpha 128 becomes 127.
			pixels[i] = (pixels[i] & 0xFFFFFF) | (((pixels[i] >>> 24) * (255 - alpha) / 255) << 24);
		}
		return pixels;
	}
}
