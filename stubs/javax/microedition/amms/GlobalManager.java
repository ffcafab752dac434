package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-234 (AMMS) global manager of the phone, which no registry serves. Its one
 * control is an equalizer of five bands that keeps its levels and presets in memory.
 */
public class GlobalManager {
	private static final Equalizer equalizer = new Equalizer();

	public static Control getControl(String controlType) {
		return EqualizerControl.class.getName().equals(controlType) ? equalizer : null;
	}

	private static final class Equalizer implements EqualizerControl {
		private static final String[] presets = {"flat", "rock", "jazz"};
		private static final int[][] presetLevels = {{0, 0, 0, 0, 0}, {400, 200, -100, 200, 400}, {300, 100, 0, 100, 300}};
		private final int[] levels = new int[5];

		public void setEnabled(boolean enable) {
		}

		public void setEnforced(boolean enforced) {
		}

		public String[] getPresetNames() {
			return presets;
		}

		/**
		 * An unknown preset name is ignored here, whereas JSR-234 throws IllegalArgumentException.
		 */
		public void setPreset(String preset) {
			for (int i = 0; i < presets.length; i++) {
				if (presets[i].equals(preset)) {
					System.arraycopy(presetLevels[i], 0, levels, 0, levels.length);
				}
			}
		}

		public int getNumberOfBands() {
			return levels.length;
		}

		public int getBandLevel(int band) {
			return levels[band];
		}

		public int setBandLevel(int level, int band) {
			return levels[band] = level;
		}
	}
}
