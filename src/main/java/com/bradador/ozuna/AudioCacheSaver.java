package com.bradador.ozuna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map AudioCacheService registered under FILENAME to that private file and answers
  * SAVED or ERROR.  It is started in the foreground, so it shows a notification while it works. */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "com.bradador.ozuna.extra.";

	public AudioCacheSaver() { super("AudioCacheSaver"); }

	/** The notification of a foreground cache worker, on the cache service's channel. */
	static Notification workingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, workingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent("com.bradador.ozuna.AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", fileName));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
