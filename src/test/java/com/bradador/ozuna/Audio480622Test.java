package com.bradador.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio480622 screen, driven as a user would, with its services run by the test's host
  * and a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio480622Test {

	private static final String FILES = "http://127.0.0.1:8765/files/";

	private Application app;
	private Host host;
	private TestServer server;
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio480622> controller;
	private Audio480622 screen;
	private RecyclerView rows;

	@Before
	public void setUp() throws Exception {
		Broadcasts.forgetReceivers();
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		server = new TestServer().page("/files/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:3,Night\nnight.wav\n")
			.page("/files/evening.wav", "audio/wav", "RIFF");
		host = new Host(app);
		service = host.bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
		cache = host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(Audio480622.class).setup();
		screen = controller.get();
		rows = screen.findViewById(R.id.recycler);
		for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 4); i++) {
			host.pump();
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		host.stop();
		server.close();
	}

	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private String titleShown() { return ((TextView) screen.findViewById(R.id.track_title)).getText().toString(); }

	/** Long-presses the row and picks the context menu entry of the group. */
	private void pickFromRowMenu(int row, int group) {
		rows.scrollToPosition(row);
		idle();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
		assertNotNull("no entry of group " + group, picked);
		screen.onContextItemSelected(picked);
		host.pump();
	}

	private void pickOption(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	@Test
	public void listsItsPlaylistExpandedFromTheArraysAndSavesIt() {
		assertEquals(4, rows.getAdapter().getItemCount());
		assertEquals("Night", ((AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(3)).title);
		assertTrue(app.getFileStreamPath("Audio480622_playlist.json").exists());
		assertEquals("Sunrise and Evening", screen.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void playAndPauseButtonsDriveTheService() {
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Sunrise", titleShown());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void previousAndNextMoveTheServiceOrTheSelection() {
		click(R.id.next);
		click(R.id.next);
		assertEquals("Evening", service.getNowPlayingText());
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals("Sunrise", titleShown());

		// While the service holds another list, only this screen's selection moves.
		Playlist screenList = Audio480622_PlaylistManager.getCurrentPlaylist();
		service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		click(R.id.next);
		assertEquals(1, screenList.getCurrentIndex());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatIndicatorsSwitchTheModes() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackMode.SHUFFLE, Audio480622_PlaylistManager.getCurrentPlaylist().playbackMode);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		assertEquals("OFF", app.getSharedPreferences("com.bradador.ozuna.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void draggingTheSeekBarSeeksTheTrack() {
		click(R.id.play);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		rows.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Evening", service.getNowPlayingText());
	}

	private AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	private String infoText(int id) {
		TextView text = infoDialog().findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsAStreamsStatusOrTheTracksOwnText() throws Exception {
		server.page("/7.html", "text/html", "<html><body>3,1,5,32,4,64,Radio Song</body></html>");
		pickFromRowMenu(2, 6);
		for (int i = 0; i < 100 && screen.pendingTask != null; i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertEquals("Live\n\nRadio Song", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 3 (4 unique)"));

		// A server with no status page: the stream is remembered and its own text shown.
		server.page("/7.html", "text/html", "<html><body>no status</body></html>");
		pickFromRowMenu(2, 6);
		for (int i = 0; i < 100 && screen.pendingTask != null; i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertEquals("http://127.0.0.1:8765/live", screen.lastBadHtml);
		assertEquals("Live", infoText(R.id.title_text));
		assertEquals("The stand-in server's live stream", infoText(R.id.description_text));
		assertNull(infoText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoReadsAFilesTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(FILES + "evening.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(FILES + "evening.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		pickFromRowMenu(1, 6);
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertEquals("Evening", infoText(R.id.title_text));
		assertEquals("The Band", infoText(R.id.artist_text));
		assertEquals("1999", infoText(R.id.year_text));
		assertNull(infoText(R.id.album_text));
	}

	@Test
	public void trackInfoFallsBackOrGivesUpWhenNothingCanBeRead() {
		Audio480622_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
		pickFromRowMenu(0, 6);
		assertEquals("Sunrise", infoText(R.id.title_text));
		assertEquals("A tone from the app's assets", infoText(R.id.description_text));

		screen.showDialog(3);
		host.pump();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Broadcasts done = host.listen("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET", "com.bradador.ozuna.SetRingtoneService.ERROR");
		pickFromRowMenu(0, 3);
		Intent set = done.await("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET");
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.bradador.ozuna.SetRingtoneService.RINGTONE_TYPE", 0));
		Uri alarm = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
			assertEquals(16044, copy.available());
		}

		pickFromRowMenu(2, 2);
		assertEquals("A live stream can't be the notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundAsksForTheSettingsScreenFirst() {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pickFromRowMenu(1, 2);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.bradador.ozuna", settings.getDataString());
	}

	@Test
	public void shareSendsTheTrackFromTheRowOrTheMenu() {
		pickFromRowMenu(1, 4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Evening " + FILES + "evening.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.play);
		pickOption(R.id.share);
		assertEquals("Listening to Sunrise", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsChangesModesAndRefreshes() throws Exception {
		click(R.id.play);
		pickOption(R.id.stop);
		assertTrue(service.isStopped());
		pickOption(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		pickOption(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaylist().playbackMode);
		pickOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertEquals(Audio480622_PlaylistManager.ACTION_EXPAND, shadowOf(app).peekNextStartedService().getAction());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		Broadcasts expanded = host.listen(Audio480622_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		expanded.await(Audio480622_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		assertNull(refresh.getActionView());
		assertEquals(4, rows.getAdapter().getItemCount());
	}

	@Test
	public void anErrorFromThePlayerIsShownAsTheTitle() {
		click(R.id.play);
		android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
			new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Unable to play Sunrise"));
		idle();
		assertEquals("Unable to play Sunrise", titleShown());
	}

	@Test
	public void comingBackTheScreenDropsDownloadsWhoseFileIsGone() throws Exception {
		cache.setPersisted(FILES + "evening.wav", true);
		cache.setStatus(FILES + "evening.wav", CacheItem.CacheState.DOWNLOADED);
		controller.pause().stop().restart().resume();
		for (int i = 0; i < 100 && cache.isInCache(FILES + "evening.wav"); i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertFalse(cache.isInCache(FILES + "evening.wav"));
	}
}
