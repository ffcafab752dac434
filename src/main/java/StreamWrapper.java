import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * The characters of a stream of UTF-8 text.
 */
public final class StreamWrapper extends InputStreamReader {
	public StreamWrapper(InputStream in) throws UnsupportedEncodingException {
		// Decodes as UTF-8 whatever the platform's default encoding is.
		super(in, "UTF-8");
	}
}
