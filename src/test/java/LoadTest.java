/*
 * Tests how the midlet loads and saves its state: each test takes a midlet from Host.midlet,
 * prepares files, system properties or static fields, calls run and checks the statics that run
 * fills in. Results pass between calls through static fields of Settings, TTPod, AppEngine and
 * Strings, and exit writes settings and the user id to files that load and the next run read back.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class LoadTest {
	@Test
	public void loadingReadsFontsPlatformImeiProfileAndFlag() throws Exception {
		Host.start();
		// Font files of 10 and 24576 bytes; the loader's arrays must match these lengths.
		Host.file("TTPod/font").mkdirs();
		Files.write(Host.file("TTPod/font/myfont.bin").toPath(), new byte[10]);
		Files.write(Host.file("TTPod/font/uc2gb.map").toPath(), new byte[24576]);
		System.setProperty("IMEI", "35-209900-176148-1");
		// One key=value line; key 50 becomes Strings.values[50].
		Files.write(Host.file("TTPod/my.lng").toPath(), "50=Kurznachricht\n".getBytes("UTF-8"));
		TTPod midlet = Host.midlet();
		// Set after Host.midlet and before run, so run reads this language file.
		Settings.languageFile = Settings.rootPath + "my.lng";
		midlet.run();
		assertEquals("Kurznachricht", Strings.values[50]);
		// The property lasts for the whole JVM, so it is cleared once run has read it.
		System.clearProperty("IMEI");
		assertEquals(10, FontLoader.fontData.length);
		assertEquals(24576, FontLoader.charMap.length);
		// The uid is the IMEI without its dashes: 35-209900-176148-1 gives 352099001761481.
		assertEquals("&uid=352099001761481&mid=MicroEmulator&v=v-50-48-58-50-53.-51-&f=f0&s=s122&imsi=&active=1",
				TTPod.buildQueryParams());
		assertEquals("mid=MicroEmulator&v=v-50-48-58-50-53.-51-&f=f0&s=s122", TTPod.buildBaseParams());
		assertSame(DisplayManager.getDisplay(), Host.current(midlet));
		// Bit 0 of the state flags is set after loading.
		assertEquals(1, Settings.stateFlags & 1);
	}

	@Test
	public void theImeiComesFromThePlatformsPropertyElseTheStoredUserIdWhichExitWritesWhenMissing() throws Exception {
		TTPod midlet = Host.midlet();
		System.setProperty("microedition.platform", "SonyEricssonK800i");
		System.setProperty("com.sonyericsson.IMEI", "0042");
		// With this platform and its vendor's IMEI property set, the uid is taken from that
		// property.
		midlet.run();
		// Restored before the check so later runs see the default platform.
		System.setProperty("microedition.platform", "MicroEmulator");
		assertTrue(TTPod.buildQueryParams().startsWith("&uid=0042&mid=SonyEricssonK800&"));

		// A user id stored with writeUTF is used when no IMEI property is set.
		Host.file("TTPod/data").mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(Host.file("TTPod/data/userid.dat")))) {
			out.writeUTF("4711");
		}
		midlet.run();
		assertTrue(TTPod.buildQueryParams().startsWith("&uid=4711&"));

		Host.file("TTPod/data/userid.dat").delete();
		midlet.run();
		// With the file gone, exit writes TTPod.imei back in the same writeUTF form.
		TTPod.imei = "123456";
		midlet.exit();
		try (DataInputStream in = new DataInputStream(new FileInputStream(Host.file("TTPod/data/userid.dat")))) {
			assertEquals("123456", in.readUTF());
		}
	}

	@Test
	public void theSavedEqualizerIsAppliedForAPresetAndForACustomBandSet() throws Exception {
		TTPod midlet = Host.midlet();
		// Forcing support makes run apply the saved equalizer; preset index 2 ends with the levels
		// of rock, the second of the three presets.
		AppEngine.equalizerSupported = true;
		Settings.presetIndex = 2;
		midlet.run();
		assertArrayEquals(new String[] {"flat", "rock", "jazz"}, PresetNames.names);
		assertArrayEquals(new int[] {400, 200, -100, 200, 400}, Settings.bandLevels[0]);

		// A negative index picks a custom set: -2 takes bandLevels[2], whose three values fill
		// bands 0 to 2 while bands 3 and 4 read 0.
		Settings.presetIndex = -2;
		Settings.bandLevels[2] = new int[] {1, 2, 3};
		midlet.run();
		for (int band = 0; band < 5; band++) {
			assertEquals(band < 3 ? band + 1 : 0, EqualizerHolder.equalizer.getBandLevel(band));
		}
		assertArrayEquals(new int[] {1, 2, 3, 0, 0}, Settings.bandLevels[0]);

		// A preset the phone does not have leaves the equalizer as it is.
		Settings.presetIndex = 4;
		midlet.run();
		assertArrayEquals(new int[] {1, 2, 3, 0, 0}, Settings.bandLevels[0]);
	}

	@Test
	public void exitSavesTheSettingsForTheNextLoad() throws Exception {
		TTPod midlet = Host.midlet();
		midlet.run();
		Settings.volume = 35;
		Settings.alarmEnabled = true;
		// Alarm two hours ahead: 7200000 ms.
		Settings.alarmTime = System.currentTimeMillis() + 7200000L;
		Settings.bandLevels[1] = new int[] {5, -5};
		String log = Host.out(() -> {
			midlet.exit();
			return null;
		});
		// MicroEmulator refuses the alarm registration with an exception of no message, logged
		// before the host's own lines.
		assertEquals("null", log.split("\\R")[0]);
		Settings.volume = 0;
		Settings.alarmEnabled = false;
		// A fresh array of four empty slots, so load must refill slot 1, while slot 3 comes back
		// null.
		Settings.bandLevels = new int[4][];
		new Settings().load();
		assertEquals(35, Settings.volume);
		assertTrue(Settings.alarmEnabled);
		assertArrayEquals(new int[] {5, -5}, Settings.bandLevels[1]);
		assertNull(Settings.bandLevels[3]);
	}

	@Test
	public void tipsCommandsWakeTheWaitingThreadAndExitEndsWithoutSaving() throws Exception {
		TTPod midlet = Host.midlet();
		// Each command must notify the midlet's lock, read by reflection, and so free a thread
		// waiting on it.
		Object lock = Host.field(midlet, "lock");
		String[] commands = {"okCommand", "exitCommand"};
		for (String name : commands) {
			Thread waiting = new Thread(() -> {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			});
			waiting.start();
			// Waiting for the WAITING state keeps the notify from coming before the wait.
			Host.waitUntil(() -> waiting.getState() == Thread.State.WAITING, 2000);
			midlet.commandAction((Command) Host.field(TTPod.class, name), null);
			waiting.join(2000);
			assertFalse(name, waiting.isAlive());
		}
		Settings.volume = 10;
		new Settings().save();
		Settings.volume = 77;
		// destroyApp does not save, so load still finds the 10 saved just before.
		midlet.destroyApp(true);
		new Settings().load();
		assertEquals(10, Settings.volume);

		Settings.volume = 77;
		// Dismissing an alert saves, so load finds 77.
		midlet.commandAction(Alert.DISMISS_COMMAND, null);
		Settings.volume = 0;
		new Settings().load();
		assertEquals(77, Settings.volume);
	}

	@Test
	public void lightsGoToTheBacklightAndUpdateToThePlatformRequest() throws Exception {
		Host.midlet();
		AppEngine.lightsAvailable = true;
		Settings.lightsLevel = 70;
		Settings.lightsMode = 2;
		// The request reaches the backlight's output line as light 0 at level 70, and the mode is
		// copied to AppEngine.
		assertEquals("backlight 0 level 70", Host.out(() -> {
			TTPod.applyLights();
			return null;
		}).trim());
		assertEquals(2, AppEngine.lightsMode);

		UpdateInfo.updateUrl = "http://127.0.0.1/update.jad";
		// The update URL goes to the platform request recorded by Host.
		TTPod.getInstance().launchUpdate();
		assertEquals(UpdateInfo.updateUrl, Host.platformRequest);
	}
}
