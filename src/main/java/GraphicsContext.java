/*
 * Passes the layers' drawing calls straight through to a MIDP Graphics. The one change is in
 * setColor, which drops the top byte that the layers use for transparency. The translation and
 * clip live in the wrapped Graphics and carry over from one call to the next. Container relies on
 * this: it reads the clip, translates and narrows it for each child layer, then puts it back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing calls of the layers, on a MIDP Graphics. Colours keep their transparency in the
 * top byte, which MIDP's setColor leaves out.
 */
public final class GraphicsContext {
	private final Graphics g;

	public GraphicsContext(Graphics g) {
		this.g = g;
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	/**
	 * This intersects with the current clip, so it can only make it smaller; setClip is the way
	 * back to a wider clip.
	 */
	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	/**
	 * Masking keeps only red, green and blue. For example, 0x80FF0000 is drawn as plain opaque
	 * 0xFF0000.
	 */
	public void setColor(int color) {
		g.setColor(color & 0xFFFFFF);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawString(String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
