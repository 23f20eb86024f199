/*
 * Handles queued intents one at a time on the IntentService worker thread: it loads the named
 * cache file, registers its map, then broadcasts the outcome locally.
 */
package com.bradador.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache file FILENAME, registers its map with AudioCacheService.putCacheMap and
  * answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE. */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.bradador.ozuna.extra.";

	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		// FileNotFoundException is caught before its superclass IOException, so a missing file
		// reports FILE_NOT_FOUND and any other read or JSON failure reports ERROR.
		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The request's flag, false if absent, is echoed back so receivers can act on it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.bradador.ozuna.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}
