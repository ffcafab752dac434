/*
 * Drives HttpUtil.openConnection against FileServer over HTTP and HTTPS and against a bare socket:
 * a WAP page asked again, 301 and 302 redirects followed, also from http to https, null for error
 * answers, a POST body sent, and the connection of an error answer closed.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;

import javax.microedition.io.HttpConnection;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class HttpUtilTest {
	/** A TLS context with a new certificate for 127.0.0.1, which the host's https connections trust. */
	private static SSLContext tls() throws Exception {
		// keytool creates the store itself and won't load the empty file createTempFile leaves, so
		// that file is deleted first.
		File store = File.createTempFile("server", ".p12");
		store.delete();
		char[] password = "secret".toCharArray();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
				"-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		// The same store serves as key store and trust store, so the new certificate is the one
		// trusted; setting the default socket factory applies it to HttpsURLConnection.
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return tls;
	}

	@Test
	public void aWapPageIsAskedAgainARedirectFollowedAnErrorGivesNoConnectionAndAPostSendsItsData() throws Exception {
		Host.start();
		FileServer server = new FileServer(), secure = new FileServer(tls());
		try {
			// Only the first connection of a run looks for a WAP page.
			HttpConnection connection = HttpUtil.openConnection("wml", server.host());
			assertEquals("text/plain", connection.getHeaderField("Content-Type"));
			// FileServer marks only its first answer as WML, so two requests and a plain text type
			// show the page was fetched again.
			assertEquals(2, server.requests.size());

			connection = HttpUtil.openConnection("music/moved", server.host());
			assertEquals(200, connection.getResponseCode());
			// The 302 from music/moved leads to music/song.mp3; skipping one byte more than the
			// song returns the song's length, so the whole body came.
			assertEquals(server.song.length, new DataInputStream(connection.openInputStream()).skipBytes(server.song.length + 1));
			// Entries 0 and 1 are the two wml requests, 2 is music/moved and 3 the followed song.
			assertEquals("/music/song.mp3 null", server.requests.get(3));

			// The 301 crosses to the TLS server, which sees a single request.
			connection = HttpUtil.openConnection("to/https://" + secure.host() + "/music/song.mp3", server.host());
			assertEquals(200, connection.getResponseCode());
			assertEquals("[/music/song.mp3 null]", secure.requests.toString());

			assertNull(HttpUtil.openConnection("missing", server.host()));
			assertNull(HttpUtil.openConnection("to/http://" + server.host() + "/missing", server.host()));

			// The echoed body is exactly "ab", then the end of the stream.
			connection = HttpUtil.openConnection("post", server.host(), "POST", "ab", "text/plain", "2");
			DataInputStream in = connection.openDataInputStream();
			assertEquals('a', in.read());
			assertEquals('b', in.read());
			assertEquals(-1, in.read());
		} finally {
			server.stop();
			secure.stop();
		}

		// The connection of an error answer is closed.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			FutureTask<Integer> answer = new FutureTask<>(() -> {
				try (Socket socket = listener.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\ngone".getBytes());
					// The ten-second timeout keeps the read from blocking for good if the client
					// holds the connection open; -1 means the client closed it.
					socket.setSoTimeout(10000);
					return request.read();
				}
			});
			new Thread(answer).start();
			assertNull(HttpUtil.openConnection("missing", "127.0.0.1:" + listener.getLocalPort()));
			assertEquals(-1, (int) answer.get());
		}
	}
}
