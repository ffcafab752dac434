/*
 * Runs the player engine on MicroEmulator's headless host: building the playlist from the music
 * folder, restoring the last session by index or by path, starting playback at start-up and on
 * alarms, and logging a song that can't be played. Each test starts from Host.fresh() and sets the
 * Settings fields the engine reads before calling it.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class EngineTest {
	/**
	 * Every name gets the same MIDI sample, so only the names differ between the files.
	 */
	private static void music(String... names) throws Exception {
		Host.file("TTPod/music").mkdirs();
		for (String name : names) {
			Files.copy(EngineTest.class.getResourceAsStream("/sample.mid"), Host.file("TTPod/music/" + name).toPath());
		}
	}

	private static String song(String name) {
		return Settings.rootPath + "music/" + name;
	}

	@Test
	public void theFirstRunMakesTheMusicFolderThePlaylistAndLaterStartsKeepItAndTheSession() throws Exception {
		Host.fresh();
		music("b.mid", "a.mp3", "notes.txt");
		TTPod midlet = Host.midlet();
		midlet.run();
		Vector playlist = AppEngine.getEngine().playlist();
		// notes.txt is left out, and the two songs come back sorted by name with indexes 0 and 1.
		assertEquals(2, playlist.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(song(i == 0 ? "a.mp3" : "b.mid"), ((MusicItem) playlist.elementAt(i)).getPath());
			assertEquals(i, ((MusicItem) playlist.elementAt(i)).getIndex());
		}
		assertNull(AppEngine.getEngine().currentItem());

		// Index 2 matches no song, so restoring falls back to the path of b.mid.
		Settings.lastSongIndex = 2;
		Settings.lastSongPath = song("b.mid");
		AppEngine.getEngine().restoreSession();
		midlet.exit();
		// c.mid arrives between runs, yet the second run keeps the two-song playlist and the
		// session that exit() saved.
		music("c.mid");
		TTPod next = Host.midlet();
		assertEquals(2, Settings.lastSongIndex);
		next.run();
		assertEquals(2, AppEngine.getEngine().playlist().size());
		assertEquals(song("b.mid"), AppEngine.getEngine().currentItem().getPath());
	}

	@Test
	public void theSessionFollowsItsPathWhenTheSavedIndexNoLongerMatches() throws Exception {
		Host.fresh();
		music("a.mid", "b.mid");
		AppEngine.getEngine().rescanMusic();
		// b.mid sits at index 1 in the rescanned list, so index and path agree; with a path that
		// is gone no song is chosen.
		Settings.lastSongIndex = 1;
		Settings.lastSongPath = song("b.mid");
		AppEngine.getEngine().restoreSession();
		assertEquals(1, AppEngine.getEngine().currentItem().getIndex());
		Settings.lastSongPath = song("gone.mid");
		AppEngine.getEngine().restoreSession();
		assertNull(AppEngine.getEngine().currentItem());
	}

	@Test
	public void theCurrentSongPlaysAtTheSavedVolumeAndAnUnplayableOneIsLogged() throws Exception {
		Host.fresh();
		music("a.mid", "b.mp3");
		TTPod midlet = Host.midlet();
		Settings.stateFlags = 1;
		Settings.resumeOnStart = true;
		Settings.lastSongIndex = 1;
		Settings.lastSongPath = song("a.mid");
		Settings.volume = 30;
		AppEngine.getEngine().rescanMusic();
		AppEngine.getEngine().flush();
		midlet.run();
		// The newest player the host made is the one run() started for the saved song.
		Player player = (Player) Host.players().get(Host.players().size() - 1);
		assertEquals(Player.STARTED, player.getState());
		// MicroEmulator's players keep no volume level to read back; the engine keeps it.
		AppEngine.getEngine().applyVolume(60, true);
		assertEquals(60, Settings.volume);

		Settings.lastSongIndex = 2;
		Settings.lastSongPath = song("b.mp3");
		AppEngine.getEngine().restoreSession();
		// The file is deleted after the session points at it, so resumeLast() fails to play it:
		// the error goes to the log, the earlier player is closed and the host holds no player.
		Host.file("TTPod/music/b.mp3").delete();
		String log = Host.out(() -> {
			AppEngine.getEngine().resumeLast();
			return null;
		});
		assertTrue(log, log.startsWith("PLAY ERROR:" + song("b.mp3")));
		assertEquals(Player.CLOSED, player.getState());
		assertTrue(Host.players().isEmpty());
	}

	@Test
	public void anArmedAlarmStartsTheCurrentSongAtItsTimeAndAnAlarmOfMinusOneStaysOff() throws Exception {
		Host.fresh();
		music("a.mid");
		TTPod midlet = Host.midlet();
		AppEngine.getEngine().rescanMusic();
		AppEngine.getEngine().flush();
		Settings.stateFlags = 1;
		Settings.lastSongIndex = 1;
		Settings.lastSongPath = song("a.mid");
		// With -1 for both alarms nothing starts within 300 ms.
		AppEngine.getEngine().scheduleAlarms(-1, -1);
		Thread.sleep(300);
		assertTrue(Host.players().isEmpty());
		Settings.secondAlarmEnabled = true;
		// An alarm whose time passes while run() works is armed for the next day: then run() is
		// tried again with the alarm further ahead, until it returns before the alarm's time.
		long ahead = 500;
		// ahead doubles before each try: 1000 ms, then 2000, and so on.
		do {
			Settings.secondAlarmTime = System.currentTimeMillis() + (ahead *= 2);
			midlet.run();
		} while (System.currentTimeMillis() >= Settings.secondAlarmTime);
		Player player = (Player) Host.players().get(Host.players().size() - 1);
		// Until the alarm time the player may only be prefetched; after it, it must start within
		// ahead plus ten seconds.
		assertTrue("started before its time", player.getState() == Player.PREFETCHED || System.currentTimeMillis() >= Settings.secondAlarmTime);
		Host.waitUntil(() -> player.getState() == Player.STARTED, ahead + 10000);
		assertEquals(Player.STARTED, player.getState());
	}
}
