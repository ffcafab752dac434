/**
 * The style of a layer: its numbers, its colours (each a row of colours and values) and its
 * images, as the layer that reads it defines them.
 */
public final class GrassConfig {
	/**
	 * All start null and nothing here fills them.
	 */
	public int[] params;
	public int[][] colors;
	public LayerImage[] images;
}
