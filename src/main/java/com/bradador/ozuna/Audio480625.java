/*
 * Shows an audio playlist in a RecyclerView and drives two bound services: one for playback and
 * one for the download cache. The playlist is either built locally from resource arrays or loaded
 * and expanded by a playlist-manager service. The manager's results arrive as local broadcasts in
 * PlaylistManagerReceiver and reach the playback service through attachPlaylistToService. Playback
 * state comes back through AudioServiceReceiver broadcasts and a once-a-second progress poll,
 * which update the seek bar, the times, the title and the play/pause buttons. Shuffle and repeat
 * modes live in shared preferences and are mirrored into both the activity's playlist and the
 * service's. The context menu sets sounds through a chained permission flow, shares tracks,
 * manages cached files and shows track info through dialogs fed by async tasks; onStart binds and
 * registers everything that onStop releases, so the two must stay paired.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradador.ozuna.AudioListAdapter.ContextMenuListener;
import com.bradador.ozuna.AudioListAdapter.ItemClickListener;
import com.bradador.ozuna.AudioService.PlayerState;
import com.bradador.ozuna.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio480625 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480625_activity_title);
    }

    /**
     * Builds the analytics event name by lowercasing the type label and adding a suffix: "Audio"
     * becomes "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        String s="Audio";
        s=s.toLowerCase();
        return s+"_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Supplies the base activity with the class names listed in the activity_000_classes
     * string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Second step of the set-sound chain, reached once writing system settings is allowed; it
     * checks the storage write permission and starts the set when that permission is granted. The
     * type and position are first parked in permissionRequestCode and permissionRequestArg. This
     * lets the asynchronous answers (the rationale dialog, onRequestPermissionsResult and
     * onActivityResult) resume with the same track. Every exit that finishes or abandons the
     * request puts both markers back to -1.
     */
    private void requestSetSound(int type, int position) {
        permissionRequestCode=type;
        permissionRequestArg=position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck!=PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation here, typically after an earlier refusal. A
            // confirm dialog therefore runs first, and the system prompt appears only if the user
            // presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type (1, 2 or 3), which is how
                                // onRequestPermissionsResult knows which kind of sound to set once
                                // the answer arrives.
                                ActivityCompat.requestPermissions(Audio480625.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, abandons the request.
                                // Clearing the markers keeps a later write-settings result in
                                // onActivityResult from replaying it.
                                permissionRequestCode=-1;
                                permissionRequestArg=-1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside tap counts as a refusal
                        // and clears the same markers.
                        permissionRequestCode=-1;
                        permissionRequestArg=-1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt appears at once; the markers stay set
            // until onRequestPermissionsResult resets them.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // Permission is already held, so the request code maps straight to a RingtoneManager type:
        // 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code sets
        // nothing.
        switch (type) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: startSetSound(position, RingtoneManager.TYPE_RINGTONE); break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: startSetSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: startSetSound(position, RingtoneManager.TYPE_ALARM); break;
        }
        permissionRequestCode=-1;
        permissionRequestArg=-1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is a valid index holding an item, that the item is not a live stream, and that a
     * ringtone is not being set on a device without telephony. The first failed check shows a long
     * toast and stops. When all pass, the item, the playlist folder and the RingtoneManager type
     * go to SetRingtoneService, whose answers come back as local broadcasts to
     * SetRingtoneReceiver.
     */
    private void startSetSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                // An invalid position leaves item null, which ends in the could-not-get-item toast
                // rather than a call to getItem with a bad index.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream is refused for each of the three sound types, and the toast
                    // names the requested kind through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent inputIntent = new Intent(this, SetRingtoneService.class);
                        // AudioItem can ride in the intent because it is Parcelable, the same
                        // property onCreate relies on when it reads an item back with
                        // getParcelable.
                        inputIntent.putExtra("com.bradador.ozuna.SetRingtoneService.AUDIO_ITEM", item);
                        inputIntent.putExtra("com.bradador.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        inputIntent.putExtra("com.bradador.ozuna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(inputIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the three RingtoneManager type constants into localized names for the toasts. Any
     * other value throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, as startSetSound does.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds the share sentence for an item: the title, then whichever of album, artist and year
     * are non-empty, comma-separated inside parentheses, then the address for web links, all
     * wrapped in the listening_to string. For example, title "Song", an empty album, artist "Band"
     * and year "1999" give "Song (Band, 1999)". Without a title the address alone is used, and a
     * null item gives the format with an empty text.
     */
    private String getListeningToText(AudioItem item) {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String text = "";
        String trackTitle;
        String album;
        String artist;
        String year;
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                album = item.album;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                artist = item.artist;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                year = item.year;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // The parentheses appear only when at least one of the three parts is present, so
                // a bare title gains no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear)
                        trackTitle += year;
                    trackTitle+=")";
                }
                // Web-link items add their address after a space so the shared text can be
                // followed; the length check only guards the separator.
                if (item.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Null is never new; any other string is new when it differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean result;
        // onPrepareDialog passes a live stream's address here. True starts a MetadataTask fetch,
        // while an address equal to lastBadHtml is shown straight away with empty metadata.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the age
     * limit in milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 0 while a track-info dialog is shown or pending;
     * otherwise onCreate and onRestart pass 1000*60*60*24 = 86,400,000 ms, one day.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent inputIntent = new Intent("com.bradador.ozuna.Audio480625.PlaylistManager.action.LOAD", null, this, Audio480625_PlaylistManager.class);
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480625_playlist.json");
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(inputIntent);
    }

    /**
     * A context action is stored as the menu item's group id, while the item id carries the list
     * position; onContextItemSelected switches on the group. populateContextMenu adds only
     * TRACK_INFO, SET_RINGTONE, SET_NOTIFICATION, SET_ALARM and SHARE.
     */
    private static final int CONTEXT_ITEM_SET_RINGTONE = 1;
    private static final int CONTEXT_ITEM_SET_NOTIFICATION = 2;
    private static final int CONTEXT_ITEM_SET_ALARM = 3;
    private static final int CONTEXT_ITEM_SHARE = 4;
    private static final int CONTEXT_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_ITEM_DOWNLOAD = 11;
    private static final int CONTEXT_ITEM_CACHE_FILE = 12;
    private static final int CONTEXT_ITEM_CANCEL_CACHE = 13;
    private static final int CONTEXT_ITEM_PLAY_FILE = 14;
    private static final int CONTEXT_ITEM_PLAY_FILE_OFFLINE = 15;
    private static final int CONTEXT_ITEM_PAUSE_FILE_OFFLINE = 16;
    private static final int CONTEXT_ITEM_STOP_FILE_OFFLINE = 17;
    private static final int CONTEXT_ITEM_RESET_PLAYBACK_OFFLINE = 18;
    private static final int CONTEXT_ITEM_DELETE_CACHE = 19;

    /**
     * The list's playlist. It is built locally in onCreate, replaced by a manager result, or
     * swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * The three receivers are created and registered with the local broadcast manager in onStart,
     * then unregistered and nulled in onStop; a null field means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The last text given to setTrackTitle. Code compares it with the no_track string to decide
     * whether a title may be overwritten or cleared, and it is saved as "StatusText" across
     * recreation.
     */
    private String statusText;
    /**
     * The bound playback service, set in onServiceConnected and nulled in onDestroy; most playback
     * actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Whether the refresh menu item is kept; true for playlists the manager expands, and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the service and the
     * playlist exist; the flag is cleared afterwards.
     */
    private boolean autoPlayPending;
    private PlayerType streamType=PlayerType.STREAM;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True when the track resources describe a playlist the manager service expands. Such
     * playlists are saved on stop, reloaded or re-expanded on restart, and show the refresh
     * action.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then shows the spinner.
     */
    private boolean progressWhenReady;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * The address compared by isNewHtml; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. onCreate uses a
     * restored one to ask the manager for a load with age 0.
     */
    AudioItem gettingTrackItem;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is true from onServiceConnected until unbinding. bindRequested is true from the
     * bind call until onStop, so a second bind is not issued while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The running info fetch (metadata, asset or stream task); it is cancelled in onDestroy and
     * when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text shown in the track-info dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved on recreation and reapplied after layout;
     * onTrackInfoFieldsSet resets it to 0 for new info.
     */
    int trackInfoScrollY;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Feature switches, all true here, that gate which context-menu and options-menu entries
     * appear and act.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    /**
     * The visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * While playback is paused, the blinker toggles the elapsed-time label between visible and
     * invisible on each tick. stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible=!blinkVisible;
            }
        }
    });
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * The bound cache service, null until cacheConnection connects and after onStop. Code that
     * needs it falls back to intents sent to the service.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheBinding;
    /**
     * Set from bindService's return value in onStart, so it is true from a successful bind
     * request, before the connection arrives.
     */
    private boolean cacheBound;
    /**
     * The sync task started on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Shared resolver used by isParentReachable.
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    private static boolean flagEnabled = true;
    /**
     * Theme colour passed to AppColors.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Request codes for the storage permission prompt; requestSetSound and
     * onRequestPermissionsResult also use them to select the sound type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE =2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    /**
     * Carries a pending set-sound request across the dialogs, the write-settings screen and the
     * permission prompt; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private int toolbarColor;
    /**
     * Tints for the player controls; applyThemeColors replaces both with colours from the toolbar
     * theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * One Toast reused by showToast, so rapid taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * On connect, takes the service from the binder, refreshes the seek bar and starts the blink
     * if our playlist is paused. It then reconciles playlists before running any pending autoplay.
     * Reconciling adopts the service's instance when it already holds a non-empty copy of the same
     * playlist, so the list and the service share one object and its current index. Otherwise our
     * playlist is handed over without playing. Indicators are refreshed last from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((AudioBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as nothing loaded, so ours replaces it;
                // a non-empty different playlist is left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object so the highlighted row
                        // follows the service's current track.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay index wins over autoPlayPending, and both are cleared so
                // the play happens once per launch. This is reached only when a playlist and a
                // service both exist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, names the shared cache file and merges this screen's own cache file into it. It
     * then starts a CacheSyncTask so each row's cache and play state matches the files and the
     * player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Both services return the same binder type, whose serviceRef yields the service
            // instance.
            cacheService = (AudioCacheService) ((AudioBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio480625_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio480625.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * SEQUENTIAL resets the icon and tints it with inactiveColor. SHUFFLE keeps the current image
     * and tints it with accentColor. Any other value resets the icon, tints it inactive and
     * returns before the shared tint below.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode shuffleMode) {
        int color;
        ImageButton shuffleIcon=(ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));color=inactiveColor; break;
                case SHUFFLE: color=accentColor; break;
                default: shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the repeat icon in accentColor. The colorPrimary filter set for ALL_TRACKS is
     * followed by the accent filter after the switch, which is the one left on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon;
        int color;
        repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color =accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color =accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, and updates the
     * indicator. It stores the mode name under "PLAYLIST_MODE" with a synchronous commit and shows
     * the toast when one is given; menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String toastMessage) {
        Playlist currentPlaylist;
        SharedPreferences prefs;
        if (playlist != null) {
            playlist.playbackMode = mode;
            // Turning shuffle on reshuffles the activity's list at once; switching to SEQUENTIAL
            // only changes the mode field here.
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                boolean newList;
                // The service's list is shuffled only when hasSameOrder says its order differs
                // from ours. When the activity adopted the service's instance, both fields are one
                // object already shuffled above, so it is not shuffled a second time.
                if (playlist != null) {
                    newList = !currentPlaylist.hasSameOrder(playlist);
                } else {
                    newList = true;
                }
                if (newList) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist and refreshes the
     * indicator. It stores the name under "REPEAT_MODE" and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences prefs;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) &&(toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * When both buttons are found, exactly one is visible: pause only while the service is playing
     * and its playlist is ours, play otherwise. Playback of another screen's list therefore shows
     * the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean valid;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            valid = true;
        } else {
            valid = false;
        }
        // Buttons are looked up lazily, so the method still finds them when the cached fields are
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (valid) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (valid) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is separate from the
     * getPreferences file that savePlaylistState and refreshList use for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.bradador.ozuna.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * private preferences; refreshList reads "listIndex" back to scroll there.
     */
    private void savePlaylistState() {
        int topPosition;
        SharedPreferences prefs;
        if (layoutManager != null) {
            topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown (for
            // example an empty list), which is saved as 0.
            if (topPosition == -1) {
                topPosition = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentPosition;
                        currentPosition = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentPosition);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none was saved. Enum.valueOf returns a
     * constant or throws, so the fallbacks (the playlist, then the service, then OFF) run only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode: the stored name, or SEQUENTIAL when nothing was saved. The
     * playlist, service and SEQUENTIAL fallbacks run only when getPrefs returns null.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.PlaybackMode shuffleMode = null;
        prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaybackMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaybackMode();
                } else {
                    shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist matches the
     * service's playlist. Broadcast handling and the play/pause and seek controls use it to ignore
     * playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean valid = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                valid = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return valid;
    }

    /**
     * Before API 23 (M), apps may write system settings without a runtime grant, so true is
     * returned. From M on, the user must allow it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A phone type of PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means no telephony; a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            } else {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Swaps the refresh item's action view for an indeterminate ProgressBar. When the menu has not
     * been created yet, the request is remembered in progressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean start = true;
        if (refreshMenuItem != null) {
            start = false;
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }
        progressWhenReady = start;
    }

    /**
     * Restores the plain refresh icon and drops any remembered spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a service or a playlist, nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign playlist before calling, so this compares the service's list with
                // the new one. When matches reports them equal, only the state is copied and the
                // list is handed over unchanged.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other playlist, so it keeps its own list and
                        // this one is not attached.
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused when it still points at the item being played.
                    // When it is -1 or points elsewhere, the playing item is looked up in the new
                    // list by item, then by uri. For example, an index of 3 whose item is the
                    // playing one keeps 3. A playing item not found gives -1, which isValidIndex
                    // rejects, so the new list keeps its own index.
                    if ((playlistIndex == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            playlistIndex = newPlaylist.indexOf(oldItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's player state so its rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Listens to the playback service's local broadcasts and mirrors them in the controls; every
     * broadcast is ignored while the service is playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!isPlayingCurrentPlaylist()) {
                    return;
                }
                if ("com.bradador.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlayerState constant; valueOf throws on any
                    // other string.
                    String stateName = intent.getStringExtra("com.bradador.ozuna.extra.STATE");
                    intent.getIntExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the now-playing text and the pause button, stops any
                        // pause blink, and rewinds the seek bar and time to 0:00 for the new
                        // track.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped rewinds and shows play. The title is cleared unless it already
                        // reads no_track, so "no track" stays while any track title is wiped.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null)
                                    && (!statusText
                                    .equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the duration and starts the once-a-second
                            // progress poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows play and starts blinking the elapsed time.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the highlighted row matches the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.bradador.ozuna.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                            if (seekBar != null) {
                                // The position serves as both the seek bar progress and the
                                // formatted elapsed time, so it uses the same unit as getDuration,
                                // which sets the bar's maximum.
                                int newPosition=intent.getIntExtra("com.bradador.ozuna.extra.SEEK_POSITION", 0);
                                seekBar.setProgress(newPosition);
                                String positionString=TimeFormat.format(newPosition);
                                setCurrentTimeText(positionString);
                            }
                } else if ("com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bradador.ozuna.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to no_track. Otherwise, while the service is
                    // stopped and the title is not no_track, the text is blanked, matching the
                    // Stopped case above.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getState() == PlayerState.Stopped)) {
                            if ((statusText != null)
                                    && (!statusText
                                    .equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.bradador.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bradador.ozuna.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.bradador.ozuna.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, restore the user's shuffle and repeat modes on it, attach it to the
     * service and refresh the list. LOADED also saves the file and refreshes the seek bar and
     * blink; EXPANDED hides the spinner. NOT_LOADED falls back to expanding from the resource
     * arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // wasPlaying starts true and becomes false when there is no service or the
                    // service holds a different playlist; a service with no playlist leaves it
                    // true.
                    boolean wasPlaying = true;
                    if (audioService == null) {
                        wasPlaying = false;
                    } else {
                        Playlist servicePlaylist=audioService.getPlaylist();
                        if ((servicePlaylist != null) && (!servicePlaylist.isSamePlaylist(playlist))) {
                            wasPlaying = false;
                        }
                    }
                    // Modes are read from preferences before the swap because the loaded playlist
                    // carries its own modes, which would otherwise override the user's choice.
                    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                    Playlist.PlaybackMode oldShuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio480625_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = oldRepeatMode;
                        playlist.playbackMode = oldShuffleMode;
                        attachPlaylistToService(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        // The adopted playlist is written back through the manager's SAVE action.
                        savePlaylistFile();
                        // When the service held this playlist (or none), it is handed the new
                        // object again and its retry count is reset; wasPlaying being true
                        // guarantees audioService is non-null here.
                        if (wasPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                        updateSeekBar();
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                if (audioService.getState() == PlayerState.Paused) {
                                    if (blinker != null) {
                                        blinker.start();
                                    }
                                }
                            }
                        }
                    }
                } else if ("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable was loaded, so the playlist is rebuilt from the resource
                    // arrays.
                    requestPlaylistExpand();
                } else if ("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean wasPlaying = true;
                    if (audioService == null) {
                        wasPlaying = false;
                    } else {
                        Playlist servicePlaylist=audioService.getPlaylist();
                        if ((servicePlaylist != null) && (!servicePlaylist.isSamePlaylist(playlist))) {
                            wasPlaying = false;
                        }
                    }
                    Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                    Playlist.PlaybackMode oldShuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio480625_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = oldRepeatMode;
                        playlist.playbackMode = oldShuffleMode;
                        attachPlaylistToService(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (wasPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    hideRefreshItem();
                } else if ("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by removing the spinner the expansion started.
                    String error = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS");
                    if (error != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(error);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
            }
    }

    /**
     * Sets up the controls and the list, restores saved fields and reads the autoplay extra. It
     * then chooses the playlist source: a manager load for expandable playlists, a locally built
     * list otherwise, or nothing when the manager is already loading. Volume keys, the content ad,
     * the rotation and the control tints are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio480625_activity_title);
        // The stub inflates the music_controls layout; setInflatedId(View.NO_ID) keeps the id from
        // the inflated layout instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View playControlsView = stub.inflate();
            if (playControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // This activity handles clicks for play, pause, previous, next and both indicators through
        // onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme colour has been looked up yet.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }
        showingInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState; a restored
            // gettingTrackItem means a fetch was in progress when the activity was destroyed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent=getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load is already running, the resource arrays decide the source: expandable
        // playlists are loaded by the manager, and others are built at once.
        if (!Audio480625_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480625_track_types, R.array.Audio480625_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // A shown or pending info dialog asks for age 0; otherwise the one-day limit
                // (86,400,000 ms) applies.
                if (showingTrackInfo||showingInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // isSamePlaylist uses this fixed id to recognize the playlist in the service, and
                // requestPlaylistExpand builds with the same id.
                builder.id = "Audio480625/playlist_911556_798737_480625";
                builder = builder.addTracks(this, R.array.Audio480625_track_files, R.array.Audio480625_track_titles, R.array.Audio480625_track_descriptions, R.array.Audio480625_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // A locally built list is shown at once; no manager broadcast will follow.
                playlist=builder.build();
                refreshList();
            }
        } else {
            // A load is already under way, for example after rotation. On a fresh start the
            // expandable flags are recomputed; on recreation the restored values stand.
            if (savedInstanceState==null) {
                needRefresh=Playlist.isExpandable(this, R.array.Audio480625_track_types, R.array.Audio480625_track_files);
                playlistExpandable=needRefresh;
            }
            // A running expansion shows the spinner, which onCreateOptionsMenu replays if the menu
            // is not ready.
            if (Audio480625_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public  void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the list position as the item id, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        AudioItem file;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            file = playlist.getItem(position);
            if (file != null) {
                menu.setHeaderTitle(file.title);
                menu.add(CONTEXT_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && hasTelephony()) {
                menu.add(CONTEXT_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_ITEM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ITEM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position that populateContextMenu stored.
        int position = item.getItemId();
        Intent inputIntent = null;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog then starts
                // the actual fetch.
                case CONTEXT_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            gettingTrackItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_ITEM_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants: writing system settings, then storage.
                        // When settings cannot be written, the user is sent to grant that first,
                        // and onActivityResult resumes with requestSetSound.
                        if (canWriteSettings()) {
                            requestSetSound(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                        }
                        // A set-sound choice returns true here even though the work continues
                        // asynchronously.
                        return true;
                    }
                    break;
                case CONTEXT_ITEM_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_ITEM_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_ITEM_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // getListeningToText wraps its text in the listening_to format;
                                // the app name is used when the built text is empty.
                                String shareText = getListeningToText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                }
                                inputIntent = new Intent(Intent.ACTION_SEND);
                                inputIntent.setType("text/plain");
                                inputIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (inputIntent != null) {
                            startActivity(inputIntent);
                            return true;
                        }
                    }
                    break;
                // Download for later autoplay. It builds a PLAY intent for the playback service
                // naming the track index, the playlist id, the manager's action prefix, the title,
                // and a PendingIntent that reloads the playlist file. That intent is wrapped in a
                // PendingIntent and given to the cache service to use when the download completes.
                case CONTEXT_ITEM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(position);
                        if (dlItem != null) {
                            if (dlItem.isCacheable()) {
                                if (!dlItem.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator.next(). PendingIntents whose intents differ only
                                    // in extras and share a request code are treated as the same
                                    // one, which would reuse the existing extras.
                                    int requestCode = IdGenerator.next();
                                    Playlist playlistRef = playlist;
                                    String title = dlItem.title;
                                    Intent downloadedIntent = new Intent("com.bradador.ozuna.audio.action.PLAY", null, this, AudioService.class);
                                    downloadedIntent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", position);
                                    downloadedIntent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                                    if (playlistRef != null) {
                                        downloadedIntent.putExtra("com.bradador.ozuna.extra.PLAYLIST_ID", playlistRef.id);
                                    }
                                    downloadedIntent.putExtra("com.bradador.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio480625_PlaylistManager.getActionPrefix());
                                    if ((title != null) && (!title.isEmpty())) {
                                        downloadedIntent.putExtra("com.bradador.ozuna.extra.TITLE", title);
                                    }
                                    Intent playlistLoadIntent = Audio480625_PlaylistManager.createLoadIntent(this, "Audio480625_playlist.json");
                                    downloadedIntent.putExtra("com.bradador.ozuna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, downloadedIntent, 0);
                                    if (autoplayIntent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes out as a DOWNLOAD intent with AUTOPLAY
                                        // set, which starts the service if needed.
                                        if (cacheService != null) {
                                            cacheService.download(dlItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                    "com.bradador.ozuna.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra(
                                                    "com.bradador.ozuna.extra.FROM_URI",
                                                    dlItem.uri);
                                            downloadIntent.putExtra(
                                                    "com.bradador.ozuna.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.bradador.ozuna.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        ).show();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Plain caching: the same checks as the download case but no autoplay intent, so
                // the file is only stored.
                case CONTEXT_ITEM_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(position);
                        if (dlItem != null) {
                            if (dlItem.isCacheable()) {
                                if (!dlItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(dlItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.bradador.ozuna.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.bradador.ozuna.extra.FROM_URI",
                                                dlItem.uri);
                                        downloadIntent.putExtra(
                                                "com.bradador.ozuna.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it, the case falls through to
                // the final true.
                case CONTEXT_ITEM_CANCEL_CACHE:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem cancelItem = playlist.getItem(position);
                            if (cancelItem != null) {
                                cacheService.cancelDownload(cancelItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Both play entries start the track at once through playTrack.
                case CONTEXT_ITEM_PLAY_FILE:
                case CONTEXT_ITEM_PLAY_FILE_OFFLINE:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause acts only when the service is playing this playlist and the chosen row is
                // its current track; otherwise the entry does nothing.
                case CONTEXT_ITEM_PAUSE_FILE_OFFLINE:
                    if (audioService != null) {
                        boolean matchesPosition = false;
                        if (playlist != null) {
                            Playlist servicePlaylist=audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    matchesPosition = true;
                                }
                            }
                        }
                        if (matchesPosition) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // The pause and stop actions come from the service itself, so the
                            // intent names whatever actions it defines.
                            inputIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(inputIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_ITEM_STOP_FILE_OFFLINE:
                    if (audioService != null) {
                        boolean matchesPosition = false;
                        if (playlist != null) {
                            Playlist servicePlaylist=audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                if (playlist.isCurrentIndex(position)) {
                                    matchesPosition = true;
                                }
                            }
                        }
                        if (matchesPosition) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            inputIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(inputIntent);
                            return true;
                        }
                    }
                    break;
                // For the current track, the service seeks to 0 and the cache's saved progress is
                // zeroed. For any other row, only the saved progress is reset, which needs the
                // cache service. Rows are redrawn to show the reset.
                case CONTEXT_ITEM_RESET_PLAYBACK_OFFLINE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean shouldReset = false;
                        boolean matchesPosition = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                matchesPosition = true;
                            }
                        }
                        if (matchesPosition) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position),
                                        0
                                );
                            }
                            shouldReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(position),
                                    0
                            );
                            shouldReset = true;
                        }
                        if (shouldReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletion goes straight to a bound cache service, or else goes out as a DELETE
                // intent that starts it.
                case CONTEXT_ITEM_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem toDelete = playlist.getItem(position);
                        if (toDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(toDelete.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.bradador.ozuna.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.bradador.ozuna.extra.FROM_URI",
                                    toDelete.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                // Unknown groups go to the base class; known groups that did nothing fall through
                // to return true.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. Each step is
     * guarded so repeated starts do not double up, and onStop undoes each one. The seek bar is
     * refreshed at the end, though it stays disabled until the playback connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still connecting, since
        // serviceBound turns true only in onServiceConnected.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent playIntent = new Intent("com.bradador.ozuna.audio.action.START",null, this,AudioService.class);
                playIntent.putExtra(
                        "com.bradador.ozuna.extra.PLAYER_TYPE",
                        0);
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The download cache is bound too; cacheConnection names its files and syncs the rows.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.broadcast.STATE_CHANGED");
            filter.addAction("com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradador.ozuna.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradador.ozuna.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradador.ozuna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradador.ozuna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.ozuna.Audio480625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Re-finds the seek bar, then either shows the service's progress for our playlist or resets
     * the controls to an idle state. When the service is active, it sets the maximum to the
     * duration, shows times (0:00 for -1), refreshes a missing or no_track title, and starts the
     * once-a-second poll while playing. A listener turns user drags into seeks.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when it was never shown or reads no_track, so
                    // a status such as an error message is kept.
                    if ((this.titleView == null)
                            || (this.statusText == null)
                            || (this.statusText
                            .equals(getString(R.string.no_track)))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int newProgress = audioService.getCurrentPosition();
                    String newTime = "0:00";
                    if (newProgress != -1) {
                        this.seekBar.setProgress(newProgress);
                        newTime = TimeFormat.format(newProgress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(newTime);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        newTime = TimeFormat.format(duration);
                    } else {
                        newTime = "0:00";
                    }
                    setTotalTimeText(newTime);
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself while playing, so one post here starts
                        // the recurring poll.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                // Programmatic setProgress calls also reach this listener, with
                                // fromUser false; only drags seek.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        String newTime = TimeFormat
                                                .format(progress);
                                        setCurrentTimeText(newTime);
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist is playing or no service is bound, so the bar is disabled,
                // times show 0:00, the title reads no_track and rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView
                        .Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service for the elapsed position every 1000 ms and stops rescheduling itself as
     * soon as the service is not playing; updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newProgress = audioService.getCurrentPosition();
                    String newTime;
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        newTime = TimeFormat.format(newProgress);
                        setCurrentTimeText(newTime);
                    } else {
                        // A position of -1 is passed on; SeekBar clamps progress to 0..max, so the
                        // bar shows 0 while the label reads 0:00.
                        seekBar.setProgress(newProgress);
                        newTime = "0:00";
                        setCurrentTimeText(newTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist's current index to the position. If the adapter has an item there and a
     * service exists, it hands the playlist to the service and sends its play action with the
     * index. Without a service, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // When the connection was lost, the play intent is also used to bind again, and
                // onServiceConnected refreshes the controls; otherwise the seek bar is refreshed
                // at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled, and removed otherwise. The
     * refresh item is kept only for expandable playlists and shows the spinner if one was
     * requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the shuffle and repeat submenu entries that match
     * the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlaybackMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int itemId;
        MenuItem subMenuGroup;
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                subMenuGroup = subMenu.findItem(itemId);
                if (subMenuGroup != null) {
                    subMenuGroup.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId=R.id.repeat_mode_off;
                        break;
                }
                subMenuGroup = subMenu.findItem(itemId);
                if (subMenuGroup != null) {
                    subMenuGroup.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles cache records with the files on disk and with the player on a background thread,
     * reading the activity's playlist and services directly. With a playback service, it fixes
     * persisted and downloaded records, starts queued downloads when preloading is on, turns stale
     * playing or streaming marks into STOPPED, and writes the playing item's live state. Without
     * one, it only does the file checks. It returns whether any record changed, so onPostExecute
     * can redraw rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio480625 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // Both settings come from CachePrefs; when local caching is off, every cached or
                // downloaded record is treated as missing.
                boolean allowCache = CachePrefs.isLocalCachingEnabled();
                boolean cacheOnWifi = CachePrefs.isStreamPreloadingEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (playingThisPlaylist) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        // When another playlist plays, AudioItem.empty() takes the playing item's
                        // place for the isSameAs comparisons, and playingThisPlaylist keeps the
                        // live-state block below from running.
                        playingItem = AudioItem.empty();
                    }
                    int fileCount = playlist.size();
                    for (int i = 0; i < fileCount; i++) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item
                                    .isSameAs(playingItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem stateItem = cacheService.getCacheItem(
                                        uri);
                                // A record marked cached is unpersisted when caching is off, its
                                // local path is empty, or the file at getFilePath no longer
                                // exists.
                                if (stateItem.cached) {
                                    boolean deleteCache = false;
                                    if ((allowCache)
                                            && (cacheService != null)
                                            && (stateItem.localPath != null)
                                            && (stateItem.localPath
                                            .length() > 0)) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        if (!file.exists()) {
                                            deleteCache = true;
                                        }
                                    } else {
                                        deleteCache = true;
                                    }
                                    if (deleteCache) {
                                        cacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record is reset to NONE under the same
                                    // conditions, or marked persisted otherwise; changed is set in
                                    // both cases.
                                    if (stateItem.state == CacheState.DOWNLOADED) {
                                        boolean deleteCache = false;
                                        if ((allowCache)
                                                && (cacheService != null)
                                                && (stateItem.localPath != null)
                                                && (stateItem.localPath
                                                .length() > 0)) {
                                            File file = new File(cacheService.getFilePath(uri));
                                            if (!file.exists()) {
                                                deleteCache = true;
                                            }
                                        } else {
                                            deleteCache = true;
                                        }
                                        if (deleteCache) {
                                            cacheService.setStatus(uri, CacheState.NONE);
                                        } else {
                                            cacheService.setPersisted(uri, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheState state = stateItem.state;
                                // With preloading on, a QUEUED record whose item is cacheable and
                                // not a live stream is downloaded now.
                                if (cacheOnWifi
                                        && (state == CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type
                                                .isLiveStream()) {
                                            cacheService.downloadFile(
                                                    item.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // playing from this list is stale and becomes STOPPED.
                                    if ((state == CacheState.PLAYING)
                                            || (state == CacheState.STREAMING)) {
                                        boolean stopIt = true;
                                        if ((playingThisPlaylist)
                                                && (isPlayingItem)) {
                                            stopIt = false;
                                        }
                                        if (stopIt) {
                                            cacheService.setStatus(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            if (playingThisPlaylist) {
                                if (isPlayingItem) {
                                    CacheState playState = CacheState.NONE;
                                    boolean valid = true;
                                    // The playing item's record gets STREAMING or PLAYING while
                                    // the service plays, and PAUSED while paused; a service in
                                    // neither state leaves it untouched.
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            playState = CacheState.STREAMING;
                                        } else {
                                            playState = CacheState.PLAYING;
                                        }
                                    } else {
                                        if (audioService.isPaused()) {
                                            playState = CacheState.PAUSED;
                                        } else {
                                            valid = false;
                                        }
                                    }
                                    if (valid) {
                                        cacheService.setStatus(uri, playState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only the cached and downloaded records are checked
                    // against the files.
                    int fileCount = playlist.size();
                    for (int i=0; i < fileCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem stateItem = cacheService.getCacheItem(uri);
                                if (stateItem.cached) {
                                    boolean deleteCache=false;
                                    if ((allowCache)
                                            && (cacheService != null)
                                            && (stateItem.localPath != null)
                                            && (stateItem.localPath
                                            .length() > 0)) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        if (!file.exists()) {
                                            deleteCache = true;
                                        }
                                    } else {
                                        deleteCache = true;
                                    }
                                    if (deleteCache) {
                                        cacheService.setPersisted(uri, false);
                                    } else {
                                        // Consistent records skip the changed flag; for example, a
                                        // cached record whose file exists while caching is on is
                                        // left as is.
                                        continue;
                                    }
                                } else {
                                    if (stateItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean deleteCache = false;
                                    if ((allowCache)
                                            && (cacheService != null)
                                            && (stateItem.localPath != null)
                                            && (stateItem.localPath
                                            .length() > 0)) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        if (!file.exists()) {
                                            deleteCache = true;
                                        }
                                    } else {
                                        deleteCache=true;
                                    }
                                    if (deleteCache) {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    } else {
                                        cacheService.setPersisted(uri, true);
                                    }
                                }
                                // Reached only after setPersisted or setStatus was called for this
                                // item.
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built in doInBackground; rows are redrawn only when
            // something changed.
            Boolean changed=(Boolean)result;
            if (!this.isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Actions this screen handles return true. The shuffle entries do their work but leave handled
     * false, so they are also passed to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent playIntent;
        String shareText;
        Intent shareIntent;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackMode shuffleMode;
        AudioItem currentItem;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track, or shows a toast when there is none
                // (index -1).
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it after the
                // expanded playlist arrives.
                savePlaylistState();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only while a playlist exists.
                if (playlist != null) {
                    repeatMode=Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode=Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text when the service is active and the text is
            // not no_track, adding the item's address for web links. Otherwise it describes the
            // playlist's current item, and finally falls back to the app name.
            case R.id.share:
                shareText="";
                if ((audioService!=null)&&(audioService.isActive())) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle!=null) && (nowPlayingTitle.length()!=0)&&(nowPlayingTitle.equals(getString(R.string.no_track))==false)) {
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem!=null)&&(currentItem.isWebLink())) {
                        if (shareText.length()>0) {
                            shareText+=" ";
                        }
                        shareText+=currentItem.uri;
                    }
                } else {
                    // ListView.INVALID_POSITION is -1, the same value getCurrentIndex is compared
                    // with elsewhere for no current track.
                    if ((playlist!=null)&&(playlist.getCurrentIndex() != ListView.INVALID_POSITION)) {
                        currentItem = playlist.getCurrentItem();
                        shareText = getListeningToText(currentItem);
                    }
                }
                if (shareText.length()==0) {
                    shareText=getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is handing over state for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; the info dialog's scroll is taken from its live view so
     * recreation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver whether a parent can be reached for the "material" style.
        return this.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Resumes a set-sound request when the first result is a grant, taking the position from
     * permissionRequestArg. An empty result array, which the platform delivers when the request is
     * interrupted, sets nothing. The markers are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode=-1;
        permissionRequestArg=-1;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not used; the
     * permission is checked again, and a still-pending request continues to the storage step.
     * Without the grant, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode!=-1)&&(permissionRequestArg!=-1)) {
                    requestSetSound(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode=-1;
                permissionRequestArg=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With -1, the accent comes from the toolbar theme's primary colour; any other value becomes
     * the accent as given. The inactive colour is the theme's secondary colour, with the accent
     * passed along, and both tint the controls. If the theme attribute does not resolve, the
     * colours keep their earlier values.
     */
    private void applyThemeColors(int backTint) {
        if (backTint==-1) {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                backTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                accentColor=backTint;
            }
        } else {
            accentColor=backTint;
        }
        inactiveColor=accentColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor=ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again when the base activity's delayed ad load fires.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters the receivers. It also forgets the
     * cached views and removes the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio480625_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind that was issued but has not connected yet. unbindService
        // throws IllegalArgumentException for a connection that was never bound, so the flags
        // guard the call.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A toolbar colour of -1 means none was found, so the controls keep their background; the text
     * colour, -1 included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs for expandable playlists only. An EXPANDED status requests a new expansion, a SAVED
     * status loads the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio480625_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(1000 * 60 * 60 * 24);
                }
            }
        }
    }

    /**
     * Parks the request in the markers and asks for confirmation before opening the system screen
     * where the user allows this package to write settings. The result returns to onActivityResult
     * with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode=type;
        permissionRequestArg=position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradador.ozuna"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode=-1;
                        permissionRequestArg=-1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode=-1;
                permissionRequestArg=-1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code; the cancel
     * listener handles back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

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
     * statusText keeps the last title, which other methods compare with no_track before
     * overwriting or clearing it.
     */
    private void setTrackTitle(String title) {
        statusText= title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is cached on first use; stopBlinking relies on this field, so the blink can be
     * stopped only after the label has been looked up once.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 when there is no playlist, with player
            // type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the list's cursor moves and rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, passing this activity for its three listener arguments, or
     * points the existing one at the current playlist; then it scrolls to the saved row. With a
     * playlist and a service, it also runs pending autoplay. A track starts only when the service
     * is stopped, or is paused on another playlist. Without a service, the pending autoplay is
     * kept for onServiceConnected.
     */
    private void refreshList() {
        AudioListAdapter adapter;
        int listIndex;
        SharedPreferences prefs;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480625);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        listIndex = 0;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean changeSong = false;
                if (audioService.isStopped()) {
                    changeSong=true;
                } else if (audioService.isPaused()) {
                    boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!playingSame) {
                        changeSong = true;
                    }
                }
                if (changeSong) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when the service was busy, so it cannot
                // interrupt later playback.
                autoPlayTrack=-1;
            } else if (autoPlayPending) {
                boolean changeSong = false;
                if (audioService.isStopped()) {
                    changeSong=true;
                } else if (audioService.isPaused()) {
                    boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!playingSame) {
                        changeSong = true;
                    }
                }
                if (changeSong) {
                    playTrack(0);
                }
            } else {
                // No autoplay is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so the
     * service finds it when it handles the action.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.bradador.ozuna.Audio480625.PlaylistManager.action.SAVE",
                null, this, Audio480625_PlaylistManager.class);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480625_playlist.json");
        Audio480625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id and modes. It then asks
     * the manager to expand the four track resource arrays and save the result to the playlist
     * file. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which hide the spinner
     * shown here.
     */
    private void requestPlaylistExpand() {
        Intent inputIntent = new Intent("com.bradador.ozuna.Audio480625.PlaylistManager.action.EXPAND", null,getApplicationContext(), Audio480625_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio480625/playlist_911556_798737_480625";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio480625_PlaylistManager.setCurrentPlaylist(builder.build());
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480625_track_files);
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480625_track_titles);
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480625_track_descriptions);
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480625_track_types);
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480625_playlist.json");
        inputIntent.putExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(inputIntent);
        showRefreshItem();
    }

    /**
     * Acts only once the time label is known, and forces it visible so a blink stopped mid-cycle
     * does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and its OK and cancel handlers clear
     * showingTrackInfo. The progress dialog's cancel stops a running fetch and removes the dialog,
     * so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder
                        .setTitle(R.string.Audio480625_activity_title)
                        .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, it fills five sections from the trackInfo
     * fields, hiding the heading, line and text of each empty one. For the progress dialog, it
     * starts the fetch suited to the pending item: metadata for live streams, asset info for
     * packaged files, and stream info for other addresses.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem currentItem;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            if ((trackInfoTitle==null)||(trackInfoTitle.length()==0)) {
                                title.setText(getString(R.string.track_has_no_title));
                            } else {
                                title.setText(trackInfoTitle);
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist!=null)&&(trackInfoArtist.length()>0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum!=null)&&(trackInfoAlbum.length()>0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear!=null)&&(trackInfoYear.length()>0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast!=null)&&(trackInfoShoutcast.length()>0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription!=null)&&(trackInfoDescription.length()>0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // scrollTo is posted so it runs after the dialog has laid out the
                                // new text; before layout, the content has no height to scroll to.
                                final ScrollView scroll = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(0,
                                                    trackInfoScrollY);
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // gettingTrackItem is set before showDialog, so null here means nothing was
                // requested or the fetch already finished.
                currentItem = gettingTrackItem;
                if (currentItem!=null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {
                            gettingTrackItem=currentItem;
                            // The callback receives the activity and the item, which is how the
                            // result reaches showTrackInfo.
                            trackInfoTask = new MetadataTask(new Audio480625_MetadataCallback(this, currentItem));
                            trackInfoTask.execute(new String[] { currentItem.uri });
                        } else {
                            // An address equal to lastBadHtml is not fetched again; the dialog
                            // shows the item with empty metadata.
                            showTrackInfo(currentItem, IcecastMetadata
                                    .empty());
                        }
                    } else {
                        gettingTrackItem=currentItem;
                        if (currentItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(new Audio480625_TrackInfoCallback(this, currentItem));
                            try {
                                String fileName = currentItem.uri;
                                // Assets are opened under the playlist folder when it is
                                // non-empty: folder "music" and uri "a.mp3" give "music/a.mp3",
                                // while a null or empty folder gives "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null) {
                                    if ("".equals(folder) == false) {
                                        fileName = folder + "/" + fileName;
                                    }
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which leads to the fallback below.
                                trackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // The item's own title and description are shown.
                                if (handler != null) {
                                    handler.post(new Audio480625_ShowTrackInfoTask(this, currentItem));
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(new Audio480625_TrackInfoCallback(this, currentItem));
                            trackInfoTask.execute(new String[] { currentItem.uri });
                        }
                    }
                } else {
                    // Nothing is pending, so there is no info to get.
                    if (handler != null) {
                        handler.post(new Audio480625_ShowTrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Ends the pending fetch, then, on the UI thread, removes the progress dialog, fills the info
     * fields and shows a freshly built info dialog. With stream metadata, the title gains the
     * stream title after a blank line, and a status block lists online state, listeners, peak,
     * maximum and bitrate. Without it, only the item title is used. Artist, album and year are
     * cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem currentItem, final IcecastMetadata metadata) {
        onTrackInfoProgressDone();
        if (handler!= null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // Metadata that is the IcecastMetadata.empty() instance is treated like null.
                    if ((metadata!=null)&&(metadata != IcecastMetadata.empty())) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = currentItem.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = currentItem.title;
                        }
                        String shoutcast = "";
                        int statusResourceId;
                        // A non-zero status counts as online, zero as offline.
                        if (metadata.status != 0) {
                            statusResourceId = R.string.metadata_status_online;
                        } else {
                            statusResourceId = R.string.metadata_status_offline;
                        }
                        String statusString = getString(statusResourceId);
                        shoutcast += statusString + newLine;
                        String listenersString = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += listenersString + newLine;
                        String peakListenersString = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += peakListenersString + newLine;
                        String maxListenersString = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += maxListenersString + newLine;
                        String bitrateString = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast += bitrateString;
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    onTrackInfoFieldsSet();
                    showingTrackInfo = true;
                    onShowingTrackInfo();
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /** Ends the fetch: nothing is pending any more. */
    void onTrackInfoProgressDone() {
        gettingTrackItem=null;
        trackInfoTask=null;
    }

    /** New info opens at its top. */
    void onTrackInfoFieldsSet() {
        trackInfoScrollY = 0;
    }

    /** Drops an earlier info dialog, so the one about to show is built for the new track. */
    void onShowingTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and current track in preferences before the activity
        // leaves the foreground.
        savePlaylistState();
        retainingInstance=false;
    }
}
