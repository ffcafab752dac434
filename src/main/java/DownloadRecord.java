import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps a download's outcome in the record store "downloads": its id, address, file and state,
 * a record an outcome.
 */
public final class DownloadRecord {
	private final DownloadTask task;

	public DownloadRecord(DownloadTask task) {
		this.task = task;
	}

	/**
	 * Records the task as complete; notify also logs it.
	 */
	public void onComplete(boolean notify) {
		// State 2 is complete, -2 error.
		store((byte) 2);
		if (notify) {
			Logger.log("DOWNLOADED:" + task.getDir() + task.getFileName(), false);
		}
	}

	public void onError() {
		store((byte) -2);
	}

	/**
	 * Each call adds a new record and never replaces one, so a task stored twice has two.
	 */
	private void store(byte state) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Fields go in this order, and a reader must read them in the same order. A null field
			// makes writeUTF throw; that is logged and nothing is stored.
			out.writeUTF(task.getTaskId());
			out.writeUTF(task.getAddress());
			out.writeUTF(task.getDir() + task.getFileName());
			out.writeByte(state);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("downloads", true);
			try {
				store.addRecord(record, 0, record.length);
			} finally {
				// Closed even when the add fails.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			Logger.log("RMS ERROR:" + e.getMessage(), true);
		}
	}
}
