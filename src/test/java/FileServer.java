import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;

/**
 * A small HTTP server on 127.0.0.1 for the tests: /to/ redirects to the address after it with 301, a
 * path ending in song.mp3 answers Range with 206 and Content-Range, one ending in moved redirects to
 * song.mp3 beside it with 302, /wml first answers as a WAP page, /post echoes what was posted and any
 * other path is 404. Each request is kept as "path range".
 */
final class FileServer {
	final byte[] song = new byte[700000];
	final List<String> requests = new ArrayList<>();
	private final HttpServer server;

	FileServer() throws Exception {
		this(null);
	}

	/** Served over TLS with that context, when there is one. */
	FileServer(SSLContext tls) throws Exception {
		// A fixed seed gives the same song bytes on every run.
		new Random(7).nextBytes(song);
		// Port 0 lets the system pick a free port; host() reads which.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
		if (tls != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
		}
		server.createContext("/", this::answer);
		server.start();
	}

	String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		synchronized (requests) {
			requests.add(path + " " + range);
		}
		byte[] body = new byte[0];
		int code = 404;
		if (path.startsWith("/to/")) {
			exchange.getResponseHeaders().add("Location", path.substring(4));
			code = 301;
		} else if (path.endsWith("/song.mp3")) {
			int from = 0, to = song.length - 1;
			code = 200;
			if (range != null) {
				String[] ends = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(ends[0]);
				// An open end runs to the last byte, and an end past it is cut to 699999.
				to = ends.length > 1 ? Math.min(Integer.parseInt(ends[1]), to) : to;
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + song.length);
				code = 206;
			}
			// copyOfRange excludes its end, hence to + 1.
			body = java.util.Arrays.copyOfRange(song, from, to + 1);
		} else if (path.endsWith("/moved")) {
			// A relative location, resolved beside the asked path: /music/moved leads to
			// /music/song.mp3.
			exchange.getResponseHeaders().add("Location", "song.mp3");
			code = 302;
		} else if (path.equals("/wml")) {
			// The request was just added, so size 1 means this is the first request the server has
			// had.
			exchange.getResponseHeaders().add("Content-Type", requests.size() == 1 ? "text/vnd.wap.wml" : "text/plain");
			code = 200;
		} else if (path.equals("/post")) {
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			code = 200;
		}
		// For HttpServer, -1 means no body, while 0 would start a chunked one.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
