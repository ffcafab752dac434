package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight of the Nokia UI API, which no registry serves: it has no
 * light to drive, so it writes each request as one line to standard output.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("backlight " + num + " level " + level);
	}
}
