/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request
 * intent at a time. The worker reports progress through a status that is kept in memory and also
 * persisted in SharedPreferences, and it reports outcomes through local broadcasts. The static
 * currentPlaylist holds the last playlist that was loaded or expanded, and the expand and save
 * requests read it as their input. Cancel intents are intercepted in onStartCommand on the main
 * thread, which sets a flag and cancels the loader or expander held in volatile fields. Static
 * helpers read the persisted status, so other components can check progress without touching the
 * service instance.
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

public class Audio480608_PlaylistManager extends IntentService {
    /**
     * The status name is stored under this preferences file and key, which is where getStatus and
     * the is* helpers read it from.
     */
    private static final String PREFS_NAME = "com.bradador.ozuna.Audio480608.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.bradador.ozuna.Audio480608.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
     * in this process get them.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extras use a prefix that differs from the action prefix, so senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.bradador.ozuna.PlaylistManager.";
    private static final String EXTRA_KEY_FILENAME =  EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_KEY_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age in milliseconds: when the extra is missing it defaults to one day, and
     * zero or a negative value accepts a saved playlist of any age.
     */
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * This flag is honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and is shared by later requests
     * and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast copy its
     * name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, it stays true for the rest of this instance's life, so any later load or expand
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio480608_PlaylistManager() {
        super("Audio480608_PlaylistManager");
    }

    /**
     * A max age of 0 makes any saved timestamp eligible in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio480608_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);       // load no matter how old
        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status has ever been written; it only touches preferences, so
     * any context works.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age test; otherwise it
     * returns null and the status tells why. Example: now is 10,000 and the loader timestamp is
     * 4,000, so age is 6,000. With a one-day limit the playlist is FRESH; with a limit of 5,000 it
     * is STALE. A timestamp in the future gives a negative age, which counts as stale unless the
     * limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long eligibleIfLessThanThisAge) {
        Playlist result = null;

        PlaylistStatus status;

        // Storing the loader in the field lets a cancel request or onDestroy mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the time spent loading is not added to the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loading was cancelled or failed, then forget the rest.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel is reported by onHandleIntent; a failure is recorded here.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                } else {
                    long age = now - loader.timestamp;
                    if ((eligibleIfLessThanThisAge <= 0) ||
                            ((age >= 0) && (age <= eligibleIfLessThanThisAge))) {
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it and stores it as current.
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                        return result;
                    } else {
                        // considered too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return result;
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to the error path. On success
     * it broadcasts PLAYLIST_SAVED with the filename; an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
                (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Use a new loader just for saving, separate from any earlier load state.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // let broadcast receivers know
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // if we fall through to here, saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preferences synchronously, so a getStatus call that follows sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell the cause of an error apart; filename and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A pending or running load is stopped by setting
        // its state to CANCELLED directly. The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {      // let it finish, if it's saving
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String initialFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Intents built by createLoadIntent send 0, which means any age; other senders get
                // the one-day default when they omit the extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((initialFilename != null) && !"".equals(initialFilename)) {

                    Playlist playlist = loadPlaylist(initialFilename, maxAgeMillisecs);

                    // A cancel wins over any result, so a playlist that finished loading is still
                    // reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(initialFilename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // let broadcast receivers know
                                Intent notice = new Intent();
                                notice.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                notice.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only when a load succeeds.
                                currentPlaylist = playlist;
                                notice.putExtra(EXTRA_KEY_FILENAME, initialFilename);
                                notice.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notice);

                            }
                        } else {
                            // let broadcast receivers know
                            intent = new Intent();
                            intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds STALE, NOT_FOUND or ERROR_LOADING.
                            intent.putExtra(EXTRA_KEY_STATUS, status.name());
                            intent.putExtra(EXTRA_KEY_FILENAME, initialFilename);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                } else {
                    // A null or empty filename is treated as a load error, without calling
                    // loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(initialFilename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion needs an existing current playlist; without one it goes straight to
                // ERROR_EXPANDING.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    String initialPlaylistId = initialPlaylist.id;
                    // All four resource ids are read with a default of 0. Their arrays are passed
                    // to addTracks in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Saving after expansion needs both a true flag and a filename that is not the
                    // empty string.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts returns early, so no expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else {
                        // expand the current playlist
                        if (initialPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // kept in a field so that a cancel request can reach it
                                expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);

                                if (expander != null) {
                                    String[] segmentFiles = resources.getStringArray(filesResId);
                                    String[] segmentTitles = resources.getStringArray(titlesResId);
                                    String[] segmentDescriptions = resources.getStringArray(descriptionResId);
                                    String[] segmentTrackTypes = resources.getStringArray(trackTypesResId);

                                    // carry the current playlist's settings over, then add the tracks
                                    expander.className = initialPlaylist.className;
                                    expander.expandMode = initialPlaylist.expandMode;
                                    expander.playbackMode = initialPlaylist.playbackMode;
                                    expander.repeatMode = initialPlaylist.repeatMode;

                                    // build yields the new playlist, which carries the same id and
                                    // title as the current one.
                                    playlist = expander.addTracks(segmentFiles, segmentTitles, segmentDescriptions, segmentTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during building is reported with the id of the playlist that was
                    // being expanded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            // Order matters here. The status becomes EXPANDED, AudioService is
                            // notified, currentPlaylist is replaced before the broadcast goes out,
                            // and only then does the optional save run, so its SAVED or
                            // ERROR_SAVING status overwrites EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                // let broadcast receivers know
                                Intent notice = new Intent();
                                notice.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                notice.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;
                                notice.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notice);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, initialPlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves the current playlist; savePlaylist sets SAVING again and handles a null
                // playlist or a missing filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy cancelling anything still pending
            // or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
