/**
 * The names of the equalizer's presets.
 */
public final class PresetNames {
	public static String[] names;

	/**
	 * Takes the names from the held equalizer, or none where the phone has no equalizer.
	 */
	public static void init() {
		// An empty array rather than null, so callers loop without a check.
		names = (EqualizerHolder.equalizer != null) ? EqualizerHolder.equalizer.getPresetNames() : new String[0];
	}
}
