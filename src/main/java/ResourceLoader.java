import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Opens the files of the application: "resource://" addresses inside its jar and "file:///"
 * addresses on the phone.
 */
public final class ResourceLoader {
	private static final String RESOURCE = "resource://";

	/** The screen's orientation, set by the start-up; a skin's name for it. */
	public static String orientation = "Portrait";
	/**
	 * Compared against orientation by the skin code.
	 */
	public static String portraitName = "Portrait";

	/**
	 * A stream over the file at the address, or null when there is none.
	 */
	public static InputStream open(String address) {
		try {
			if (address.startsWith(RESOURCE)) {
				String path = address.substring(RESOURCE.length());
				return ResourceLoader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
			}
			FileConnection file = (FileConnection) Connector.open(address, Connector.READ);
			try {
				return file.exists() ? file.openInputStream() : null;
			} finally {
				// Closing the connection leaves the opened stream usable under the Generic
				// Connection Framework.
				file.close();
			}
		} catch (Exception e) {
			// Any error, a bad address included, gives null.
			return null;
		}
	}

	public static boolean exists(String address) {
		// Opens the stream only to close it again.
		InputStream stream = open(address);
		if (stream == null) {
			return false;
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
		return true;
	}
}
