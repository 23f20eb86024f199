/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and in private shared preferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read it without a service instance. A LOAD reads the file, keeps
 * it only if it is young enough, and stores it in the static currentPlaylist. EXPAND and SAVE then
 * work on that static playlist, so they need a prior load or setCurrentPlaylist. CANCEL is handled
 * in onStartCommand on the main thread, flagging the loader and builder that the worker checks
 * after its steps.
 */
package com.bradador.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480847_PlaylistManager extends IntentService {
	
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Holds the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives service instances; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio480847_PlaylistManager() {
		super("Audio480847_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check; a LOAD intent without this extra gets one
	 * day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.bradador.ozuna.Audio480847.PlaylistManager.action.LOAD", null,
				context, Audio480847_PlaylistManager.class);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and its timestamp
	 * is young enough; otherwise returns null with status ERROR_LOADING, NOT_FOUND or STALE, or
	 * still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) return playlist;

		try {
			// Taken before the load runs, so the age is measured against the moment the load
			// started.
			long nowMilliSecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

			// verificar si no expiro el plazo
			long dt = nowMilliSecs - playlistLoader.timestamp;
			// Example: maxAge 86400000 and a timestamp two days old give dt 172800000, so STALE; a
			// timestamp later than now makes dt negative, also STALE; maxAge 0 accepts any
			// timestamp.
			if (maxAge <= 0 || (dt >= 0 && dt <= maxAge)) {
				playlist = playlistLoader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// stale
				setStatus(PlaylistStatus.STALE);
			}

			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the value setStatus committed, so it works from any component; UNKNOWN when nothing is
	 * stored, and valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.bradador.ozuna.Audio480847.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			r = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return r;
	}

	public static String getPackagePrefix() {
		return "com.bradador.ozuna.Audio480847.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
	 * without writing; otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast
	 * carrying the filename, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast error para advertir el caso
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any earlier loader in the shared field with one built around the playlist to
		// write.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);
			// enviar
			localBroadcast.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast error para advertir el caso
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus callers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		SharedPreferences prefs = getSharedPreferences("com.bradador.ozuna.Audio480847.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status_.name());
				editor.commit();
			}
		}
	}

	/**
	 * Notify error condition to application components.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus first; the filename and
		// playlist id extras are added only when non-null.
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, which the framework creates
		// here before any intent is handled.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancelar tareas en ejecucion
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// The loader is skipped while status is SAVING, so a save in progress is not marked
			// cancelled; a pending or running builder is cancelled either way.
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if ("com.bradador.ozuna.Audio480847.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent always sends 0,
			// meaning no age limit.
			final long maxAgeMilliSecs = intent.getLongExtra(
					"com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename ends the LOAD with ERROR_LOADING and an ERROR broadcast
			// before any file access.
			if (filename == null || "".equals(filename)) {
				// broadcast error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// cargar playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Checked after the load, so a CANCEL arriving during it yields CANCELLED_LOADING and
			// an ERROR broadcast even if a playlist was read; a cancelled builder from an earlier
			// EXPAND on this instance also counts.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
				// fue cancelada.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// broadcast error para advertir el caso
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// broadcast result
				if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast so receivers can read it
					// through getCurrentPlaylist.
					Audio480847_PlaylistManager.currentPlaylist = playlist;
					intent2.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);
					intent2.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcast.sendBroadcast(intent2);
				}
			} else {
				// broadcast error para advertir el caso
				Intent intent2 = new Intent();
				intent2.setAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
				intent2.putExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS", status.name());
				intent2.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);
				localBroadcast.sendBroadcast(intent2);
			}
		} else if ("com.bradador.ozuna.Audio480847.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// With no current playlist the EXPAND ends with ERROR_EXPANDING and an ERROR broadcast
			// carrying no ids.
			Playlist playlist = currentPlaylist;

			if (playlist != null) {
				String playlistId = playlist.id;
				// capturar parametros
				int filesId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Example: a null filename with the flag set passes this test, since
				// "".equals(null) is false, and savePlaylist then reports ERROR_SAVING; only an
				// empty filename turns the save off.
				if ((!"".equals(filename))&&(intent.getBooleanExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))) {
				saveAfterExpanding=true;}
				// construir items
				Playlist playlist0 = null;
				// The cancel flag is checked here, before building; a cancel during the build is
				// caught through the builder further down.
				if (cancelled) {
					// cancelada
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast error para advertir el caso
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// crear instancia de expander
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
								playlist.title);
						if (playlistBuilder != null) {
							/*
							 * array con archivos
							 */
							String[] urls = res.getStringArray(filesId);
							/*
							 * array con titulos
							 */
							String[] titles = res.getStringArray(titlesId);
							/*
							 * array con descripcion
							 */
							String[] descriptions = res.getStringArray(descriptionsId);
							/*
							 * array con tipos de pistas
							 */
							String[] trackTypes = res.getStringArray(trackTypesId);
							// agregar items
							playlistBuilder.className = playlist.className;
							// The expanded playlist keeps the class name and expand, playback and
							// repeat modes of the current one, while its tracks come from the four
							// resource arrays.
							playlistBuilder.expandMode = playlist.expandMode;
							playlistBuilder.playbackMode = playlist.playbackMode;
							playlistBuilder.repeatMode = playlist.repeatMode;
							playlist0 = playlistBuilder.addTracks(urls, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// playlistId was captured before building, so the ERROR broadcast names the
				// playlist that was being expanded.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// cancelada
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast error para advertir el caso
					// con playlistId de playlist
					broadcastError(null, playlistId);
					return;
				}

				if (playlist0 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
					// PLAYLIST_EXPANDED sent, then the optional save, which moves status on to
					// SAVING and SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(playlist0);
					// broadcast result
					if (playlist0 != null) {
						Intent intent2 = new Intent();
						intent2.setAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						Audio480847_PlaylistManager.currentPlaylist = playlist0;
						intent2.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist0.id);
						localBroadcast.sendBroadcast(intent2);
					}
					if (saveAfterExpanding)savePlaylist(playlist0, filename);
				} else {
					// broadcast error para advertir el caso
					// con playlistId de playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.bradador.ozuna.Audio480847.PlaylistManager.action.SAVE".equals(action)) {
			// Saves the static currentPlaylist; a null playlist or filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.bradador.ozuna.Audio480847.PlaylistManager.action.CANCEL".equals(action)) {
			// la cancelacion se atiende en onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches loader and builder while the worker is still busy with an earlier intent.
			if ("com.bradador.ozuna.Audio480847.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super, which queues it; its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
