package com.bradador.ozuna;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** The download cache's settings, read from the app's preferences when the cache service starts. */
public class CachePrefs {

	static final String PREFS_NAME = "CachePrefs";
	static final String KEY_DOWNLOAD_ALLOWED = "downloadAllowed";

	private static boolean downloadAllowed = true;
	private static String directory = "";

	/** Reads the settings; downloads go to the app's music folder on external storage, or to its
	  * private files when that is not there. */
	static void load(Context context) {
		downloadAllowed = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getBoolean(KEY_DOWNLOAD_ALLOWED, true);
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		directory = (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getPath();
	}

	static boolean isDownloadAllowed() { return downloadAllowed; }

	/** Where downloaded tracks are kept. */
	static String getDirectory() { return directory; }
}
