import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Makes, writes, copies, renames and deletes the files of the application on the phone.
 */
public final class FileManager {
	/**
	 * Makes each missing folder along a folder address that ends in '/'.
	 */
	public static void makeDirs(String url) {
		// The folders start after the root, as in "file:///c/".
		for (int pos = url.indexOf('/', url.indexOf('/', "file:///".length()) + 1); pos > 0; pos = url.indexOf('/', pos + 1)) {
			try {
				FileConnection dir = (FileConnection) Connector.open(url.substring(0, pos + 1));
				try {
					if (!dir.exists()) {
						dir.mkdir();
					}
				} finally {
					dir.close();
				}
			} catch (Exception e) {
				// A folder that fails is logged and the deeper ones are still tried.
				Logger.log("MKDIR ERROR:" + e.getMessage(), true);
			}
		}
	}

	public static boolean exists(String url) {
		try {
			FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
			try {
				return file.exists();
			} finally {
				file.close();
			}
		} catch (Exception e) {
			// Any error counts as no file.
			return false;
		}
	}

	public static void delete(String url) {
		try {
			// The default READ_WRITE mode, which delete needs.
			FileConnection file = (FileConnection) Connector.open(url);
			try {
				if (file.exists()) {
					file.delete();
				}
			} finally {
				file.close();
			}
		} catch (Exception e) {
			Logger.log("DELETE ERROR:" + e.getMessage(), true);
		}
	}

	/**
	 * Writes the text as UTF-8, after what the file holds when append is set, else in its place.
	 */
	public static void write(String url, String text, boolean append) {
		try {
			FileConnection file = (FileConnection) Connector.open(url);
			try {
				if (!file.exists()) {
					file.create();
				} else if (!append) {
					// Emptied first so the new text replaces the old.
					file.truncate(0);
				}
				// The offset is 0 for a new or emptied file and the end when appending.
				OutputStream out = file.openOutputStream(file.fileSize());
				out.write(text.getBytes("UTF-8"));
				out.close();
			} finally {
				file.close();
			}
		} catch (Exception e) {
			Logger.log("WRITE ERROR:" + e.getMessage(), true);
		}
	}

	/**
	 * Copies a file or resource; an existing target is left alone unless overwrite is set.
	 */
	public boolean copy(String from, String to, boolean overwrite) {
		InputStream in = ResourceLoader.open(from);
		if (in == null) {
			return false;
		}
		try {
			FileConnection file = (FileConnection) Connector.open(to);
			try {
				if (file.exists()) {
					if (!overwrite) {
						// Returns without writing; the finally block still closes the source
						// stream.
						return false;
					}
					file.truncate(0);
				} else {
					file.create();
				}
				OutputStream out = file.openOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				// read gives -1 at the end, which ends the loop.
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				out.close();
				return true;
			} finally {
				file.close();
				in.close();
			}
		} catch (Exception e) {
			Logger.log("COPY ERROR:" + e.getMessage(), true);
			return false;
		}
	}

	/**
	 * Gives the file at from the name of dest, in its own folder, unless a file of that name is
	 * there already. Returns the name it started from and the name it reached.
	 */
	public String[] resolveRename(String from, String dest) {
		String reached = from;
		String name = dest.substring(dest.lastIndexOf('/') + 1);
		String target = from.substring(0, from.lastIndexOf('/') + 1) + name;
		try {
			FileConnection file = (FileConnection) Connector.open(from);
			try {
				if (file.exists() && !exists(target)) {
					// FileConnection.rename takes a bare name, not an address.
					file.rename(name);
					reached = target;
				}
			} finally {
				file.close();
			}
		} catch (Exception e) {
			Logger.log("RENAME ERROR:" + e.getMessage(), true);
		}
		// reached equals from when nothing was renamed: a missing source, a name already taken, or
		// an error.
		return new String[] {from, reached};
	}
}
