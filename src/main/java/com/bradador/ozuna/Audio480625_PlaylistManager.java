/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a field and
 * in private SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read
 * it from any context without a service instance. The loaded or expanded playlist is held in a
 * static field shared across the process, and expand and save read it, so a load (or
 * setCurrentPlaylist) must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which marks the loader and builder so the running job sees the cancel through volatile
 * fields.
 */
package com.bradador.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480625_PlaylistManager extends IntentService {

	/**
	 * Loader in use by the current load or save; volatile because onStartCommand marks it
	 * cancelled from the main thread while the worker thread runs it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Builder for the current expand, cancelled from onStartCommand or onDestroy through this
	 * volatile field.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Shared by the whole process; this class replaces it only after a successful load or expand,
	 * so a failed job leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand handled
	 * by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
	 * either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.bradador.ozuna.Audio480625.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a static getStatus call right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				"com.bradador.ozuna.Audio480625.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here and, in isSaving, also as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Broadcasts
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return "com.bradador.ozuna.Audio480625.PlaylistManager.";
	}

	// Intent extras - common
	public static final String EXTRA_FILENAME = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.FILENAME";

	// Actions this service can handle.
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	public static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";

	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	// Additional intent extras for ACTION_LOAD
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Absent, a load uses DEFAULT_MAX_AGE_MILLISECS, 24 × 60 × 60 × 1000 = 86,400,000 ms; zero or
	 * less loads the file whatever its age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Additional intent extras for ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras of broadcasts this service can send.
	public static final String EXTRA_STATUS = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.bradador.ozuna"
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts this service can send.
	public static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Returns null when the file is stale, missing or unreadable, and when the store was cancelled
	 * or failed. All but a cancel also set the matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so read time is not counted: a timestamp 3,600,000 ms
				// earlier gives age 3,600,000, fresh under the default.
				long currentTimeMillisecs = System.currentTimeMillis();

				playlistStore.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long playlistAge = currentTimeMillisecs
							- playlistStore.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillisecs <= 0)
						playlist = playlistStore.createPlaylist(this);
					else if (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)
						playlist = playlistStore.createPlaylist(this);
					else {
						// A timestamp later than now gives a negative age, which also counts as
						// stale.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// NOT_FOUND rather than ERROR_LOADING lets receivers tell a missing file apart
				// through the STATUS extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,
					null);
			return;
		}

		// SAVING makes onDestroy leave this loader unmarked, so a save in progress is not flagged
		// cancelled.
		setStatus(PlaylistStatus.SAVING);

		// Wraps the given playlist for writing and replaces any loader left from an earlier load.
		playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
		if (playlistStore == null) return;

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename,
					null);
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the STATUS extra is whatever
	 * setStatus last stored.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcast);
	}

	public Audio480625_PlaylistManager() {
		super("Audio480625_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio480625_PlaylistManager.class);
		intent.putExtra(Audio480625_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio480625_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The service context is usable from onCreate on, so the broadcaster is obtained here
		// rather than in the constructor.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel
	 * reaches a job already running; the cancel intent still reaches onHandleIntent afterwards,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null) playlistExpander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Pending or running loads are marked cancelled on destroy, but a loader busy with a save
		// is left alone.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,
						null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over a result: even a loaded playlist is dropped and reported
				// as CANCELLED_LOADING.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null &&
						playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,
							null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before sending, so receivers of PLAYLIST_LOADED can read it
						// through getCurrentPlaylist.
						setCurrentPlaylist(playlist);

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// The STATUS extra explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = getCurrentPlaylist();

			if (currentPlaylist != null) {
				Playlist expandedPlaylist = null;
				String playlistId = currentPlaylist.id;

				// Each id names a string-array resource and defaults to 0 when absent, so callers
				// supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Starts from the current playlist's id and title, copies its class name
						// and modes, then appends the tracks from the four arrays.
						playlistExpander = new Playlist.PlaylistBuilder(
								currentPlaylist.id,
								currentPlaylist.title);

						if (playlistExpander != null) {
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							playlistExpander.className = currentPlaylist.className;
							playlistExpander.expandMode = currentPlaylist.expandMode;
							playlistExpander.playbackMode = currentPlaylist.playbackMode;
							playlistExpander.repeatMode = currentPlaylist.repeatMode;

							expandedPlaylist = playlistExpander.addTracks(files,
									titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancel that arrives while building is reported as cancelled even if a playlist
				// was already built.
				if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static playlist is replaced and
					// PLAYLIST_EXPANDED sent; an asked-for save follows with its own SAVED or
					// ERROR broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expandedPlaylist);

						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,
						null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist repeats this after validating; an invalid request moves straight on to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent
					.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
}
