import java.io.IOException;

/**
 * Reads text a line at a time; a line ends at '\n', and a '\r' before it is dropped.
 */
public final class LineReader {
	private final StreamWrapper in;

	public LineReader(StreamWrapper in) {
		this.in = in;
	}

	/**
	 * The next line, or null at the end of the text.
	 */
	public String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			// Each value read becomes one char; no multi-byte decoding happens here.
			line.append((char) c);
		}
		// Null only at the end with nothing read. A last line without '\n' is still returned, and
		// an empty line gives "".
		if (c == -1 && line.length() == 0) {
			return null;
		}
		// Drops one '\r' before '\n', so "\r\n" text reads as plain lines.
		if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
			line.setLength(line.length() - 1);
		}
		return line.toString();
	}

	public void close() throws IOException {
		in.close();
	}
}
