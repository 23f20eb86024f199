/*
 * Drives one playlist screen through Robolectric as a user would. Subclasses supply the screen
 * class, the expected row titles, which rows are an asset, a remote file and a live stream, and
 * whether a playlist manager expands the list. setUp fills a TestServer on port 8765 from
 * stubs/media, binds AudioService and AudioCacheService through a Host, then builds the activity
 * and waits for its rows. Each test clicks views, picks menu entries or sends broadcasts, then
 * calls host.pump() and, where background tasks run, settle(), before checking the service, views,
 * toasts and started intents.
 */
package com.bradador.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** A playlist screen's jobs, driven as a user would, with its services run by the test's host
  * and a server on this machine.  Each screen's test says what its playlist holds. */
public abstract class PlaylistScreenCase<S extends AndromoActivity> {

	/** The screen under test. */
	abstract Class<S> screenClass();

	/** The titles of the rows the screen lists. */
	abstract String[] rowTitles();

	/** The rows of an asset, a remote file and a live stream. */
	abstract int[] assetFileAndStreamRows();

	/** Whether the list is expanded by the playlist manager, rather than built by the screen. */
	abstract boolean expandable();

	/**
	 * Per-test state from setUp: service and cache are the instances bound through host, screen is
	 * the controller's activity, rows its recycler, and name the screen's simple class name, which
	 * prefixes its resource, file and action names.
	 */
	private Application app;
	private Host host;
	private TestServer server;
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<S> controller;
	private S screen;
	private RecyclerView rows;
	private String name;

	@Before
	public void setUp() throws Exception {
		Broadcasts.forgetReceivers();
		app = RuntimeEnvironment.getApplication();
		name = screenClass().getSimpleName();
		// Every source the shadow player opens reports a 60000 ms duration with no preparation
		// delay, which is why the seek bar test expects a maximum of 60000 and shows 0:30 for a
		// seek to 30000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the stand-in server's playlists, and its tracks in name only
		server = new TestServer();
		// Each file in stubs/media is served at /files/NAME: M3U playlists with their real text,
		// so remote playlists can be read, and every other file as just the four bytes RIFF with a
		// WAV type.
		for (File file : new File("stubs/media").listFiles()) {
			// This local name hides the field of the same name only inside the loop; the field was
			// already set from the screen class above.
			String name = file.getName();
			server.page("/files/" + name, name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav",
				name.endsWith(".m3u") ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "RIFF");
		}
		host = new Host(app);
		service = host.bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
		cache = host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(screenClass()).setup();
		screen = controller.get();
		rows = screen.findViewById(R.id.recycler);
		// Polls up to 500 rounds of pump plus a 10 ms sleep, about five seconds, until the adapter
		// exists and holds at least as many rows as rowTitles(). If it never fills, setUp still
		// returns and the tests fail on their own assertions.
		for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < rowTitles().length); i++) {
			host.pump();
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		// The activity is paused, stopped and destroyed before the host stops; closing the server
		// then opens any held latch and stops it, so the next test's TestServer can bind port 8765
		// again.
		controller.pause().stop().destroy();
		host.stop();
		server.close();
	}

	/**
	 * Runs every task queued on the main looper, for results posted back to the UI such as layout
	 * after a scroll or a dialog button's action.
	 */
	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Lets background work end and the screen take its result. */
	private void settle() throws InterruptedException {
		// The cast relies on AsyncTask's shared pool being a ThreadPoolExecutor, which exposes the
		// active count and the queue read below.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Since && binds tighter than ||, this reads i < 30 || (i < 1000 && busy): at least 30
		// rounds of 10 ms always run, then more while any pool task is active or queued, up to
		// 1000 rounds. A task done by round 12 still leaves 18 rounds; one still queued at round
		// 29 keeps the loop going.
		for (int i = 0; i < 30 || i < 1000 && tasks.getActiveCount() + tasks.getQueue().size() > 0; i++) {
			Thread.sleep(10);
			host.pump();
		}
	}

	/**
	 * Clicks the view by id, then calls host.pump(), as every action helper here does before the
	 * test asserts.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private String titleShown() { return ((TextView) screen.findViewById(R.id.track_title)).getText().toString(); }

	/**
	 * Tests also write the returned item's title and uri fields to change what a later menu action
	 * reads.
	 */
	private AudioItem row(int index) { return (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(index); }

	/**
	 * getDeclaredField does not search superclasses, so the field must be declared on the concrete
	 * screen class, or NoSuchFieldException is thrown.
	 */
	private Object screenField(String field) throws ReflectiveOperationException {
		Field f = screenClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** Long-presses the row and picks the context menu entry of the group. */
	private void pickFromRowMenu(int index, int group) {
		// Scrolling and idling make sure the row has a view holder;
		// findViewHolderForAdapterPosition returns null for a row that is not laid out.
		rows.scrollToPosition(index);
		idle();
		// The builder takes the place of the menu a long press would show; createContextMenu fills
		// it through the row's own context menu listener.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		MenuItem picked = null;
		// If several entries share the group, the last one wins. As used below, 6 opens track
		// info, 4 shares, and 3 and 2 set an alarm or a notification sound.
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
		assertNotNull("no entry of group " + group, picked);
		screen.onContextItemSelected(picked);
		host.pump();
	}

	/**
	 * Calls the handler directly with a RoboMenuItem carrying only the id, so the options menu is
	 * never opened.
	 */
	private void pickOption(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	@Test
	public void listsItsPlaylist() {
		for (int i = 0; i < rowTitles().length; i++) assertEquals(rowTitles()[i], row(i).title);
		assertEquals(rowTitles().length, rows.getAdapter().getItemCount());
		// The NAME_playlist.json file exists only for an expandable screen; the action bar title
		// comes from the string resource NAME_activity_title, looked up by name.
		assertEquals(expandable(), app.getFileStreamPath(name + "_playlist.json").exists());
		assertEquals(app.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
			screen.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void playAndPauseButtonsDriveTheService() {
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(rowTitles()[0], titleShown());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void previousAndNextMoveTheServiceOrTheSelection() throws Exception {
		click(R.id.next);
		click(R.id.next);
		assertEquals(rowTitles()[1], service.getNowPlayingText());
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals(rowTitles()[0], titleShown());

		// While the service holds another list, only this screen's selection moves.
		service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		click(R.id.next);
		assertEquals(1, ((Playlist) screenField("playlist")).getCurrentIndex());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatIndicatorsSwitchTheModes() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackMode.SHUFFLE, ((Playlist) screenField("playlist")).playbackMode);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// Three repeat clicks step through ONE_TRACK, ALL_TRACKS, then OFF. The last mode is
		// stored under REPEAT_MODE in the AudioActivity preferences as its enum name.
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
		// The listener is called as a drag would call it, with fromUser true; idle() then applies
		// the seek and refreshes the time label.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		// Index 1 of assetFileAndStreamRows() is the remote file row. It is clicked without
		// scrolling, so it must already be laid out, or the view holder lookup returns null.
		int file = assetFileAndStreamRows()[1];
		rows.findViewHolderForAdapterPosition(file).itemView.performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals(rowTitles()[file], service.getNowPlayingText());
	}

	private AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	/**
	 * A text view the dialog hides yields null, so a null assertion means the field was not shown,
	 * not that it was empty.
	 */
	private String infoText(int id) {
		TextView text = infoDialog().findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsAStreamsStatusOrTheTracksOwnText() throws Exception {
		int stream = assetFileAndStreamRows()[2];
		// The body follows the status list listeners,status,peak,max,unique,bitrate,title. Here it
		// gives 3 listeners, 4 unique and the title Radio Song, which the dialog puts under the
		// row title after a blank line.
		server.page("/7.html", "text/html", "<html><body>3,1,5,32,4,64,Radio Song</body></html>");
		// settle() lets the background status read finish before the dialog is checked.
		pickFromRowMenu(stream, 6);
		settle();
		assertEquals(rowTitles()[stream] + "\n\nRadio Song", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 3 (4 unique)"));

		// A server with no status page: the stream is remembered and its own text shown.
		server.page("/7.html", "text/html", "<html><body>no status</body></html>");
		pickFromRowMenu(stream, 6);
		settle();
		// lastBadHtml, read by reflection, holds the uri of the stream whose status page failed.
		assertEquals(row(stream).uri, screenField("lastBadHtml"));
		assertEquals(rowTitles()[stream], infoText(R.id.title_text));
		assertEquals(row(stream).description, infoText(R.id.description_text));
		assertNull(infoText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoReadsAFilesTags() throws Exception {
		int file = assetFileAndStreamRows()[1];
		// The shadow retriever answers only for this exact uri. Keys left unset, such as album,
		// end up as hidden text views.
		ShadowMediaMetadataRetriever.addMetadata(row(file).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(row(file).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		pickFromRowMenu(file, 6);
		settle();
		assertEquals(rowTitles()[file], infoText(R.id.title_text));
		assertEquals("The Band", infoText(R.id.artist_text));
		assertEquals("1999", infoText(R.id.year_text));
		assertNull(infoText(R.id.album_text));
	}

	@Test
	public void trackInfoFallsBackOrGivesUpWhenNothingCanBeRead() throws Exception {
		// An asset without tags shows its own text.
		int asset = assetFileAndStreamRows()[0];
		pickFromRowMenu(asset, 6);
		settle();
		assertEquals(rowTitles()[asset], infoText(R.id.title_text));
		assertEquals(row(asset).description, infoText(R.id.description_text));

		// A file name that does not exist leaves nothing to read. The fallback dialog is then
		// checked without settle(), right after the pick.
		row(asset).uri = "missing.wav";
		pickFromRowMenu(asset, 6);
		assertEquals(rowTitles()[asset], infoText(R.id.title_text));
		assertEquals(row(asset).description, infoText(R.id.description_text));

		// Asking for dialog id 3 directly, outside the row menu, ends in the toast rather than a
		// dialog.
		screen.showDialog(3);
		host.pump();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
		int asset = assetFileAndStreamRows()[0];
		// The asset's length from its file descriptor is the size the copy must have.
		long size = app.getAssets().openFd(row(asset).uri).getLength();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The listener is registered before the pick, so the RINGTONE_SET broadcast is not sent
		// before anything waits for it.
		Broadcasts done = host.listen("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET");
		row(asset).title = rowTitles()[asset] + " Bells";
		pickFromRowMenu(asset, 3);
		Intent set = done.await("com.bradador.ozuna.SetRingtoneService.RINGTONE_SET");
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.bradador.ozuna.SetRingtoneService.RINGTONE_TYPE", 0));
		// The alarm setting now holds the copy's content uri; the bytes available from it are
		// compared with the asset length.
		Uri alarm = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
			assertEquals(size, copy.available());
		}

		// Group 2 on the live stream row is refused with a toast instead of being copied.
		pickFromRowMenu(assetFileAndStreamRows()[2], 2);
		assertEquals("A live stream can't be the notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundAsksForTheSettingsScreenFirst() {
		// With the WRITE_SETTINGS app op set to MODE_ERRORED, set as sound asks first. Its
		// positive button starts Settings.ACTION_MANAGE_WRITE_SETTINGS for this package, for a
		// result.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pickFromRowMenu(assetFileAndStreamRows()[1], 2);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.bradador.ozuna", settings.getDataString());
	}

	@Test
	public void shareSendsTheTrackFromTheRowOrTheMenu() {
		int file = assetFileAndStreamRows()[1];
		// Sharing a remote file row sends Listening to, then the title, then the uri.
		pickFromRowMenu(file, 4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + rowTitles()[file] + " " + row(file).uri, sent.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.play);
		pickOption(R.id.share);
		// From the options menu the uri is added only when the playing row is a web link, so the
		// expected text depends on what row 0 is on each screen.
		String link = row(0).isWebLink() ? " " + row(0).uri : "";
		assertEquals("Listening to " + rowTitles()[0] + link, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsChangesModesAndRefreshesAnExpandableList() throws Exception {
		// Before anything has played, Current track only shows a toast.
		pickOption(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		int file = assetFileAndStreamRows()[1];
		rows.findViewHolderForAdapterPosition(file).itemView.performClick();
		host.pump();
		pickOption(R.id.stop);
		assertTrue(service.isStopped());
		// With room for one row, Current track brings the track's row into view.
		LinearLayout.LayoutParams room = (LinearLayout.LayoutParams) rows.getLayoutParams();
		// Weight 0 with a height of one pixel leaves room for a single row, so after scrolling to
		// the top only the first row is visible until Current track scrolls.
		room.weight = 0;
		room.height = 1;
		rows.scrollToPosition(0);
		rows.requestLayout();
		idle();
		pickOption(R.id.goto_current_track);
		idle();
		assertEquals(file, ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition());
		pickOption(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaylist().playbackMode);
		pickOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// Only expandable screens have a refresh item; the rest of the test runs only for them.
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertEquals(expandable(), refresh != null);
		if (refresh == null) return;
		// For a screen named NAME, this gives com.bradador.ozuna.NAME.PlaylistManager. as the
		// prefix of the EXPAND action and the PLAYLIST_EXPANDED broadcast.
		String manager = "com.bradador.ozuna." + name + ".PlaylistManager.";
		screen.onOptionsItemSelected(refresh);
		assertEquals(manager + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		// While the list expands, the item's action view is a ProgressBar. Once PLAYLIST_EXPANDED
		// arrives it is cleared, and the list again holds every expected row.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.listen(manager + "broadcast.PLAYLIST_EXPANDED").await(manager + "broadcast.PLAYLIST_EXPANDED");
		assertNull(refresh.getActionView());
		assertEquals(rowTitles().length, rows.getAdapter().getItemCount());
	}

	@Test
	public void anErrorFromThePlayerIsShownAsTheTitle() {
		click(R.id.play);
		LocalBroadcastManager.getInstance(app).sendBroadcast(
			new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Unable to play"));
		// The receiver runs on the main looper, so the title changes only after idle().
		idle();
		assertEquals("Unable to play", titleShown());
	}

	@Test
	public void comingBackTheScreenDropsDownloadsWhoseFileIsGone() throws Exception {
		String file = row(assetFileAndStreamRows()[1]).uri;
		// The file is marked persisted and downloaded in the cache, but no file is written, so
		// coming back the screen finds it gone.
		cache.setPersisted(file, true);
		cache.setStatus(file, CacheItem.CacheState.DOWNLOADED);
		controller.pause().stop().restart().resume();
		// Polls up to 100 rounds of 10 ms, about a second, because the removal may finish after
		// resume returns.
		for (int i = 0; i < 100 && cache.isInCache(file); i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertFalse(cache.isInCache(file));
	}
}
