/**
 * Told of a download's progress: events 1 progress and 5 complete, messages such as 23 (given
 * up after its retries), and errors.
 */
public interface DownloadListener extends Listener {
	/**
	 * Called when the task fails, apart from the numbered events.
	 */
	void onError(DownloadTask task);

	void onEvent(int event, DownloadTask task);

	void onMessage(int message, DownloadTask task);
}
