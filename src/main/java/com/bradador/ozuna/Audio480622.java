/*
 * Presents one playlist of audio tracks with transport controls, a seek bar and per-track context
 * actions, while playback itself runs in a bound AudioService and downloads in a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when it is
 * expandable, it comes from a playlist manager service that loads, expands and saves it and
 * answers through local broadcasts caught by the inner receivers. onCreate builds or requests the
 * playlist, and onStart binds both services and registers the receivers. playbackConnection then
 * reconciles the local playlist with the one the service holds, and onStop saves, unbinds and
 * unregisters. The playlist and audioService fields are the state the handlers share, shuffle and
 * repeat choices persist in a named preferences file, and setting a track as a ringtone,
 * notification or alarm sound chains a settings-write check, a storage permission request and a
 * service call, carrying the pending choice in two fields.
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

/**
 * Serves as click listener for its own control buttons and as item-click and context-menu listener
 * for the list rows, which is why refreshPlaylistView passes this activity to AudioListAdapter
 * three times.
 */
public class Audio480622 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it whether the parent under the key "material" can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Last toolbar background handed to onToolbarSwatchReady, reused as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop, so it only hears results that arrive while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradador.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradador.ozuna.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests this activity
     * sends, and is the only place where a loaded or expanded playlist replaces the playlist
     * field.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistToPlay;
                // Decided before playlist is replaced below, because it compares the service's
                // list with the old local one. It is true when a service is bound and either holds
                // no playlist or holds this same playlist; a service already playing some other
                // list gives false, so that list is not taken over.
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistToPlay = false;
                } else {
                    playlistToPlay = true;
                }
                // The shuffle and repeat choices are read from preferences first and written onto
                // the loaded playlist, so the stored user choice wins over whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio480622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Playlist was loaded
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // The service is synced before the list view is refreshed, so any current
                    // index it sets on the new playlist is already in place when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, which first
                    // publishes it as the manager's current playlist.
                    savePlaylist();
                    if(playlistToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // refresh UI
                    updatePlayerUi();

                    // The UI refresh above redraws the time text, so if the service is paused on
                    // this playlist the blinking is started again.
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) blinker.start();
                    }
                }
            } else if ("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is built from the resource arrays
                // instead; expandPlaylist also shows the refresh spinner, which the EXPANDED or
                // ERROR answer later hides.
                expandPlaylist();
            } else if ("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the PLAYLIST_LOADED branch, but without a save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistToPlay;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistToPlay = false;
                } else {
                    playlistToPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio480622_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    // playlist was expanded
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playlistToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner does not stay up after an
                // expand answer.
                hideRefreshProgress();
            }

            else if ("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other name, so the manager must send an exact
                // name. Only an expand failure changes the UI, by removing the spinner; save and
                // load failures leave it as it is.
                String statusText = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the service's state, now-playing text, position, track and error
     * broadcasts, and updates the transport controls and title from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no service bound isPlayingCurrentPlaylist is false, so every broadcast is
            // dropped until playbackConnection connects.
            if (!isPlayingCurrentPlaylist()) {
                // ignore broadcasts that aren't for the currently playing
                // playlist
                return;
            }
            if ("com.bradador.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.bradador.ozuna.extra.STATE");
                int playerType = intent.getIntExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; Enum.valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException when it
                // names no constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While preparing, the pause button is already shown and the position is reset
                    // to 0:00, so the previous track's progress does not linger.
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so a stopped player keeps the no-track message but drops
                        // an old track name.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows show per-track play state, so every state change redraws the list;
                // recyclerView is assumed set, since onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradador.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updatePlayerUi sets from getDuration, and the same value is formatted for
                    // the time text.
                    int seekPosition = intent.getIntExtra("com.bradador.ozuna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if("com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bradador.ozuna.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text while the
                // service is stopped becomes an empty title if the title currently shows an old
                // track name, and is shown as sent if the title shows the no-track string or
                // nothing.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.bradador.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bradador.ozuna.broadcast.ERROR".equals(action)) {
                // A service error takes the title slot; without a message the title is left as it
                // was.
                String errorText = intent.getStringExtra("com.bradador.ozuna.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void setContentView() {
        // Content is the audio_main layout; onCreate then inflates the music_controls stub inside
        // it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared resolver under the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Every control wired in onCreate routes here and is told apart by view id; a null view is
        // ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play works only once the service is bound. The local playlist is handed over,
                // the retry counter is reset, and the play intent carries the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // explicitly start the service (in case it was stopped) and provide start id
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop are sent as start intents to the service's own class; without a
                // bound service the click does nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist it is asked to step back; otherwise only
                // the local cursor moves and the rows are redrawn, so the highlighted track
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)  adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Mirrors the previous-button logic, advancing the local cursor with MANUAL as the
                // advance reason when the service is not playing this list.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)  adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with its matching toast text.
                Playlist.PlaybackMode mode = getShuffleMode();
                String msg;
                if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                    msg =  getString(R.string.audio_shuffle_is_on);
                    mode = Playlist.PlaybackMode.SHUFFLE;
                } else {
                    msg =  getString(R.string.audio_shuffle_is_off);
                    mode = Playlist.PlaybackMode.SEQUENTIAL;
                }
                setShuffleMode(mode, msg);
            } else if (id == R.id.indicator_repeat) {
                String msg;
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value returns
                // without changing or saving anything.
                switch (mode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        break;
                    default:
                        return;
                }
                setRepeatMode(mode, msg);
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated toggles replace the text of the
     * shown toast instead of queueing several; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) toast = Toast.makeText(Audio480622.this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows a confirmation dialog using the same listener for both buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The shared click listener tells the buttons apart by its whichButton argument, and the
        // separate cancel listener covers dismissal by back or outside touch, where neither button
        // fires.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code of the sound being set while a permission step is pending: 1 ringtone, 2
     * notification, 3 alarm, -1 none. It carries the choice across the asynchronous dialogs and
     * system screens between the context-menu choice and setItemAsSound.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Maps the storage request codes back to sound types. An empty grantResults, as when the
        // request is interrupted, counts as denied. Both pending fields are cleared afterwards on
        // every path, including codes handed to the base class.
        switch(requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the choice, then takes one of three paths: a rationale dialog whose OK button asks
     * for WRITE_EXTERNAL_STORAGE, a direct request, or, when the permission is already held,
     * setting the sound at once. The first two finish later in onRequestPermissionsResult under
     * the same request code.
     */
    private void requestStorageAndSetSound(int requestCode, int itemIndex) {
        // See if we have storage write permission
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowRequestPermissionRationale) {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with the stored permissionRequestCode, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio480622.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending choice so no later
                                // result can act on it.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: act right away. A code other than 1, 2 or 3 matches no case
            // and does nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case 1: {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Proceeds only with mounted external storage, a playlist, a valid index and a track that is
     * not a live stream; it then hands the item, the playlist folder and the sound type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver. Each failed check
     * shows a toast instead.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, which are the only types the callers here pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if(item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else {
                    // Don't set ringtone if device has no phone subsystem
                    if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // Reached for notification and alarm sounds on any device, and for
                        // ringtones only where hasPhone is true; a ringtone on a device without a
                        // phone ends in the toast below.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradador.ozuna.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bradador.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bradador.ozuna.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the playlist data.
     *
     * @param ageInMilliseconds maximum age of the playlist to load
     */
    private void loadPlaylist(long ageInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; savePlaylist and expandPlaylist use the same file name.
        Intent intent = new Intent("com.bradador.ozuna.Audio480622.PlaylistManager.action.LOAD", null, this, Audio480622_PlaylistManager.class);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480622_playlist.json");
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers through it, and before onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Audio480622_activity_title);
        // The transport controls live in a stub; with NO_ID as the inflated id the inflated root
        // keeps the id from its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change; the other buttons only need the click listener.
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several handlers, so the layout must contain
        // this view. Fixed size tells RecyclerView that its own size does not depend on the
        // adapter contents.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as not yet resolved; once set it is kept.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A saved pendingTrack means a track-info fetch
        // was under way, which counts as restoring the info dialog even if it was not yet showing.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Track to play once the playlist and service are ready, -1 for none;
            // refreshPlaylistView or onServiceConnected consumes it, whichever finds both present
            // first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file with a maximum age of 86,400,000 ms, which is 24 hours, or 0 while the info
        // dialog is showing or being restored. A playlist that is not expandable is built here
        // synchronously from the resource arrays with the stored shuffle and repeat modes.
        if(!Audio480622_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480622_track_types, R.array.Audio480622_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if(!showingTrackInfo && !restoringTrackInfo) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio480622/playlist_911556_798737_480622";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio480622_track_files, R.array.Audio480622_track_titles, R.array.Audio480622_track_descriptions, R.array.Audio480622_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playbackMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: only a fresh start recomputes whether the list is
            // expandable, and if the manager is expanding, the refresh spinner is requested so it
            // appears once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480622_track_types, R.array.Audio480622_track_files);
                needRefreshAction = playlistExpandable;
            }   // otherwise needRefreshAction is already saved
            if (Audio480622_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets up the list adapter for the current playlist and starts any pending playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call only; later calls keep the existing adapter and
        // just swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480622));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored under listIndex by savePlaybackState, or to the top when
        // none was stored.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Nothing happens until both a playlist and a bound service exist. Since && binds tighter
        // than ||, the test reads stopped, or paused on a different playlist, so a playing service
        // or one paused on this list is never interrupted. For example, autoPlayTrack 2 with the
        // service paused on another list plays track 2 here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so a launch request is acted on at most once.
                autoPlayTrack = -1;
            } else {
                // Without an auto-play track, only a pending start request plays track 0, under
                // the same stopped-or-paused-elsewhere test.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is, plus the playlist's
     * player state and current index, in this activity's own preferences. Nothing is stored
     * without a layout manager; commit writes synchronously.
     */
    private void savePlaybackState() {
        int firstItem = 0;
        if(layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file rather than getPreferences, so the shuffle and repeat modes kept here are
     * shared with any other code opening the same name.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.bradador.ozuna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist, service and SEQUENTIAL
     * fallbacks below are reached only if getPreferences2 returns null.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode mode = null;
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            mode = Playlist.PlaybackMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the playlist shuffle mode.
     *
     * @param mode playlist shuffle mode
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String toastMessage) {
        // The local list is reshuffled each time shuffle is turned on; turning it off only changes
        // the mode flag.
        if(playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            // The service's list is reshuffled only when its order differs from the local one or
            // there is no local list, so a service list already in the local order is left as it
            // is and both keep one order.
            if (mode == Playlist.PlaybackMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // save setting
        SharedPreferences sharedPreferences = getPreferences2();
        // Persisted so getShuffleMode returns it after restarts and to any other code reading the
        // same preferences file.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the playlist repeat mode.
     *
     * @param mode playlist repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter and the local list by field, so both carry
        // it whether or not they share one playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * -1 takes the primary color from the toolbar theme; if that theme attribute is missing,
     * primaryColor keeps its previous value. The secondary color falls back to the primary one.
     * Transport buttons and the title and time texts get the primary color, the shuffle and repeat
     * indicators the secondary.
     */
    private void applyThemeColors(int color) {
        // indicators
        if(color == -1) {
            int attribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                    primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attribute));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(attribute != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, attribute), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if(statusView != null) {
            statusView.setTextColor(primaryColor);
        }
        statusView = (TextView)findViewById(R.id.time_current);
        if(statusView != null) {
            statusView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        statusView = (TextView)findViewById(R.id.time_total);
        if(statusView != null) {
            statusView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        // -1 means no background color was found, leaving the controls' background unchanged; the
        // primary color is applied in either case, and -1 there again means use the theme.
        if(bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Managed dialogs: id 2 is the track info box and id 3 the progress box shown while info is
     * fetched; onPrepareDialog fills the first and starts the fetch for the second each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Context ctx = Audio480622.this;
        Dialog dialog;
        switch (id) {
            case 2:
            {
                final LayoutInflater factory = LayoutInflater.from(ctx);
                // Kept in a field so onPrepareDialog can fill the fields and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio480622.this)
                        .setTitle(R.string.Audio480622_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later save records
                            // the dialog as closed.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3:
            {
                dialog = new ProgressDialog(Audio480622.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch with interruption and drops it;
                        // removeDialog forces a fresh progress dialog next time.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
            {
                // Fills only when the dialog is meant to be showing and its view exists. The title
                // always appears, with a fallback text; each other section's heading, line and
                // text are shown together when its value is non-empty and hidden together
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null) {
                            titleView.setText(trackInfoArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null) {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null) {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null) {
                            titleView.setText(trackInfoShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if (titleView != null) {
                            titleView.setText(trackInfoDescription);
                            titleView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() // This runnable waits until controls are drawn.
                                {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                AudioItem item = pendingTrack;   // from user input
                if(item != null) {
                    // Starts the fetch that later replaces this progress dialog. A live stream is
                    // queried for metadata only when its uri differs from lastBadHtml, otherwise
                    // empty metadata is shown at once; other tracks use an asset info task for
                    // packaged assets and a stream info task for everything else.
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        if (hasChangedHtml(item.uri)) {
                            pendingTrack = item;
                            MetadataTask task = new MetadataTask(new Audio480622_MetadataCallback(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, IcecastMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Audio480622_TrackInfoCallback(this, item));
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String assetFilePath;
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "tracks" with uri "a.mp3" opens "tracks/a.mp3",
                                // while a null or empty folder opens "a.mp3" directly.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilePath = folder + "/" + uri;
                                } else {
                                    assetFilePath = uri;
                                }
                                task.execute(getAssets().openFd(assetFilePath));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                // This is posted rather than called directly, so dialog 3 is
                                // removed only after the preparation in progress has returned.
                                // The track's own title and description are shown.
                                if (handler != null) {
                                    handler.post(new Audio480622_ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Audio480622_TrackInfoCallback(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // There is no pending track, for example after a cancel, so the progress
                    // dialog is dropped with word that there is no info.
                    if (handler != null) {
                        handler.post(new Audio480622_ShowTrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, IcecastMetadata metadata) {
        String shoutcastInfo;
        // The empty metadata is a shared instance compared by identity. With real metadata and a
        // non-empty stream title, the title becomes the track title, a blank line, then the stream
        // title; a non-zero status reads as online, and the five status lines are joined with the
        // system line separator.
        if (metadata != null && metadata != IcecastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are cleared so values from a previously shown track do not
        // appear; onPrepareDialog hides the empty sections.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the waiting dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        // Clears the pending task first, so cancelling the progress dialog after this point finds
        // nothing to stop.
        onTrackInfoProgressDone();
        if (handler != null) {
            // Posted because this can be called from inside onPrepareDialog for dialog 3, which
            // must return before that dialog is removed; the handler runs the steps on the main
            // thread afterwards.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    onTrackInfoFieldsSet();
                    showingTrackInfo = true;
                    onShowingTrackInfo();
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /** Ends the fetch: nothing is pending any more. */
    void onTrackInfoProgressDone() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** New info opens at its top. */
    void onTrackInfoFieldsSet() {
        trackInfoScrollY = 0;
    }

    /** Drops an earlier info dialog, so the one about to show is built for the new track. */
    void onShowingTrackInfo() {
        removeDialog(2);
    }

    /**
     * True only for a non-null html that differs from lastBadHtml: a null html gives false, while
     * with no lastBadHtml any non-null html gives true.
     */
    private boolean hasChangedHtml(String html) {
        boolean changed = false;
        if(html != null) {
            if(html.equals(lastBadHtml) == false) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns true if the cached file of the given uri exists locally.
     */
    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache service and a non-empty uri. The file check goes through the
        // service's local path mapping.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing changes; a service holding no list
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service list does not match the local one, a different playlist
                // altogether is left alone and the method returns without handing anything over;
                // for the same playlist, the service's current track is located in the new list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // find current track in new list, or a matching track
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise that item is searched in the new list, first as a
                    // whole item and then by uri alone. For example, the service on track X at
                    // index 3, with X at position 5 in the new list, selects 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                // no matches, so try with just URIs
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so the rows show the right status
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read from preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still waiting for
        // onServiceConnected; onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // explicitly start the service (in case it was stopped) and provide start id
            Intent intent = new Intent("com.bradador.ozuna.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache is bound too; cacheConnection names its files and syncs the rows.
        if (!cacheServiceBound) {
            // The return value of bindService is kept, so a bind that failed is tried again on the
            // next start and not unbound in onStop.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, which onStop restores, so
        // there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.broadcast.STATE_CHANGED");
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
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradador.ozuna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls in their current state; until the service connects this is the
        // disabled no-track state.
        updatePlayerUi();
    }

    /**
     * Seeds the manager's current playlist with one built without tracks, carrying only the id,
     * expand mode, shuffle and repeat modes and class name, then asks the manager to fill it from
     * the four resource arrays and save the result under the usual file name. The answer arrives
     * as PLAYLIST_EXPANDED or ERROR, either of which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradador.ozuna.Audio480622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480622_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio480622/playlist_911556_798737_480622";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playbackMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio480622_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480622_track_files);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480622_track_titles);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480622_track_descriptions);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480622_track_types);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480622_playlist.json");
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.bradador.ozuna.Audio480622.PlaylistManager.action.SAVE", null, this, Audio480622_PlaylistManager.class);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480622_playlist.json");
        // The manager takes the playlist from its static current slot rather than from the intent,
        // so it must be set before the service is started.
        Audio480622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Reconciles the cache service's entries for every track with the local cache files and the
     * playback state, off the main thread, and returns whether anything changed so onPostExecute
     * can redraw the rows. owner must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio480622 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if(ownerPlaylist != null && owner.audioCacheService != null) {
                final boolean localCaching = CachePrefs.isLocalCachingEnabled();
                final boolean streamPreloading = CachePrefs.isStreamPreloadingEnabled();

                if(owner.audioService != null) {
                    // When the service plays another list, serviceItem is the empty item, so no
                    // track here counts as the service's current one.
                    boolean isServiceList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem serviceItem = isServiceList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if(owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A persisted entry is demoted when local caching is off or its
                                // file is missing.
                                if (cacheItem.cached) {
                                    // if offline cache enabled and no offline file, mark as not cached.
                                    if (!(localCaching && owner.isCachedFileAvailable(uri))) {
                                        owner.audioCacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but not persisted entry is promoted when
                                    // caching is on and the file exists; otherwise it is reset to
                                    // NONE so a later request adds it again.
                                    if (localCaching && owner.isCachedFileAvailable(uri)) {
                                        owner.audioCacheService.setPersisted(uri, true);
                                    } else {
                                        // reset state so that it will be re-added if requested again
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With preloading on, a queued track is downloaded if it is
                                // cacheable and not a live stream. A playing or streaming mark on
                                // any track other than the service's current one is stale and
                                // becomes STOPPED.
                                if (streamPreloading && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        // preload/download media file
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServiceList || !isServiceItem)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, and left unchanged otherwise.
                            if (isServiceList && isServiceItem) {
                                // if this is the current service item, make sure it's marked as streaming or playing
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only persistence is reconciled: persisted entries
                    // whose files are present under local caching are kept, the rest demoted, and
                    // downloaded entries promoted or reset; entries skipped by a continue do not
                    // count as changes.
                    int count = owner.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (localCaching && owner.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setPersisted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (localCaching && owner.isCachedFileAvailable(uri)) {
                                        owner.audioCacheService.setPersisted(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {    // called on ui thread

        }

        @Override
        protected final void onPostExecute(Object o) {  // called on ui thread
            Boolean changed = (Boolean)o;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed == true && owner.recyclerView != null) {
                // changed state for one or more items
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Updates the track title, media and seek buttons, and seek bar.
     */
    private void updatePlayerUi() {

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a bound service playing this playlist enables the seek bar. While it is active
            // the bar's maximum is the track duration, a position or duration of -1 shows 0:00,
            // and the title is taken from the service only when none is shown yet or it reads
            // no-track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if(trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        currentTime = TimeFormat.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int trackDuration = audioService.getDuration();
                    String totalTime;
                    if(trackDuration != -1) {
                        totalTime = TimeFormat.format(trackDuration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress updates while playing;
                        // progressUpdater keeps rescheduling itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only when it plays this
                        // playlist, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or the service plays another list: everything is reset to the
                // disabled no-track state, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)  adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Sets the play/pause buttons' visibility based on playback status.
     *
     * @param playing true if playing, false if not
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while playing this playlist.
        boolean showPause = false;
        if(playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if(showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if(showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the track title.
     *
     * @param text text to set as track title
     */
    private void setTrackTitle(String text) {
        // statusText mirrors the title so it can be saved in onSaveInstanceState and compared with
        // the no-track text elsewhere; the view is cached and looked up again after playTrack or
        // onStop clears it.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param text text to indicate the total time
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable && !Audio480622_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved on every stop unless a save is already running.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not yet connected is unbound too, since bindService
        // was already called for it.
        if(serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound= false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // The cache reference is dropped so isCachedFileAvailable and the context actions stop
            // using it until the next connection.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are cleared so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inMenuItem) {
        // handled stays false for the shuffle entries and for the repeat entries without a
        // playlist, so the base class also sees those; the method returns true if either side
        // handled the item.
        boolean handled = false;
        switch (inMenuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or tells the user there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio480622.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
               }
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.share:
                String message = "";
                String title = "";
                // With an active service the message is "listening to" its now-playing text,
                // skipped when that is the no-track string, followed by the track uri for web
                // links. Otherwise the playlist's current item is described. If the message is
                // still empty, the app name fills it.
                if(audioService != null && audioService.isActive()) {
                    title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0) {
                        if(!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.isWebLink()) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if(message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(Audio480622.this, themeColor));
                }
                handled = true;

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                break;

            default:
                break;
        }

        if (!handled) {
            // If we didn't handle it, let super handle it.
            if (super.onOptionsItemSelected(inMenuItem)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, m);
        // The share entry is pinned to the action bar when sharing is enabled and removed
        // otherwise.
        if(shareActionEnabled) {
            MenuItem menuItem = m.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }
        // The refresh entry exists only when needRefreshAction is set; a spinner requested before
        // the menu existed is shown now.
        if(needRefreshAction) {
            refreshMenuItem = m.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkItemId = getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkItemId);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(checkItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist whose last manager step was an expand is expanded again, and one
        // that was saved is reloaded with the 24-hour maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio480622_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored on every pause so the scroll position and current track survive the activity
        // being stopped or killed.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read in onCreate. The scroll offset is written only while the info
        // dialog is showing; otherwise the restore reads the default 0.
        if(pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            // save the scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled, and the pending track and the service reference are
        // dropped.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean selectionHandled = false;
        // The item id carries the playlist index, as populateContextMenu adds it, and the group id
        // selects the action; an id of -1 goes to the base class.
        int itemIndex = menuItem.getItemId();
        if(itemIndex != -1) {
            Intent startIntent;
            boolean isInPlaylist = false;
            switch (menuItem.getGroupId()) {
                case 1:
                    selectionHandled = true;
                    // Sound actions need WRITE_SETTINGS first where that is a runtime grant;
                    // without it the settings dialog runs and onActivityResult resumes the storage
                    // step with the same code and index.
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSetSound(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    selectionHandled = true;
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSetSound(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    selectionHandled = true;
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStorageAndSetSound(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    selectionHandled = true;
                    if(shareMenuEnabled) {
                        startIntent = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String message = describeItem(item);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                }
                                startIntent = new Intent(android.content.Intent.ACTION_SEND);
                                startIntent.setType("text/plain");
                                startIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (startIntent != null) {
                            startActivity(startIntent);
                        }
                    }
                    break;
                case 6:
                    selectionHandled = true;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null) {
                            item.type.isLiveStream();
                            // The info fetch itself starts in onPrepareDialog for dialog 3, which
                            // reads pendingTrack.
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    String title = null;
                    switch (menuItem.getGroupId()) {
                        case 11:    // queueItemToCache
                        {
                            selectionHandled = true;
                            AudioItem item = null;
                            if (playlist != null) {
                                item = playlist.getItem(itemIndex);
                                if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    // Builds two PendingIntents, each with its own IdGenerator
                                    // request code: one playing this index, carrying the playlist
                                    // id, manager prefix, title and a nested PendingIntent that
                                    // reloads the playlist file, and that one itself. It goes to
                                    // the cache service's download call or, without a bound
                                    // service, into a DOWNLOAD intent with AUTOPLAY set.
                                    final int actionId = IdGenerator.next();
                                    final Playlist playlistRef = playlist;
                                    title = item.title;

                                    Intent playAction = new Intent("com.bradador.ozuna.audio.action.PLAY", null, this, AudioService.class);
                                    playAction.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", itemIndex);
                                    playAction.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                                    if (playlistRef != null) {
                                        playAction.putExtra("com.bradador.ozuna.extra.PLAYLIST_ID", playlistRef.id);
                                    }
                                    playAction.putExtra("com.bradador.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio480622_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playAction.putExtra("com.bradador.ozuna.extra.TITLE", title);
                                    }
                                    Intent playlistLoadAction = Audio480622_PlaylistManager.createLoadIntent(Audio480622.this, "Audio480622_playlist.json");
                                    playAction.putExtra("com.bradador.ozuna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadAction, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, actionId, playAction, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item.uri, false, true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.bradador.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.bradador.ozuna.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.bradador.ozuna.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.bradador.ozuna.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                            }
                            break;
                        }
                        case 12:    // queueItemForDownload
                        {
                            selectionHandled = true;
                            AudioItem item = null;
                            if (playlist != null) {
                                item = playlist.getItem(itemIndex);
                                // Downloads without auto-play; both branches return true at once.
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    Intent intent;
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(item.uri);
                                        return true;
                                    } else {
                                        intent = new Intent("com.bradador.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.bradador.ozuna.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.bradador.ozuna.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                            }
                            break;
                        }
                        case 13:    // cancelDownloadOfItem
                            selectionHandled = true;
                            // Cancelling needs a bound cache service; without one the selection is
                            // only reported as handled.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem item = playlist.getItem(itemIndex);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break;
                        // Groups 14 and 15 both play the chosen track.
                        case 14:
                        case 15:
                            selectionHandled = true;
                            playTrack(itemIndex);
                            break;
                        case 16:
                            selectionHandled = true;
                            // Pause and stop act only when the chosen row is the current track of
                            // the playlist the service is playing; retries are reset and auto-play
                            // turned off first.
                            if(audioService != null && playlist  != null) {
                                isInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                            }
                            if (isInPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                            break;
                        case 17:
                            selectionHandled = true;
                            if(audioService != null && playlist  != null) {
                                isInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                            }
                            if (isInPlaylist) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                            break;
                        case 18:
                            selectionHandled = true;
                            boolean changed = false;
                            // Restarting rewinds the service when the row is its current track
                            // and, with a bound cache service, resets the cached progress for that
                            // uri either way; the rows are redrawn only if something changed.
                            if (audioService != null && playlist != null) {
                                isInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                                if (isInPlaylist) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if(audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                    }
                                    changed = true;
                                } else {
                                    if(audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                        changed = true;
                                    }
                                }
                            }
                            if(changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        case 19:
                            selectionHandled = true;
                            // Deletes the cached file directly through a bound cache service, or
                            // through a DELETE intent otherwise.
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemIndex);
                                if (item != null) {
                                    Intent intent;
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(item.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.bradador.ozuna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bradador.ozuna.extra.FROM_URI", item.uri);
                                    startService(intent);
                                    return true;
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
            }
        } else return super.onContextItemSelected(menuItem);
        return selectionHandled;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
        // Adds nothing for an invalid index. Each entry uses the row index as its item id and a
        // group id that onContextItemSelected maps to the action; the ringtone entry appears only
        // on devices with a phone.
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if(hasPhone()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // reports none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String describeItem(AudioItem audioItem) {
        // Builds the title plus a parenthesised list of album, artist and year, joined with ", "
        // and skipping empty ones, then the uri for web links. For example, title "Song", album
        // "A", no artist and year "1999" gives "Song (A, 1999)". With no title the uri alone is
        // used, and the result always goes through the listening_to format, even when the message
        // is empty.
        String message = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if(year != null && year.length() > 0) {
                    hasYear = true;
                }
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                message = title;
            } else {
                String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Checks that we can write settings
     */
    private boolean canWriteSettings() {
        // On Android versions before Marshmallow, the user grants all permissions,
        // including WRITE_SETTINGS, at the time of installation, so we will always
        // have the setting permission. After Marshmallow, we need to explicitly
        // get the user's permission through a dialog. That dialog is in the form
        // of an activity, so we only return from it once the user has dismissed
        // it. Then we have to check whether or not the user granted the permission,
        // using the following calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Keeps the pending choice, then offers the system screen for modifying settings;
        // onActivityResult with code 50 continues from there.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // If do not have write settings permission then open the Can modify system settings panel.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens that screen directly for this app's package.
                        intent.setData(Uri.parse("package:com.bradador.ozuna"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // user doesn't want to allow it
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // The result code is not consulted: the grant is read again with canWriteSettings, and if
       // granted the storage step resumes, provided the pending code and index are both still set.
       if (requestCode == 50) {
           if(canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSetSound(permissionRequestCode, pendingItemIndex);
                }
           } else {
               permissionRequestCode = -1;
               pendingItemIndex = -1;
           }
       }

       super.onActivityResult(requestCode, resultCode, data);
   }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local cursor, then plays only if the adapter has the item and a service reference
     * exists. Without a live binding the service is bound again and the UI refresh is left to
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) item = (AudioItem) adapter.getItem(position);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // explicitly start the service (in case it was stopped) and provide start id
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio480622.this, audioService.getClass());
            intent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the title view to be looked up again on the next update.
            trackTitleView = null;
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void showRefreshProgress() {
        // Without a refresh menu item yet, progressWhenReady records the request so
        // onCreateOptionsMenu shows the spinner later; it is also saved across recreation.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * False whenever no service is bound or no local playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        if(audioService != null) {
            return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private void stopBlinking() {
        if(blinker != null) {
            // Blinking may have left the time invisible, so it is forced visible after the blinker
            // stops; without a time view nothing is done.
            if(currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference; if that reference is empty,
            // audioService is null and the reconciliation below is skipped.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinker != null) blinker.start();
            }

            // An empty or missing service playlist is replaced by the local one. If the service
            // holds this same playlist, the activity adopts the service's instance and gives it to
            // the adapter, so both use one cursor and state; a different service playlist is left
            // playing and the local one kept.
            if (playlist != null && audioService != null) {
                // Make sure we use the same playlist as the service
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // initialize new or empty service playlist if needed
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Playback requested before the connection runs now: a launch track first,
                // otherwise a pending start from track 0.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // set the indicators. May have been loaded before service connection happened.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Shuffle on keeps the current icon, tinted with the primary color; any other mode restores
     * the shuffle icon tinted with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the primary color.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told its current file, then merges this activity's cache file;
            // the sync task starts only after both calls return, with this activity as its owner.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio480622_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio480622.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingLoader is dropped when the cache service goes away.
            pendingLoader = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms while the service is playing, so updates stop on pause or
     * stop, and also once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        currentTime = TimeFormat.format(trackPosition);
                    } else {
                        seekBar.setProgress(trackPosition);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A blinker for blinking the time text view in paused state.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Each run flips the time text between visible and invisible; the Blinker decides when
            // runs happen.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Audio480622.CacheSyncTask cacheTask;
    /**
     * Set when a spinner was requested before the refresh menu item existed.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;   // set after playlist is created
    /**
     * True when the playlist goes through the manager rather than straight from resources; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playing track 0 once both the playlist and the service are ready.
     */
    private boolean startPlaybackPending;
    private boolean retainedInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Compared against uris by hasChangedHtml; volatile makes a write on any thread visible to
     * later reads on others.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * True from a bind request until onStop, even before the connection arrives.
     */
    private boolean serviceBindRequested = false;
    private boolean textBlinkOn = false;
    private int displayRotation = -1;
    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog should be showing; saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Track whose info is being fetched, set before showDialog(3); null when nothing is pending.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTask;
    private LocalBroadcastManager localBroadcastManager;
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, filled by setTrackInfo or by the restore in onCreate and
     * read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The first four switches are checked both when the context menu is built and when an entry is
     * chosen; shareActionEnabled is checked only when the options menu is built.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;  // restrict to phone
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheController pendingLoader;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * -1 for no pending launch track.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Current title text, kept in step with the view by setTrackTitle.
     */
    private String statusText;
    /**
     * -1 until onCreate resolves it.
     */
    int themeColor = -1;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private Toast toast = null;
}
