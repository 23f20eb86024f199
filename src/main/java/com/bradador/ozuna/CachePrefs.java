package com.bradador.ozuna;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/** The download cache's settings, read from the app's preferences when the cache service starts. */
public class CachePrefs {

	static final String PREFS_NAME = "CachePrefs";
	static final String KEY_DOWNLOAD_ALLOWED = "downloadAllowed";
	static final String KEY_LOCAL_CACHING = "localCaching";
	static final String KEY_STREAM_PRELOADING = "streamPreloading";

	private static boolean downloadAllowed = true;
	private static boolean localCaching = true;
	private static boolean streamPreloading;
	private static String directory = "";

	/** Reads the settings; downloads go to the app's music folder on external storage, or to its
	  * private files when that is not there. */
	static void load(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		downloadAllowed = preferences.getBoolean(KEY_DOWNLOAD_ALLOWED, true);
		localCaching = preferences.getBoolean(KEY_LOCAL_CACHING, true);
		streamPreloading = preferences.getBoolean(KEY_STREAM_PRELOADING, false);
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		directory = (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getPath();
	}

	static boolean isDownloadAllowed() { return downloadAllowed; }

	/** Downloaded copies are played and kept. */
	static boolean isLocalCachingEnabled() { return localCaching; }

	/** Queued tracks are downloaded ahead of playing. */
	static boolean isStreamPreloadingEnabled() { return streamPreloading; }

	/** Where downloaded tracks are kept. */
	static String getDirectory() { return directory; }
}
