/*
 * Runs a media-player MIDlet's startup, shutdown and device-identity reporting. initialize first
 * compares two decoded application properties with a decoded pattern, sets up the display, picks a
 * screen-size class and loads settings. If file access is not always allowed, it shows a tips form
 * and blocks on a lock until OK or Exit arrives through commandAction. run then loads the font,
 * replays pending file renames, collects device and profile strings, applies the equalizer, checks
 * for a skin, restores the session and schedules alarms. saveState, used by exit and destroyApp,
 * persists playback position, settings and a stored user id, then registers a wake-up alarm. The
 * static strings filled at startup feed buildQueryParams and buildBaseParams.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class TTPod extends MIDlet implements HandlerUIIFace, Runnable, CommandListener {
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	/**
	 * Set only by the Exit command on the tips form; once true, destroyApp returns without saving.
	 */
	private boolean exitRequested = false;
	/**
	 * Assigned in initialize and returned by getInstance; SmsForm reaches platformRequest through
	 * it.
	 */
	private static TTPod instance;
	/**
	 * Monitor on which initialize waits while the tips form is shown; commandAction wakes it on OK
	 * or Exit.
	 */
	private final Object lock = new Object();
	/**
	 * Set at the end of run; a later initialize call returns early once it is true.
	 */
	private boolean initialized = false;

	/**
	 * "s" followed by one digit for the configuration and one for the profile, built in run.
	 */
	private static String profileCode;
	private static String platform;
	public static String imei;
	public static String appFlag;
	/**
	 * Set by readUserId when no stored id was found; saveState then writes the current imei to
	 * userid.dat.
	 */
	private boolean userIdMissing;
	
	/**
	 * Decoded by UrlEncoder.decodeKey to form the part before the dot in the "v=" parameter;
	 * buildKey forms the part after it.
	 */
	public static final int[] versionKey = {-50, -48, -58, -50, -53};
	public static final int[] buildKey = {-51, -50, -52, -53, -53, -58, -56, -60, -59, -58};

	public static final int[] bigKey = {-22826, -22827, -21163, -21552};
	public static final int[] smallKey = {-85, -86, -83, -115, -105};
	/**
	 * Chosen in initialize from the language file: bigKey for the built-in default file, otherwise
	 * smallKey, and left as bigKey when no file is set.
	 */
	public static int[] activeKey = bigKey;
	static {
		int[] key = {-83, -69, -53};
	}
	/**
	 * One of "Tiny", "Small", "Big" or "Huge"; used in splash and skin resource names.
	 */
	public static String sizeClass = "";
	/**
	 * Width, 'x', height, e.g. "240x320"; used as a suffix for the screen-specific skin file.
	 */
	public static String screenSize = "";

	/**
	 * When Exit was chosen on the tips form, this returns without saving; otherwise state is
	 * persisted through saveState.
	 */
	protected void destroyApp(boolean unconditional) {
		if (exitRequested) {
			return;
		}
		saveState();
	}

	protected void pauseApp() {
	}

	public void initialize() {
		byte[] buffer = {(byte) '<', (byte) '@', (byte) 'E', (byte) 'g', (byte) 'Y',(byte) ')', (byte) '+', (byte) 24,
		(byte) '4', (byte) 'V', (byte) 'f', (byte) 'Y', (byte) 'd', (byte) 'Y',(byte) 'Z', (byte) 'A', (byte) '>'};
		byte[] tail = {(byte) 21, (byte) 58, (byte) 86, (byte) 101, (byte) 90};

		// Both strings are decoded at run time; the property checks below compare against them.
		final String pattern = Codec.decode(buffer);
		final String prefix = Codec.decode(tail);

		String value = getAppProperty(Codec.decode("559dZl".getBytes()) + prefix);
		String guard = getAppProperty(Codec.decode("559dZl".getBytes()) + "-1").substring(0,buffer.length);
		
		// If either property does not start with the pattern, a decoded message is printed and the
		// MIDlet asks to be destroyed.
		if (!value.startsWith(pattern) || !guard.startsWith(pattern)) {
			System.out.println(Codec.decode("8UgYXq".getBytes()));
			this.notifyDestroyed();
		}
		
		try {
			lock.notify();
		} catch (Exception e) {
		}

		if (initialized) {
			return;
		}
		
		// Must be set before any startup step that calls getInstance.
		instance = this;

		// Must run before the DisplayManager.getDisplay() calls below.
		DisplayManager.init(this);
		// Pixel area picks the size class; a 176x208 screen has 36608 pixels, below 160*242 =
		// 38720, so it is "Small".
		int area = DisplayManager.getDisplay().getWidth()*DisplayManager.getDisplay().getHeight();
		// Only a screen wider than tall switches the loader's orientation names; square or
		// portrait screens keep their defaults.
		if(DisplayManager.getDisplay().getWidth()>DisplayManager.getDisplay().getHeight())
		{
			ResourceLoader.orientation = "Landscape";
			ResourceLoader.portraitName = "Portait";
		}
		// The bounds are inclusive, so 128x160 (20480) is "Tiny", 240x320 (76800) is "Big" and
		// 360x640 (230400) is "Huge".
		if(area<=160*128)
			sizeClass = "Tiny";
		else if(area<=160*242)
			sizeClass = "Small";
		else if(area<=240*320)
			sizeClass = "Big";
		else
			sizeClass = "Huge";
		screenSize = new StringBuffer(String.valueOf(DisplayManager.getDisplay().getWidth())).append('x').append(DisplayManager.getDisplay().getHeight()).toString();

		// The equalizer is enabled only when an AMMS version is reported, the media capabilities
		// mention "music" and the control class loads.
		String amms = System.getProperty("microedition.amms.version");
		if (amms != null) {
			String caps = System.getProperty("supports.mediacapabilities");
			if (caps != null) {
				if (caps.indexOf("music") >= 0) {
					try {
						Class.forName("javax.microedition.amms.control.audioeffect.EqualizerControl");
						AppEngine.equalizerSupported = true;
					} catch (Throwable e) {
					}
				}
			}
		}


		Settings settings = new Settings();
		try {
			settings.load();
			// The key choice is repeated in the catch block so it still happens when load fails
			// after languageFile has been set.
			if(Settings.languageFile!=null){
				if(Settings.languageFile.equals("resource://lang/default.lng")){
					activeKey = bigKey;
				}else{
				    activeKey = smallKey;
				}
			}
		} catch (Exception e1) {
			if(Settings.languageFile!=null){
				if(Settings.languageFile.equals("resource://lang/default.lng")){
					activeKey = bigKey;
				}else{
					activeKey = smallKey;
				}
			}
			Logger.log("LOAD SET ERROR", false);
		}

		// For platform codes 3 and 6, lights are set directly from settings; for other codes they
		// are only marked available when the DeviceControl class loads.
		if ((DisplayManager.getPlatform() == 3)
				|| (DisplayManager.getPlatform() == 6)) {
			AppEngine.lightsAvailable = true;
			AppEngine.lightsMode = Settings.lightsMode;
			DeviceControl.setLights(0, Settings.lightsLevel);
		} else {
			try {
				Class.forName("com.nokia.mid.ui.DeviceControl");
				AppEngine.lightsAvailable = true;
				AppEngine.lightsMode = Settings.lightsMode;
			} catch (Throwable e) {
			}
		}

		splashScreen = new SplashScreen();
		Image img=null;
		try{
			// Splash lookup order: an image under the root path, then a size-class resource such
			// as "/img/splashSmall", then the generic "/img/splash".
			if((img=ImageLoader.load(Settings.rootPath+"splash/"+"splash",false))==null){
				try {
					img=Image.createImage("/img/splash"+sizeClass); 
				} catch (Exception e) {
					img=Image.createImage("/img/splash");
				} 
			}
			splashScreen.setImage(img);
			splashScreen.setDelay(86294);
			splashScreen.setStage(1);
		}
		catch(Exception e){}
		// A value other than 1 for either file permission shows the tips form; this thread then
		// blocks until OK or Exit is pressed.
		try {
			if ((checkPermission(
					"javax.microedition.io.Connector.file.read") != 1)
					|| (checkPermission(
							"javax.microedition.io.Connector.file.write")
							!= 1)) {
				String txt = "If the frequent \"allow read, edit and add data\"prompt, please exit the player, select the everyday sounds icon, press the left menu \u3010Operation\u3011 - "+
				"\u3010access\u3011 applications - data access\u3011 \u3010were set \u3011 \u3010"+
				"read user data and add and edit data\u3011 \u3010\u3010always allow for the\u3011";

				Form alert = new Form("Tips");
				alert.append(txt);
				alert.addCommand(exitCommand);
				alert.addCommand(okCommand);
				alert.setCommandListener(this);
				Display.getDisplay(this).setCurrent(alert);

				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception _ex) {
					}
				}
				// After Exit, destroyApp(true) returns without saving because exitRequested is
				// already set.
				if (exitRequested) {
					destroyApp(true);
					notifyDestroyed();
					return;
				}
			}
		} catch (Throwable t) {
		}
		splashScreen.show();

		// Calling run() rather than start() performs the rest of startup on the current thread
		// before initialize returns.
		new Thread(this).run();
	}

	/**
	 * Saves first, since notifyDestroyed does not call destroyApp.
	 */
	public final void exit() {
		saveState();
		notifyDestroyed();
	}

	/**
	 * Returns the passed uid if userid.dat does not exist, the stored string if it does, and null
	 * on any error. A blank or null result becomes null and marks userIdMissing.
	 */
	private String readUserId(String uid) {
		FileConnection fc = null;
		userIdMissing = false;
		try {
			fc = (FileConnection) Connector.open(Settings.rootPath+"data/"+"userid.dat");
			if (fc.exists()) {
				DataInputStream s = fc.openDataInputStream();
				uid = s.readUTF();
				s.close();
			}
		} catch (Exception e) {
			uid = null;
			Logger.log(e.getMessage(), false);
		} finally {
			try {
				fc.close();
			} catch (Exception e) {
			}
		}

		if ((uid == null) || (uid.trim().length() == 0)) {
			uid = null;
			userIdMissing = true;
		}
		return uid;
	}

	/**
	 * Writes the last song path and its 1-based index, with 0 meaning no current item. It then
	 * saves settings and, if no user id was stored, writes imei to userid.dat. Finally it
	 * registers the alarm.
	 */
	private void saveState() {
		AppEngine.getEngine().flush();

		MusicItem current;
		if ((current = AppEngine.getEngine().currentItem()) != null) {
			Settings.lastSongPath = current.getPath();
			Settings.lastSongIndex = current.getIndex() + 1;
		} else {
			Settings.lastSongIndex = 0;
		}

		Settings settings = new Settings();
		try {
			settings.save();
		} catch (Exception e) {
			Logger.log("RMS ERROR:" + e.getMessage(), true);
		}

		AppEngine.getEngine().loadState();

		String u = imei;
		if (userIdMissing && (u != null) && (u.length() > 0)) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(Settings.rootPath+"data/"+"userid.dat");
				if (!fc.exists()) {
					fc.create();
				}
				DataOutputStream s = fc.openDataOutputStream();
				s.writeUTF(u);
				s.close();
			} catch (Exception e) {
				Logger.log(e.getMessage(), false);
			} finally {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
		}

		AppEngine.getEngine().refresh();
		if (Settings.alarmEnabled)
			try {
				// Only hour and minute count: with now at 22:00 (79200000 ms) and the alarm at
				// 07:30 (27000000 ms), delay is -52200000, which wraps to 34200000 (9.5 hours).
				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				long now = (calendar.get(Calendar.HOUR_OF_DAY) * 3600
						+ calendar.get(Calendar.MINUTE) * 60) * 1000;
				calendar = Calendar.getInstance();
				calendar.setTime(new Date(Settings.alarmTime));
				long alarm = (calendar.get(Calendar.HOUR_OF_DAY) * 3600
						+ calendar.get(Calendar.MINUTE) * 60) * 1000;

				long delay = alarm - now;
				if (delay < 0L) {
					delay = 86400000L + delay;
				}
				// A zero delay, meaning the alarm minute equals the current minute, skips
				// registration.
				if (delay <= 0L)
					return;

				PushRegistry.registerAlarm(getClass().getName(),
						System.currentTimeMillis() + delay);
			} catch (Exception e) {
				Logger.log(e.getMessage(), false);
			}
	}

	public static TTPod getInstance() {
		return instance;
	}

	/**
	 * Replays file renames left unfinished. Each input line has the form "from|dest", and a line
	 * without '|' or with an empty "from" is ignored. Every entry whose resolved name differs from
	 * dest is collected and rewritten to Rename.dat, so it can be retried on the next start.
	 */
	private static void migrateTempFiles() {
		String pending = "";
		FileManager resolver = new FileManager();

		String tempFile = Settings.rootPath+"data/"+"_TTPOD_TEMP_OUTPUT";
		InputStream stream = ResourceLoader.open(tempFile);
		if (stream != null) {
			try {
				LineReader reader = new LineReader(new StreamWrapper(stream));
				String line = reader.readLine();
				reader.close();
				int pos;
				if ((pos = line.indexOf('|')) > 0) {
					String from = line.substring(0, pos);
					String dest = line.substring(pos + 1);
					if (!from.equals(dest)) {
						String[] info = resolver.resolveRename(from, dest);
						if ((!dest.equals(info[1])) && (FileManager.exists(from))) {
							pending = pending + info[1] + '|' + dest + "\n";
						}
					}
				}
			} catch (Exception e) {
			}
			// The temp file is deleted even if reading or resolving it failed.
			FileManager.delete(tempFile);
		}

		String pendingFile = Settings.rootPath+"data/"+"Rename.dat";
		stream = ResourceLoader.open(pendingFile);
		if (stream != null) {
			Vector lines = new Vector();
			try {
				LineReader reader = new LineReader(new StreamWrapper(stream));
				String line;
				while ((line = reader.readLine()) != null)
					lines.addElement(line);
				reader.close();
			} catch (Exception _ex) {
			}

			// Lines are handled newest-first, so the rewritten file lists them in reverse order.
			for (int i = lines.size() - 1; i >= 0; i--) {
				String line = (String) lines.elementAt(i);
				int pos;
				if ((pos = line.indexOf('|')) > 0) {
					String from = line.substring(0, pos);
					String dest = line.substring(pos + 1);
					if ((!from.equals(dest)) && (FileManager.exists(from))) {
						String[] info = resolver.resolveRename(from, dest);
						if (!dest.equals(info[1])) {
							pending = pending + info[1] + '|' + dest + "\n";
						}
					}
				}
			}
			FileManager.delete(pendingFile);
		}

		// Each pending entry ends its line.
		if (pending.length() > 0)
			FileManager.write(pendingFile, pending, false);
	}

	/**
	 * Created in initialize and released in run once startup reaches the main screen.
	 */
	private SplashScreen splashScreen = null;

	/**
	 * When the resource stream reports no available bytes, the font is reopened as a file and its
	 * length is taken from fileSize. The character map loads only if loadFont returns 0.
	 */
	public void run() {
		try {
			InputStream is = ResourceLoader.open(Settings.rootPath+"font/"+"myfont.bin");
			int size = is.available();
			FileConnection fc = null;
			if (size <= 0) {
				is.close();
				fc = (FileConnection) Connector.open(Settings.rootPath+"font/"+"myfont.bin");
				size = (int) fc.fileSize();
				is = fc.openInputStream();
			}
			if (FontLoader.loadFont(new DataInputStream(is), size) == 0) {
				FontLoader.loadCharMap(ResourceLoader.open(Settings.rootPath+"font/"+"uc2gb.map"), 24576);
			}
			if (fc != null) {
				fc.close();
			}
			is.close();
		} catch (Exception e) {
		}
		
        migrateTempFiles();
        
		platform = System.getProperty("microedition.platform");
		Logger.log(platform, false);
		if (platform == null) {
			platform = "";
		}
		// Each platform code reads its own vendor identity property; any other code starts with
		// null.
		switch (DisplayManager.getPlatform()) {
		case 1:
			imei = System.getProperty("com.siemens.IMEI");
			break;
		case 2:
			imei = System.getProperty("com.motorola.IMEI");
			if ((imei == null) || (imei.trim().length() == 0)) {
				imei = System.getProperty("phone.IMEI");
			}
			break;
		case 6:
			imei = System.getProperty("com.sonyericsson.imei");
			if ((imei == null) || (imei.trim().length() == 0))
				imei = System.getProperty("com.sonyericsson.IMEI");
			break;
		case 7:
			imei = System.getProperty("com.samsung.imei");
			break;
		case 3:
			imei = System.getProperty("com.nokia.mid.imei");
			break;
		default:
			imei = null;
		}

		// Fallbacks run in order: a generic property, then userid.dat, then Settings.userId.
		if ((imei == null) || (imei.trim().length() == 0)) {
			imei = System.getProperty("IMEI");
		}

		if ((imei == null) || (imei.trim().length() == 0)) {
			imei = readUserId(Settings.userId);
		}
		Logger.log(imei, false);

		// Example: configuration "CLDC-1.1" and profile "MIDP-2.0" give "s122"; unknown endings
		// give a 0 digit.
		String config = System.getProperty("microedition.configuration");
		profileCode = "s1";
		if (config.endsWith("1.0"))
			profileCode += '1';
		else if (config.endsWith("1.1")) {
			profileCode += '2';
		} else {
			profileCode += '0';
		}

		config = System.getProperty("microedition.profiles");
		if (config.endsWith("1.0"))
			profileCode += '1';
		else if (config.endsWith("2.0"))
			profileCode += '2';
		else if (config.endsWith("2.1"))
			profileCode += '3';
		else {
			profileCode += '0';
		}
		// The "F" application property, or "0" when absent.
		appFlag = getAppProperty("F");
		if (appFlag == null) {
			appFlag = "0";
		}
		if (AppEngine.equalizerSupported) {
			applyEqualizer();
		}

		// Unless at least one of the five skin locations exists, an error alert is shown for 5
		// seconds and startup stops; dismissing it exits through commandAction.
		if ((!ResourceLoader.exists(Settings.skinPath))
				&& (!ResourceLoader.exists("resource://skin/default/skin"+screenSize+".xml"))
				&& (!ResourceLoader.exists("resource://skin/default/skin"+sizeClass+".xml"))
				&& (!ResourceLoader.exists("resource://skin/default.tsk"))
				&& (!ResourceLoader.exists("resource://skin/default/skin.xml"))) {
			Alert alert = new Alert(Strings.values[260],
					Strings.values[261], null, AlertType.ERROR);
			alert.setTimeout(5000);
			alert.setCommandListener(this);
			DisplayManager.getDisplay().setScreen(alert);
			return;
		}

		// Falls back to the built-in language file when the configured one fails to load.
		if (!Strings.load(Settings.languageFile)) {
			Strings.load("resource://lang/default.lng");
		}
		PresetNames.init();
		AppEngine.getEngine().scanLibrary();
		// With no saved song index or path, stateFlags is cleared, which makes the first-run
		// branch below run.
		if ((Settings.lastSongIndex == 0)
				&& ((Settings.lastSongPath == null) || (Settings.lastSongPath
						.trim().length() == 0)))
			Settings.stateFlags = 0;
		else {
			AppEngine.getEngine().restoreSession();
		}

		DisplayManager.getDisplay().setMode(Settings.screenMode);
		if (splashScreen != null) {
			splashScreen.setImage(null);
			splashScreen = null;
		}
		AppEngine.getEngine().applyVolume(Settings.volume, false);    
		AppEngine.getEngine().startPlayback();

		// Bit 1 of stateFlags marks first-run setup as done. That setup copies Recomm.dat if it is
		// missing and rescans music when the playlist is empty; later starts may resume the last
		// song instead.
		if ((Settings.stateFlags & 1) == 0) {
			FileManager fm = new FileManager();
			FileManager.makeDirs(Settings.rootPath+"data/");
			if (!FileManager.exists(Settings.rootPath+"data/"+"Recomm.dat")) {
				fm.copy("resource:///Recomm.dat", Settings.rootPath+"data/"+"Recomm.dat", false);
			}
			if ((AppEngine.getEngine().playlist() == null)
					|| (AppEngine.getEngine().playlist().size() <= 0)) {
				AppEngine.getEngine().rescanMusic();
			}
			Settings.stateFlags |= 1;
		} else if (Settings.resumeOnStart) {
			AppEngine.getEngine().resumeLast();
		}

		// -1 stands for a disabled alarm.
		AppEngine.getEngine().scheduleAlarms(Settings.alarmEnabled ? Settings.alarmTime : -1,
						Settings.secondAlarmEnabled ? Settings.secondAlarmTime
								: -1);
		initialized = true;
	}

	/**
	 * A positive presetIndex selects the preset name at index presetIndex-1. A negative value
	 * selects custom slot -presetIndex in bandLevels, so -2 uses bandLevels[2]. Zero applies slot
	 * 0. Bands beyond a stored array get level 0. After a preset or nonzero custom choice, the
	 * resulting levels are copied into slot 0. A sample MIDI player is created and prefetched,
	 * then closed at the end.
	 */
	private void applyEqualizer() {
		EqualizerControl equalizer = (EqualizerControl) GlobalManager
		.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
		if (equalizer != null) {
			equalizer.setEnabled(true);
		}
		EqualizerHolder.equalizer = equalizer;
		if (equalizer != null) {
			PresetNames.names = equalizer.getPresetNames();
			equalizer.setEnforced(true);
			final int bands = equalizer.getNumberOfBands();
			Player player = null;
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream(
						"/sample.mid"), "audio/midi");
				player.realize();
				player.prefetch();
			} catch (Exception e1) {
				Logger.log("CAN NOT CREATE:" + e1.getMessage(), false);
			}
			if (Settings.presetIndex != 0) {
				int customIndex = -Settings.presetIndex;
	            if (Settings.presetIndex > 0 && PresetNames.names != null && Settings.presetIndex <= PresetNames.names.length) {
	                // a preset is selected, apply it to the equalizer
	            	equalizer.setPreset(PresetNames.names[Settings.presetIndex-1]);
	            } else if (customIndex > 0 && Settings.bandLevels != null && customIndex < Settings.bandLevels.length) {
	                // a custom eq. is selected, apply the selected custom eq. to the equalizer
	                if (Settings.bandLevels[customIndex] != null) {
	                    for (int i = 0; i < bands; ++i) {
	                        equalizer.setBandLevel(i < Settings.bandLevels[customIndex].length ? Settings.bandLevels[customIndex][i] : 0, i);
	                    }
	                } else {
	                    Settings.bandLevels[customIndex] = new int[bands];
	                }
	            }
	            // copy the equalizer EQ settings to custom setting 0
	            Settings.bandLevels[0] = new int[bands];
	            for (int i = 0; i < bands; ++i) {
	                Settings.bandLevels[0][i] = equalizer.getBandLevel(i);
	            }
			} else { // custom equalizer selected, apply it
	            if (Settings.bandLevels[0] == null) {
	                Settings.bandLevels[0] = new int[bands];
	            }
	            for (int i = 0; i < bands; ++i) {
	                equalizer.setBandLevel(i < Settings.bandLevels[0].length ? Settings.bandLevels[0][i] : 0, i);
	            }
	        }
			
            equalizer.setEnabled(true);
			
	        try {
	            player.close();
	        } catch (Exception e) {
	            Logger.log(e.getMessage(), true);
	        }
		}
	}


	/**
	 * Exit sets the flag and wakes the waiting startup thread; OK only wakes it. Alert dismissal
	 * and any other command exit the MIDlet.
	 */
	public void commandAction(Command aCommand, Displayable aScreen) {
		if (aCommand == Alert.DISMISS_COMMAND) {
			exit();
		} else if (aCommand == exitCommand) {
			synchronized (lock) {
				try {
					exitRequested = true;
					lock.notifyAll();
				} catch (Exception e) {
				}
			}
		} else if (aCommand == okCommand) {
			synchronized (lock) {
				try {
					lock.notify();
				} catch (Exception e) {
				}
			}
		} else {
			exit();
		}
	}

	/**
	 * Gives "&uid=…&mid=…&v=v<version>.<build>&f=f<flag>&s=<profile>&imsi=&active=N", where imsi
	 * is always empty and active is 1 while bit 8 of stateFlags is clear.
	 */
	public static String buildQueryParams() {
		StringBuffer s = new StringBuffer();
		s.append("&uid=").append(UrlEncoder.pad(UrlEncoder.normalize(
				imei), 50)).append("&mid=").append(
				UrlEncoder.pad(platform, 16))
				.append("&v=v").append(
						UrlEncoder.pad((UrlEncoder.decodeKey(versionKey)) + "." + (UrlEncoder.decodeKey(buildKey)), 20))
				.append("&f=f").append(UrlEncoder.escape(appFlag))
				.append("&s=").append(UrlEncoder.escape(profileCode))
				.append("&imsi=")
				.append("&active=").append(((Settings.stateFlags & 8) == 0) ? 1
						: 0);
		return s.toString();
	}

	/**
	 * The same mid, v, f and s parameters as buildQueryParams, without uid, imsi or active and
	 * without a leading '&'.
	 */
	public static String buildBaseParams() {
		return "mid=" + UrlEncoder.pad(platform, 16)
				+ "&v=v"
				+ UrlEncoder.pad((UrlEncoder.decodeKey(versionKey)) + "." + (UrlEncoder.decodeKey(buildKey)), 20)
				+ "&f=f"
				+ UrlEncoder.escape(appFlag)
				+ "&s="
				+ UrlEncoder.escape(profileCode);
	}

	/**
	 * Reapplies the saved light mode and level, only when startup found lights available.
	 */
	public static void applyLights() {
		if (AppEngine.lightsAvailable) {
			AppEngine.lightsMode = Settings.lightsMode;
			DeviceControl.setLights(0, Settings.lightsLevel);
		}
	}

	/**
	 * Opens the update URL through the platform; a ConnectionNotFoundException is logged and its
	 * trace printed.
	 */
	public final void launchUpdate() {
		try {
			platformRequest(UpdateInfo.updateUrl);
		} catch (ConnectionNotFoundException e) {
			Logger.log("Update failed", false);
			e.printStackTrace();
		}
	}

	/**
	 * Creates the Codec only once, so a later startApp call keeps the existing instance.
	 */
	public void startApp() {
		if (lifecycle == null) {
			lifecycle = new Codec(this);
		}
	}

	public void resumeApp() {
	}
	
	Codec lifecycle;

}
