/**
 * A song of the playlist: its file and its place in the list.
 */
public final class MusicItem {
	private final String path;
	/**
	 * The place given at making; setPlaylist numbers from 0.
	 */
	private final int index;

	public MusicItem(String path, int index) {
		this.path = path;
		this.index = index;
	}

	public String getPath() {
		return path;
	}

	public int getIndex() {
		return index;
	}
}
