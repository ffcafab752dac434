import javax.microedition.lcdui.Image;

/**
 * A rectangle of the screen that draws itself: a background image and a border. The background
 * colour is kept for the layer that draws it, as a bar draws its fill up to its value.
 * A colour's top byte is its transparency; 255 hides the element it colours.
 */
public abstract class BaseLayer {
	/**
	 * Top byte 255 means hidden, so background and border draw nothing until init sets them.
	 */
	private static final int HIDDEN = 0xFF000000;
	private String name;
	private int x, y, width, height;
	private int backgroundColor = HIDDEN;
	private int borderColor = HIDDEN;
	private int color;
	private int arcWidth, arcHeight;
	private Image backgroundImage;
	private boolean hidden;
	private Container container;

	/**
	 * Takes the layer's place and colours from its source, "x,y,width,height" followed, where
	 * given, by the hexadecimal background, border and foreground colours and the two arcs.
	 */
	public void init(String source) {
		// Defaults for the fields the source leaves out: place 0, background and border hidden,
		// colour 0, no arcs.
		int[] values = {0, 0, 0, 0, HIDDEN, HIDDEN, 0, 0, 0};
		int start = 0;
		// Stops after nine values or once the text is used up, since start passes the length after
		// the last field. An empty field throws NumberFormatException.
		for (int i = 0; i < values.length && start <= source.length(); i++) {
			int end = source.indexOf(',', start);
			if (end < 0) {
				end = source.length();
			}
			String value = source.substring(start, end).trim();
			// Fields 4 to 6 are read as Long because "FF000000" is beyond int's range; the cast
			// keeps the low 32 bits, giving 0xFF000000.
			values[i] = (i >= 4 && i <= 6) ? (int) Long.parseLong(value, 16) : Integer.parseInt(value);
			start = end + 1;
		}
		x = values[0];
		y = values[1];
		width = values[2];
		height = values[3];
		backgroundColor = values[4];
		borderColor = values[5];
		color = values[6];
		arcWidth = values[7];
		arcHeight = values[8];
	}

	public void setName(String name) {
		this.name = name;
	}

	protected void paint(GraphicsContext g) {
		if (backgroundImage != null) {
			// MIDP treats anchor 0 as TOP | LEFT, so the image sits at the layer's corner.
			g.drawImage(backgroundImage, 0, 0, 0);
		}
		// >>> keeps the top byte in 0 to 255, so this test matches HIDDEN's 255.
		if (borderColor >>> 24 != 255) {
			g.setColor(borderColor);
			// MIDP's outline covers width + 1 pixels, so width - 1 keeps it inside the layer.
			g.drawRoundRect(0, 0, width - 1, height - 1, arcWidth, arcHeight);
		}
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

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getColor() {
		return color;
	}

	public int getArcWidth() {
		return arcWidth;
	}

	public int getArcHeight() {
		return arcHeight;
	}

	public void setBackgroundImage(Image image) {
		backgroundImage = image;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Puts the layer in the container, which paints it and passes touches on to it.
	 */
	public void attach(Container container) {
		// Each call adds the layer again, so a layer attached twice is painted twice.
		this.container = container;
		container.add(this);
	}

	public Container getContainer() {
		return container;
	}

	/**
	 * A touch at a point of the layer; a plain layer takes none.
	 */
	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	/**
	 * Asks the container to draw the layer again.
	 */
	public void repaint() {
		// Does nothing until the layer is attached.
		if (container != null) {
			container.repaint();
		}
	}
}
