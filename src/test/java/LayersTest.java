/*
 * Paints layers into an offscreen MIDP image and reads single pixels back to check a progress bar,
 * swaying grass and items. The draw helper replaces both canvas and screen, so pixel and the
 * pointer calls on screen act on whatever was drawn last. Pixels nothing paints stay white because
 * a mutable image from Image.createImage starts white. The grass helper seeds AppEngine.random, so
 * blade values and gusts repeat from run to run.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LayersTest {
	/**
	 * Plain 24-bit colours with no alpha byte, the form pixel returns.
	 */
	private static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, YELLOW = 0xFFFF00, BLUE = 0x0000FF;
	private Image canvas;
	private Container screen;

	@Before
	public void start() throws Exception {
		Host.start();
	}

	private void draw(BaseLayer layer, int width, int height) throws Exception {
		canvas = Image.createImage(width, height);
		screen = new Container();
		layer.attach(screen);
		screen.paint(new GraphicsContext(canvas.getGraphics()));
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking off the alpha byte lets pixels compare against the plain colour constants.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Builds a bar with fill colour RED, the given thumb colour and value 30; as the checks below
	 * show, flags 0 lays it across from the left, 1 upright and 16 across from the right. Images,
	 * when given, take the place of the colours.
	 */
	private static ProgressBar bar(String bounds, int flags, int thumbColor, LayerImage... images) {
		ProgressBar bar = new ProgressBar("bar");
		bar.init(bounds);
		GrassConfig style = new GrassConfig();
		style.params = new int[] {flags, 10};
		style.colors = new int[][] {{RED}, {thumbColor}};
		// No images leaves null, so the colours are drawn.
		style.images = images.length > 0 ? images : null;
		bar.setStyle(style);
		bar.applyStyle();
		bar.setValue(30);
		return bar;
	}

	@Test
	public void aProgressBarDrawsItsFillUpToTheValueAndTheThumbThereAndATouchMovesIt() throws Exception {
		draw(bar("0,0,110,10", 0, GREEN), 110, 10);
		assertEquals(RED, pixel(20, 5));
		assertEquals(GREEN, pixel(35, 5));
		assertEquals(WHITE, pixel(80, 5));

		draw(bar("0,0,10,110", 1, GREEN), 10, 110);
		assertEquals(GREEN, pixel(5, 35));
		assertEquals(RED, pixel(5, 20));
		assertEquals(WHITE, pixel(5, 80));

		// Flag 16 mirrors the layout: the thumb sits at 110 - 35 = 75, the fill lies to its right
		// and 35 stays white.
		draw(bar("0,0,110,10", 16, GREEN), 110, 10);
		assertEquals(GREEN, pixel(75, 5));
		assertEquals(RED, pixel(95, 5));
		assertEquals(WHITE, pixel(35, 5));

		// The thumb colour's top byte is set here, so x 30 shows the fill.
		draw(bar("0,0,110,10", 0, 0xFF00FF00), 110, 10);
		assertEquals(RED, pixel(30, 5));
		// Only the alpha byte hides the thumb: pure blue is drawn, across and upright.
		draw(bar("0,0,110,10", 0, BLUE), 110, 10);
		assertEquals(BLUE, pixel(35, 5));
		draw(bar("0,0,10,110", 1, BLUE), 10, 110);
		assertEquals(BLUE, pixel(5, 35));

		// The first image takes the place of the fill colour and the second that of the thumb.
		ProgressBar bar = bar("0,0,110,10", 0, GREEN, new LayerImage(ImageUtil.solidImage(110, 10, YELLOW), null, 0),
				new LayerImage(ImageUtil.solidImage(10, 10, GREEN), null, 0));
		draw(bar, 110, 10);
		assertEquals(YELLOW, pixel(20, 5));
		assertEquals(GREEN, pixel(35, 5));
		assertEquals(WHITE, pixel(80, 5));

		// A press moves the thumb to the pressed x; dragging to 88 then gives value 80, with the
		// thumb at 85 and the yellow fill reaching back over 55.
		screen.pointerPressed(55, 5);
		assertEquals(GREEN, pixel(55, 5));
		screen.pointerDragged(88, 5);
		assertEquals(80, bar.getValue());
		assertEquals(GREEN, pixel(85, 5));
		assertEquals(YELLOW, pixel(55, 5));
	}

	/**
	 * Builds a 40 by 40 grass layer whose fourth parameter is the ground height, then seeds the
	 * shared random with 3 before its gust so blade values repeat.
	 */
	private static SwayingGrassLayer grass(int ground, int[][] colors, LayerImage... images) {
		SwayingGrassLayer grass = new SwayingGrassLayer("0,0,40,40");
		GrassConfig settings = new GrassConfig();
		settings.params = new int[] {4, 2, 0, ground};
		settings.colors = colors;
		settings.images = images.length > 0 ? images : null;
		grass.setSettings(settings);
		grass.applySettings();
		AppEngine.random = new Random(3);
		grass.gust();
		return grass;
	}

	@Test
	public void grassDrawsItsBladesWithinTheRulesOfAGustUntilItSettles() throws Exception {
		SwayingGrassLayer grass = grass(0, new int[][] {{0, 0, 0, 255}, {GREEN, GREEN, 2, 0}});
		// After reset the wind is active, and the gust that follows leaves it inactive.
		grass.reset();
		assertTrue(grass.isWindActive());
		grass.gust();
		assertFalse(grass.isWindActive());
		// Each blade's first value sets the green row 39 - max(value, 1) and its second the white
		// row 38 - value; a first value of 20, for example, puts green at row 19.
		int[][] blades = (int[][]) Host.field(grass, "blades");
		assertTrue(blades[0][0] > 3 && blades[0][0] < 38);
		draw(grass, 40, 40);
		for (int i = 0; i < blades.length; i++) {
			if (i > 0) {
				assertTrue(Math.abs(blades[i][0] - blades[i - 1][0]) <= 5);
			}
			// Blades stand 13 pixels apart, from one pixel in and above the bottom row; the spacing
			// rounds up, so the last one falls outside the layer.
			if (i == blades.length - 1) {
				break;
			}
			assertEquals(GREEN, pixel(1 + 13 * i, 39 - Math.max(blades[i][0], 1)));
			assertEquals(WHITE, pixel(1 + 13 * i, 38 - blades[i][1]));
		}
		// The blades get at most 100 steps to settle.
		for (int step = 0; step < 100 && !grass.isSettled(); step++) {
			grass.stepBlades();
		}
		assertTrue(grass.isSettled());

		// A 10-row ground puts y 31 in the red ground strip; y 28 lies above it in grass whose
		// colours run from green to blue, so it is neither white nor green.
		draw(grass(10, new int[][] {null, {GREEN, 0x0000FF, 0, 0}, {RED, RED, 2, 0}}), 40, 40);
		assertEquals(RED, pixel(1, 31));
		int gradient = pixel(1, 28);
		assertTrue(gradient != WHITE && gradient != GREEN);

		// Blending 0x00FF00 at half over white gives about 255 / 2 = 0x80 in red and blue and 0xFF
		// in green.
		draw(grass(0, null, null, new LayerImage(ImageUtil.solidImage(2, 40, GREEN), null, 128)), 40, 40);
		// Half of the green image's opacity taken away, over the white canvas.
		assertEquals(0x80FF80, pixel(1, 38));

		// Flat colours with a cap, blades four wide, over a grass area and a ground strip each one
		// pixel high: the cap fills the one row there is.
		SwayingGrassLayer low = new SwayingGrassLayer("0,0,40,2");
		GrassConfig settings = new GrassConfig();
		settings.params = new int[] {4, 4, 0, 1};
		settings.colors = new int[][] {null, {RED, GREEN, 2, 64}, {GREEN, RED, 2, 64}};
		low.setSettings(settings);
		low.applySettings();
		int[] row = new int[4];
		((Image) Host.field(low, "bodyImage")).getRGB(row, 0, 4, 0, 0, 4, 1);
		// The layer's own images keep their alpha: 255 - 64 = 191 = 0xBF, with each colour set's
		// second colour at column 3.
		assertEquals(0xBF00FF00, row[3]);
		((Image) Host.field(low, "shadowImage")).getRGB(row, 0, 4, 0, 0, 4, 1);
		assertEquals(0xBFFF0000, row[3]);
	}

	@Test
	public void anItemCarriesItsTitleAndDescriptionToTheContainerAndAPressFramesItInItsOwnPlace() throws Exception {
		// A title, image and description give two rows of text, a title alone one and an empty
		// item none; each row is as high as the default font.
		Item[] items = {new Item("Title", ImageUtil.solidImage(4, 4, RED), "Description"), new Item("Text"), new Item()};
		int[] textRows = {2, 1, 0};
		for (int i = 0; i < items.length; i++) {
			items[i].init("0,0,100,60");
			canvas = Image.createImage(100, 60);
			items[i].paint(new GraphicsContext(canvas.getGraphics()));
			int rowHeight = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
			for (int row = 0; row < 2; row++) {
				boolean written = false;
				for (int y = row * rowHeight; y < (row + 1) * rowHeight; y++) {
					for (int x = 0; x < 90; x++) {
						written |= pixel(x, y) != WHITE;
					}
				}
				assertEquals(row < textRows[i], written);
			}
			// A press frames an item that has content, leaving black at x 99; the empty item draws
			// no frame.
			items[i].pointerPressed(50, 55);
			assertEquals(i < 2 ? 0 : WHITE, pixel(99, 55));
		}

		// Inside another container, over translucent grass: a press draws the frame at the item's
		// place and changes no pixel outside it.
		Item item = new Item("Title", ImageUtil.solidImage(4, 4, RED), "Description");
		// Bounds 8,130,100,40 span x 8 to 107 and y 130 to 169, the box tested below, with its
		// right frame column at x 107.
		item.init("8,130,100,40");
		draw(item, 176, 176);
		// Translucent grass is attached after the item, and repaint paints both before the
		// snapshot.
		grass(0, null, null, new LayerImage(ImageUtil.solidImage(2, 40, GREEN), null, 128)).attach(screen);
		screen.repaint();
		// Snapshots before and after the press; every pixel outside the item's box must match.
		int[] before = new int[176 * 176], after = new int[176 * 176];
		canvas.getRGB(before, 0, 176, 0, 0, 176, 176);
		screen.pointerPressed(60, 165);
		canvas.getRGB(after, 0, 176, 0, 0, 176, 176);
		for (int i = 0; i < after.length; i++) {
			int x = i % 176, y = i / 176;
			if (x < 8 || x >= 108 || y < 130 || y >= 170) {
				assertEquals(x + "," + y, before[i], after[i]);
			}
		}
		assertEquals(0, pixel(107, 165));
	}
}
