/**
 * A rectangle of an image.
 */
public final class ClipRect {
	/**
	 * Each of the four values is kept exactly as given and never changes after construction.
	 */
	private final int x, y, width, height;

	/**
	 * The values are not checked, so a negative or zero width or height is stored as is.
	 */
	public ClipRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
