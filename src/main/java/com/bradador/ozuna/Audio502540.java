/*
 * Shows one fixed audio playlist as a list with player controls, and drives a bound playback
 * service by sending it start-service intents. onStart binds the playback and download-cache
 * services and registers local broadcast receivers. The service connections then reconcile the
 * playlist with the player's and start a background pass that checks cache entries against files
 * on disk. The playlist is either built directly from resource arrays or, when expandable, loaded,
 * expanded and saved by a separate playlist manager service whose broadcasts replace it. Row
 * context menus set ringtones after permission steps, share text, fetch track info into managed
 * dialogs and control downloads; onStop saves and releases what onStart acquired.
 */
package com.bradador.ozuna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio502540 extends AndromoActivity 
								implements View.OnClickListener, AudioListAdapter.ItemClickListener,
								AudioListAdapter.ContextMenuListener {

	/**
	 * Ids of the two managed dialogs: the track info dialog and the indeterminate progress dialog
	 * shown while that info is fetched. onCreateDialog builds them and onPrepareDialog fills or
	 * starts work for them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * ringtone request; it stays apart from codes 1 to 3, which the storage permission request and
	 * its result use.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * -1 means not yet known; onCreate fills it from the app theme, and the share actions pass it
	 * when looking up the app name.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private View trackInfoView;

	// Whether we're showing the track info dialog
	boolean showingTrackInfo;
	// Track info dialog contents
	int trackInfoScrollY;
	/**
	 * Track info dialog fields. showTrackInfo and onPrepareDialog use them and onSaveInstanceState
	 * stores them; an empty or null field hides its section in the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	// Track info currently being acquired
	AudioItem pendingItem;
	// Task acquiring the track info
	TrackInfoTask infoTask;
	// Last stream uri for which no metadata could be read
	volatile String lastBadHtml;

	/**
	 * Which sound type a permission flow is for (1 ringtone, 2 notification, 3 alarm), kept across
	 * the dialog, settings screen and permission callback; -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Row whose track becomes the sound once the permissions are granted; reset to -1 together
	 * with permissionRequestCode.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle, stored even before the view exists, so it survives
	 * recreation and lets refreshPlaybackUi tell whether the no-track text is showing.
	 */
	private String statusText;

	/**
	 * Read from the podcast preferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Placeholder colors; applyToolbarTheme replaces both from the toolbar theme or the toolbar
	 * swatch before the controls are tinted.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Playback service, taken from the binder when the connection arrives; most actions check it
	 * for null because the bind completes asynchronously.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, before the connection arrives, so onStart and playTrack
	 * do not bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceStarted = false;
	/**
	 * Whether the track list has to go through the playlist manager service; it decides whether
	 * onStop saves and onRestart reloads, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, row 0 starts playing once both the service and the playlist are available;
	 * whichever of audioConnection or refreshPlaylistView acts on it clears it.
	 */
	private boolean playFirstPending;
	/**
	 * Set when the activity is about to be recreated for a configuration change, and cleared again
	 * in every onPause.
	 */
	private boolean retainingInstance;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController cacheListener;
	/**
	 * Background pass started by cacheConnection; onStop cancels it and drops it.
	 */
	private CacheSyncTask cacheTask;
 
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Switches for the row context menu actions; populateContextMenu checks them when adding
	 * entries and onContextItemSelected checks them again when handling one.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareInToolbar = true;

	/**
	 * Visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
	public void run() { 
		if (currentTimeView != null) {
			currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	
	} 
	});

	/**
	 * One static resolver shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
	private static boolean initialized = true;

	// Used by handler Runnables
	private final Handler handler = new Handler();

	// Display rotation when the activity was created
	private int lastRotation = -1;
	
	// Playlist being played
	private Playlist playlist;
	// Layout manager for the RecyclerView holding the list of audioItems
	protected LinearLayoutManager layoutManager;
	// The RecyclerView holding the list of audioItems
	protected RecyclerView recyclerView;
	/**
	 * Refresh action of the options menu, or null before the menu exists or when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshItem;
	// Animate refresh when we get the refresh MenuItem in onCreateOptionsMenu
	private boolean startProgressWhenReady;
	// Whether the options menu shows the refresh action
	private boolean needRefreshAction;
	// Play this track when playlist loads
	private int autoPlayTrack = -1;
	
	/**
	 * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * On connect it takes the service from the binder, redraws the controls, resumes blinking when
	 * this playlist is paused, and then settles which playlist object the player and the list
	 * share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override 
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// The reference from serviceRef.get() is checked here because it can come back null.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused && blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. If the service already holds the same
				// playlist, its instance replaces the local one so that index and state changes
				// made by the service show up in the rows. A different playlist in the service is
				// left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					// Adapter references the old playlist, replace it
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track requested through the launching intent wins over playFirstPending; both
				// are cleared so the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// The indicators follow the saved preferences, not the service, so they show the modes
			// the user last chose.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
       	}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
   };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// setCurrentFile runs before loadAndMerge, and the sync task starts only after both
			// calls have returned.
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio502540_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the activity through this field rather than a constructor argument,
			// so the field must be set before execute.
			cacheTask.activity = Audio502540.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
	 * passes 0 to force a reload or 86,400,000 ms (one day).
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.bradador.ozuna.Audio502540.PlaylistManager.action.LOAD", null,
				this, Audio502540_PlaylistManager.class);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio502540_playlist.json");
		// If the playlist was updated less than maxAgeMillis from now, skip reload
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens the base activity treats as parents, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Clears the pending-fetch state at once and posts the dialog work to the handler, which runs
	 * it on the thread that created the activity. The posted work rebuilds every dialog field from
	 * the item and the stream metadata before opening the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
		onTrackInfoProgressDone();
		if (handler != null) {
			handler.post(new Runnable() {
			public void run() {
				// The progress dialog goes first. Album, artist and year are emptied on every
				// call, so this dialog shows only title, stream statistics and description.
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackTitle = "";
				trackAlbum = "";
				trackArtist = "";
				trackYear = "";
				String shoutcast;
				// IcecastMetadata.empty() is a shared marker compared by reference, meaning no
				// metadata.
				if (metadata != null && metadata != IcecastMetadata.empty()) {
					String newLine = System.getProperty("line.separator");
					String title = metadata.getStreamTitle();
					// With item title Radio and stream title Song, the dialog title becomes Radio,
					// a blank line and then Song; an empty stream title leaves just Radio.
					if (title.length() > 0) {
						title = item.title + newLine + newLine
								+ metadata.getStreamTitle();
					} else {
						title = item.title;
					}
					trackTitle = title;

					// One line each: online or offline by status, current and unique listeners,
					// peak listeners, maximum listeners and bitrate.
					shoutcast = getString(metadata.status != 0
							? R.string.metadata_status_online
									: R.string.metadata_status_offline)
							+ newLine + getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackTitle = item.title;
					shoutcast = "";
				}
				trackShoutcast = shoutcast;
				trackDescription = item.description;
				// showingTrackInfo has to be true before showDialog, because onPrepareDialog fills
				// the info view only while it is set; the old dialog is removed first so a fresh
				// view is built.
				onTrackInfoFieldsSet();

				showingTrackInfo = true;
				onShowingTrackInfo();
				showDialog(DIALOG_TRACK_INFO);
				if (!isDifferentFromLast(item.uri)) {
					return;
				}
			}		
			});
		}
	}	

	/** Ends the fetch: nothing is pending any more. */
	void onTrackInfoProgressDone() {
		infoTask = null;
		pendingItem = null;
	}

	/** New info opens at its top. */
	void onTrackInfoFieldsSet() {
		trackInfoScrollY = 0;
	}

	/** Drops an earlier info dialog, so the one about to show is built for the new track. */
	void onShowingTrackInfo() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	// Carries the service's current track over to a newly loaded playlist
	// and hands that playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service playlist that matches the local one needs no index carried over. A
				// service playlist that is not the same as the new one is an unrelated list, and
				// the method returns without touching the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused as is when it still points at the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri. For example, an item at row 4 in the
					// old list and row 6 in the new one gives index 6.
					int newPlaylistIndex = servicePlaylist.getCurrentIndex();
					if (newPlaylistIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newPlaylistIndex = newPlaylist.indexOf(serviceItem);
							if (newPlaylistIndex == -1) {
								// Index might have changed
								newPlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							newPlaylistIndex = -1;
						}
					}
					// When no position was found, such as -1, the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(newPlaylistIndex)) {
						newPlaylist.setCurrentIndex(newPlaylistIndex);
					}
				}
				// The player state is copied so the rows of the new list show what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Background pass over the playlist rows that brings cache entries in line with files on disk
	 * and with what the player is doing. It returns whether any entry changed, and onPostExecute
	 * redraws the list only then. The loop checks isCancelled on each row because onStop cancels
	 * the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio502540 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With local caching off, every file counts as missing, so cached entries lose
				// their persisted flag and downloaded entries go back to NONE.
				boolean storageAvailable = CachePrefs.isLocalCachingEnabled();
				boolean downloadAllowed = CachePrefs.isStreamPreloadingEnabled();
		
				if (activity.audioService != null) {
					// serviceItem is the player's current item only when the service holds this
					// playlist; otherwise the empty item stands in for it.
					boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = thisPlaylistPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean isPlayerItem = item.isSameAs(serviceItem);
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A cached entry whose file is gone loses its persisted flag. A
							// DOWNLOADED entry is marked persisted when its file exists and reset
							// to NONE when it does not, and both outcomes count as a change.
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (storageAvailable) {
									String path = cacheItem.localPath;
									if (path != null && path.length() > 0) {
										File toFile = new File(
												activity.audioCacheService.getFilePath(fromUri));
										fileExists = toFile.exists();
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setPersisted(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (storageAvailable) {
									String path = cacheItem.localPath;
									if (path != null && path.length() > 0) {
										File toFile = new File(
												activity.audioCacheService.getFilePath(fromUri));
										fileExists = toFile.exists();
									}
								}
								if (fileExists) {
									activity.audioCacheService.setPersisted(fromUri, true);
								} else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED rows start downloading when preloading is allowed, but only
							// for cacheable items that are not live streams.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								if (!thisPlaylistPlaying || !isPlayerItem) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The player's current row gets STREAMING or PLAYING while playing, PAUSED
						// while paused, and no change in any other state.
						if (thisPlaylistPlaying && isPlayerItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(fromUri,
											CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setStatus(fromUri,
										CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(fromUri,
									CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (storageAvailable) {
									String path = cacheItem.localPath;
									if (path != null && path.length() > 0) {
										File toFile = new File(
												activity.audioCacheService.getFilePath(fromUri));
										fileExists = toFile.exists();
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setPersisted(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (storageAvailable) {
									String path = cacheItem.localPath;
									if (path != null && path.length() > 0) {
										File toFile = new File(
												activity.audioCacheService.getFilePath(fromUri));
										fileExists = toFile.exists();
									}
								}
								if (fileExists) {
									activity.audioCacheService.setPersisted(fromUri, true);
								} else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}
		
		/**
		 * The cast works because doInBackground always returns a Boolean; a cancelled pass does
		 * not redraw the list.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			
		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * SHUFFLE tints the button with the active color and keeps its icon; SEQUENTIAL resets the
	 * icon and uses the inactive color. Any other mode gets the same look but returns early.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores the mode under PLAYLIST_MODE and shows the message when it is not empty. The buttons
	 * pass a message and the menu passes null.
	 */
	private void setPlaylistMode(Playlist.PlaybackMode mode, String message) {
		if (playlist != null) {
			playlist.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackMode = mode;
			// The service's list is reshuffled only when it does not already have the local list's
			// order, so a list that matches keeps the same sequence as the rows.
			if (mode == Playlist.PlaybackMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
				
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			// commit writes synchronously, so a getSavedShuffleMode call right after this reads
			// the new value.
			editor.commit();
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
	 * color; OFF shows the repeat icon in the inactive color. For ALL_TRACKS, the filter set at
	 * the end replaces the primary-color filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case OFF:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, stores it
	 * under REPEAT_MODE and shows the message when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row in the per-activity preferences; -1, when no row is fully
	 * visible, becomes 0. refreshPlaylistView scrolls back to it. The player state and current
	 * track are stored only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (prefs != null && (editor = prefs.edit()) != null) {
				// Save the list scroll position
				editor.putInt("listIndex", index);
				if (playlist != null) {
					// Save current playback state
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Named preferences file holding the shuffle and repeat modes, apart from the per-activity
	 * file that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bradador.ozuna.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. valueOf throws on an unknown name and never returns null,
	 * so the playlist and service fallbacks below run only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		if (mode != null) {
			return mode;
		}

		if (playlist != null) {
			mode = playlist.repeatMode;
		} else if (audioService != null) {
			mode = audioService.getRepeatMode();
		} else {
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackMode getSavedShuffleMode() {
		Playlist.PlaybackMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.PlaybackMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.PlaybackMode.SEQUENTIAL.name()));
		}

		if (mode != null) {
			return mode;
		}

		if (playlist != null) {
			mode = playlist.playbackMode;
		} else if (audioService != null) {
			mode = audioService.getPlaybackMode();
		} else {
			mode = Playlist.PlaybackMode.SEQUENTIAL;
		}

		return mode;
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when asked for and when the
	 * service holds this playlist, so this screen shows play while another playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		// Only show pause if playing
		boolean pauseEnabled = showPause && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(pauseEnabled ? View.GONE : View.VISIBLE); 
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(pauseEnabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Making the view visible after stopping keeps the time from being left hidden by a tick on
	 * the off phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The text is stored even when the view cannot be found yet, so it can be restored later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * From API 23 (M) the user has to allow this app to change system settings before a sound can
     * be set; earlier versions need no such grant.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Records the request and explains it in a dialog. OK opens the system write-settings screen
	 * for this package, whose result comes to onActivityResult; Cancel, dismissal or any other
	 * choice clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				switch (choice) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			intent.setData(Uri.parse("package:com.bradador.ozuna"));
	    			startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * With storage permission already granted, the sound is set right away (1 ringtone, 2
	 * notification, 3 alarm) and the pending state is cleared. Otherwise it shows a rationale
	 * dialog or asks directly, and onRequestPermissionsResult finishes with the same code.
	 * Example: code 2 for row 5 sets row 5 as the notification sound.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int writeExternalStorage = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio502540.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * A single Toast is reused, so repeated shuffle or repeat toggles replace its text instead of
	 * queuing new toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Puts a spinning ProgressBar in place of the refresh action. When the menu does not exist
	 * yet, the flag asks onCreateOptionsMenu to start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, with the activity as its click and menu listener, or gives
	 * the existing adapter the current playlist; then restores the saved scroll row. A pending
	 * autoplay runs only when the player is stopped, or paused on another playlist, so a track
	 * already playing is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio502540);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Without the service or a playlist, pending autoplay requests stay set and
		// audioConnection handles them when it connects.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isThisPlaylist)) {
				playTrack(autoPlayTrack);
			}
			// The requested track is cleared whether or not it started, so a later refresh does
			// not start it again.
			autoPlayTrack = -1;
		} else if (playFirstPending) {
			boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || 
					(audioService.isPaused() && !isThisPlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		playFirstPending = false;
	}

	/**
	 * Registers an empty playlist with this screen's fixed id and saved modes as the manager's
	 * current playlist, then asks the manager to fill it from the resource arrays and save it
	 * afterwards. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, later stops the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.bradador.ozuna.Audio502540.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio502540_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio502540/playlist_911556_798737_502540";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio502540_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio502540_track_files);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio502540_track_titles);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio502540_track_descriptions);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio502540_track_types);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio502540_playlist.json");
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist goes to the manager through its static setter rather than the intent, so the
	 * setter runs before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.bradador.ozuna.Audio502540.PlaylistManager.action.SAVE", null,
				this, Audio502540_PlaylistManager.class);
		intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio502540_playlist.json");
		Audio502540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the index on the local playlist, then takes the item through the adapter; with no
	 * adapter or no item it stops. recyclerView must already exist. The service gets the playlist
	 * and a play intent for the index; an unbound service is bound now, a bound one redraws the
	 * controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
		 		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A null uri counts as not different. When the uri equals the last one without metadata,
	 * onPrepareDialog skips the network fetch and shows the info dialog without stream metadata.
	 */
	private boolean isDifferentFromLast(String uriString) {
		return uriString != null && !uriString.equals(lastBadHtml);
	}

	/**
	 * Play button handler: plays the playlist's current index (0 with no playlist) with player
	 * type 0. Unlike playTrack, it neither resets autoplay nor binds the service.
	 */
	private void updateUiPlay() {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX",
					playlist != null?
					playlist.getCurrentIndex() : 0);
			intent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);

			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when a ringtone is requested. Each failure shows its own toast. Only then does
	 * SetRingtoneService get the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int index, int type) {
		String state = android.os.Environment.getExternalStorageState();
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			Toast toast = Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (playlist == null) {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(
								this, SetRingtoneService.class);
						intent.putExtra("com.bradador.ozuna.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bradador.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bradador.ozuna.SetRingtoneService.RINGTONE_TYPE", type);					
						startService(intent);
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * True when the service holds this playlist, whether or not anything is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for a row. Title Song with artist A, no album and year 1999 gives Song
	 * (A, 1999). A web link adds a space and its uri. An empty title uses the uri alone. The
	 * result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist!= null && artist.length() > 0;
				boolean hasAlbum = album!= null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;
				if (item.isWebLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
	 * which hides the ringtone entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {	
		TelephonyManager telephonyManager 
					= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}

	/**
	 * Moves the seek bar and time label to the service's position and schedules itself again one
	 * second later while playing, so the updates stop once playback stops; refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
	public void run(){
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					// Not a valid position
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	} 
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as intents. Previous and next go to the service only
	 * when it holds this playlist; otherwise they just move the local current row and redraw.
	 * Shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override 
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				updateUiPlay();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}  else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = null;
					if ((adapter = recyclerView.getAdapter()) != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = null;
					if ((adapter = recyclerView.getAdapter()) != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.PlaybackMode playlistMode = getSavedShuffleMode();

			if (playlistMode == Playlist.PlaybackMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getSavedRepeatMode();
			switch (repeat) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		// A negative index from the adapter means no row and is ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the row index, so onContextItemSelected reads both. The ringtone entry needs
	 * telephony as well as its switch.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, index, 0,
					R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
				R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0,
				R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0,
				R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row index, and -1 goes to the base class. Groups 1 to 3 first make sure
	 * settings can be written, then go through the storage permission step. A case that breaks
	 * reaches the final return true, so a disabled or failed action still consumes the selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:	
			if (!ringtoneEnabled) break;
 			if (canWriteSettings()) {
				requestStoragePermissionAndSet(1, index);
				return true;
			} else {
				requestWriteSettingsPermission(1, index);
				return true;
			}
		case 2:	
			if (!notificationEnabled) break;
			if (canWriteSettings()) {
				requestStoragePermissionAndSet(2, index);
				return true;
			} else {
				requestWriteSettingsPermission(2, index);
				return true;
			}
		case 3:	
			if (!alarmEnabled) break;
			if (canWriteSettings()) {
				requestStoragePermissionAndSet(3, index);
				return true;
			} else {
				requestWriteSettingsPermission(3, index);
				return true;
			}
		// The share text comes from buildNowPlayingText, with the app-name text used only if that
		// text is empty.
		case 4: {
			if (!shareEnabled) break;
			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					String text = buildNowPlayingText(audioItem);
					if (text.length() == 0) {
						String appName = AppColors.getAppName(this, themeColor);
						text = getString(R.string.listening_to, appName);
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {	
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
				return true;
			}
			break;
		}
		// pendingItem has to be set before showDialog, because onPrepareDialog starts the fetch
		// from it.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					} else {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
		// Downloads a cacheable, non-live track and then plays it. The play PendingIntent carries
		// the row, player type, playlist id, manager prefix, title and a nested PendingIntent that
		// reloads the playlist. A new IdGenerator request code for each PendingIntent keeps them
		// from being merged with earlier ones that have equal intents.
		case 11: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isCacheable()
					|| audioItem.type.isLiveStream()) {
				break;
			}
			int requestCode = IdGenerator.next();
			Playlist playlist1 = playlist;
			String title = audioItem.title;
			Intent playIntent = new Intent(
				"com.bradador.ozuna.audio.action.PLAY", null,
				this, AudioService.class);
			playIntent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
			if (playlist1 != null) {
				playIntent.putExtra("com.bradador.ozuna.extra.PLAYLIST_ID", playlist1.id);
			}
			playIntent.putExtra("com.bradador.ozuna.extra.PLAYLIST_MANAGER_PREFIX",
					Audio502540_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				playIntent.putExtra("com.bradador.ozuna.extra.TITLE", title);
			}
			Intent loadIntent = Audio502540_PlaylistManager.buildLoadIntent(this, "Audio502540_playlist.json");
			playIntent.putExtra("com.bradador.ozuna.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
				playIntent, 0);
			if (playPendingIntent != null) {
				// A bound cache service takes the request directly; otherwise a DOWNLOAD intent
				// carries the same uri and play intent with AUTOPLAY set.
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
				} else {
					Intent intentToSend = new Intent("com.bradador.ozuna.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intentToSend.putExtra("com.bradador.ozuna.extra.FROM_URI", audioItem.uri);
					intentToSend.putExtra("com.bradador.ozuna.extra.AUTOPLAY", true);
					intentToSend.putExtra("com.bradador.ozuna.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(intentToSend);
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				return true;
			}
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		// Download without playing, for cacheable tracks that are not live streams.
		case 12: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isCacheable()
					|| audioItem.type.isLiveStream()) {
				break;
			}

			if (audioCacheService != null) {
				audioCacheService.downloadFile(audioItem.uri);
				return true;
			}
			Intent downloadIntent = new Intent("com.bradador.ozuna.AudioCache.action.DOWNLOAD", null, 
					getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", audioItem.uri);
			downloadIntent.putExtra("com.bradador.ozuna.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;
		}
		// Cancelling needs the bound cache service; without it nothing is sent.
		case 13: {
			if (playlist == null || audioCacheService == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null) {
				break;
			}
			audioCacheService.cancelDownload(audioItem.uri);
			return true;
		}
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pauses only when the row is the current track of the playlist the service holds; for any
		// other row nothing happens.
		case 16: {
			if (audioService == null || playlist == null) {
				break;
			}
			boolean play = playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			if (play) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		}
		// Stops under the same condition as the pause entry above.
		case 17: {
			if (audioService == null || playlist == null) {
				break;
			}
			boolean play = playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			if (play) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
		
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		}
		// For the current track of the service's playlist, seeks to 0 and also clears the stored
		// progress; for any other row only the stored progress is cleared, and only when the cache
		// service is bound. The list is redrawn so the rows show progress 0.
		case 18: {
			if (audioService == null || playlist == null) {
				break;
			}
			boolean handled = false;
			boolean play = playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
			if (play) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
				}
				handled = true;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getUri(index), 0);
				handled = true;
			}
			if (handled) {
				RecyclerView.Adapter adapter = 
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
			break;
		}
		// Deletes the cached file through the bound service, or through a DELETE intent to the
		// cache service when it is not bound.
		case 19: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.uri);
				return true;
			}
			Intent deleteIntent = new Intent("com.bradador.ozuna.AudioCache.action.DELETE", null, 
					getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", audioItem.uri);
			startService(deleteIntent);
			return true;
		}
		default: 
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Inflates the player controls, wires the buttons and the list, restores the info dialog and
	 * menu state, and reads a track to autoplay from the launching intent. Then it either asks the
	 * playlist manager for the playlist or builds it from resources and shows it. The list must be
	 * set up before refreshPlaylistView runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio502540_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the ids their layout declares.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			// If nothing was inflated, the stub is hidden.
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must contain this list; later code uses recyclerView without checking for
		// null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppColors.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A pending item in the saved state means info was being fetched, so a restored
			// progress dialog can start its fetch again from this item, and the reload below is
			// forced.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Menu flags are restored so the refresh action and its spinner appear again once the
			// menu is rebuilt.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// We might get a new track number in the intent
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; any other value is played once the service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}
    	playFirstPending = false;

		// While the manager is already loading or expanding, its broadcast delivers the playlist
		// later, so only the flags are worked out here.
		if (!Audio502540_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio502540_track_types, 
					R.array.Audio502540_track_files);
			if (playlistExpandable) {
				// Force a reload while track info is shown or being acquired,
				// otherwise accept a playlist up to a day old
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !gettingTrackInfo) {
					// 60 × 60 × 24 × 1000 = 86,400,000 ms, so a playlist saved within the last day
					// is accepted without reloading.
					maxAgeMillis = 60 * 60 * 24 * 1000;
				}
				needRefreshAction = true;
				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio502540/playlist_911556_798737_502540";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
						this,
						R.array.Audio502540_track_files, 
						R.array.Audio502540_track_titles, 
						R.array.Audio502540_track_descriptions,
						R.array.Audio502540_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playbackMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				// The built playlist is complete at once, so the list is filled directly with no
				// manager round trip.
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// Playlist is loading or expanding; on a fresh start work out
			// again whether it is expandable
			if (savedInstanceState == null) {
				// After recreation the flags come from the saved state, so they are worked out
				// again only on a fresh start.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio502540_track_types, 
						R.array.Audio502540_track_files);
			}
			if (Audio502540_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control to correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(
				Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
        	// Rotation is read from the default display.
        	lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the active color from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	/**
	 * The info dialog inflates a new view kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll position; OK or cancel clears showingTrackInfo.
	 * Cancelling the progress dialog cancels the running fetch and clears the pending item, but
	 * only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.Audio502540_activity_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				showingTrackInfo = false;
			}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				showingTrackInfo = false;
			}
			})
			.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				if (infoTask != null) {
					infoTask.cancel(true);
					infoTask = null;
					pendingItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			});
			return progressDialog;

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
        super.onPrepareDialog(id, dialog);
		switch (id) {
        case DIALOG_TRACK_INFO:
			// Without showingTrackInfo, or without an inflated view, the dialog keeps whatever
			// content it already has.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText(trackTitle != null && trackTitle.length() > 0
						? trackTitle
						: getString(R.string.track_has_no_title));
			}

			// Each section (artist, album, year, stream statistics, description) has a heading, a
			// divider line and a text view. All three show when the value is non-empty and all
			// three are GONE otherwise.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// Restore the scroll position of the long description
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new text is laid out; scrolling
						// before layout would find no content height to scroll into.
						scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;

		// Live streams fetch stream metadata unless their uri is the last one without metadata, in
		// which case the dialog opens without it. Assets are read through an asset file descriptor
		// and other files by uri. infoTask keeps the running task so cancelling the dialog or
		// onDestroy can stop it.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						MetadataTask newTask = new MetadataTask(new TrackDataCallback(this, item));
						infoTask = newTask;
						newTask.execute(item.uri);
					} else {
						showTrackInfo(item, IcecastMetadata.empty());
					}
					break;
				}
				TrackInfoCallback fileInfoListener = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask newTask = new AssetInfoTask(fileInfoListener);
					infoTask = newTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder tracks and uri a.mp3, the asset opened is tracks/a.mp3; an
						// empty or null folder leaves the uri unchanged.
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						newTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoTask(this, item));
						}
					}
				} else {
					StreamInfoTask newTask = new StreamInfoTask(fileInfoListener);
					infoTask = newTask;
					newTask.execute(item.uri);
				}
			} else {
				// With nothing pending, the progress dialog is removed in a later message, after
				// this prepare call returns, with word that there is no info.
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorTask(this));
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * The share action is shown in the toolbar with its icon. The refresh action stays only while
	 * needRefreshAction is set, and a spinner deferred by startRefreshAnimation starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Ticks the submenu entries that match the saved modes each time the menu opens; the repeat id
	 * falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaybackMode mode = getSavedShuffleMode();
				int id = mode == Playlist.PlaybackMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll row and state before expanding. The shuffle entries report
	 * unhandled so the base class also sees them, and the repeat entries do so only when there is
	 * no playlist. Share uses the service's now-playing text (ignored when it is the no-track
	 * text) plus any web-link uri, otherwise the current row, otherwise the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Save current index and play state and update playlist
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}
			if (text.length() == 0) {
				String appName = AppColors.getAppName(this, themeColor);
				text = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		default:
			handled = false;
			break;
		}

		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}      
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm types and use the row stored with the
	 * request. The pending state is cleared whatever the result, even for codes handed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // ringtone
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification sound
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm sound
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
    /**
     * Back from the write-settings screen the grant is checked again; when granted and a request
     * is pending, the storage step continues with the stored code and row, otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
           if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Only expandable playlists react here: a manager status of EXPANDED expands again, and SAVED
	 * reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus status = Audio502540_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(60 * 60 * 24 * 1000);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services and unregisters the three receivers. Nulling each receiver and flag
	 * lets onStart create and register them again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio502540_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceStarted also covers a bind requested in onStart or playTrack whose connection has
		// not arrived yet.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }

	@Override 
	protected void onDestroy() {
		// A fetch still running is cancelled, and the service reference is dropped with the
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no toolbar color; otherwise the controls bar takes the toolbar color as its
		// background.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	
	/**
	 * The active color comes from the argument or, for -1, from the toolbar theme's primary color.
	 * The inactive color is the theme's secondary color derived from it, or the active color when
	 * the theme is missing. Controls and time labels get the active color; shuffle and repeat
	 * start inactive until their indicators are updated.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), activeColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and playback state are saved on every pause, not only before the activity
		// is destroyed.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Let onPause know we are recreating the activity
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the playback service with a START action unless a bind is already in place or
	 * requested, binds the cache service, and registers the three local receivers when they are
	 * null, so a repeated onStart does not register any of them twice. The controls are redrawn at
	 * the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.bradador.ozuna.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The download cache is bound too; cacheConnection names its files and syncs the rows.
		if (!cacheServiceBound) {
			// bindService returns false when the cache service cannot be bound; the flag then
			// stays false and the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.ozuna.broadcast.STATE_CHANGED");
			filter.addAction("com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradador.ozuna.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradador.ozuna.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradador.ozuna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.ozuna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradador.ozuna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}

	/**
	 * The seek bar is looked up again on each call. When the service holds this playlist, the bar
	 * is enabled, the title is set only when none is shown yet or the no-track text is showing,
	 * and position and duration are formatted, with -1 shown as 0:00. The one-second updater is
	 * scheduled while playing. Otherwise every control is reset to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				boolean onTrack = audioService.isActive();
				if (onTrack) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentPosition = null;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentPosition = TimeFormat.format(position);
					} else {
						// Not a valid position
						seekBar.setProgress(0);
						currentPosition = "0:00";
					}
					setCurrentTime(currentPosition);
					
					String totalTime = null;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					} else {
						// Not a valid duration
						totalTime = "0:00";						
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					// Only a drag by the user moves playback, and only while the service holds
					// this playlist; the time label follows the drag either way.
					public void onProgressChanged(SeekBar counterSeekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar counterSeekBar) {
					}

					public void onStopTrackingTouch(SeekBar counterSeekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
     @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.bradador.ozuna.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	}

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * with the saved modes, sync it with the service and refresh the list; LOADED also saves it
     * and redraws the controls. NOT_LOADED starts an expansion, and of the error statuses only
     * ERROR_EXPANDING acts, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
     @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	
		if ("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist is replaced, so it compares the service's list with
			// the old local playlist.
			boolean replaceServicePlaylist = audioService != null
					? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
					: false;
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			Playlist.PlaybackMode shuffleMode = getSavedShuffleMode();
			Playlist playlist2 = Audio502540_PlaylistManager.getCurrentPlaylist();
			if (playlist2 != null) {
				playlist = playlist2;
				playlist.repeatMode = repeatMode;
				playlist.playbackMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIndicator(getSavedShuffleMode());
				updateRepeatIndicator(getSavedRepeatMode());
				savePlaylist();
				if (replaceServicePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}
				refreshPlaybackUi();
				if (audioService != null && isPlayingThisPlaylist()) {
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Paused && blinker != null) {
						blinker.start();
					}
				}
			}
		} else if ("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			expandPlaylist();
		} else if ("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean replaceServicePlaylist = audioService != null
					? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
					: false;
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			Playlist.PlaybackMode shuffleMode = getSavedShuffleMode();
			Playlist playlist2 = Audio502540_PlaylistManager.getCurrentPlaylist();
			if (playlist2 != null) {
				playlist = playlist2;
				playlist.repeatMode = repeatMode;
				playlist.playbackMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIndicator(getSavedShuffleMode());
				updateRepeatIndicator(getSavedRepeatMode());
				if (replaceServicePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}
			}
			stopRefreshAnimation();
		} else if ("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status name that PlaylistStatus does not have.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_LOADING:
				break;
				case ERROR_SAVING:
				break;
				case ERROR_EXPANDING:
					stopRefreshAnimation();
				break;
				default:
				break;
				}
			}
		}
	}
	}
	
    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, the blinking time and the title, and then redraw the rows; position and text
     * broadcasts update the seek bar and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
     @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!isPlayingThisPlaylist()) return;
		
		if ("com.bradador.ozuna.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.bradador.ozuna.extra.STATE");
			intent.getIntExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
			// The state extra must name a PlayerState; valueOf throws on a null or unknown name.
			switch (AudioService.PlayerState.valueOf(state)) {
			case Stopped:
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTime("0:00");
				
				updatePlayPauseButtons(false);
				stopBlinking();
				// Stopping blanks the title unless it already shows the no-track text.
				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					setTrackTitle("");
				}
				break;
			case Preparing:
				// Get the pre-prepared item's title
				if (audioService != null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Update the current time UI
				updatePlayPauseButtons(true);
				stopBlinking();
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTime("0:00");
				break;
			case Playing:
				refreshPlaybackUi();
				updatePlayPauseButtons(true);
				stopBlinking();
				break;
			case Paused:
				updatePlayPauseButtons(false);
				if (blinker != null) {
					blinker.start();
				}
				break;
			default:
				break; 
			}
			RecyclerView.Adapter adapter = 
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.bradador.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar != null) {
				int position = intent.getIntExtra("com.bradador.ozuna.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
		} else if ("com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlayingText = intent.getStringExtra("com.bradador.ozuna.extra.NOW_PLAYING_TEXT");
			// Empty text becomes the no-track text. While stopped, any other text is blanked
			// unless the no-track text already shows, which matches the Stopped case above.
			if (nowPlayingText == null
					|| nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.no_track);
			} else {
				if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
			}
			setTrackTitle(nowPlayingText);
		} else if ("com.bradador.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.bradador.ozuna.broadcast.ERROR".equals(action)) {
			String errorMessage = 
					intent.getStringExtra("com.bradador.ozuna.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				setTrackTitle(errorMessage);
			}
		}	
	}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	 @Override
    public void onReceive(Context context, Intent intent) {
	}
	}
}
