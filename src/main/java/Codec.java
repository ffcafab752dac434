import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Runs the MIDlet's initialize() on a thread of its own, so startApp() returns to the host at
 * once, and prepares the addresses and headers of every HTTP connection.
 * decode() writes no working decoder: it returns its input as it stands, each byte as a
 * character.
 */
public final class Codec implements Runnable {
	private final HandlerUIIFace handler;

	public Codec(TTPod midlet) {
		handler = midlet;
		// The thread starts inside the constructor, so initialize may run before the caller's next
		// line.
		new Thread(this).start();
	}

	public void run() {
		handler.initialize();
	}

	public static String decode(byte[] data) {
		StringBuffer text = new StringBuffer(data.length);
		// Each byte 0 to 255 becomes one char, so a multi-byte UTF-8 sequence comes out as several
		// characters.
		for (int i = 0; i < data.length; i++) {
			text.append((char) (data[i] & 0xFF));
		}
		return text.toString();
	}

	/**
	 * Escapes what a URL can't hold, keeping the characters that give it its form.
	 */
	public static String encode(String url) {
		// '%' is kept so escapes already in the address aren't escaped a second time.
		return UrlEncoder.escape(url, ":/?&=%");
	}

	/**
	 * Sets the request headers that every connection carries.
	 */
	public static void configure(HttpConnection connection) throws IOException {
		connection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
	}
}
