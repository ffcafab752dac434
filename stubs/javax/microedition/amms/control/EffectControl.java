package javax.microedition.amms.control;

import javax.microedition.media.Control;

/** Stand-in for the JSR-234 (AMMS) audio effect control of the phone, which no registry serves. */
public interface EffectControl extends Control {
	void setEnabled(boolean enable);

	void setEnforced(boolean enforced);

	String[] getPresetNames();

	void setPreset(String preset);
}
