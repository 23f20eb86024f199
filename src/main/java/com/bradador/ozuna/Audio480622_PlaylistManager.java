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

/** An IntentService to load, expand or save a {@link Playlist}.  Call
  * {@link #createLoadIntent} to obtain an Intent that loads a playlist file. */
public class Audio480622_PlaylistManager extends IntentService {

	/** Creates an Intent that loads a playlist file whatever its age.
	  * @param filename  The playlist filename. */
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit Intent, so only this service receives it.
		Intent intent = new Intent(
			ACTION_LOAD, 
			null,  // data 
			context,
			Audio480622_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means any age; without this extra, onHandleIntent falls back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/** Reads playlist data from a playlist file.  The playlist is loaded but not expanded;
	  * use the expand action for that.
	  *
	  * @param maxAge  The maximum age in milliseconds; zero or less accepts any age.
	  * @return  The {@link Playlist} that was loaded, or {@code null} if it is stale, 
	  * 	if an error occured or if loading was cancelled. */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Kept in a field so onStartCommand and onDestroy can cancel this load from another
		// thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;

		Playlist playlist = null;
		try {
			// Taken before loading, so a slow load does not add to the measured age.
			long time = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancel is reported by the caller; a failure is recorded here.
			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

			// For example, a time of 90,000,000 and a timestamp of 3,600,000 give an age of
			// 86,400,000, which just passes a one-day limit.
			long age = time - playlistLoader.timestamp;
			// A negative age, meaning a timestamp later than now, is rejected unless any age is
			// accepted.
			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the loaded broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// The playlist is discarded, and the caller then broadcasts not-loaded with this
				// status.
				setStatus(PlaylistStatus.STALE);
			}
		} 
		catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); } 
		catch (IOException e) { 
			// Reached only for IOExceptions other than FileNotFoundException, which must be caught
			// first as its subclass.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	/** Get the status of this Service's actions. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
			sPrefName, Context.MODE_PRIVATE
		);
		if (sp != null) {
			// Stored values are enum names, so renaming a PlaylistStatus constant makes an older
			// stored value throw from valueOf.
			if (sp.contains(sPrefKey_status))
				status = PlaylistStatus.valueOf(
					sp.getString(sPrefKey_status, PlaylistStatus.UNKNOWN.name())
				);
		}
		return status;
	}

	public static String getPrefix() { return "com.bradador.ozuna.Audio480622.PlaylistManager."; }
	public static final String ACTION_LOAD 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
	 * must use these constants.
	 */
	public static final String EXTRA_FILENAME 
		= "com.bradador.ozuna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= "com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 
		= "com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 
		= "com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
		= "com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= "com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
		= "com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 
		= "com.bradador.ozuna.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 
		= "com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED 
		= "com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Name of the shared preferences holding the {@link #status}. */
	private static final String sPrefName = "com.bradador.ozuna.Audio480622.PlaylistManager";
	
	/** Preference key for the playlist {@link #status}. */
	private static final String sPrefKey_status = "STATUS";

	/** The current playlist; set after loading and after expanding. */ 
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/** The current playlist; set after loading and after expanding. */ 
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so the playlist is shared by every instance of this service and by callers in the
	 * process.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	/** The latest status.  It is also kept in the shared preferences, so that other 
	 * components can read it with {@link #getStatus}. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set once a cancellation has been requested. */
	private volatile boolean cancelled;

	/** Loads or saves a playlist data file. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** Expands the current playlist from resource arrays. */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Saves the playlist to a file and broadcasts the result. A null playlist or a null or empty
	 * filename ends in ERROR_SAVING without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING keeps onDestroy from cancelling the loader during the write.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			// Set before broadcasting, so a receiver calling getStatus sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the status both in this instance and in shared preferences, where getStatus reads it
	 * from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(
			sPrefName, Context.MODE_PRIVATE
		);
		if (sp == null) return;

		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;

		editor.putString(sPrefKey_status, newStatus.name());
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		editor.commit();
	}

	/** Broadcasts a general error condition. 
	  * @param filename  Broadcast the affected playlist filename, or {@code null} to 
	  * 	indicate there is no appropriate playlist filename.
	  * @param playlistId  Broadcast the affected playlistId, or {@code null} to 
	  * 	indicate there is no appropriate playlistId. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus must be called before this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/** Determines whether or not the playlist is currently expanding. **/
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, so it works without a reference to a running instance of this
		// service.
		return Audio480622_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING; 
	}


	/** Determines whether or not the playlist is currently loading or expanding. **/
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio480622_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}


	/** Determines whether or not the playlist is currently saving or expanding. **/
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio480622_PlaylistManager.getStatus(context);
		// EXPANDING counts because an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/** Sends this service's broadcasts within the application. */
	private LocalBroadcastManager broadcastManager;

	/** Obtains the {@link #broadcastManager}. */
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onHandleIntent, so the manager is ready for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/** Stops the asynchronous {@link #playlistLoader} and {@link #playlistExpander} before this 
	  * service is shutdown. */
	@Override
	public void onDestroy() {
		// Don't force a cancellation if saving the playlist
		if (status != PlaylistStatus.SAVING) {
			// The loader is marked cancelled directly and checks its own state while loading.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	

	/** Construct a new Worker Thread using the class name as the worker name. */
	public Audio480622_PlaylistManager() { super("Audio480622_PlaylistManager"); }


	/**
	 * Runs on the worker thread, one queued intent at a time, so load, expand and save never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so a missing filename goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender gives no maximum age.
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS
				);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// A cancelled load reports an error instead of its result.
				if (cancelled 
					|| ((playlistLoader != null && playlistLoader.isCancelled())) 
					|| (playlistExpander != null && playlistExpander.isCancelled())) 
				{
					// cancelled is only ever set to true, so once cancelled, every later load and
					// expansion in this instance reports cancellation.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (pl != null) {
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers can read the playlist with
						// getCurrentPlaylist.
						setCurrentPlaylist(pl);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by a previous load or expansion.
				Playlist originalPl = Audio480622_PlaylistManager.getCurrentPlaylist();
				if (originalPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPl.id;
				// Each resource ID must be supplied; a missing extra gives 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, and savePlaylist then ends in
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPl.id);
					return;
				}
				else if (originalPl != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so a cancel request can stop the build; the id and title
						// carry over from the loaded playlist.
						playlistExpander = new Playlist.PlaylistBuilder(originalPl.id, originalPl.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The screen class and modes are copied so the expanded playlist keeps them.
							playlistExpander.className = originalPl.className;
							playlistExpander.expandMode = originalPl.expandMode;
							playlistExpander.playbackMode = originalPl.playbackMode;
							playlistExpander.repeatMode = originalPl.repeatMode;
							expandedPlaylist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expansion reports an error instead of its result.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					// A cancelled build reports cancellation even if it returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// EXPANDED is stored before AudioService and receivers are told.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before receivers are told.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs after the expanded broadcast, so the status then moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					Audio480622_PlaylistManager.getCurrentPlaylist(), 
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	

	/**
	 * Called on the main thread for every start request, so a cancel can reach work already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel right away, before the queued work is handled.
			cancelled = true;

			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf without an ID stops the service whatever is still queued; onDestroy then
            // runs.
            stopSelf();
        }
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
}
