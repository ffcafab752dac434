import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator's headless device in the test JVM, as its Headless class does, with the
 * FileSystem extension over a new folder (roots c/ and e/) and a record store in memory. The
 * host's platformRequest is kept for the test to read.
 */
final class Host {
	static File fsRoot;
	static String platformRequest;
	private static Common common;

	static synchronized void start() throws Exception {
		// The emulator starts once per JVM; later calls reuse it and its folder.
		if (common != null) {
			return;
		}
		fsRoot = Files.createTempDirectory("music-player-fs").toFile();
		// The two roots the FileSystem extension offers, c/ and e/.
		new File(fsRoot, "c").mkdir();
		new File(fsRoot, "e").mkdir();
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return Host.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequest = url;
				// False tells the MIDlet it need not exit before the request is handled.
				return false;
			}
		};
		common = new Common(context);
		// "--rms memory" keeps record stores out of files, so they last only as long as the JVM.
		common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		Map params = new HashMap();
		params.put("fsRoot", fsRoot.getPath());
		// Maps the FileSystem extension's roots onto fsRoot.
		common.registerImplementation("org.microemu.cldc.file.FileSystem", params, false);
		// The properties a MIDlet reads to learn its platform.
		System.setProperty("microedition.platform", "MicroEmulator");
		System.setProperty("microedition.configuration", "CLDC-1.1");
		System.setProperty("microedition.profiles", "MIDP-2.0");
	}

	/** The host started, with its first root and its record stores emptied. */
	static void fresh() throws Exception {
		start();
		// Reverse order deletes children before their folders. Only root c/ is emptied; e/ is left
		// as it is.
		Files.walk(file("").toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		file("").mkdir();
		// Settings fields are static and outlive each MIDlet, so they are reset here.
		Settings.lastSongIndex = 0;
		Settings.lastSongPath = "";
		Settings.stateFlags = 0;
		Settings.resumeOnStart = false;
		// listRecordStores() returns null, not an empty array, when there are none.
		for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
			RecordStore.deleteRecordStore(store);
		}
	}

	/** A file of the host's first root, c/. */
	static File file(String path) {
		return new File(new File(fsRoot, "c"), path);
	}

	/**
	 * A MIDlet begun behind the start-up check: what initialize() does after it, up to run().
	 */
	static TTPod midlet() throws Exception {
		start();
		TTPod midlet = new TTPod();
		// Sets the static instance the way start-up would, so code reaching the MIDlet through it
		// works.
		Field instance = TTPod.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, midlet);
		DisplayManager.init(midlet);
		// Loads saved settings as start-up does, so tests can check them before run().
		new Settings().load();
		return midlet;
	}

	static Object field(Object owner, String name) throws Exception {
		// A Class as owner reads a static field, with null as the object.
		Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	/** The media players the host has made, newest last. */
	static List players() throws Exception {
		return (List) field(MIDletBridge.class, "players");
	}

	/** The screen shown, once the host's event thread has shown what was asked. */
	static Displayable current(TTPod midlet) throws Exception {
		// setCurrent takes effect later on the event thread; 500 ms is allowed for it.
		Thread.sleep(500);
		return Display.getDisplay(midlet).getCurrent();
	}

	/** What the action writes to standard output and the error stream. */
	static String out(Callable action) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		// Both streams share one buffer, so their lines keep their order.
		System.setErr(System.out);
		try {
			action.call();
		} finally {
			// Restored in finally, so a throwing action does not leave output captured.
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		// Polls every 20 ms and returns on timeout without failing; the caller's asserts must
		// catch it.
		for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}
}
