import javax.microedition.amms.control.audioeffect.EqualizerControl;

/**
 * The phone's equalizer, once the start-up has found it.
 */
public final class EqualizerHolder {
	/**
	 * Null when the phone offers none; set it before PresetNames.init reads it.
	 */
	public static EqualizerControl equalizer;
}
