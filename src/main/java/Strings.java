import java.io.InputStream;

/**
 * The texts of the user interface, read from a language file of "index=text" lines. The default
 * language is there from the start.
 */
public final class Strings {
	public static String[] values = new String[0];

	static {
		load("resource://lang/default.lng");
	}

	/**
	 * Reads a language file over the texts held; false when it is missing or can't be read.
	 */
	public static boolean load(String address) {
		InputStream stream = ResourceLoader.open(address);
		if (stream == null) {
			return false;
		}
		try {
			LineReader reader = new LineReader(new StreamWrapper(stream));
			String line;
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf('=');
				// Lines with no '=' or starting with it are skipped. A key that isn't a number
				// throws, and load() returns false, keeping the texts read so far.
				if (pos > 0) {
					int index = Integer.parseInt(line.substring(0, pos).trim());
					if (index >= values.length) {
						// The array grows to just the highest index seen, so gaps stay null: index
						// 300 over 10 texts gives 301 slots.
						String[] grown = new String[index + 1];
						System.arraycopy(values, 0, grown, 0, values.length);
						values = grown;
					}
					values[index] = line.substring(pos + 1);
				}
			}
			reader.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
