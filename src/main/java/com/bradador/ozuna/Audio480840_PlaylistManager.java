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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio480840_PlaylistManager extends IntentService
{
    // *******************************************************************************************
    // Constants and fields
    // *******************************************************************************************

    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader, builder, status and cancelled are volatile because onStartCommand() and onDestroy()
     * run on the main thread while onHandleIntent() runs on the service's worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager localBroadcast;

    /**
     * Mirrors the last setStatus() call for this instance; broadcastError() and the
     * PLAYLIST_NOT_LOADED broadcast read this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;


    /**
     * This is the current playlist being managed by the application.
     */
    private static Playlist currentPlaylist;


    // *******************************************************************************************
    // Public setters and getters
    // *******************************************************************************************

    /**
     * Returns the String ID prefix for filters and other app related values.
     *
     * @return The String ID prefix for filters and other app related values.
     */
    public static String getPrefix()
    {
        // Action and broadcast names start with this prefix, but extra keys use
        // "com.bradador.ozuna.PlaylistManager." instead. The preferences file name is this prefix
        // without its trailing dot.
        return "com.bradador.ozuna.Audio480840.PlaylistManager.";
    }


    /**
     * Returns the status of the last or current operation.
     *
     * @param context An application or activity context.
     * @return The status of the last or current operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // First, we get a SharedPreferences object from the provided context, named after
        // the prefix without its trailing dot.
        SharedPreferences prefs =
                context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
                        MODE_PRIVATE);

        // If the status information is in the SharedPreferences file
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // Converts and returns the status enum value from the stored string value
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // Else if there's no stored status value or we can't obtain SharedPreferences access
        else
        {
            // Returns an unknown status
            return PlaylistStatus.UNKNOWN;
        }
    }


    /**
     * Returns the currently managed playlist.
     *
     * @return The currently managed playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        // Null until a LOAD succeeds or setCurrentPlaylist() is called. Static, so it outlives the
        // service instance, which stops itself once its queue is empty.
        return currentPlaylist;
    }


    /**
     * Sets the currently managed playlist.
     *
     * @param currentPlaylist The playlist to manage.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        // Whatever is set here is what later EXPAND and SAVE requests operate on.
        Audio480840_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Returns true if the current or last operation was a loading operation.
     *
     * @param context An application or activity context.
     * @return True if the current or last operation was a loading operation.
     */
    static boolean isLoading(ContextWrapper context)
    {
        // Reads the persisted status, so this reflects the last setStatus() from any instance,
        // even after the service has stopped. EXPANDING counts as loading.
        PlaylistStatus status = readStatus(context);

        // If we're loading a playlist
        return ((status == PlaylistStatus.LOADING) ||
                // If we're expanding a playlist
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Returns true if the current or last operation was a saving operation.
     *
     * @param context An application or activity context.
     * @return True if the current or last operation was a saving operation.
     */
    static boolean isSaving(ContextWrapper context)
    {
        // EXPANDING also counts as saving, since an expansion may end with a save.
        PlaylistStatus status = readStatus(context);

        // If we're saving a playlist
        return ((status == PlaylistStatus.SAVING) ||
                // If we're expanding a playlist
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Returns true if the current or last operation was an expanding operation.
     *
     * @param context An application or activity context.
     * @return True if the current or last operation was an expanding operation.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    // *******************************************************************************************
    // Constructors
    // *******************************************************************************************

    public Audio480840_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio480840_PlaylistManager");
    }


    // *******************************************************************************************
    // Public methods
    // *******************************************************************************************

    static Intent createLoadIntent(Context context, String filename)
    {
        // Creates a load intent for our intent service
        Intent intent = new Intent("com.bradador.ozuna.Audio480840.PlaylistManager.action.LOAD", null, context,
                Audio480840_PlaylistManager.class);

        // Includes the playlist filename in the intent
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);

        // Includes the max age of the playlist (0 allows any playlist age)
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // A MAX_AGE of 0 disables the age check. An intent without the extra gets the one-day
        // default in onHandleIntent().
        return intent;
    }


    // *******************************************************************************************
    // Private methods
    // *******************************************************************************************

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns null on cancel, stop, stale file, missing file or I/O error. Status is set for
        // every case except cancel and stop.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before loading, so time spent in load() does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();

                // Loads the playlist and blocks until it returns
                loader.load(this, filename);

                // If we shouldn't continue loading the playlist
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // onHandleIntent() decides whether to report a cancellation; a failure is
                    // recorded here.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // With maxAgeMillis 86,400,000, a file stamped 90,000,000 ms ago is STALE. A
                // timestamp in the future gives a negative age, which is also STALE.
                long playlistAgeMillis = nowMillis - loader.timestamp;

                // If maxAgeMillis wasn't specified or the playlist is younger than that age
                if ((maxAgeMillis <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis)))
                {
                    // Extracts the playlist from the loaded file, returning the extracted playlist
                    playlist = loader.createPlaylist(this);

                    // FRESH is stored before the audio service is notified.
                    setStatus(PlaylistStatus.FRESH);

                    // Hands the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
                // Else the playlist is not young enough
                else
                {
                    // Sets the operation status
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }
            }
            // If the last playlist filename file cannot be found
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached after a caught exception; the status already records which one.
        return playlist;
    }


    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED on success. Otherwise sets ERROR_SAVING and sends
     * the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the save and is reported as
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a cancel request or onDestroy() now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    // Stored before the broadcast, so receivers calling readStatus() already see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction(
                            "com.bradador.ozuna.Audio480840.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME",
                            filename);

                    localBroadcast.sendBroadcast(intent);

                    success = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // Covers both rejected arguments and an IOException from save().
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, in which case the broadcast omits it.
            broadcastError(filename, null);
        }
    }


    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // readStatus() opens this same file and key and passes the value to
        // PlaylistStatus.valueOf(). Only enum constant names may be stored under STATUS, or that
        // call throws.
        SharedPreferences prefs =
                getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
                        MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Now we use the editor to store the current operation status
                editor.putString("STATUS", status.name());

                // Commits the editor while waiting for confirmation that the file was written to disk
                editor.commit();
            }
        }
    }


    /**
     * Sends the status from the field, so every caller runs setStatus() first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(
                "com.bradador.ozuna.Audio480840.PlaylistManager.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Passes the operation status
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS", status.name());

        // Absent values are left out of the intent, so receivers must handle missing FILENAME and
        // PLAYLIST_ID extras.
        if (filename != null)
        {
            intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcast.sendBroadcast(intent);
    }


    // *******************************************************************************************
    // Callbacks
    // *******************************************************************************************

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here, before any onHandleIntent() call, because every broadcast goes through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs when the queue empties as well as after a cancel.
     */
    @Override
    public void onDestroy()
    {
        // If there's a current playlist loader
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // If there's a current playlist builder
        if ((builder != null) && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles cancel requests right away, then passes the intent on to the parent
     * onStartCommand() method so that the service lifecycle mechanism works properly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the user requested that playlist downloading is cancelled
        if (intent != null && "com.bradador.ozuna.Audio480840.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // onStartCommand() runs on the main thread before the intent is queued, so this
            // reaches a job the worker thread is already processing.
            cancelled = true;

            // If there's a current playlist loader
            if (loader != null)
            {
                // Requests the loader to stop loading now
                loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // If there's a current playlist builder
            if (builder != null)
            {
                // Requests the builder to stop building now
                builder.cancel();
            }

            stopSelf();
        }

        // Still passed to super, so the CANCEL intent is queued and later reaches onHandleIntent()
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}. This
     *               may be null if the service is being restarted after its process
     *               has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, as on a restart after the process was killed, is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            //--------------------------------------------------------------------------------
            // Load intent handling
            //--------------------------------------------------------------------------------

            if ("com.bradador.ozuna.Audio480840.PlaylistManager.action.LOAD".equals(action))
            {
                // Stored before the filename is checked, so isLoading() is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                // Without the extra, the maximum age is 86,400,000 ms (24 × 60 × 60 × 1000).
                // createLoadIntent() always sends 0 instead.
                final String filename = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // If the filename wasn't provided with the intent
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Loads the playlist, keeping a reference to it (null if loading failed)
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If the download process was cancelled
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((builder != null) && builder.isCancelled()))
                    {
                        // Checked before the result, so a playlist that loaded before the cancel
                        // is reported as cancelled and is not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // If we successfully loaded the current playlist (status should be
                    // PlaylistStatus.FRESH)
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                                "com.bradador.ozuna.Audio480840.PlaylistManager.broadcast.PLAYLIST_LOADED");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Caches the reference to the most recently loaded playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", filename);

                        broadcastIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                    // Else if we failed to load the playlist (status should be
                    // PlaylistStatus.ERROR_LOADING, PlaylistStatus.NOT_FOUND,
                    // or PlaylistStatus.STALE)
                    else
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                                "com.bradador.ozuna.Audio480840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Includes the operation status
                        broadcastIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS",
                                status.name());

                        broadcastIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME",
                                filename);

                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                }
            }

            //--------------------------------------------------------------------------------------
            // Expand intent handling
            //--------------------------------------------------------------------------------------

            else if ("com.bradador.ozuna.Audio480840.PlaylistManager.action.EXPAND".equals(action))
            {
                // While EXPANDING, both isLoading() and isSaving() report true.
                setStatus(PlaylistStatus.EXPANDING);

                // Uses the current playlist been managed by the application (it should've been
                // loaded previously and shouldn't be null)
                Playlist playlist = currentPlaylist;

                // If we were given a non-null current playlist
                if (playlist != null)
                {
                    // Caches the current playlist's unique ID in case we abort expansion.
                    String playlistId = playlist.id;

                    // Reads the expansion parameters from the extras in the intent
                    int filesResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each of these four ids must be supplied. A default of 0 is not a valid
                    // resource, and getStringArray(0) throws Resources.NotFoundException.
                    int titleResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Gets the optional filename to save the file to after expanding it
                    String filenameToSave = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");

                    // Gets whether we're also supposed to save the playlist after expansion
                    boolean saveAfterExpanding = "".equals(filenameToSave) ? false :
                            intent.getBooleanExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Stays null unless build() returns a playlist.
                    Playlist expandedPlaylist = null;

                    // If the download process was cancelled
                    if (cancelled)
                    {
                        // A cancel that arrived earlier is reported before any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();

                        // If the application has resources
                        if (resources != null)
                        {
                            // Creates the playlist builder
                            builder = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.title);

                            if (builder != null)
                            {
                                // Gets the string arrays encoding the playlist entries and expands the
                                // current playlist by extracting the arrays' values into
                                // the playlist's entries

                                String[] filesStringArray = resources.getStringArray(filesResId);

                                String[] titlesStringArray = resources.getStringArray(titleResId);

                                String[] descriptionsStringArray =
                                        resources.getStringArray(descriptionResId);

                                String[] trackTypesStringArray = resources.getStringArray(trackTypeResId);

                                // Initializes the playlist builder and uses it to expand the playlist
                                // Restores the set-once parameters

                                builder.className = playlist.className;
                                // These set-once values are copied from the current playlist
                                // before entries are added.
                                builder.expandMode = playlist.expandMode;
                                builder.playbackMode = playlist.playbackMode;
                                builder.repeatMode = playlist.repeatMode;

                                expandedPlaylist = builder.addTracks(
                                        filesStringArray,
                                        titlesStringArray,
                                        descriptionsStringArray,
                                        trackTypesStringArray).build();
                            }
                        }
                    }

                    // If the current playlist builder is stopped
                    if ((builder != null) && builder.isCancelled())
                    {
                        // Checked first, so a cancel during addEntries() or build() wins even if
                        // build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Else if the playlist was expanded successfully
                    else if (expandedPlaylist != null)
                    {
                        // Stored before the audio service is notified and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist to the audio service, before the expansion
                        // is broadcast
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                                "com.bradador.ozuna.Audio480840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Caches the reference to the current playlist (uses the reference
                        // to the expanded playlist rather than to the original one)
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        // The save runs only after this broadcast, and its statuses overwrite
                        // EXPANDED. A null filename reaches savePlaylist() and ends as
                        // ERROR_SAVING.
                        localBroadcast.sendBroadcast(broadcastIntent);

                        // If we've been asked to save the expanded playlist
                        if (saveAfterExpanding)
                        {
                            // Saves the expanded playlist to disk
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                    else
                    {
                        // Covers a null Resources object and a null result from build().
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //----------------------------------------------------------------------------------------
            // Save intent handling
            //----------------------------------------------------------------------------------------

            else if ("com.bradador.ozuna.Audio480840.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist() replaces this with the outcome of the save.
                setStatus(PlaylistStatus.SAVING);

                // Always saves currentPlaylist; a null current playlist ends as ERROR_SAVING.
                final String filename = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME");

                // Saves the current playlist, using the parameters passed in the intent
                savePlaylist(
                        currentPlaylist,
                        filename);
            }

            //----------------------------------------------------------------------------------------
            // Cancel intent handling
            //----------------------------------------------------------------------------------------

            else if ("com.bradador.ozuna.Audio480840.PlaylistManager.action.CANCEL".equals(action))
            {
                // Note: the actual cancellation action is processed in onStartCommand
            }
        }
    }
}
