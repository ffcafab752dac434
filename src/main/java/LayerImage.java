import javax.microedition.lcdui.Image;

/**
 * An image of a style: the image, the part of it to draw (null for all of it) and its alpha
 * (0 opaque to 255 hidden).
 */
public final class LayerImage {
	private final Image image;
	private final ClipRect clip;
	private final int alpha;

	/**
	 * alpha isn't checked; it is read as 0 opaque to 255 hidden.
	 */
	public LayerImage(Image image, ClipRect clip, int alpha) {
		this.image = image;
		this.clip = clip;
		this.alpha = alpha;
	}

	public Image getImage() {
		return image;
	}

	public int getAlpha() {
		return alpha;
	}

	public ClipRect getClip() {
		return clip;
	}

	/**
	 * Same rectangle as getClip.
	 */
	public ClipRect getRegion() {
		return clip;
	}
}
