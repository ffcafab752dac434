/**
 * What the Codec thread calls on the MIDlet once the host has started it.
 */
public interface HandlerUIIFace {
	/**
	 * Runs on the Codec thread, not on the host's thread.
	 */
	void initialize();
}
