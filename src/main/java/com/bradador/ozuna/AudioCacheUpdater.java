package com.bradador.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in
  * its registered map or else on disk, and answers SAVED with the extras it was given, or ERROR.
  * It is started in the foreground, so it shows a notification while it works. */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.bradador.ozuna.extra.";

	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.workingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent reply = new Intent("com.bradador.ozuna.AudioCacheUpdater.broadcast.SAVED");
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFileName(key, new File(path).getName());
			map.setPersisted(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
			reply.putExtras(intent.getExtras());
		} catch (IOException e) {
			reply = new Intent("com.bradador.ozuna.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA + "KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
