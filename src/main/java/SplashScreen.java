import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image shown while the application loads, with a bar for the stage loading has reached.
 * After the delay it gives way to the application's canvas if loading has not ended first.
 */
public final class SplashScreen extends Canvas {
	private Image image;
	private int delay;
	private int stage;

	public SplashScreen() {
		setFullScreenMode(true);
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setStage(int stage) {
		this.stage = stage;
		repaint();
	}

	public void show() {
		DisplayManager.getDisplay().setScreen(this);
		// The timer thread leaves the splash only if it is still shown, so a splash already
		// replaced when loading ended is not pushed aside again. A delay of 0 leaves at once.
		new Timer().schedule(new TimerTask() {
			public void run() {
				if (isShown()) {
					DisplayManager.getDisplay().setScreen(DisplayManager.getDisplay());
				}
			}
		}, delay);
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0xFFFFFF);
		// The bar grows 8 pixels per stage and is 4 pixels high. For example, stage 5 fills 40
		// pixels along the bottom edge.
		g.fillRect(0, getHeight() - 4, stage * 8, 4);
	}
}
