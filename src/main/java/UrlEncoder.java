import java.io.UnsupportedEncodingException;

/**
 * Turns values into the text of query parameters.
 * decodeKey() writes no working decoder: it returns the numbers one after the other.
 */
public final class UrlEncoder {
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * A query value with every character but letters, digits and "-_.~" escaped as UTF-8.
	 */
	public static String escape(String value) {
		return escape(value, "");
	}

	static String escape(String value, String keep) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding, whose bytes may differ from UTF-8.
			bytes = value.getBytes();
		}
		StringBuffer text = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps bytes above 127 from turning negative. For example, "é" in UTF-8 is
			// C3 A9 and becomes "%C3%A9".
			char c = (char) (bytes[i] & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.~".indexOf(c) >= 0 || keep.indexOf(c) >= 0) {
				text.append(c);
			} else {
				// High half-byte, then low: a space, 0x20, becomes "%20".
				text.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return text.toString();
	}

	/**
	 * The IMEI as an id: its digits alone, or empty when there is none.
	 */
	public static String normalize(String imei) {
		StringBuffer id = new StringBuffer();
		// A null IMEI gives an empty id.
		for (int i = 0; imei != null && i < imei.length(); i++) {
			if (Character.isDigit(imei.charAt(i))) {
				id.append(imei.charAt(i));
			}
		}
		return id.toString();
	}

	/**
	 * Fits a value to a field of at most length characters, escaped for the query.
	 */
	public static String pad(String value, int length) {
		if (value == null) {
			return "";
		}
		// The cut comes before escaping, so the result can be longer than length: "a b" cut to 3
		// gives "a%20b".
		return escape(value.length() > length ? value.substring(0, length) : value);
	}

	public static String decodeKey(int[] key) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < key.length; i++) {
			// The numbers are joined with no separator: {1, 23} and {12, 3} both give "123".
			text.append(key[i]);
		}
		return text.toString();
	}
}
