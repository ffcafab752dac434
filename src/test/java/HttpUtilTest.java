import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

public class HttpUtilTest {
	@Test
	public void aWapPageIsAskedAgainARedirectFollowedAnErrorGivesNoConnectionAndAPostSendsItsData() throws Exception {
		Host.start();
		FileServer server = new FileServer();
		try {
			// Only the first connection of a run looks for a WAP page.
			HttpConnection connection = HttpUtil.openConnection("wml", server.host());
			assertEquals("text/plain", connection.getHeaderField("Content-Type"));
			assertEquals(2, server.requests.size());

			connection = HttpUtil.openConnection("music/moved", server.host());
			assertEquals(200, connection.getResponseCode());
			assertEquals(server.song.length, new DataInputStream(connection.openInputStream()).skipBytes(server.song.length + 1));
			assertEquals("/music/song.mp3 null", server.requests.get(3));

			assertNull(HttpUtil.openConnection("missing", server.host()));

			connection = HttpUtil.openConnection("post", server.host(), "POST", "ab", "text/plain", "4");
			DataInputStream in = connection.openDataInputStream();
			assertEquals("ab", in.readUTF());
			assertEquals(-1, in.read());
		} finally {
			server.stop();
		}
	}
}
