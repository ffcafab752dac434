import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A layer that holds others: it paints them, each in its own place, then its label and text,
 * and passes touches on to the layer under them. A selectable container pressed takes the focus
 * and draws a frame in its colour.
 */
public class Container extends BaseLayer {
	private final Vector layers = new Vector();
	private String label;
	private String text;
	private boolean selectable;
	private boolean focused;
	private GraphicsContext target;

	void add(BaseLayer layer) {
		layers.addElement(layer);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	protected void paint(GraphicsContext g) {
		// Kept so repaint can draw outside a call from the canvas.
		target = g;
		super.paint(g);
		// Clip saved once and set back after each child, so one child's clip never narrows the
		// next.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		// Children paint in the order added, so later ones lie on top; layerAt searches the other
		// way so that the top one takes the touch.
		for (int i = 0; i < layers.size(); i++) {
			BaseLayer layer = (BaseLayer) layers.elementAt(i);
			// Each child draws from its own corner, cut to its own rectangle.
			g.translate(layer.getX(), layer.getY());
			g.clipRect(0, 0, layer.getWidth(), layer.getHeight());
			layer.paint(g);
			g.translate(-layer.getX(), -layer.getY());
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		// Label first, then text, a default-font line each; a null one leaves no gap.
		g.setColor(getColor());
		int line = 0;
		String[] texts = {label, text};
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				g.drawString(texts[i], 0, line, Graphics.TOP | Graphics.LEFT);
				line += Font.getDefaultFont().getHeight();
			}
		}
		if (focused) {
			// The frame uses the foreground colour set above.
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getArcWidth(), getArcHeight());
		}
		// Called last, so what a subclass draws lies over the rest.
		onEvent(g);
	}

	/**
	 * Called when the container has been painted, for what a kind of container adds.
	 */
	protected void onEvent(GraphicsContext graphicsContext) {
	}

	/**
	 * Draws the container again in its own place, and nowhere else, on the target that the
	 * outermost container was drawn on last.
	 */
	public void repaint() {
		Container outer = this;
		int x = 0, y = 0;
		// Sums the offsets up to the outermost container, giving this one's place on its target.
		for (; outer.getContainer() != null; outer = outer.getContainer()) {
			x += outer.getX();
			y += outer.getY();
		}
		GraphicsContext g = outer.target;
		// Nothing is drawn until the outermost container has been painted once.
		if (g != null) {
			int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
			g.translate(x, y);
			if (outer != this) {
				g.clipRect(0, 0, getWidth(), getHeight());
			}
			paint(g);
			g.translate(-x, -y);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public void pointerPressed(int x, int y) {
		BaseLayer layer = layerAt(x, y);
		if (layer != null) {
			// The child gets the point in its own coordinates.
			layer.pointerPressed(x - layer.getX(), y - layer.getY());
		} else if (selectable && !focused) {
			focused = true;
			repaint();
		}
	}

	public void pointerDragged(int x, int y) {
		BaseLayer layer = layerAt(x, y);
		if (layer != null) {
			layer.pointerDragged(x - layer.getX(), y - layer.getY());
		}
	}

	private BaseLayer layerAt(int x, int y) {
		for (int i = layers.size() - 1; i >= 0; i--) {
			BaseLayer layer = (BaseLayer) layers.elementAt(i);
			if (!layer.isHidden() && x >= layer.getX() && y >= layer.getY() && x < layer.getX() + layer.getWidth() && y < layer.getY() + layer.getHeight()) {
				return layer;
			}
		}
		return null;
	}
}
