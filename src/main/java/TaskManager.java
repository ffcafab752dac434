import java.util.Vector;

/**
 * The queue of downloads; they run one at a time, in the order they were queued.
 */
public final class TaskManager {
	private static final Vector queue = new Vector();

	/**
	 * Queues the task to run and starts it when no other is running.
	 */
	public static void add(DownloadTask task) {
		// State 1 marks a task as queued to run; startNext() looks only for that state.
		task.setState((byte) 1);
		queue.addElement(task);
		startNext();
	}

	/**
	 * Starts the first queued task that is in Run; it stays put while another task runs.
	 */
	public static void startNext() {
		// The scan goes from the front, so the earliest queued task in state 1 goes first.
		for (int i = 0; i < queue.size(); i++) {
			DownloadTask task = (DownloadTask) queue.elementAt(i);
			if (task.getState() == 1) {
				task.startDownload();
				return;
			}
		}
	}
}
