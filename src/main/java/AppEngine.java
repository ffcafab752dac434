import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The player: the playlist, the current song, its volume and the alarms that start it.
 */
public final class AppEngine {
	public static boolean equalizerSupported;
	public static boolean lightsAvailable;
	public static int lightsMode;
	public static Random random = new Random();

	/**
	 * AUDIO and TYPES pair up by index, so typeOf gives TYPES[i] for a name ending in AUDIO[i];
	 * the two must stay the same length and order.
	 */
	private static final String[] AUDIO = {".mp3", ".wav", ".mid", ".amr", ".aac", ".m4a", ".wma"};
	private static final String[] TYPES = {"audio/mpeg", "audio/x-wav", "audio/midi", "audio/amr", "audio/aac", "audio/mp4", "audio/x-ms-wma"};
	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000.
	 */
	private static final long DAY = 86400000L;
	private static AppEngine engine;

	private Vector playlist = new Vector();
	private int current = -1;
	private int volume;
	private Player player;
	private MusicItem playing;
	private Timer alarms;

	/**
	 * Makes the one engine on the first call and hands back that same one after.
	 */
	public static AppEngine getEngine() {
		if (engine == null) {
			engine = new AppEngine();
		}
		return engine;
	}

	private static String playlistFile() {
		return Settings.rootPath + "data/" + "playlist.dat";
	}

	/**
	 * Reads the playlist kept by flush(), one path a line.
	 */
	public void scanLibrary() {
		Vector paths = new Vector();
		// No playlist file gives a null stream and so an empty playlist.
		InputStream stream = ResourceLoader.open(playlistFile());
		if (stream != null) {
			try {
				LineReader reader = new LineReader(new StreamWrapper(stream));
				String line;
				while ((line = reader.readLine()) != null) {
					paths.addElement(line);
				}
				reader.close();
			} catch (Exception e) {
				Logger.log("PLAYLIST ERROR:" + e.getMessage(), true);
			}
		}
		// setPlaylist sets current back to -1, so restoreSession has to run after it.
		setPlaylist(paths);
	}

	/**
	 * Makes the audio files of the music folder the playlist, in the order of their names.
	 */
	public void rescanMusic() {
		Vector paths = new Vector();
		String folder = Settings.rootPath + "music/";
		try {
			FileConnection dir = (FileConnection) Connector.open(folder, Connector.READ);
			try {
				if (dir.exists()) {
					for (Enumeration names = dir.list(); names.hasMoreElements();) {
						String path = folder + names.nextElement();
						// Files with no known audio extension are left out.
						if (typeOf(path) == null) {
							continue;
						}
						// Insertion into a list kept sorted by String.compareTo, which compares
						// character codes, so "B.mp3" comes before "a.mp3". A name equal to one
						// already there goes after it.
						int at = paths.size();
						while (at > 0 && ((String) paths.elementAt(at - 1)).compareTo(path) > 0) {
							at--;
						}
						paths.insertElementAt(path, at);
					}
				}
			} finally {
				dir.close();
			}
		} catch (Exception e) {
			// Files listed before a failure still become the playlist.
			Logger.log("SCAN ERROR:" + e.getMessage(), true);
		}
		setPlaylist(paths);
	}

	/**
	 * Each item's index is its place in this list, from 0. A current of -1 means no song.
	 */
	private void setPlaylist(Vector paths) {
		playlist = new Vector();
		for (int i = 0; i < paths.size(); i++) {
			playlist.addElement(new MusicItem((String) paths.elementAt(i), i));
		}
		current = -1;
	}

	private static String typeOf(String path) {
		String name = path.toLowerCase();
		for (int i = 0; i < AUDIO.length; i++) {
			if (name.endsWith(AUDIO[i])) {
				return TYPES[i];
			}
		}
		return null;
	}

	public Vector playlist() {
		return playlist;
	}

	/**
	 * Makes the saved song current: the one at the saved one-based index when its path still
	 * matches, else the one with the saved path.
	 */
	public void restoreSession() {
		int index = Settings.lastSongIndex - 1;
		// The saved index is one-based, so lastSongIndex 3 is element 2. If it is out of range or
		// its path differs, the search below runs.
		if (index < 0 || index >= playlist.size() || !((MusicItem) playlist.elementAt(index)).getPath().equals(Settings.lastSongPath)) {
			index = -1;
			// The loop has no break, so with a duplicate path the last match wins. With no match,
			// current stays -1.
			for (int i = 0; i < playlist.size(); i++) {
				if (((MusicItem) playlist.elementAt(i)).getPath().equals(Settings.lastSongPath)) {
					index = i;
				}
			}
		}
		current = index;
	}

	public MusicItem currentItem() {
		return (current >= 0 && current < playlist.size()) ? (MusicItem) playlist.elementAt(current) : null;
	}

	/**
	 * Keeps the level and sets it on the player; remember also keeps it in the settings.
	 */
	public void applyVolume(int level, boolean remember) {
		// The level is kept even with no player; startPlayback sets it on the next one.
		volume = level;
		if (remember) {
			Settings.volume = level;
		}
		if (player != null) {
			// A player may offer no VolumeControl, and then only the kept level changes.
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	/**
	 * Readies a player for the current song, at the kept volume, so it can start at once.
	 */
	public void startPlayback() {
		MusicItem item = currentItem();
		// The previous player is closed first. With no current song, playing becomes null and
		// player stays null.
		refresh();
		if ((playing = item) == null) {
			return;
		}
		try {
			FileConnection file = (FileConnection) Connector.open(item.getPath(), Connector.READ);
			try {
				player = Manager.createPlayer(file.openInputStream(), typeOf(item.getPath()));
			} finally {
				file.close();
			}
			// MMAPI's getControl throws on an unrealized player, so applyVolume must come after
			// realize. prefetch lets start() begin with little delay.
			player.realize();
			player.prefetch();
			applyVolume(volume, false);
		} catch (Exception e) {
			Logger.log("PLAY ERROR:" + item.getPath() + ":" + e.getMessage(), true);
		}
	}

	/**
	 * Plays the current song, with the player readied for it where there is one.
	 */
	public void resumeLast() {
		// A new player is made only when there is none or the current song has changed; otherwise
		// start() goes on from where the player stopped.
		if (player == null || playing != currentItem()) {
			startPlayback();
		}
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			Logger.log("PLAY ERROR:" + e.getMessage(), true);
		}
	}

	/**
	 * Arms each alarm that isn't -1 at its time of day; when it comes the current song plays.
	 */
	public void scheduleAlarms(long first, long second) {
		if (alarms != null) {
			// Timer.cancel drops the tasks already set, so re-arming never leaves old alarms
			// running.
			alarms.cancel();
		}
		alarms = new Timer();
		long[] times = {first, second};
		for (int i = 0; i < times.length; i++) {
			if (times[i] != -1) {
				long now = System.currentTimeMillis();
				// Delay to the next time of day, in ms. Java's % keeps the sign, so DAY is added
				// before the second %. now counts from the epoch, so days are UTC days. With
				// times[i] 25200000 (07:00) and now at 08:00, -3600000 becomes 82800000, which is
				// 23 hours. Each task runs once, on the timer thread.
				alarms.schedule(new TimerTask() {
					public void run() {
						resumeLast();
					}
				}, ((times[i] - now) % DAY + DAY) % DAY);
			}
		}
	}

	/**
	 * Keeps the playlist in the data folder, for scanLibrary() at the next start.
	 */
	public void flush() {
		// One path a line, each ending in '\n', as LineReader reads them back. An empty playlist
		// writes an empty file.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < playlist.size(); i++) {
			text.append(((MusicItem) playlist.elementAt(i)).getPath()).append('\n');
		}
		// The folder is made first, since write creates the file but not its folders.
		FileManager.makeDirs(Settings.rootPath + "data/");
		FileManager.write(playlistFile(), text.toString(), false);
	}

	/**
	 * Takes the volume and the current song back from the settings.
	 */
	public void loadState() {
		volume = Settings.volume;
		// restoreSession looks in the playlist, so the playlist must be read before this.
		restoreSession();
	}

	/**
	 * Closes the player, so the next start opens the current song afresh.
	 */
	public void refresh() {
		if (player != null) {
			player.close();
			// Set to null so startPlayback and resumeLast make a new player.
			player = null;
		}
	}
}
