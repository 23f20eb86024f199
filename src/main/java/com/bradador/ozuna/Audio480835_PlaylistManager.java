/*
 * Runs playlist work one intent at a time on a background worker thread. LOAD reads a saved
 * playlist file and keeps it only if it is recent enough, EXPAND rebuilds the current playlist
 * with tracks taken from resource string arrays, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Results go out as local
 * broadcasts that carry the file name, the playlist id or the failing status. The loaded or
 * expanded playlist lives in a static field, which EXPAND needs to be set, while CANCEL, handled
 * in onStartCommand, flags the running loader or builder.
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

public class Audio480835_PlaylistManager extends IntentService {

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread; sendError also reads it to report which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader or saver is in use, so onStartCommand and onDestroy can set its state
     * to CANCELLED from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this class; it is checked after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    public Audio480835_PlaylistManager() {
        super("Audio480835_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.bradador.ozuna.Audio480835.PlaylistManager.";
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit, so any readable file is
     * accepted; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.bradador.ozuna.Audio480835.PlaylistManager.action.LOAD", null, context, Audio480835_PlaylistManager.class);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null or empty argument or an IOException falls through to ERROR_SAVING and an error
     * broadcast; only a successful save returns early, after broadcasting PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradador.ozuna.Audio480835.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * The broadcast carries the status name set just before the call, which is how receivers tell
     * CANCELLED_LOADING from ERROR_EXPANDING and the rest; file name and playlist id are added
     * only when not null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.ozuna.Audio480835.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bradador.ozuna.Audio480835.PlaylistManager", Context.MODE_PRIVATE);
        // Reads the persisted value, so it reflects the last setStatus from any instance; a
        // missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for a stored
        // string that is not an enum name.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradador.ozuna.Audio480835.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows, and a receiver calling getStatus sees it.
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null for a stale, missing or unreadable file. If the file reports cancellation, the
     * status is left as the caller set it. Only the FRESH path notifies AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of loading,
                // not from its end.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long savedAt = this.playlistFile.timestamp;
                    // For example, with a max age of 86,400,000 ms (one day) and a file saved
                    // 90,000,000 ms earlier, age exceeds the limit and the status becomes STALE
                    // with a null result.
                    long age = currentTimeMillis - savedAt;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; in the other order a missing
                // file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this LocalBroadcastManager, so receivers must
        // register with it, not with the global context.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the loader or builder while onHandleIntent is still busy; the CANCEL intent is still
        // passed to super and later matches no action in onHandleIntent.
        if (intent != null && "com.bradador.ozuna.Audio480835.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // While status is SAVING, playlistFile holds the saver from savePlaylist, so it is left
        // alone; otherwise only a pending or running loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist playlist;
        int saveAfterExpanding = 0;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bradador.ozuna.Audio480835.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // meaning no limit.
                long maxAgeMillis = intent.getLongExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL that arrives after a
                    // successful load still reports CANCELLED_LOADING, even though loadPlaylist
                    // may already have set FRESH and told AudioService.
                    if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.bradador.ozuna.Audio480835.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only on a successful load, and before
                            // the broadcast, so receivers calling getCurrentPlaylist get the new
                            // playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.bradador.ozuna.Audio480835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.bradador.ozuna.Audio480835.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so a concurrent setCurrentPlaylist cannot
                // change the source in the middle of an expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0; getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a file name that is not empty; a null name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = 1;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                        // The builder takes the id and title from the source playlist, then its
                        // class name and modes, and adds tracks from four parallel arrays read by
                        // index.
                        this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.className = sourcePlaylist.className;
                            this.expander.expandMode = sourcePlaylist.expandMode;
                            this.expander.playbackMode = sourcePlaylist.playbackMode;
                            this.expander.repeatMode = sourcePlaylist.repeatMode;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A builder cancelled during addTracks or build is reported as
                    // CANCELLED_EXPANDING, with the saved id, even if it returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.bradador.ozuna.Audio480835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding != 0) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.bradador.ozuna.Audio480835.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it reports
                // ERROR_SAVING and an error broadcast with the file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME"));
            }
        }
    }
}
