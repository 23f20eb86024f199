/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each step is recorded as a PlaylistStatus, both in the status
 * field and in private SharedPreferences, so the static helpers can answer isLoading, isSaving and
 * isExpanding from any component. A load reads a file through Playlist.PlaylistLoader and rejects
 * it if it is older than the allowed age. An expand builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and can save it afterwards. Expand and save
 * both need currentPlaylist to have been set first, by a successful load or by setCurrentPlaylist.
 * ACTION_CANCEL is intercepted in onStartCommand on the main thread, which flags the running
 * loader or builder as cancelled.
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

public class Audio502540_PlaylistManager extends IntentService {

    //--------------------------------------------------
    // Members
    //--------------------------------------------------
    private static final String EXTRA_PREFIX =
            "com.bradador.ozuna.PlaylistManager.extra.";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy.
     * broadcastError also reads it, so a broadcast always carries the status set just before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced with a new loader on every load and save. onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder from the latest expand in this instance. Its cancelled state is checked
     * after an expand and also after a load.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand on ACTION_CANCEL. It is checked by both the load and the expand
     * branches of onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service in the process. Expand and save
     * take their source from it; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    //--------------------------------------------------
    // Strings--Extras
    //--------------------------------------------------
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Like the other RES_ID extras, this names a string-array resource that is read only in
     * ACTION_EXPAND; it defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID=
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only by ACTION_EXPAND, and there only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    //--------------------------------------------------
    // Strings--Preferences
    //--------------------------------------------------
    private static final String PREFS_PREFIX =
            "com.bradador.ozuna.Audio502540.PlaylistManager";

    /**
     * Key inside the preferences file named PREFS_PREFIX. It holds an enum constant name, written
     * by setStatus and parsed by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    //--------------------------------------------------
    // Strings--Actions
    //--------------------------------------------------
    public static final String ACTION_PREFIX =
            "com.bradador.ozuna.Audio502540.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //--------------------------------------------------
    // Strings--Broadcasts
    //--------------------------------------------------
    public static final String BROADCAST_PREFIX =
            "com.bradador.ozuna.Audio502540.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, which gives the reason set by loadPlaylist, such as STALE, NOT_FOUND
     * or ERROR_LOADING, along with the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when they
     * are non-null.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    //--------------------------------------------------
    // Static methods
    //--------------------------------------------------
    static Intent buildLoadIntent(Context context, String filename) {
        // With no component-less action, the explicit class makes the intent reach this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio502540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist tests maxAgeMillisecs
        // > 0. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works when no instance is
     * running. It returns UNKNOWN if setStatus has never written one.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(
                        PREFS_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String strStatus = preferences.getString(PREF_STATUS,
                    status.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // only setStatus writes this key, and it stores status.name().
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    /**
     * Returns the same text as ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.bradador.ozuna.Audio502540.PlaylistManager.";
    }

    /**
     * Lets callers supply the source playlist for ACTION_EXPAND or ACTION_SAVE without a prior
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio502540_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and in isSaving as saving, so a running expand makes both
     * checks true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    //--------------------------------------------------
    // Private methods
    //--------------------------------------------------
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // Returns null when the playlist is stale, failed, missing or cancelled. A cancelled
        // loader sets no status here, so the caller's cancellation check decides the outcome.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load. The age is measured from when the request started,
                // not from when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: if now is 1,000,000 and the timestamp is 900,000, the age is
                    // 100,000 ms, which is fresh under a one-day limit of 86,400,000. A timestamp
                    // in the future gives a negative age, which counts as stale whenever a limit
                    // is set.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any null playlist, or a null or empty filename, ends in ERROR_SAVING without touching
        // the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel arriving now targets the save.
            // onDestroy leaves the loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent
                            .putExtra(EXTRA_FILENAME, filename);
                    // Sent only after save returns without an IOException.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(
                PREFS_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor =
                    preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS,
                        status.name());
                // commit writes synchronously, so the status is persisted before any broadcast
                // that follows. That way receivers calling getStatus see the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Uses the current status field, which is why every caller calls setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //--------------------------------------------------
    // Lifecycle methods
    //--------------------------------------------------

    public Audio502540_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio502540_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcastManager is ready for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. The loader is cancelled only for other states,
        // while the builder is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so the three actions never overlap
     * within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; buildLoadIntent passes 0
                // instead.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else { // filename specified
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // The cancelled flag and either worker's cancelled state all count. The
                    // expander may still hold a builder cancelled during an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status written by loadPlaylist explains the failure to receivers.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent
                                .putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                boolean savedAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once; if another thread replaces it later, this expand
                // keeps this source.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else { // sourcePlaylist not null
                    playlistId = sourcePlaylist.id;
                    // Each id must name an existing string-array resource, because
                    // Resources.getStringArray throws Resources.NotFoundException for an unknown
                    // id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not empty, so this test passes. For example, a
                    // null filename with SAVE_AFTER_EXPANDING set to true gives true, and
                    // savePlaylist then reports ERROR_SAVING.
                    savedAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received stops the expand before any resources are read.
                    // The return skips the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.className = sourcePlaylist.className;
                                builder.expandMode = sourcePlaylist.expandMode;
                                builder.playbackMode = sourcePlaylist.playbackMode;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                // The expanded playlist keeps the source id, title, screen class
                                // and modes, with tracks taken from the four arrays.
                                playlist = builder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrives while the builder runs, through
                    // expander.cancel() in onStartCommand or onDestroy.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the expanded playlist, before currentPlaylist is replaced with
                        // it below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the source means a later ACTION_SAVE writes the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED to SAVING, and on to SAVED or
                        // ERROR_SAVING, after the expanded broadcast has gone out.
                        if (savedAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending or running work.
                // super.onStartCommand still queues the cancel intent, which onHandleIntent
                // ignores.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
