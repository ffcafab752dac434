import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The application's one full-screen canvas, and the screen shown on the phone's display.
 */
public final class DisplayManager extends Canvas {
	/**
	 * Null until init runs.
	 */
	private static DisplayManager display;
	private final MIDlet midlet;
	private Displayable previous;

	private DisplayManager(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public static void init(MIDlet midlet) {
		display = new DisplayManager(midlet);
	}

	public static DisplayManager getDisplay() {
		return display;
	}

	/**
	 * The maker of the phone, from microedition.platform: 1 Siemens, 2 Motorola, 3 Nokia,
	 * 6 Sony Ericsson, 7 Samsung, else 0.
	 */
	public static int getPlatform() {
		String platform = System.getProperty("microedition.platform");
		// A missing property counts as "" and gives 0.
		platform = (platform == null) ? "" : platform.toLowerCase();
		String[] makers = {"siemens", "motorola", "nokia", "sonyericsson", "samsung"};
		int[] codes = {1, 2, 3, 6, 7};
		for (int i = 0; i < makers.length; i++) {
			if (platform.indexOf(makers[i]) >= 0) {
				return codes[i];
			}
		}
		return 0;
	}

	/**
	 * Shows the screen, remembering the one shown before it.
	 */
	public void setScreen(Displayable screen) {
		Display phone = Display.getDisplay(midlet);
		// Only one screen is remembered, so a second goBack shows the same screen again.
		previous = phone.getCurrent();
		phone.setCurrent(screen);
	}

	public void goBack() {
		Display.getDisplay(midlet).setCurrent(previous);
	}

	/**
	 * Shows this canvas in the screen mode: 0 full screen, any other with the phone's bars.
	 */
	public void setMode(int mode) {
		setFullScreenMode(mode == 0);
		// If this canvas is already shown, previous becomes this canvas.
		setScreen(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		// A black screen, under whatever is drawn on it.
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
