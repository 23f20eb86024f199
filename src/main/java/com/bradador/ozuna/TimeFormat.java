package com.bradador.ozuna;

import java.util.Locale;

/** Formats track times. */
public class TimeFormat {

	/** "m:ss" for milliseconds under an hour, "h:mm:ss" above; 0 gives "0:00". */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
