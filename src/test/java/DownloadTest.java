/*
 * Runs downloads against a local FileServer through the queue and checks the saved bytes, the
 * Range headers sent, what the listener heard and the record kept in the "downloads" store. Each
 * test starts from Host.fresh(), so the music folder and record stores are empty, and installs a
 * listener that turns every callback into a line of text in heard. The download helper queues a
 * task and waits for it to leave state 1, the state TaskManager starts from; the tests expect
 * state 2 once a task has finished.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest {
	private FileServer server;
	/**
	 * Callbacks can come from a thread other than the test's, so additions go through hear(),
	 * which locks the list.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void start() throws Exception {
		Host.fresh();
		server = new FileServer();
		DownloadTask.setListener(new DownloadListener() {
			public void onError(DownloadTask task) {
				hear("error " + task.getFileName());
			}

			public void onEvent(int event, DownloadTask task) {
				hear(event + " " + task.getFileName());
			}

			public void onMessage(int message, DownloadTask task) {
				hear("message " + message + " " + task.getFileName());
			}
		});
	}

	@After
	public void stop() {
		server.stop();
	}

	private void hear(String what) {
		synchronized (heard) {
			heard.add(what);
		}
	}

	/**
	 * The name given is saved and reported with ".mp3" added, so "song" becomes song.mp3.
	 * waitUntil returns quietly on timeout, so a task that hangs shows up as a failed assertion on
	 * its state.
	 */
	private DownloadTask download(String address, String name, long knownSize) throws Exception {
		DownloadTask task = new DownloadTask(address, null, name, null, (byte) 0, name);
		task.setTotalSize(knownSize);
		TaskManager.add(task);
		Host.waitUntil(() -> task.getState() != 1, 40000);
		return task;
	}

	private static String lastRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("downloads", true);
		try {
			// getNextRecordID() - 1 is the id of the record added last, since the store is emptied
			// before each test; it holds three UTF strings and then a byte.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
			return in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readByte();
		} finally {
			store.closeRecordStore();
		}
	}

	private byte[] saved(String name) throws Exception {
		return Files.readAllBytes(Host.file("TTPod/music/" + name).toPath());
	}

	@Test
	public void aQueuedTaskDownloadsInRangesIntoTheMusicFolder() throws Exception {
		DownloadTask task = download("http://" + server.host() + "/song.mp3", "song", -1);
		assertEquals("Complete", task.getStateName());
		assertArrayEquals(server.song, saved("song.mp3"));
		// The 700000-byte song is asked for in 307200-byte ranges: 0-307199, then 307200-614399,
		// then an open range from 614400 for the last 85600 bytes.
		assertEquals(Arrays.asList("/song.mp3 bytes=0-307199", "/song.mp3 bytes=307200-614399", "/song.mp3 bytes=614400-"), server.requests);
		assertTrue(heard.contains("1 song.mp3"));
		assertEquals("5 song.mp3", heard.get(heard.size() - 1));
		assertTrue(task.getSpeedText(), task.getSpeedText().matches("\\d+\\.\\dk/s|0k/s"));
		// The record keeps the name, the address without its scheme, the saved path and the state
		// byte 2.
		assertEquals("song " + server.host() + "/song.mp3 " + Settings.rootPath + "music/song.mp3 2", lastRecord());
	}

	@Test
	public void twoQueuedTasksRunOneAfterTheOther() throws Exception {
		DownloadTask first = new DownloadTask("http://" + server.host() + "/a/song.mp3", null, "one", null, (byte) 0, "one");
		DownloadTask second = new DownloadTask("http://" + server.host() + "/b/song.mp3", null, "two", null, (byte) 0, "two");
		TaskManager.add(first);
		TaskManager.add(second);
		// The second task only reaches state 2 after the first, since all three of /a's ranges
		// come before any of /b's.
		Host.waitUntil(() -> second.getState() == 2, 20000);
		assertEquals(2, first.getState());
		assertEquals(Arrays.asList("/a/song.mp3", "/a/song.mp3", "/a/song.mp3", "/b/song.mp3", "/b/song.mp3", "/b/song.mp3"),
				Arrays.asList(server.requests.stream().map(request -> request.split(" ")[0]).toArray()));
		assertArrayEquals(server.song, saved("two.mp3"));
	}

	@Test
	public void aPartFileIsContinuedFromItsSizeAndAWholeOneIsCompleteWithoutARequest() throws Exception {
		Host.file("TTPod/music").mkdirs();
		Files.write(Host.file("TTPod/music/part.mp3").toPath(), Arrays.copyOf(server.song, 100000));
		download("http://" + server.host() + "/song.mp3", "part", server.song.length);
		// With 100000 bytes already saved, the first range starts there and ends 307200 bytes on,
		// at 407199.
		assertEquals("/song.mp3 bytes=100000-407199", server.requests.get(0));
		assertArrayEquals(server.song, saved("part.mp3"));

		server.requests.clear();
		// The file now already has the known size, so the task ends in state 2 without a request
		// and still reports event 5.
		DownloadTask whole = download("http://" + server.host() + "/song.mp3", "part", server.song.length);
		assertEquals(2, whole.getState());
		assertTrue(server.requests.isEmpty());
		assertEquals("5 part.mp3", heard.get(heard.size() - 1));
	}

	@Test
	public void anErrorAnswerIsRetriedThenEndsInError() throws Exception {
		DownloadTask task = new DownloadTask("http://" + server.host() + "/missing.mp3", null, "gone", null, (byte) 0, "gone");
		// retryDelay is set through reflection to 10 ms so the retries don't slow the test.
		Field retryDelay = DownloadTask.class.getDeclaredField("retryDelay");
		retryDelay.setAccessible(true);
		retryDelay.setLong(task, 10);
		TaskManager.add(task);
		Host.waitUntil(() -> task.getState() != 1, 40000);
		assertEquals("Error", task.getStateName());
		// The missing path answers 404 each time; five requests in all are made before the task
		// gives up, and the listener hears only message 23.
		assertEquals(5, server.requests.size());
		assertEquals(Arrays.asList("message 23 gone.mp3"), heard);
	}

	@Test
	public void withNoServerTheTaskRetriesThenEndsInError() throws Exception {
		String host = server.host();
		// With the server stopped nothing answers on the port; the task ends in Error and its
		// record's state byte is -2.
		server.stop();
		DownloadTask task = download("http://" + host + "/song.mp3", "lost", -1);
		assertEquals("Error", task.getStateName());
		assertEquals(Arrays.asList("message 23 lost.mp3"), heard);
		assertTrue(lastRecord().endsWith(" -2"));
	}
}
