/*
 * Runs a single playlist screen: it builds or loads the playlist, lists it in a RecyclerView and
 * drives AudioService by sending it intents, while a bound reference to the service is used to
 * read its state. Playback changes come back as local broadcasts to AudioServiceReceiver. Load,
 * expand and save requests go to Audio480847_PlaylistManager, and its broadcasts reach
 * PlaylistManagerReceiver, which swaps in the manager's current playlist. Shuffle and repeat modes
 * live in a named preferences file and are copied onto both the local playlist and the service's
 * playlist. Track info is fetched by tasks started from onPrepareDialog for dialog 3 and shown in
 * dialog 2, while setting a track as a sound passes through the write-settings and storage
 * permission steps before SetRingtoneService is started. Everything bound or registered in onStart
 * is released in onStop.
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
 * Screen for one playlist: it lists the playlist, plays it through AudioService and offers track
 * info, set as sound, share, shuffle, repeat, seek and refresh.
 */
public class Audio480847 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent can be reached under
     * the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Last non-default toolbar background from onToolbarSwatchReady; the music controls bar is
     * painted with the same colour.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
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
     * Handles the playlist manager's replies. After a load or an expansion, the manager's current
     * playlist becomes this screen's playlist and keeps the user's modes. A load that found
     * nothing starts an expansion, and an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistToPlay;
                // Decides whether the service should take the new list: only when a service is
                // bound and its playlist is null or the same playlist as the one on screen. A
                // service playing another playlist is left alone. This must be computed before
                // playlist is reassigned, because it compares against the old list.
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistToPlay = false;
                } else {
                    playlistToPlay = true;
                }
                // Modes are read from preferences before the swap and written onto the incoming
                // list, so a stored playlist file never overrides the user's current shuffle and
                // repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                // A broadcast that arrives while the manager holds no playlist changes nothing on
                // screen.
                Playlist newPlaylist = Audio480847_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // Runs before the list is drawn so that the new playlist already carries the
                    // service's current track and player state; the highlighted row and the play
                    // state then match the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path writes the merged modes back through the manager; the
                    // expansion path relies on its own save-after-expanding request.
                    savePlaylist();
                    if(playlistToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    // updatePlayerUi never starts the blinker, so a paused service gets its
                    // blinking time display restarted here.
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) blinker.start();
                    }
                }
            } else if ("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to use, expandPlaylist asks the manager to build it
                // again from the track resource arrays.
                expandPlaylist();
            } else if ("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the load path, but with no save and no full player UI refresh; the
                // EXPAND intent already asked the manager to save afterwards.
                boolean playlistToPlay;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistToPlay = false;
                } else {
                    playlistToPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio480847_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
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
                // The spinner is stopped even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }

            else if ("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text.
                String statusText = intent.getStringExtra("com.bradador.ozuna.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only an expansion error needs UI work, which is ending the refresh spinner;
                    // save and load errors are ignored here.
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
     * Mirrors AudioService broadcasts into the player controls, but only while the service plays
     * this screen's playlist. While it plays anything else, every broadcast is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false until the service connection supplies
            // audioService, so broadcasts that arrive before binding are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // A STATE_CHANGED broadcast must carry STATE as a PlayerState name; a missing extra
            // makes valueOf throw NullPointerException and an unknown one
            // IllegalArgumentException.
            if ("com.bradador.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.bradador.ozuna.extra.STATE");
                int playerType = intent.getIntExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While a track prepares, the pause button shows, the blinking stops and the
                    // seek bar and time restart at zero before any position broadcast arrives.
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
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Any real title is blanked when playback stops; an empty or no-track
                        // title is left as it is, so the no-track message survives.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so that each row can show the new play state
                // of its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradador.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bradador.ozuna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if("com.bradador.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bradador.ozuna.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Non-empty text is still blanked
                // when the service is stopped and the current title is a real one, so a stopped
                // player does not show a stale track name.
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
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.bradador.ozuna.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480847_activity_title);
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
        // Delegates to the shared resolver with the fixed "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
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

    /**
     * Routes every player button. Play, pause and stop always go to AudioService as intents aimed
     * at its own class, using the action names the service reports. Prev and next go to the
     * service only while it plays this playlist; otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Nothing happens until the service is bound. Play always hands the on-screen playlist
            // to the service and resets its retry counter, then starts at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Passing the service's class together with its own action name makes
                    // startService deliver the intent to that exact service.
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
                // Because isPlayingCurrentPlaylist requires a bound service, audioService is
                // non-null in the first branch. Otherwise only the local cursor moves, and the
                // rows are redrawn so that the new current track is marked.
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
                // Shuffle is a two-state toggle: SEQUENTIAL turns it on, and every other mode
                // turns it off. The toast text is chosen to match the new mode.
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
                // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF; an
                // unlisted mode returns without changing anything.
                String msg;
                Playlist.RepeatMode mode = getRepeatMode();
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
     * Reuses one Toast so that quick mode changes replace the visible text instead of queuing new
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) toast = Toast.makeText(Audio480847.this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which-button argument;
     * cancelListener covers a dismiss by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sound request in flight: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It survives
     * the asynchronous permission and settings steps between the menu choice and the final call.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Finishes the storage request made by requestStorageAndSetSound. Request codes 1, 2 and 3 map
     * to the ringtone, notification and alarm types; a denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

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
        // The reset runs for every request code, including ones handed to the superclass, so a
        // pending sound request is dropped after any permission result.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request before anything else so the asynchronous paths can read it. If storage
     * writing is already granted, the sound is set at once. Otherwise a rationale dialog whose OK
     * issues the system request is shown when the platform asks for one, or the system request is
     * made directly.
     */
    private void requestStorageAndSetSound(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // WRITE_EXTERNAL_STORAGE is checked after the write-settings step, because setting a sound
        // needs both.
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is passed back as the request code, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3 that was
                                // recorded on entry.
                                ActivityCompat.requestPermissions(Audio480847.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
                // The request code doubles as the sound type selector when
                // onRequestPermissionsResult runs.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set now. A code outside 1 to 3 sets
            // nothing but still clears the pending fields.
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
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, a phone. The first failure shows a toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for anything but the three RingtoneManager types; every
            // caller in this class passes one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null and falls through to the could-not-get-item toast
            // instead of throwing.
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                // A live stream has no file to copy, so it cannot become a sound.
                if(item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds work on devices without telephony; only the
                    // ringtone needs hasPhone to be true.
                    if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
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
     * Asks the manager service to read Audio480847_playlist.json. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent = new Intent("com.bradador.ozuna.Audio480847.PlaylistManager.action.LOAD", null, this, Audio480847_PlaylistManager.class);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480847_playlist.json");
        // ageInMilliseconds goes out as the manager's MAX_AGE_MILLISECS extra; callers pass
        // 86400000, which is one day, or 0 while track info is shown or restored.
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * Builds the controls, restores the dialog and title state from the bundle, then gets a
     * playlist either from the resource arrays at once or from the manager asynchronously. The
     * playlist can therefore still be null when this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio480847_activity_title);
        // The player controls come from a stub inflated here with the music_controls layout; if
        // inflation yields no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id, so later lookups of R.id.music_controls find it.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need this activity as their click listener.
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

        // recyclerView is dereferenced right away, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field so that savePlaybackState and refreshPlaylistView
        // can read and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme colour has not been looked up; share texts later pass it to
        // AppColors.getAppName.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        // A track whose info was still being fetched also counts as restoring, so the playlist
        // load below uses max age 0 and the pending lookup resumes when dialog 3 is prepared
        // again.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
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

            // setTrackTitle puts the saved status text back into both the view and statusText.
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
            // An AutoPlayTrack extra of 0 or more plays that index once both the playlist and the
            // service are ready; -1 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // refreshPlaylistView and the service connection start track 0 only while this is true.
        startPlaybackPending = false;

        // When no load is already running, an expandable playlist is read through the manager, and
        // any other playlist is built from the resource arrays right here. A load already running
        // is left to finish and report through PlaylistManagerReceiver.
        if(!Audio480847_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480847_track_types, R.array.Audio480847_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if(!showingTrackInfo && !restoringTrackInfo) {
                    // Normally a stored file up to one day old is accepted; while track info is
                    // shown or restored, 0 is passed instead.
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Uses the same id that expandPlaylist builds with, so both paths describe one
                // playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio480847/playlist_911556_798737_480847";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio480847_track_files, R.array.Audio480847_track_titles, R.array.Audio480847_track_descriptions, R.array.Audio480847_track_types);
                // The builder takes the current shuffle and repeat choice from preferences, not
                // from the arrays.
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playbackMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Without a bundle, the expandable flags are recomputed here because they cannot be
            // restored. An expansion already running shows the refresh spinner, or defers it until
            // the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480847_track_types, R.array.Audio480847_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio480847_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Attaches the adapter on first use or gives it the current playlist, then scrolls to the row
     * saved by savePlaybackState, then starts a pending auto-play once both the playlist and the
     * service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480847));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The saved index is the first fully visible row from the last savePlaybackState, and
            // 0 when none was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over startPlaybackPending. Playback starts only when the service
            // is stopped, or paused on another playlist. Because && binds tighter than ||, a
            // stopped service always qualifies, while a paused one on this same playlist does not.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request fires at most once.
                autoPlayTrack = -1;
            } else {
                // With nothing pending, the method returns here and startPlaybackPending stays
                // false.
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
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's own preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int firstItem = 0;
        if(layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example from an empty list, is stored as row 0 so the restore never
            // scrolls to -1.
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
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in a file named for the audio activity and shared by name,
     * unlike the per-activity preferences used for the scroll position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.bradador.ozuna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. Because getString supplies that default,
     * the later fallbacks to the playlist, the service and SEQUENTIAL run only when no preferences
     * object is returned. A stored name that is not a constant makes valueOf throw.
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
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default; the playlist,
     * service and OFF fallbacks run only without a preferences object.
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
     * Applies the mode to the local and the service playlists, redraws the indicator, stores the
     * mode and shows the toast. Switching to SEQUENTIAL only changes the mode field and leaves the
     * existing order in place.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.playbackMode = mode;
            // Switching on shuffle reshuffles the local list at once.
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order from the local one.
            if (mode == Playlist.PlaybackMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getPreferences2();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode and onPrepareOptionsMenu read back later.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setRepeatMode rather than by
     * editing the service's playlist; the local playlist, the indicator and the preferences
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
     * Derives primaryColor, from the toolbar theme when color is -1 or from the argument
     * otherwise, and secondaryColor from it, then tints the controls. Play, pause, prev, next and
     * the three texts use the primary colour; the two mode indicators use the secondary colour.
     * With -1 and no theme attribute, the previous primaryColor stays.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int attribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                    primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attribute));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor equals primaryColor unless the toolbar theme provides its own derivation
        // from it.
        secondaryColor = primaryColor;
        int attribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(attribute != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, attribute), primaryColor);
        }

        // Every control is looked up by id and skipped when absent, so layouts without some
        // controls still work.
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

    /**
     * A bgColor of -1 means no background swatch, and the controls bar keeps its colour. The
     * parameter primaryColor shadows the field; applyThemeColors copies it into the field, or
     * falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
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
     * Dialog 2 shows track info in a view kept in trackInfoView so that onPrepareDialog can fill
     * it; dialog 3 is the indeterminate progress shown while info loads. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Context ctx = Audio480847.this;
        Dialog dialog;
        switch (id) {
            case 2:
            {
                final LayoutInflater factory = LayoutInflater.from(ctx);
                // Inflated with no parent because the AlertDialog hosts the view; the reference is
                // replaced each time dialog 2 is created anew.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio480847.this)
                        .setTitle(R.string.Audio480847_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so it is not saved and restored after
                                // recreation.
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
                // The message and indeterminate style are set once, at creation; the lookup itself
                // starts in onPrepareDialog each time the dialog is shown.
                dialog = new ProgressDialog(Audio480847.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch task and clears both pending fields.
                        // removeDialog drops the dialog so that the next showDialog(3) creates a
                        // fresh one. With no task pending, the cancel only dismisses the dialog.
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

    /**
     * Dialog 2 fills each field from the trackInfo strings, hiding its heading, divider and text
     * when a field is empty. Dialog 3 starts the lookup, so every showDialog(3) starts a new fetch
     * for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
            {
                // The fields are only filled while showingTrackInfo is set; otherwise the dialog
                // keeps whatever text it had.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the no-title string, while the
                        // other fields are hidden instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional field follows the same rule: heading, divider line and text
                    // are shown together when the value is non-empty, and all three are set to
                    // GONE otherwise.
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
                                // Posting the scroll defers it until after layout, when the
                                // description's height is known and trackInfoScrollY can actually
                                // be reached.
                                scrollView.post(new Runnable()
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
                // pendingTrack is set by the context menu, or restored from the bundle in
                // onCreate, before dialog 3 is shown.
                AudioItem item = pendingTrack;
                if(item != null) {
                    // The kind of lookup follows the track type: live streams use MetadataTask,
                    // assets use AssetInfoTask on an AssetFileDescriptor, and other files use
                    // StreamInfoTask on their uri. Each task is kept in pendingTask so that a
                    // cancel or onDestroy can stop it.
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        // A stream whose uri equals lastBadHtml skips the network lookup and shows
                        // the item with empty metadata straight away.
                        if (hasChangedHtml(item.uri)) {
                            pendingTrack = item;
                            MetadataTask task = new MetadataTask(new Audio480847_MetadataCallback(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // Passes the shared empty metadata, which setTrackInfo recognises by
                            // reference and renders as title and description only.
                            showTrackInfo(item, IcecastMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Audio480847_TrackInfoCallback(this, item));
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String assetFilePath;
                                // Asset paths are relative to the playlist folder when it is set,
                                // for example folder "audio" and uri "a.mp3" open "audio/a.mp3";
                                // with no folder, the uri is used as it is.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilePath = folder + "/" + uri;
                                } else {
                                    assetFilePath = uri;
                                }
                                // openFd throws IOException for a missing asset, or one stored
                                // compressed, which the catch below handles.
                                task.execute(getAssets().openFd(assetFilePath));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // On failure, the pending fields are cleared before the fallback
                                // task is posted, so a cancel or a save of the instance state no
                                // longer sees a running lookup.
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio480847_ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Files that are not assets are read from their uri string.
                            StreamInfoTask task = new StreamInfoTask(new Audio480847_TrackInfoCallback(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pendingTrack, the dialog cannot look anything up, so an error task
                    // is posted instead.
                    if (handler != null) {
                        handler.post(new Audio480847_ShowTrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the info fields for a stream. With real metadata, the title gets the stream title
     * after a blank line, and trackInfoShoutcast gets status, listeners, peak, maximum and bitrate
     * lines. With null or the shared empty value, only the item title and description remain.
     * Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, IcecastMetadata metadata) {
        String shoutcastInfo;
        // The empty check compares by reference with IcecastMetadata.empty(), the value passed
        // when a lookup is skipped.
        if (metadata != null && metadata != IcecastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song"; an empty stream title leaves just "Radio".
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // The status line reads online for any non-zero metadata.status and offline for 0; the
            // current and unique listener counts share one line.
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
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the result of a stream lookup. The pending fields are cleared at once, and the
     * dialog work is posted to the UI thread through handler, so it may be called from another
     * thread.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        // Clearing here, rather than in the posted task, makes a cancel that arrives in between
        // find no task to cancel.
        onTrackInfoProgressDone();
        if (handler != null) {
            // Order matters inside the post: the progress dialog is removed, the fields are
            // written and the scroll is reset, showingTrackInfo is set, dialog 2 is removed so it
            // will be rebuilt, and only then is it shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    onTrackInfoFieldsSet();
                    // Must be true before showDialog(2), because onPrepareDialog fills the fields
                    // only while it is set.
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
     * Returns true only for a non-null value that differs from lastBadHtml. For example, with
     * lastBadHtml null and a uri "x", the result is true; null input always gives false.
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
     * True when the cache service is bound, the uri is non-empty and the path the cache service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service's list
     * matches the current on-screen playlist, it is replaced directly. If not, it is replaced only
     * when it is the same playlist, after newPlaylist's cursor is moved to the service's current
     * track. A service with no list simply takes newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // matches is checked against the current field playlist, not newPlaylist, so the
                // first branch covers a service that already held this screen's list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when the item at it is the one
                    // playing. Otherwise the playing item is searched in newPlaylist first with
                    // indexOf and then by uri, and -1 means it was not found.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, including -1, leaves its cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list's rows can show whether the service
                // is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // Also resets the service's retry counter, as every other hand-over in this class
            // does.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Binds AudioService and AudioCacheService and registers three local receivers. Each step is
     * guarded by a flag or a null field, so a repeated onStart does not bind or register twice.
     * onStop undoes all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerMode is refreshed from the podcast preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested covers the gap between bindService and onServiceConnected, while
        // serviceBound is still false.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bradador.ozuna.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START intent is only
            // used to identify it for the binding.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes the result of bindService, so a failed bind is tried again
            // on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this app through
        // the same manager reach them.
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
            IntentFilter filter = new IntentFilter("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.ozuna.Audio480847.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws with whatever state is known now; onServiceConnected draws again once the service
        // arrives.
        updatePlayerUi();
    }

    /**
     * Asks the manager to build the playlist again from the four resource arrays and to save it
     * afterwards, and shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradador.ozuna.Audio480847.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480847_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio480847/playlist_911556_798737_480847";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playbackMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The manager receives a playlist with the right id and current modes but no tracks added,
        // before the EXPAND intent is sent.
        Audio480847_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480847_track_files);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480847_track_titles);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480847_track_descriptions);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480847_track_types);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480847_playlist.json");
        // Makes the manager save after expanding, which is why the PLAYLIST_EXPANDED path in the
        // receiver does not save again.
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot rather than in
     * the intent, so that slot is set before the SAVE intent is sent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.bradador.ozuna.Audio480847.PlaylistManager.action.SAVE", null, this, Audio480847_PlaylistManager.class);
        intent.putExtra("com.bradador.ozuna.PlaylistManager.extra.FILENAME", "Audio480847_playlist.json");
        Audio480847_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Runs on a background thread after the cache service connects and reconciles each track's
     * cache entry with the caching settings and the player's state. owner must be set before
     * execute. It returns whether anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; every access in doInBackground goes through it.
         */
        Audio480847 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if(ownerPlaylist != null && owner.audioCacheService != null) {
                // The caching settings are read once per run, so a setting changed mid-run applies
                // on the next connection.
                final boolean localCaching = CachePrefs.isLocalCachingEnabled();
                final boolean streamPreloading = CachePrefs.isStreamPreloadingEnabled();

                if(owner.audioService != null) {
                    boolean isServiceList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a current item, and isServiceList keeps the service branches
                    // below from running.
                    AudioItem serviceItem = isServiceList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel(true) ends the loop
                    // early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if(owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A persisted entry keeps that flag only while local caching is on
                                // and its file still exists; otherwise it is unpersisted.
                                if (cacheItem.cached) {
                                    if (!(localCaching && owner.isCachedFileAvailable(uri))) {
                                        owner.audioCacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (localCaching && owner.isCachedFileAvailable(uri)) {
                                        owner.audioCacheService.setPersisted(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With stream preloading on, queued tracks start downloading
                                // unless they are live or not cacheable.
                                if (streamPreloading && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServiceList || !isServiceItem)) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one becomes STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state, overriding what the cache recorded; a stopped
                            // player leaves it alone.
                            if (isServiceList && isServiceItem) {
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
                    // Without a bound player, only persistence is reconciled, with the same rules
                    // as the branch above and no play-state marks.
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
        protected final void onCancelled() {

        }

        /**
         * Comparing with true unboxes the result; the rows are redrawn only for an uncancelled run
         * that changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed == true && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Syncs the controls with the service. If it plays this playlist, the seek range, position,
     * times, title and buttons follow it, and a one-second progress loop starts while it plays.
     * Otherwise every control resets to the no-track state.
     */
    private void updatePlayerUi() {

        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing more specific is
                    // shown: no cached view, for instance after playTrack cleared it, no title
                    // yet, or the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 shows 0 and "0:00"; the duration below uses the same rule.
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
                        // progressUpdater then keeps reposting itself every 1000 ms for as long as
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each update. Only user drags seek, and only while
                // the service plays this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reached without a bound service or while another playlist plays: the seek bar is
                // disabled and the title falls back to the no-track text.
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
     * True between onServiceConnected and onServiceDisconnected or onStop; audioService itself can
     * outlive it.
     */
    private boolean serviceBound = false;

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing is true and the
     * service plays this playlist, so a caller passing true for another playlist still gets play.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
     * statusText mirrors the last text set even when the view is missing; other code compares it
     * with the no-track string, and it is saved across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the total-time view on first use; missing views are skipped.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; then the cache task is cancelled, both services are unbound, the three receivers
     * are unregistered and cached views are dropped. audioService stays set until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio480847_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) lets the loop in doInBackground stop at its next isCancelled check and
            // skips onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also covers a bind still waiting for onServiceConnected, so the next onStart binds again
        // from a clean state.
        if(serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound= false;
            serviceBindRequested = false;
        }
        // The cache service reference is cleared with the binding, which makes
        // isCachedFileAvailable false until it reconnects.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // These views are looked up again after restart because their fields are cleared here.
        trackTitleView = null;
        seekBar = null;
        // Any spinner is dropped when the screen stops; onRestart may start a new expansion.
        hideRefreshProgress();
    }

    /**
     * Handles the toolbar items. Items left unhandled go to the superclass; the shuffle entries
     * act but do not set handled, so they also reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem inMenuItem) {
        boolean handled = false;
        switch (inMenuItem.getItemId()) {
            case R.id.goto_current_track:
                // -1 means no current track, which shows a toast instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio480847.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

            // The repeat entries act only when there is a playlist; without one, the superclass
            // gets the item.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first, because refreshPlaylistView scrolls back to the
            // saved row when the expanded list arrives.
            case R.id.refresh:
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
                // While the service is active, the share text uses its now-playing text, plus the
                // item uri for web links; otherwise the on-screen current item is described.
                if(audioService != null && audioService.isActive()) {
                    title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0) {
                        if(!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // A web link's uri is appended after a space, or used alone when there is no
                    // now-playing text.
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

                // Falls back to a listening-to line with the app name when nothing else produced
                // text.
                if(message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(Audio480847.this, themeColor));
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
            if (super.onOptionsItemSelected(inMenuItem)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Share is promoted to an always-visible action when enabled and removed otherwise. The
     * refresh item exists only for expandable playlists, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, m);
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
        if(needRefreshAction) {
            refreshMenuItem = m.findItem(R.id.refresh);
            // progressWhenReady was set by showRefreshProgress while refreshMenuItem was still
            // null.
            if(progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // With no refresh item, showRefreshProgress only records progressWhenReady.
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
                // Any repeat mode that is not ALL_TRACKS or ONE_TRACK checks Off.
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

    /**
     * For expandable playlists, picks up what the manager left while the screen was stopped: an
     * EXPANDED status runs expandPlaylist again, and SAVED reloads the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio480847_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the scroll position and play state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back: the pending track, lastBadHtml, the info dialog's fields and
     * scroll offset, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending lookup is saved so that onCreate can resume it; AudioItem must therefore be
        // Parcelable.
        if(pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured and stored only while the info dialog is shown; otherwise
        // the key is absent and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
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

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Context items carry the playlist index as their item id and the action as their group id.
     * Groups 1 to 3 set a sound, 4 shares, 6 opens track info, and 11 to 19 act on the cache and
     * playback. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean selectionHandled = false;
        int itemIndex = menuItem.getItemId();
        if(itemIndex != -1) {
            Intent startIntent;
            boolean isInPlaylist = false;
            switch (menuItem.getGroupId()) {
                case 1:
                    selectionHandled = true;
                    if(ringtoneMenuEnabled) {
                        // On API 23 and later, WRITE_SETTINGS must be granted on the system
                        // settings screen first; onActivityResult then continues with the storage
                        // request.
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
                // describeItem always returns text wrapped in listening_to, so the app-name
                // fallback only applies if that resource yields an empty string.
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
                            // onPrepareDialog for dialog 3 reads pendingTrack, so it must be set
                            // before showDialog.
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    String title = null;
                    switch (menuItem.getGroupId()) {
                        // Download then play: for a cacheable, non-live track, a PLAY intent for
                        // this index, playlist id and manager prefix is wrapped in a PendingIntent
                        // and handed over with the download. The handover goes directly to the
                        // bound cache service, or through a DOWNLOAD intent with AUTOPLAY true
                        // when it is not bound.
                        case 11:
                        {
                            selectionHandled = true;
                            AudioItem item = null;
                            if (playlist != null) {
                                item = playlist.getItem(itemIndex);
                                if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh IdGenerator request code;
                                    // with a reused code and an equal intent, getService with
                                    // flags 0 would return the existing PendingIntent with its old
                                    // extras.
                                    final int actionId = IdGenerator.next();
                                    final Playlist playlistRef = playlist;
                                    title = item.title;

                                    Intent playAction = new Intent("com.bradador.ozuna.audio.action.PLAY", null, this, AudioService.class);
                                    playAction.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", itemIndex);
                                    playAction.putExtra("com.bradador.ozuna.extra.PLAYER_TYPE", 0);
                                    if (playlistRef != null) {
                                        playAction.putExtra("com.bradador.ozuna.extra.PLAYLIST_ID", playlistRef.id);
                                    }
                                    playAction.putExtra("com.bradador.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio480847_PlaylistManager.getPackagePrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playAction.putExtra("com.bradador.ozuna.extra.TITLE", title);
                                    }
                                    // A second PendingIntent lets the receiver start a playlist
                                    // load from the same file before playback.
                                    Intent playlistLoadAction = Audio480847_PlaylistManager.createLoadIntent(Audio480847.this, "Audio480847_playlist.json");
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
                        // Download only, through the bound service or a DOWNLOAD intent with
                        // AUTOPLAY false. Both paths return true at once and skip the two calls
                        // after the inner switch.
                        case 12:
                        {
                            selectionHandled = true;
                            AudioItem item = null;
                            if (playlist != null) {
                                item = playlist.getItem(itemIndex);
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
                        // Cancelling a download needs the bound cache service; without it, nothing
                        // is done but the group still counts as handled.
                        case 13:
                            selectionHandled = true;
                            if (playlist != null && audioCacheService != null) {
                                AudioItem item = playlist.getItem(itemIndex);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break;
                        // Groups 14 and 15 both play the chosen row, through the same path as a
                        // row tap.
                        case 14:
                        case 15:
                            selectionHandled = true;
                            playTrack(itemIndex);
                            break;
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track. Auto-play is switched off and the retry
                        // counter reset before the intent is sent.
                        case 16:
                            selectionHandled = true;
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
                        // Restart from the beginning: a row that is the current track of the
                        // playing playlist is seeked to 0, and with a bound cache service its
                        // stored progress is set to 0. The rows are redrawn when anything changed.
                        case 18:
                            selectionHandled = true;
                            boolean changed = false;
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
                        // Deletes the cached file through the bound service, or otherwise through
                        // a DELETE intent; both paths return true immediately.
                        case 19:
                            selectionHandled = true;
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
                        // Unknown groups return the superclass result directly.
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

    /**
     * A row tap plays that row; negative positions such as NO_POSITION are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the entries for one row, each with the group id of its action and the row index as item
     * id, which onContextItemSelected decodes. Track info appears only when the item exists, and
     * the ringtone entry only on a device with a phone. An invalid index leaves the menu empty.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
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

    /**
     * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE disables
     * the ringtone entries.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses as far as present,
     * then the uri for web links; without a title, just the uri. The result is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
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
                // Example: title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)";
                // with an album "A" added it becomes "Song (A, X, 1999)".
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
     * Below API 23 there is no runtime check here, and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package
     * with request code 50; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradador.ozuna"));
                        // Request code 50 is how onActivityResult recognises the return from this
                        // screen.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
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

   /**
    * On return from the settings screen, the permission is checked again instead of trusting
    * resultCode. If it is granted and a request is still pending, the flow continues with the
    * storage check; otherwise the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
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

    /**
     * Loads the content ad into the same layout onCreate uses, after the base class's delayed
     * step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * currentTimeView is only looked up here; stopBlinking and the blinker do nothing until this
     * has run once.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at the position and a service
     * reference exists, hands the playlist to the service and starts PLAY at that index.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // The adapter's item decides whether to play, so an index the adapter cannot resolve does
        // nothing beyond moving the cursor.
        if(adapter != null) item = (AudioItem) adapter.getItem(position);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio480847.this, audioService.getClass());
            intent.putExtra("com.bradador.ozuna.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes the next updatePlayerUi take the service's now-playing text
            // as the title.
            trackTitleView = null;
            // With no live binding, the same PLAY intent is used to bind, and the UI refresh waits
            // for onServiceConnected.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Replaces the refresh item with a ProgressBar. When the menu is not built yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * True only with a service reference whose playlist isSamePlaylist as the one on screen; most
     * service-driven UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if(audioService != null) {
            return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. The view is set visible after
     * stopping, because the last blink may have left it hidden.
     */
    private void stopBlinking() {
        if(blinker != null) {
            if(currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the UI and reconciles
     * playlists, then starts a pending auto-play. An empty service gets this screen's playlist. A
     * service on the same playlist gives its own object to the screen and adapter, so both share
     * one cursor. A service on another playlist is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get can return null; updatePlayerUi and the
            // checks below allow for that.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist without starting playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // After this, playlist and the service's list are the same object, so changes
                    // to either one reach both.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes priority, and only one of the two starts runs.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * SHUFFLE keeps the current image and takes the primary colour; SEQUENTIAL and any other mode
     * show the shuffle icon in the secondary colour.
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

    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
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
                    // The later setColorFilter call replaces this one, so ALL_TRACKS ends up
                    // tinted with primaryColor.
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

    /**
     * On connect, selects audio_cache.dat as the cache file, calls loadAndMerge with this screen's
     * own cache file, then starts a CacheSyncTask. The task needs the cache service, so it can
     * only start here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio480847_cache.dat");
            // A new task is created on each connect, since an AsyncTask can execute only once.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio480847.this;
            cacheTask.execute();
        }

        // Clears only the flag and pendingLoader; audioCacheService keeps its reference until
        // onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Polls the service position once a second. It stops rescheduling when the service stops
     * playing, when the seek bar is cleared by onStop or when audioService is null.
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
                    // Reposts only while playing, so a pause ends the loop, and updatePlayerUi
                    // starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; it is started for a
     * paused service and stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds it, and always null for playlists that cannot be
     * expanded.
     */
    private MenuItem refreshMenuItem;
    private Audio480847.CacheSyncTask cacheTask;
    /**
     * Set when a spinner was requested before the refresh item existed; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether the playlist goes through the manager or is built directly from the resource
     * arrays; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Reset in onCreate; while set, refreshPlaylistView and the service connection start track 0.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * volatile so that a write from another thread is seen by the UI thread's reads;
     * hasChangedHtml compares uris against it.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding;
     * serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested = false;
    private boolean textBlinkOn = false;
    private int displayRotation = -1;
    /**
     * Created while the activity is constructed on the UI thread, so every task posted to it runs
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog should show filled fields; saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * May be the service's own Playlist object after onServiceConnected, so changes to it reach
     * the service.
     */
    private Playlist playlist;
    /**
     * Track whose info is being fetched; read when dialog 3 is prepared and saved across
     * recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, kept so a cancel or onDestroy can stop it; it is null when no lookup is
     * running.
     */
    TrackInfoTask pendingTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Saved scroll offset of the info dialog; onTrackInfoFieldsSet resets it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * All four context menu flags start true; they gate both the entries added and the actions
     * taken.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheController pendingLoader;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Index to play once the playlist and service are ready, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    private String statusText;
    int themeColor = -1;
    /**
     * Placeholder colours until applyThemeColors runs; the indicator updates read these fields, so
     * their tint depends on that having run.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private Toast toast = null;
}
