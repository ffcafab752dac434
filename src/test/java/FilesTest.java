/*
 * Checks the start-up file work done by the MIDlet's run(): pending renames from the data folder,
 * copying the bundled Recomm.dat, and the skin check that ends in an alert when no skin is found.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FilesTest {
	private static void write(String path, String text) throws Exception {
		Host.file(path).getParentFile().mkdirs();
		Files.write(Host.file(path).toPath(), text.getBytes("UTF-8"));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Host.file(path).toPath()), "UTF-8");
	}

	private static int savedSettings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("settings", true);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void pendingRenamesAreCarriedOutNewestFirstAndTheRestComeBackLineByLine() throws Exception {
		Host.fresh();
		String music = Settings.rootPath + "music/";
		write("TTPod/music/t.tmp", "t");
		// Each line of the rename files is "from|to".
		write("TTPod/data/_TTPOD_TEMP_OUTPUT", music + "t.tmp|" + music + "t.mp3\n");
		write("TTPod/music/a.mp3", "a");
		write("TTPod/music/b.mp3", "b");
		write("TTPod/music/c.mp3", "c");
		write("TTPod/music/d.mp3", "d");
		// Lines are tried from the last: c.mp3 can't replace the existing d.mp3, b.mp3 becomes
		// x.mp3, and then a.mp3 can't, as x.mp3 now exists.
		write("TTPod/data/Rename.dat", music + "a.mp3|" + music + "x.mp3\n" + music + "b.mp3|" + music + "x.mp3\n"
				+ music + "c.mp3|" + music + "d.mp3\n");
		Host.midlet().run();
		assertEquals("t", read("TTPod/music/t.mp3"));
		assertFalse(Host.file("TTPod/music/t.tmp").exists());
		assertFalse(Host.file("TTPod/data/_TTPOD_TEMP_OUTPUT").exists());
		assertEquals("b", read("TTPod/music/x.mp3"));
		// The two that failed are written back in the order they were tried, c's line first.
		assertEquals(music + "c.mp3|" + music + "d.mp3\n" + music + "a.mp3|" + music + "x.mp3\n", read("TTPod/data/Rename.dat"));

		// With their targets gone, the next run carries out both renames and deletes Rename.dat.
		Host.file("TTPod/music/x.mp3").delete();
		Host.file("TTPod/music/d.mp3").delete();
		Host.midlet().run();
		assertEquals("a", read("TTPod/music/x.mp3"));
		assertEquals("c", read("TTPod/music/d.mp3"));
		assertFalse(Host.file("TTPod/data/Rename.dat").exists());
	}

	@Test
	public void theFirstRunCopiesTheBundledRecommDatOnlyWhenItIsMissing() throws Exception {
		Host.fresh();
		Host.midlet().run();
		assertArrayEquals(Files.readAllBytes(new File(getClass().getResource("/Recomm.dat").toURI()).toPath()),
				Files.readAllBytes(Host.file("TTPod/data/Recomm.dat").toPath()));

		Host.fresh();
		// An existing Recomm.dat is left as it is.
		write("TTPod/data/Recomm.dat", "mine");
		Host.midlet().run();
		assertEquals("mine", read("TTPod/data/Recomm.dat"));
	}

	@Test
	public void theSkinCheckFindsTheBundledSkinAndWithoutAnySkinAnAlertWhoseDismissalExits() throws Exception {
		Host.fresh();
		TTPod midlet = Host.midlet();
		midlet.run();
		assertSame(DisplayManager.getDisplay(), Host.current(midlet));

		File skin = new File(getClass().getResource("/skin/default/skin.xml").toURI());
		File away = new File(skin.getPath() + ".away");
		// The bundled skin is renamed out of the way and put back in finally, so later tests still
		// find it.
		assertTrue(skin.renameTo(away));
		try {
			midlet = Host.midlet();
			midlet.run();
		} finally {
			away.renameTo(skin);
		}
		Alert alert = (Alert) Host.current(midlet);
		assertEquals(Strings.values[260], alert.getTitle());
		assertEquals(Strings.values[261], alert.getString());
		// No settings record exists until the alert is dismissed; the dismissal writes one.
		assertEquals(0, savedSettings());
		midlet.commandAction(Alert.DISMISS_COMMAND, alert);
		assertEquals(1, savedSettings());
	}
}
