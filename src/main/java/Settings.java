/*
 * Holds the application's settings as static fields with defaults, and moves them to and from a
 * single record of a record store. save() writes every field in a fixed order with
 * DataOutputStream, and load() reads them back in exactly that order. A field added to one must
 * therefore be added at the same place in the other, or every later field reads the wrong bytes.
 * load() leaves the defaults in place while the store holds no record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

/**
 * The application's settings, all kept in one record of the record store "settings".
 */
public final class Settings {
	private static final String STORE = "settings";

	/** A folder on the phone's first file root. */
	public static String rootPath = "file:///" + FileSystemRegistry.listRoots().nextElement() + "TTPod/";
	public static String languageFile = "resource://lang/default.lng";
	/**
	 * This is built from rootPath's default when the class loads, so a later change to rootPath
	 * does not move it; load() sets both fields separately.
	 */
	public static String skinPath = rootPath + "skin/skin.xml";
	public static String userId = "";
	public static int lightsMode;
	public static int lightsLevel = 100;
	public static int lastSongIndex;
	public static String lastSongPath = "";
	public static int stateFlags;
	public static int screenMode;
	public static int volume = 50;
	public static boolean resumeOnStart;
	public static boolean alarmEnabled;
	public static long alarmTime;
	public static boolean secondAlarmEnabled;
	public static long secondAlarmTime;
	public static int presetIndex;
	/** Slot 0 holds the levels in use, the others custom band sets. */
	public static int[][] bandLevels = new int[4][];
	/** 1 connects straight to the address's own host. */
	public static int retryMode = 1;

	public void load() throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		try {
			// With an empty store every field keeps its default until the first save() adds the
			// record.
			if (store.getNumRecords() == 0) {
				return;
			}
			// The record is read by id 1, which is the id the first addRecord into a new store
			// receives.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			rootPath = in.readUTF();
			languageFile = in.readUTF();
			skinPath = in.readUTF();
			userId = in.readUTF();
			lightsMode = in.readInt();
			lightsLevel = in.readInt();
			lastSongIndex = in.readInt();
			lastSongPath = in.readUTF();
			stateFlags = in.readInt();
			screenMode = in.readInt();
			volume = in.readInt();
			resumeOnStart = in.readBoolean();
			alarmEnabled = in.readBoolean();
			alarmTime = in.readLong();
			secondAlarmEnabled = in.readBoolean();
			secondAlarmTime = in.readLong();
			presetIndex = in.readInt();
			// The number of slots comes from the record, so bandLevels can come back with a length
			// other than 4.
			bandLevels = new int[in.readInt()][];
			for (int i = 0; i < bandLevels.length; i++) {
				int bands = in.readInt();
				// A count of -1, which save() writes for a null slot, leaves that slot null and
				// reads no levels for it.
				if (bands >= 0) {
					bandLevels[i] = new int[bands];
					for (int j = 0; j < bands; j++) {
						bandLevels[i][j] = in.readInt();
					}
				}
			}
			// This is read last, matching the last field that save() writes.
			retryMode = in.readInt();
		} finally {
			store.closeRecordStore();
		}
	}

	public void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(rootPath);
		out.writeUTF(languageFile);
		out.writeUTF(skinPath);
		out.writeUTF(userId);
		out.writeInt(lightsMode);
		out.writeInt(lightsLevel);
		out.writeInt(lastSongIndex);
		out.writeUTF(lastSongPath);
		out.writeInt(stateFlags);
		out.writeInt(screenMode);
		out.writeInt(volume);
		out.writeBoolean(resumeOnStart);
		out.writeBoolean(alarmEnabled);
		out.writeLong(alarmTime);
		out.writeBoolean(secondAlarmEnabled);
		out.writeLong(secondAlarmTime);
		out.writeInt(presetIndex);
		out.writeInt(bandLevels.length);
		for (int i = 0; i < bandLevels.length; i++) {
			// A null slot becomes -1 with no levels after it. For example, slots {a 2-band set,
			// null} write 2, the two levels, then -1.
			out.writeInt(bandLevels[i] == null ? -1 : bandLevels[i].length);
			for (int j = 0; bandLevels[i] != null && j < bandLevels[i].length; j++) {
				out.writeInt(bandLevels[i][j]);
			}
		}
		out.writeInt(retryMode);
		byte[] record = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		try {
			// The first save adds record 1, and later saves overwrite it, so the store holds only
			// that one record.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
