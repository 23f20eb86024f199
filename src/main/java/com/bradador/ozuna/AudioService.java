/*
 * Plays a playlist on the main thread, driven by actions sent to onStartCommand. For PLAY with a
 * list it does not hold, it sends that list's load PendingIntent and remembers the requested id
 * and index; the loader later calls the static onPlaylistLoaded, which posts to the main thread,
 * and adopt then plays the index. Each track gets a new MediaPlayer prepared asynchronously, and
 * onPrepared requests audio focus before starting and going foreground. A failed track is retried
 * up to MAX_RETRIES times, a completed one advances the playlist, and each state change is copied
 * onto the playlist and broadcast locally.
 */
package com.bradador.ozuna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/** Plays a {@link Playlist} with MediaPlayer.  Screens bind with the START action and drive it
  * with the actions its getters return; it tells them what it does with local broadcasts. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * setState copies the state onto Playlist.playerState and sends its name() in STATE_CHANGED.
	 */
	public enum PlayerState { Playing, Preparing, Paused, Stopped }

	static final String ACTION_START = "com.bradador.ozuna.audio.action.START";
	static final String ACTION_PLAY = "com.bradador.ozuna.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.bradador.ozuna.audio.action.PAUSE";
	static final String ACTION_STOP = "com.bradador.ozuna.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.bradador.ozuna.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.bradador.ozuna.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.bradador.ozuna.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.bradador.ozuna.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.bradador.ozuna.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bradador.ozuna.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.bradador.ozuna.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.bradador.ozuna.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.bradador.ozuna.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.bradador.ozuna.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.bradador.ozuna.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.bradador.ozuna.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.bradador.ozuna.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.bradador.ozuna.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio";
	/**
	 * The same id in each startForeground call, so a new playing notification replaces the
	 * previous one.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** How often a track that fails is tried again before the error is told. */
	private static final int MAX_RETRIES = 2;

	/** The service while it is created, for the playlist managers' static calls. */
	private static AudioService instance;

	/** The failed tries of the current track; a screen resets it when it hands over a list. */
	public int retryCount;

	/**
	 * Null until a screen sets it or a pending load arrives; until then PLAY, PREVIOUS and NEXT do
	 * nothing.
	 */
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	/** Resume when audio focus comes back after a transient loss. */
	private boolean autoPlay;
	/**
	 * Id of the list whose load PendingIntent was sent for a PLAY; cleared when that list is
	 * adopted or the send fails.
	 */
	private String pendingPlaylistId;
	/**
	 * The index that PLAY asked for, played once the pending list arrives.
	 */
	private int pendingTrackIndex;
	/**
	 * Main-thread handler, so lists handed over from other threads are adopted on the thread where
	 * onStartCommand and the player callbacks run.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so the static handOver can reach this service; onDestroy clears it.
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Notification channels exist only from Android O on, so earlier versions skip creating
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) { return new AudioBinder<>(this); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// With no track chosen, play starts at the first one.
			int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 : playlist.getCurrentIndex()), 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A load happens only when both an id and a load intent are given and the id differs
			// from the held list's; otherwise the index plays in whatever list is held.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The list is loaded through its manager first; onPlaylistLoaded then plays it.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent drops the pending request, so nothing plays.
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
			// A manual skip starts a fresh retry budget for the new track.
			retryCount = 0;
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (playlist != null && ACTION_NEXT.equals(action)) {
			retryCount = 0;
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		// After the system kills the service, it is not restarted until a new intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// The player is released and focus given up so nothing keeps playing after the service is
		// gone.
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	/** Hands a freshly loaded list to the running service. */
	static void onPlaylistLoaded(Playlist loaded) { handOver(loaded); }

	/** Hands a freshly expanded list to the running service. */
	static void onPlaylistExpanded(Playlist expanded) { handOver(expanded); }

	private static void handOver(final Playlist list) {
		// Reads instance once into a local, so the posted runnable uses the same service even if
		// instance is cleared later; nothing happens with no running service or a null list.
		final AudioService service = instance;
		if (service != null && list != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() { service.adopt(list); }
			});
		}
	}

	/** Plays a list that was loaded for a pending PLAY, or takes the new copy of the list it
	  * holds, keeping its current track. */
	private void adopt(Playlist list) {
		// Only the list that PLAY asked for is played; any other list goes through the copy check
		// below.
		if (list.id != null && list.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = list;
			retryCount = 0;
			play(pendingTrackIndex);
		} else if (list != playlist && list.isSamePlaylist(playlist) && list.size() > 0) {
			AudioItem current = getCurrentItem();
			int index = current == null ? -1 : list.indexOfUri(current.uri);
			if (list.isValidIndex(index)) list.setCurrentIndex(index);
			// The copy takes the live state so rows drawn from it show the right icon.
			list.playerState = state;
			playlist = list;
		}
	}

	String getPlayAction() { return ACTION_PLAY; }

	String getPauseAction() { return ACTION_PAUSE; }

	String getStopAction() { return ACTION_STOP; }

	String getPreviousAction() { return ACTION_PREVIOUS; }

	String getNextAction() { return ACTION_NEXT; }

	Playlist getPlaylist() { return playlist; }

	void setPlaylist(Playlist newPlaylist) {
		// Only swaps the list and copies the current state onto it; nothing plays or stops.
		playlist = newPlaylist;
		if (playlist != null) playlist.playerState = state;
	}

	Playlist.PlaybackMode getPlaybackMode() {
		return playlist == null ? Playlist.PlaybackMode.SEQUENTIAL : playlist.playbackMode;
	}

	Playlist.RepeatMode getRepeatMode() { return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode; }

	void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }

	void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

	PlayerState getState() { return state; }

	boolean isPlaying() { return state == PlayerState.Playing; }

	boolean isPaused() { return state == PlayerState.Paused; }

	boolean isStopped() { return state == PlayerState.Stopped; }

	/** A track is prepared: playing or paused. */
	boolean isActive() { return isPlaying() || isPaused(); }

	/** The current track comes over the network rather than from the app's assets. */
	boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// True for any non-asset type, remote files included, and only while a track is preparing,
		// playing or paused.
		return !isStopped() && item != null && !item.isAsset();
	}

	AudioItem getCurrentItem() { return playlist == null ? null : playlist.getCurrentItem(); }

	/** The current track's title, or its uri when it has none; empty with no track. */
	String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null) return "";
		return TextUtils.isEmpty(item.title) ? item.uri : item.title;
	}

	/** The track length in milliseconds, or -1 with no prepared track. */
	int getDuration() { return isActive() ? player.getDuration() : -1; }

	/** The position in milliseconds, or -1 with no prepared track. */
	int getCurrentPosition() { return isActive() ? player.getCurrentPosition() : -1; }

	void seekTo(int position) {
		// Seeking needs a prepared player, so it is ignored while Preparing or Stopped.
		if (!isActive()) return;
		player.seekTo(position);
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	/** Plays the track at index; the current track, when paused, resumes. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		// Paused on the same index resumes the existing player at its position instead of
		// rebuilding it.
		if (isPaused() && index == playlist.getCurrentIndex()) {
			resume();
			return;
		}
		// Only a different track resets retries; fail calls play with the same index, so its count
		// carries over.
		if (index != playlist.getCurrentIndex()) retryCount = 0;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released before a new one is made, so at most one player exists.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist folder: folder "music" with uri "a.mp3"
				// opens "music/a.mp3", and an empty folder uses the uri alone.
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// A source that can't be opened goes through the same retry path as a playback error.
			fail();
			return;
		}
		// The broadcasts go out before prepareAsync, so screens show Preparing and the new title
		// right away; onPrepared then calls resume.
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) { resume(); }

	private void resume() {
		// Without focus the player stays prepared but silent, and the state stays Preparing or
		// Paused.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				!= AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
		player.start();
		setState(PlayerState.Playing);
		// The service is foreground only while playing; pause leaves the notification shown, and
		// stop removes it.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void pause() {
		// Only a playing player pauses; a track that is still preparing is left alone.
		if (!isPlaying()) return;
		player.pause();
		setState(PlayerState.Paused);
		stopForeground(false);
	}

	private void stop() {
		releasePlayer();
		// Clearing autoPlay keeps a later focus gain from resuming anything.
		autoPlay = false;
		audioManager.abandonAudioFocus(this);
		setState(PlayerState.Stopped);
		stopForeground(true);
		// Ends the started service; a screen still bound keeps it alive until it unbinds.
		stopSelf();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		retryCount = 0;
		// next reports whether the playlist has a track to move to; when it has none, playback
		// stops.
		if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			releasePlayer();
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion for
		// it.
		return true;
	}

	/** Tries the current track again, or tells the error and stops. */
	private void fail() {
		releasePlayer();
		// Set directly, with no broadcast, so screens do not see Stopped between tries and play
		// does not take the paused-resume path.
		state = PlayerState.Stopped;
		// With MAX_RETRIES 2 a track is opened up to three times: after failures at counts 0 and 1
		// it is tried again, and the failure at count 2 is reported and stops the service.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			play(playlist.getCurrentIndex());
		} else {
			broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_play_track, getNowPlayingText())));
			stop();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoPlay && isPaused()) resume();
			autoPlay = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// Remembers whether it was playing, so only a track that the transient loss
			// interrupted resumes when focus returns.
			autoPlay = isPlaying();
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A permanent loss pauses without ever resuming on its own.
			autoPlay = false;
			pause();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Nulling it lets releasePlayer be called again safely and marks that no player
			// exists.
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		// Copied onto the playlist, where the list adapter reads it to draw its icons.
		if (playlist != null) playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
			.putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, so receivers whose filters list it still
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** The playing notification; a tap reopens the playlist's screen. */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setOngoing(true);
		// Without a screen class the notification has no tap action.
		if (playlist.className != null) {
			Intent open = new Intent().setClassName(this, playlist.className)
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with UPDATE_CURRENT gives one shared PendingIntent whose extras are
			// replaced on each build.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
