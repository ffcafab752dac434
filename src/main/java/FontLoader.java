import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the data of the application's own font and its character map.
 */
public final class FontLoader {
	static byte[] fontData;
	static byte[] charMap;

	/**
	 * Reads size bytes of font data; 0 when they are read, -1 when the data is short.
	 */
	public static int loadFont(DataInputStream in, int size) {
		byte[] data = new byte[size];
		try {
			in.readFully(data);
		} catch (IOException e) {
			// Short data throws EOFException, an IOException; fontData keeps its earlier value.
			return -1;
		}
		fontData = data;
		return 0;
	}

	public static void loadCharMap(InputStream in, int size) throws IOException {
		byte[] data = new byte[size];
		new DataInputStream(in).readFully(data);
		in.close();
		// charMap is replaced only once all size bytes are read.
		charMap = data;
	}
}
