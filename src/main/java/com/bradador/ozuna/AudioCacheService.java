package com.bradador.ozuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current cache map, starts the downloader, loader, saver and updater services, and
 * tracks their results through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    //region Private Variables
    private String currentFileName = "";        // Current AudioCache file in use
    /**
     * Non-empty only while a save is in progress. startSave refuses a second save of the same name
     * until this is cleared.
     */
    private String savingFileName;              // File being saved
    private String loadingFileName;             // File being loaded
    private String pendingFileName = "";        // A file cache to load next
    /**
     * Number of downloads started and not yet finished, cancelled or failed. The service stays in
     * the foreground while it is positive.
     */
    private int activeTransfers;                // Active uncompleted downloads
    private FileDownloaderReceiver downloaderReceiver;  // FileDownloader broadcast receiver object
    private AudioCacheSaverReceiver saverReceiver;      // AudioCacheSaver broadcast receiver object
    private AudioCacheLoaderReceiver loaderReceiver;    // AudioCacheLoader broadcast receiver object
    private AudioCacheUpdaterReceiver updaterReceiver;  // AudioCacheUpdater broadcast receiver object
    /**
     * lastChangeTime and lastSaveTime are wall-clock millisecond stamps compared by
     * isChangedSinceSave().
     */
    private long lastChangeTime;                // Time when the file cache last changed
    private long lastSaveTime;                  // Time of the last save operation
    private long saveStartTime;                 // Time when the running save started
    LocalBroadcastManager broadcastManager;     // Local broadcast manager
    private NotificationManager notificationManager;    // Notification manager object
    private NotificationCompat.Builder notificationBuilder; // Notification builder object
    /**
     * Created lazily and reset to null when it empties. Every reader goes through a null check or
     * isQueued().
     */
    private Set<String> queuedUrls;             // A queue of uncompleted downloads

    private AudioCacheController.StatusListener listener; // External object can listen to the cache item status

    //endregion

    /**
     * On before start, prepare and initialize vars
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize local broadcast manager, notification manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePrefs.load(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On API level >= O, create a notification channel to show download progress
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id given to the builder. Low importance
            // keeps the progress notification silent, and it is hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Check if we have a valid cache map in memory, and create a new one eventually
        // If cache map is a static const, create a new instance
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The shared EMPTY instance is replaced so that mutations never touch the static
            // constant. The cacheMap field initializer already received a non-null
            // cacheMapListener because that field is declared before it. statusListener is
            // declared later and is null at that point, so it is attached here.
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // Set a listener for changes to cache status
        cacheMap.statusListener = statusListener;

        // Create a broadcast receiver to listen updates to download status
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradador.ozuna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradador.ozuna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradador.ozuna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradador.ozuna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver object
            downloaderReceiver = new FileDownloaderReceiver();

            // Register the new broadcast receiver
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create a broadcast receiver to listen cache file saving
        if (saverReceiver == null) {
            // Set the intent filter for AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradador.ozuna.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradador.ozuna.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver object
            saverReceiver = new AudioCacheSaverReceiver();

            // Register the new broadcast receiver
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress. This empty value is what startSave compares new
                // names against.
                savingFileName = "";
            }
        }

        // Create a broadcast receiver to listen cache file loading
        if (loaderReceiver == null) {
            // Set the intent filter for AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradador.ozuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradador.ozuna.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradador.ozuna.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver object
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register the new broadcast receiver
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Create a broadcast receiver to listen file downloads
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradador.ozuna.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradador.ozuna.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver object
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register the new broadcast receiver
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    //endregion

    /**
     * Handle start command
     * @param intent    Intent with AudioCache actions
     * @param flags     Start flags
     * @param startId   Start Id
     * @return          Start not sticky
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action, including START and SET_ITEM, first creates the service if needed.
        // onCreate registers the receivers, so even a no-op action prepares the service for
        // broadcasts.
        String action = intent.getAction();
        // Just start, initialize and prepare download
        if (action.equals("com.bradador.ozuna.AudioCache.action.START")) {

        // Save a file cache with a given name
        } else if (action.equals("com.bradador.ozuna.AudioCache.action.SAVE_CACHE")) {
            // Get file name
            String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

            // Eventually switch to current file used
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;

            // When save should only occur if cache contents has changed, exit
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradador.ozuna.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last completed save. If both the extra file name and currentFileName are empty,
            // the save request is ignored.
            if (!onlyIfChanged || isChangedSinceSave()) {
                // Exit immediately, if file name is not specified
                saveFileCache(fileName);
            }
        } else if (action.equals("com.bradador.ozuna.AudioCache.action.LOAD_CACHE")) {
            // Get file name
            String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

            // Eventually switch to current file used
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;

            // Falls back to the current file when no name is given. An empty result is ignored by
            // loadFile.
            loadFile(fileName);
        } else if (action.equals("com.bradador.ozuna.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.bradador.ozuna.AudioCache.action.DOWNLOAD")) {
            // Get FROM_URI
            String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

            // Overwrite
            boolean overwrite = intent.getBooleanExtra("com.bradador.ozuna.extra.OVERWRITE", false);

            // Autoplay
            boolean autoplay = intent.getBooleanExtra("com.bradador.ozuna.extra.AUTOPLAY", false);

            // Get options to be passed to autoplay broadcast intent
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.ozuna.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bradador.ozuna.AudioCache.action.DELETE")) {
            // Get file name
            String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

            // Delete the file
            deleteCachedFile(fileName);
        }
        // After the process is killed, the service is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    //endregion

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    //region Interface AudioCacheController

    /**
     * Load a cache from file preferences into the current file cache
     * @param fileName  The file name to load
     */
    public final void loadAndMerge(String fileName) {
        // Exit immediately, if file name is empty
        if (fileName.length() == 0) return;

        // True if the file was marked as not being found (missing)
        boolean notFound = false;
        // The notfound_ flag is written by markFileNotFound. Nothing in this class clears it, so a
        // file once flagged is never merged again.
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) notFound = preferences.getBoolean("notfound_" + fileName, false);

        // If file is not located in storage, exit immediately
        if (notFound) return;

        // Return immediately, if already in current cache
        if (fileName.equals(currentFileName)) return;

        // Create an intent and send it to the loader
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bradador.ozuna.extra.FILENAME", fileName);
        // This extra makes the loader's result take the merge-then-delete path in
        // AudioCacheLoaderReceiver instead of replacing the current map.
        intent.putExtra("com.bradador.ozuna.extra.MERGE_AND_DELETE", true);

        // Start AudioCacheLoader to merge its contents with current cache map, then delete
        startService(intent);
    }

    /**
     * Load a cache from file into the current file cache
     * @param fileName  The file name to load
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            // Check if cache map is available
            if (cacheMap != null) {
                // If requested file is already loaded and in memory, exit immediately
                if (fileName.equals(currentFileName)) return;

                // Without a current file name, merge the current cache map into the requested one
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Without a current file name, whatever the unnamed map has collected so far
                    // is merged into the requested file's map instead of being discarded.
                    switchToFile(fileName, true);
                    return;
                }

                // Save current file cache in memory and persistently
                putCacheMap(currentFileName, cacheMap);
                // The outgoing map is registered and saved under its own name before the switch.
                // Its entries are not merged into the new file.
                saveFileCache(currentFileName);
            }

            // Reached also when cacheMap is null, in which case nothing is saved first.
            switchToFile(fileName, false);
        }
    }

    /**
     * Save the current list of cache items into persistent storage
     * @param fileName          Filename
     */
    private void saveFileCache(String fileName) { startSave(fileName, cacheMap); }

    /**
     * Set the persisted flag for the cache item
     * @param fromUri   URI key of the cache item
     * @param mustPersist    Flag indicating whether the file must not be deleted
     */
    public final void setPersisted(String fromUri, boolean mustPersist) {
        // Check status map availability
        if (cacheMap != null)
            cacheMap.setPersisted(fromUri, mustPersist);
    }

    /**
     * Set the cache status of a cache item.
     * @param fromUri           URI key of the cache item to update
     * @param status            Cache item status to be set
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    /**
     * Set the download progress of a cache item.
     * @param fromUri           URI key of the cache item to update
     * @param downloadProgress  Download progress to be set
     */
    public final void setProgress(String fromUri, int downloadProgress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, downloadProgress);
    }

    /**
     * Without a map, no item is reported.
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) return cacheMap.hasItem(fromUri);

        return false;
    }

    /**
     * Start downloading the requested file asynchronously.
     * @param fromUri   URL to request
     * @return          true if downloading has started successfully, otherwise no.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Start downloading the requested file asynchronously, setting additional parameters
     * @param fromUri           URL to request
     * @param overwrite         True to overwrite any existing file
     * @param autoplay          Autoplay after download completes
     * @param autoplayIntent    Broadcast intent to be sent after download completes
     * @return                  true if downloading has started successfully, otherwise no.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {

        // Do not try to queue again if it's already queued
        if (isQueued(fromUri)) return true;

        // Check if cache map pointer is available, and URI is valid
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If overwrite mode is disabled, check if file is already in cache
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                // Get filename
                String fileName = cacheMap.getFilePath(fromUri);
                // Exit if file exists
                if (new File(fileName).exists()) {
                    // Set new file status to READY
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    // Send a broadcast with info about the file being already downloaded
                    Intent dataBroadcastIntent = new Intent();
                    // With overwrite off and the file already on disk, the request completes
                    // immediately. No downloader is started and nothing is queued.
                    dataBroadcastIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.ALREADY_IN_CACHE");
                    dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    dataBroadcastIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", fromUri);
                    dataBroadcastIntent.putExtra("com.bradador.ozuna.extra.TO_PATH", fileName);

                    broadcastManager.sendBroadcast(dataBroadcastIntent);
                    // The file is there to play at once
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore a cancelled autoplay intent
                        }
                    }
                    return true;
                }
            }

            // Check if download manager is allowed
            if (CachePrefs.isDownloadAllowed()) {
                // Set new file status to QUEUED
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Attempt to create the dirs hierarchy
                File dir = new File(cacheMap.getDirectory());
                // The directory must exist before the downloader writes TO_PATH. Failure is not
                // checked here.
                dir.mkdirs();

                // Calculate auto file name in the associated storage
                String fileName = cacheMap.makeFileName(fromUri);
                // The generated name is stored before the path is read for TO_PATH, because
                // getFilePath resolves through it.
                cacheMap.setFileName(fromUri, fileName);

                // Download the file and report its current downloading status via the local broadcast service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradador.ozuna.extra.FROM_URI", fromUri);
                intent.putExtra("com.bradador.ozuna.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.bradador.ozuna.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradador.ozuna.extra.AUTOPLAY", autoplay);

                // Tags the download with the cache file current at request time. The receiver
                // compares this tag against currentFileName to decide whether the result belongs
                // to the current map.
                intent.putExtra("com.bradador.ozuna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.bradador.ozuna.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) intent.putExtra("com.bradador.ozuna.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The existence check was done in this method, so the downloader fetches the file
                // without checking it again.
                intent.putExtra("com.bradador.ozuna.extra.OVERWRITE", false); // overwrite already checked
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                // Rejects HTML responses.
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.bradador.ozuna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                // Build the notification shown while the service runs in foreground
                Notification notification = getNotificationBuilder()
                        .setContentText("")     // initialize with no content
                        .build();

                // Incremented only for URIs that were not already queued, which is checked above,
                // so a repeated request for the same URI is not counted twice. Every completion,
                // cancel or error broadcast for a queued URI decrements it once.
                activeTransfers++;

                // Move this service to the foreground state
                startForeground(R.id.audio_download_notification, notification);

                // Send intent to FileDownloader and Start the download of this URL on a background thread
                startService(intent);
                // Queued only after the downloader was started, so a URI is in queuedUrls only for
                // downloads that were really requested.
                addToQueue(fromUri);

                return true;
            }
        }

        // Reached for an empty URI, a null map or when downloading is disallowed.
        return false;
    }

    /**
     * Cancel downloading a file.
     * @param fromUri   URL of the file download to cancel
     */
    public final void cancelDownload(String fromUri) {
        // Check pointer availability and URI validity
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Get current file status
            CacheItem.CacheState fileStatus = cacheMap.getStatus(fromUri);
            // If it's queued or being downloaded, cancel it
            if (fileStatus == CacheItem.CacheState.QUEUED || fileStatus == CacheItem.CacheState.DOWNLOADING) {
                // Set action cancel in the intent related to this download
                Intent intent = new Intent("com.bradador.ozuna.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                // The cancel intent carries the same URI and cache-file tag as the download
                // request.
                intent.putExtra("com.bradador.ozuna.extra.FROM_URI", fromUri);
                intent.putExtra("com.bradador.ozuna.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bradador.ozuna.extra.AUDIO_CACHE_FILENAME", currentFileName);

                // Start the downloader service which will cancel this file download
                startService(intent);
            }
        }
    }

    /**
     * Delete a file from persistent storage
     * @param fromUri   URL associated with the file to be deleted
     * @return          true if deletion started or completed successfully
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Check if we have a valid cache map, fileName vector and URL is valid
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) return false;

        // Check if downloader manager is available
        if (!CachePrefs.isDownloadAllowed()) return false;

        // Deletion on disk is asynchronous, so true means deletion has started or there was
        // nothing to delete. Items not in the map give false.
        if (cacheMap.isInCache(fromUri)) {
            // Get local path from fileName map
            final String targetPath = cacheMap.getFilePath(fromUri);
            // Exit immediately, if target path is not set
            if (targetPath == null || targetPath.length() == 0) return true;

            // Check if file already exists
            File file = new File(targetPath);
            // If it exists, try deleting it
            if (file.exists()) {
                // Initialize a file delete task
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    // Runs after the delete task finishes. Only then is the item unpinned and set
                    // to READY.
                    @Override
                    public void onDeleteFinished(boolean success) {
                        // Check the result
                        if (success) {
                            cacheMap.setPersisted(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            // Notify deletion
                            broadcastDeleted(fromUri, targetPath);
                        } else {
                            // Create an error message
                            String errMsg = getString(R.string.unable_to_delete_file, targetPath);
                            // Broadcast local error with message too
                            broadcastErrorMessage(fromUri, errMsg);
                        }
                    }
                });

                // Delete the file from the FileSystem
                fileDeleteTask.execute(targetPath);
            } else {
                // Remove 'persist' mark from the current item
                cacheMap.setPersisted(fromUri, false);
                // Set new file status to READY
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            // Exit on success
            return true;
        }

        return false;
    }

    /**
     * Return the cache item for a given URI
     * @param fromUri   Cache item URI
     * @return          Cache item, or an empty item if no cache map is available
     */
    public final CacheItem getCacheItem(final String fromUri) {
        // Returns an empty item rather than null when no map exists.
        if (cacheMap != null) return cacheMap.getItem(fromUri);

        return CacheItem.empty();
    }

    /**
     * Return whether a cache item URI is in cache
     * @param fromUri   Cache item URI
     * @return          True if the item is in cache, false otherwise
     */
    public final boolean isInCache(final String fromUri) {
        // The local is named isDownloading but holds the in-cache result. It stays false without a
        // map.
        boolean isDownloading = false;

        if (cacheMap != null) isDownloading = cacheMap.isInCache(fromUri);

        return isDownloading;
    }

    /**
     * Returns the local file path for a given source URI
     * @param fromUri   Cache item URI
     * @return          Full path and filename string from the cache map,
     *                  empty string if no cache map is available
     */
    public final String getFilePath(final String fromUri) {
        String filePath = "";

        if (cacheMap != null) filePath = cacheMap.getFilePath(fromUri);

        return filePath;
    }

    //endregion

    /**
     * Get a new NotificationBuilder object
     * @return      Notification builder object
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Lazy initialization of notification builder
        if (notificationBuilder == null) {
            // Built once and reused, so every update keeps the same title, icon and flags. Only
            // the content text and the progress change per update.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)

                    .setSmallIcon(android.R.drawable.stat_sys_download)

                    // Disable ticker because in many cases the notification is not useful for the user
                    .setTicker("")

                    // Alert only the first time the notification is shown
                    .setOnlyAlertOnce(true)

                    // Make notification undismissable, but allow mark as completed
                    .setOngoing(true)

                    // Don't show notification time
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    //region Private utility methods

    /**
     * Check if a file cache changed after last save operation
     * @return      true if it did change
     */
    private boolean isChangedSinceSave() {
        // Strictly newer. Example: change at 1000 ms and save at 1200 ms gives false; a later
        // change at 1300 ms gives true; a change and a save in the same millisecond give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Start savings in background with a current cache map object
     */
    private void saveIfChanged() {
        boolean changed = isChangedSinceSave();
        if (changed) {
            System.currentTimeMillis();
            // Save cache map persistently, with callbacks attached
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Switch to a different file cache.
     * If a current cache map is available and merging is requested,
     * its contents will be merged into the new cache map.
     * @param fileName          File name to use as a current cache map.
     * @param andMerge          True to merge data into current cache map.
     */
    private void switchToFile(String fileName, boolean andMerge) {
        // Look up a cache map already kept in memory for this file
        AudioCacheMap cacheMap = getCacheMap(fileName);

        // No map is in memory for this file yet. An empty map, or with andMerge the current one,
        // becomes current right away and is registered, and the file's contents are merged with
        // it when the loader's LOADED broadcast arrives.
        if (cacheMap == null) {
            // Create a new cache map, unless the current one is to be merged into the file's map
            if (!andMerge || this.cacheMap == null) this.cacheMap = new AudioCacheMap(cacheMapListener);
            // Set a listener for changes to cache status
            this.cacheMap.statusListener = statusListener;
            // Store the new cache map in the map vector
            putCacheMap(fileName, this.cacheMap);
            // Load contents from file
            loadFile(fileName);
        } else {
            // Replace current cache map with the loaded map
            cacheMap.cacheMapListener = cacheMapListener;
            // A map taken from the static registry may still carry listeners from an earlier
            // service instance, or none at all, so both are re-attached.
            cacheMap.statusListener = statusListener;

            // Was a current cache map is already present?
            if (andMerge) {
                // Merge cache with current cache map, but beware not to overwrite self!
                if (this.cacheMap != null && cacheMap != this.cacheMap)
                    cacheMap.merge(this.cacheMap);
            }
            // Store requested cache map as current cache map
            this.cacheMap = cacheMap;
        }

        // Set the current cache map name
        currentFileName = fileName;
    }

    /**
     * Check if an item was queued for dwnloading
     * @param uri       URI of the file
     * @return          True if item was queued
     */
    final boolean isQueued(String uri) {
        // Returns false when the queue has not been created or has been cleared.
        return (queuedUrls != null && uri != null && queuedUrls.contains(uri));
    }

    /**
     * Add an URI a queue that resides in memory
     * @param uri       URI of the file
     */
    private void addToQueue(String uri) {
        if (queuedUrls == null) queuedUrls = new ArraySet<>();

        queuedUrls.add(uri);
    }

    /**
     * Remember that a cache file could not be found
     * @param context   Context used to access preferences
     * @param fileName  Name of the missing cache file
     */
    private static void markFileNotFound(Context context, String fileName) {
        // Persisted with apply(), so the write happens asynchronously. An empty or null name is
        // ignored.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    //endregion

    /**
     * Start saving a cache map
     * @param fileName  Name of the file to save
     * @param cacheMap  Cache map containing data to save
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // Exit immediately, conditions are not satisfied
        if (fileName == null || fileName.length() == 0 || cacheMap == null || fileName.equals(this.savingFileName))
            return;

        // Create an intent and send it to the saver
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Set cache map in memory at the right index
        putCacheMap(fileName, cacheMap);

        // Pass the file name in the intent
        intent.putExtra("com.bradador.ozuna.extra.FILENAME", fileName);

        // Update currently saving file name
        this.savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();

        // Start service for a saving operation
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Start a service for loading a cache map
     * @param fileName  Name of the file to load
     */
    final void loadFile(String fileName) {
        // Exit immediately, conditions are not satisfied
        if (fileName == null || fileName.length() == 0 || fileName.equals(this.loadingFileName))
            return;

        // Create an intent and send it to the loader
        Intent intent = new Intent(this, AudioCacheLoader.class);

        // Pass the file name in the intent
        intent.putExtra("com.bradador.ozuna.extra.FILENAME", fileName);

        // Update currently loading file name
        this.loadingFileName = fileName;

        // Start service for a loading operation
        startService(intent);

        // The loader intent carries only the file name. Loading the same name twice in a row is
        // skipped until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears loadingFileName.
        if (fileName.equals(this.pendingFileName)) this.pendingFileName = "";
    }

    //region Broadcast sending methods

    /**
     * Send a broadcast for a downloaded file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Send a local broadcast with source URI and target path
        Intent dataBroadcastIntent = new Intent();

        // Sent for both current and non-current downloads, with the local path under TO_PATH.
        dataBroadcastIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.DOWNLOADED");
        dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dataBroadcastIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", fromUri);
        dataBroadcastIntent.putExtra("com.bradador.ozuna.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(dataBroadcastIntent);
    }

    /**
     * Send a broadcast for a deleted file
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", fromUri);
        deleteIntent.putExtra("com.bradador.ozuna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * Broadcasts a general error
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic errors carry an empty FILE extra.
        errorIntent.putExtra("com.bradador.ozuna.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Broadcasts an error with a message
     */
    final void broadcastErrorMessage(String fileName, String errorMsg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bradador.ozuna.extra.ERROR_MESSAGE", errorMsg);
        errorIntent.putExtra("com.bradador.ozuna.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts message containing the file name that has been loaded
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ozuna.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts message containing the file name which loading process has been cancelled
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.ozuna.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //endregion

    //region Service lifecycle and cache map storage

    /**
     * Default object destructor
     */
    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            // Delete pointer
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFileName was reset above, so startSave's duplicate-name guard cannot
        // block this final save. The saver receiver is already unregistered at this point, so the
        // SAVED broadcast for this save is not handled here.
        saveIfChanged();

        if (cacheMap != null) {
            // The static cacheMaps registry outlives this service, and these listeners reference
            // it. Detaching them stops stored maps from calling back into a destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.cacheMapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Provide clients with a binder to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioBinder<>(this);
    }

    /**
     * Vector that collects cache map objects having the given filename as a key
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Store a cache map in the map vector above
     * @param fileName      Name of the cache file
     * @param cacheMap      Cache map for the cache file
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Exit immediately, if conditions are not satisfied
        if (fileName == null || fileName.length() == 0) return;
        // Lazy initialization of vector
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        // Exit, if still not initialized
        if (cacheMaps == null) return;

        // ConcurrentHashMap rejects null values, so a null map removes the entry instead of being
        // stored.
        if (cacheMap != null) {
            // Replace previous pointer
            cacheMaps.put(fileName, cacheMap);
        } else {
            // Remove cache map from vector if it's set to null
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Retrieve an existing cache map from the vector
     * @param fileName      File name to find
     * @return              AudioCacheMap object if present, null otherwise
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Exit immediately, if conditions are not satisfied
        if (fileName == null || fileName.length() == 0 || cacheMaps == null) return null;

        return cacheMaps.get(fileName);
    }

    //endregion

    //region Listener interface to item status changes

    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        // Shared by every map this service creates or adopts. Deletion results are forwarded as
        // DELETED or ERROR broadcasts.
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String errMsg = getString(R.string.unable_to_delete_file, toPath);
                // Broadcast local error with message too
                broadcastErrorMessage(fromUri, errMsg);
            }
        }
    };

    /**
     * Cache map used to manage the persistent cache map vector
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    //endregion

    //region Listener interface to detect status changes

    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
            // Every status change stamps lastChangeTime. This is what makes isChangedSinceSave()
            // and saveIfChanged() write the map.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast changed settings
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status is sent by enum name, so receivers compare against CacheState names.
            broadcastIntent.putExtra("com.bradador.ozuna.extra.STATUS", newStatus.name());
            broadcastIntent.putExtra("com.bradador.ozuna.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Send status change status to the external listener
            if (listener != null) listener.onStatusChanged(fromUri, newStatus);
        }
    };

    //endregion

    //region Broadcast receivers to obtain info about downloading files

    /**
     * Broadcast receiver implementation to obtain updates on file/data downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context
         *      The Context in which the receiver is running.
         * @param intent
         *      The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve broadcast actin
            String action = intent.getAction();

            // Check if worker that's done the task is current
            String mediaCacheFileName = intent.getStringExtra("com.bradador.ozuna.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the AUDIO_CACHE_FILENAME it was started with. If the
            // current cache file has been switched since then, this broadcast belongs to another
            // cache file and is applied here only when the URI is also present in the current map.
            boolean workerIsCurrent = (mediaCacheFileName != null &&
                    mediaCacheFileName.equals(currentFileName));

            if ("com.bradador.ozuna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Retrieve source URI and check map for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

                // Exit immediately if file is not in cache
                if (fromUri == null || fromUri.length() == 0) return;

                // Exit immediately, if conditions are not satisfied
                if (!workerIsCurrent && !cacheMap.hasItem(fromUri)) return;

                // Retrieve target path
                String toPath = intent.getStringExtra("com.bradador.ozuna.extra.TO_PATH");

                // Notify that downloading is in progress
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                // Re-adding a URI that is already queued has no effect. This ensures a later
                // DOWNLOADED, CANCELLED or ERROR for this URI is counted as the end of a transfer.
                addToQueue(fromUri);

                // Notify that downloading is in progress with a local broadcast
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.bradador.ozuna.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            // setPersisted runs before setStatus, and the status change triggers the listener that
            // stamps lastChangeTime. The save at transfer completion therefore sees the change.
            if ("com.bradador.ozuna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Retrieve source URI and check map for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Update the cache map only if the worker is current or the item is in the map
                if (workerIsCurrent || cacheMap.hasItem(fromUri)) {
                    // Retrieve target path
                    String toPath = intent.getStringExtra("com.bradador.ozuna.extra.TO_PATH");

                    // Mark this file as 'must not delete'
                    cacheMap.setPersisted(fromUri, true);

                    // Notify that downloading was done using save settings
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Handle autoplay with intent
                    if (intent.getBooleanExtra("com.bradador.ozuna.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent is ignored, so autoplay failing never blocks
                        // the completion bookkeeping below.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.ozuna.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore a cancelled autoplay intent
                            }
                        }
                    }

                    // A transfer is completed when the worker is current or the URI was queued
                    boolean isTransferCompleted = workerIsCurrent || isQueued(fromUri);

                    // Remove item from queued downloads
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        // Clean up set, if it's empty
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    // Broadcast this event
                    broadcastDownloaded(fromUri, toPath);

                    // Update active download counts only if necessary
                    if (isTransferCompleted) {
                        // Decrement active transfers and eventually save cache map
                        activeTransfers--;
                        // Clamped at zero so that an unmatched decrement cannot drive the count
                        // negative. When the last transfer ends, the changed map is saved and the
                        // foreground notification is removed.
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Skip FileSystem-based updates if downloader is already set to current fileName
                if (workerIsCurrent) return;

                // Retrieve target path from to-be-sent intent
                String toPath = intent.getStringExtra("com.bradador.ozuna.extra.TO_PATH");

                // Only a download started for another cache file reaches this point. All three
                // values are needed by the updater, so without any of them the update is dropped.
                if (mediaCacheFileName == null || mediaCacheFileName.isEmpty()) return;
                if (fromUri == null || fromUri.isEmpty()) return;
                if (toPath == null || toPath.isEmpty()) return;

                // Start an updater which will trigger 'SAVED' action and enter the code above
                Intent updaterIntent = new Intent("com.bradador.ozuna.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class);

                // Use same extras as in the passed intent
                if (intent != null) updaterIntent.putExtras(intent.getExtras());

                // Set the cache file name, key and path for the updater
                updaterIntent.putExtra("com.bradador.ozuna.extra.AUDIO_CACHE_FILENAME", mediaCacheFileName);
                // The updater's SAVED broadcast returns the URI under KEY and the path under PATH.
                // AudioCacheUpdaterReceiver reads exactly these two extras.
                updaterIntent.putExtra("com.bradador.ozuna.extra.KEY", fromUri);
                updaterIntent.putExtra("com.bradador.ozuna.extra.PATH", toPath);

                // Start the updater service using the 'foreground' API
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }

            if ("com.bradador.ozuna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Retrieve source URI and check map for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Exit immediately, if conditions are not satisfied
                if (!workerIsCurrent && !cacheMap.hasItem(fromUri)) return;

                // Initialize progress parameters
                long downloadedBytes = intent.getLongExtra("com.bradador.ozuna.extra.PROGRESS_BYTES", 0L);
                // Both counts default to 0. A progress of 0 of 0 with a determinate bar shows no
                // progress bar.
                long totalBytes = intent.getLongExtra("com.bradador.ozuna.extra.TOTAL_BYTES", 0L);

                // Initialize notification content text
                String contentText = "";

                // Get to path
                String toPath = intent.getStringExtra("com.bradador.ozuna.extra.TO_PATH");

                if (toPath != null) {
                    // Show only the file name part of the path
                    contentText = toPath;
                    // Keeps only the last path segment, e.g. "/data/cache/a1.mp3" gives "a1.mp3".
                    // A backslash is used only when no forward slash is present. Without either
                    // separator the whole path is shown.
                    int lastSlashPos = toPath.lastIndexOf('/');
                    if (lastSlashPos < 0) lastSlashPos = toPath.lastIndexOf('\\');

                    if (lastSlashPos >= 0) contentText = toPath.substring(lastSlashPos + 1);
                }

                // Configure the notification with a progress bar and with a content text
                Notification progressNotification = getNotificationBuilder()
                        .setContentText(contentText)
                        .setProgress((int)totalBytes, (int)downloadedBytes, false)
                        .build();

                // Update notification with the progress being made
                notificationManager.notify(R.id.audio_download_notification, progressNotification);
            }

            if ("com.bradador.ozuna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Retrieve source URI and check map for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Exit immediately, if conditions are not satisfied
                if (!workerIsCurrent && !cacheMap.hasItem(fromUri)) return;

                // Notify that downloading was cancelled
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                // Check if service is currently active
                boolean isWorkerCurrent = workerIsCurrent;

                // Check if worker is currently in a queue
                boolean isWorkerQueued = isQueued(fromUri);

                // A transfer counts as ended only when the result belongs to the current file or
                // the URI was queued here. Otherwise the counter stays as it is.
                if (isWorkerCurrent || isWorkerQueued) {
                    // Perform this check only on resources supposed to be uncompleted at this point
                    if (isWorkerQueued) if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    // Decrement active transfers and eventually save cache map
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.bradador.ozuna.FileDownloader.broadcast.ERROR".equals(action)) {
                // Retrieve source URI and check map for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.FROM_URI");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Exit immediately, if conditions are not satisfied
                if (!workerIsCurrent && !cacheMap.hasItem(fromUri)) return;

                // Notify that downloading has encountered an error
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                // Retrieve possible error message
                String errorMessage = intent.getStringExtra("com.bradador.ozuna.extra.ERROR_MESSAGE");

                // A non-empty message is sent in the ERROR_MESSAGE extra of the ERROR broadcast,
                // with the URI in FILE. Without a message, the generic error with an empty FILE
                // extra is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Broadcast the error message with the file
                    broadcastErrorMessage(fromUri, errorMessage);
                } else broadcastError();

                // Check if service is currently active
                boolean isActive = workerIsCurrent;
                // Check if worker is currently in a queue
                boolean isQueued = isQueued(fromUri);

                // Same accounting as for CANCELLED: the URI is dequeued and the counter drops only
                // for downloads this instance tracked.
                if (isActive || isQueued) {
                    // Perform this check only on resources supposed to be uncompleted at this point
                    if (isQueued) if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    if (isActive || isQueued) {
                        activeTransfers--;

                        // Decrement active transfers and eventually save cache map
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Broadcast receiver to obtain info about saving the current file cache

    /**
     * Broadcast receiver implementation to obtain updates on file/data saving
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context
         *      The Context in which the receiver is running.
         * @param intent
         *      The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve broadcast actin
            String action = intent.getAction();

            // A SAVED, CANCELLED or ERROR broadcast is honoured only for the file recorded in
            // savingFileName. Stale results from an earlier save are ignored. Clearing
            // savingFileName lets startSave accept that name again.
            if ("com.bradador.ozuna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get saved file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // Proceed only if saving has started and is being processed
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Mark last save operation by its start, so a change made while it ran still counts
                // as unsaved
                lastSaveTime = saveStartTime;

                // Broadcast local notification
                Intent dataBroadcastIntent = new Intent();
                dataBroadcastIntent.setAction("com.bradador.ozuna.AudioCache.broadcast.SAVED");
                dataBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                dataBroadcastIntent.putExtra("com.bradador.ozuna.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(dataBroadcastIntent);

                // Erase saving file name
                savingFileName = "";

                // Eventually set loading of a new file cache
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // A pending load runs only after the save has ended, whether it succeeded, was
                    // cancelled or failed.
                    loadFile(pendingFileName);
                    // Reset pending file name to avoid repeated loads
                    pendingFileName = "";
                }
            }

            if ("com.bradador.ozuna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get affected file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // Proceed only if saving has started and is being processed
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Broadcast local notification
                broadcastCancelled(fileName);

                // Erase saving file name
                savingFileName = "";

                // Eventually set loading of a new file cache
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    // Reset pending file name to avoid repeated loads
                    pendingFileName = "";
                }
            }

            if ("com.bradador.ozuna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get affected file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // Proceed only if saving has started and is being processed
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Broadcast an error (generic here)
                broadcastError();

                // Erase saving file name
                savingFileName = "";

                // Eventually set loading of a new file cache
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    // Reset pending file name to avoid repeated loads
                    pendingFileName = "";
                }
            }
        }
    }

    //endregion

    //region Broadcast receiver to obtain asynchronous info about loading a file cache

    /**
     * Broadcast receiver implementation to obtain updates on file/data loading
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context
         *      The Context in which the receiver is running.
         * @param intent
         *      The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve broadcast actin
            String action = intent.getAction();

            // A LOADED broadcast without a file name is ignored.
            if ("com.bradador.ozuna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get loaded file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // Exit immediately, if no file name is associated to the intent
                if (fileName == null || fileName.length() == 0) return;

                // This is the loadAndMerge path. The current map is merged into the map loaded for
                // fileName, and the result becomes the current map under currentFileName. The
                // source file is then deleted and flagged as not found.
                if (intent.getBooleanExtra("com.bradador.ozuna.extra.MERGE_AND_DELETE", false)) {
                    // Skip the file in use as current cache file
                    if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName))
                        return;

                    // Set flag to delete the file at the end
                    boolean mustDelete = false;
                    // Target path where the file resides
                    String targetPath = "";

                    // Retrieve the map object from the maps vector
                    AudioCacheMap newCacheMap = getCacheMap(fileName);

                    // Merge with current cache map
                    if (newCacheMap != null) {
                        // Re-attach listeners to the new cache
                        newCacheMap.cacheMapListener = cacheMapListener;
                        // The loaded map may come from the registry without listeners, so they are
                        // attached before it becomes current.
                        newCacheMap.statusListener = statusListener;

                        // Merge only if it's possible
                        if (newCacheMap != cacheMap && cacheMap != null) newCacheMap.merge(cacheMap);

                        // Replace current cache map with the new map
                        cacheMap = newCacheMap;

                        // Store the merged map under the current file name
                        putCacheMap(currentFileName, cacheMap);

                        // Delete the merged map file
                        mustDelete = true;

                        // The file is resolved in the app's private files directory by name, so
                        // fileName must be a plain name without path separators.
                        File targetFile = getFileStreamPath(fileName);
                        targetPath = targetFile.getAbsolutePath();
                    }

                    // The merged file is deleted asynchronously and the result is ignored. It is
                    // flagged as not found even if it was already absent.
                    if (mustDelete) {
                        // Delete the file from the FileSystem
                        if (new File(targetPath).exists())
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {

                                }
                            }).execute(targetPath);

                        // Mark file as not available
                        markFileNotFound(AudioCacheService.this, fileName);

                        // Dropping the registry entry keeps a later getCacheMap(fileName) from
                        // returning the map that was merged away.
                        if (cacheMaps != null) cacheMaps.remove(fileName);
                    }

                    // Broadcasts LOADED with the merged source file's name, not the current one.
                    if (mustDelete) {
                        // Mark last change time
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast this notification to listening objects
                        broadcastLoaded(fileName);
                    }

                } else {
                    // If loaded file is being set as current, load it
                    if (fileName.equals(currentFileName)) {
                        // switchToFile looks up fileName in the registry. If that map is already
                        // the current one, its self-check skips the merge and only re-attaches the
                        // listeners.
                        switchToFile(fileName, true);

                        if (fileName.equals(pendingFileName)) pendingFileName = "";

                        // Mark last change time
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast a loading notification
                        broadcastLoaded(fileName);

                        // Reset loading file name
                        loadingFileName = "";
                    }
                }
            }

            // Cancellations of other loads are ignored.
            if ("com.bradador.ozuna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get affected file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // Proceed only if loading has started and is being processed
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                // Broadcast local notification
                broadcastCancelled(fileName);

                // Erase loading file name
                loadingFileName = "";
            }

            if ("com.bradador.ozuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get affected file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // In merge mode a missing file is only flagged, so loadAndMerge stops requesting
                // it. No error is broadcast and loadingFileName is not touched.
                if (intent.getBooleanExtra("com.bradador.ozuna.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file is missing
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    // Proceed only if loading has started and is being processed
                    if (fileName == null || !fileName.equals(loadingFileName)) return;

                    // Broadcast local error report
                    broadcastError();

                    // Erase loading file name
                    loadingFileName = "";
                }
            }

            // Errors from merge loads are ignored. Plain loads report an error only when they
            // match the load in progress.
            if ("com.bradador.ozuna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get loaded file name
                String fileName = intent.getStringExtra("com.bradador.ozuna.extra.FILENAME");

                // Proceed only if loading has started and is being processed
                if (!intent.getBooleanExtra("com.bradador.ozuna.extra.MERGE_AND_DELETE", false)) {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;

                    // Broadcast local error report
                    broadcastError();

                    // Erase loading file name
                    loadingFileName = "";
                }
            }
        }
    }

    //endregion

    //region Broadcast receivers to obtain info about updating downloaded files

    /**
     * Broadcast receiver implementation to obtain updates on downloaded data from FileDownloader
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context
         *      The Context in which the receiver is running.
         * @param intent
         *      The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve broadcast action
            String action = intent.getAction();

            // Handles downloads that finished for a non-current cache file. The transfer counts as
            // completed only if this instance had queued the URI; otherwise the downloader's DOWNLOADED
            // has already been handled for the current map.
            if ("com.bradador.ozuna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Retrieve source URI and check map for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.KEY");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Retrieve target path from the intent
                String targetDir = intent.getStringExtra("com.bradador.ozuna.extra.PATH");

                // Manage possible autoplay intents, unless the downloader's DOWNLOADED did already
                if (intent.getBooleanExtra("com.bradador.ozuna.extra.AUTOPLAY", false) && isQueued(fromUri)) {
                    // The extras were copied from the downloader broadcast, so AUTOPLAY and
                    // AUTOPLAY_INTENT are the ones given to the original download request.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.ozuna.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore a cancelled autoplay intent
                        }
                    }
                }

                // For the given URI sent by the updater intent, use the downloader service as would be done normally
                if (isQueued(fromUri)) {
                    // Perform this check only on resources supposed to be uncompleted at this point
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        // Cleanup if necessary
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    // Broadcast this data
                    broadcastDownloaded(fromUri, targetDir);

                    // Decrement active transfers and eventually save cache map
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }


            // Only a queued URI changes the counter. Unknown keys are ignored.
            if ("com.bradador.ozuna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Retrieve source URI and check queue for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.KEY");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Remove from queue
                if (isQueued(fromUri)) {
                    // Perform this check only on resources supposed to be uncompleted at this point
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        // Cleanup if necessary
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    // Decrement active transfers and eventually save cache map
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.bradador.ozuna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Retrieve source URI and check queue for its presence
                String fromUri = intent.getStringExtra("com.bradador.ozuna.extra.KEY");

                // URI must not be null or empty
                if (fromUri == null || fromUri.length() == 0) return;

                // Remove from queue
                if (isQueued(fromUri)) {
                    // Perform this check only on resources supposed to be uncompleted at this point
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        // Cleanup if necessary
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    // Decrement active transfers and eventually save cache map
                    activeTransfers--;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //endregion

}
