package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

/** Stand-in for the JSR-234 (AMMS) equalizer of the phone, which no registry serves. */
public interface EqualizerControl extends EffectControl {
	int getNumberOfBands();

	int getBandLevel(int band);

	int setBandLevel(int level, int band);
}
