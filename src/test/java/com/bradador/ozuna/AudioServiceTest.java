/*
 * Checks AudioService by calling onStartCommand with its play, pause, next, previous and stop
 * actions and then idling the main looper, so that Robolectric's ShadowMediaPlayer prepares and
 * finishes tracks on the test thread. setUp registers three tracks at the local test URL with the
 * shadow player, each 1000 ms long with no preparation delay. Results come from the service's
 * getters and from local broadcasts, which Broadcasts.await takes in the order they were sent. One
 * test also runs the playlist manager the service starts, to see a loaded list reach the player.
 */
package com.bradador.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** AudioService driven through its intents, with the host's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String URL = "http://127.0.0.1:8765/files/";
	/**
	 * Playlist id the manager-loading test uses to tie the play request to the list that gets
	 * loaded.
	 */
	private static final String ID = "Audio480622/playlist_911556_798737_480622";

	private Application app;
	private AudioService service;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Broadcasts.forgetReceivers();
		for (String name : new String[] { "a", "b", "c" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		broadcasts = new Broadcasts(app, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
			AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
	}

	private static Playlist threeTracks() {
		// Three file tracks A, B and C at indexes 0 to 2; className is the screen the notification
		// opens.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Three");
		builder.className = "com.bradador.ozuna.Audio480622";
		return builder.addTracks(new String[] { URL + "a.wav", URL + "b.wav", URL + "c.wav" },
			new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "file", "file", "file" }).build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// -1 leaves the index out, for actions that work on the current track.
		if (trackIndex >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String state() throws InterruptedException {
		// Takes the oldest STATE_CHANGED not yet taken, so successive calls step through the
		// states in the order they were sent.
		return broadcasts.await(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
	}

	@Test
	public void playsPausesResumesSeeksAndStops() throws Exception {
		service.setPlaylist(threeTracks());
		send(service.getPlayAction(), 1);
		// Index 1 is B; the state passes through Preparing before Playing.
		assertEquals("Preparing", state());
		assertEquals("Playing", state());
		assertEquals("B", broadcasts.await(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
			.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		// The 1000 ms registered in setUp.
		assertEquals(1000, service.getDuration());
		// The foreground notification's tap intent opens the playlist's className.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.bradador.ozuna.Audio480622", open.getComponent().getClassName());

		send(service.getPauseAction(), -1);
		assertEquals("Paused", state());
		// Play with the same index resumes from the pause and reports Playing again.
		send(service.getPlayAction(), 1);
		assertEquals("Playing", state());
		service.seekTo(400);
		assertEquals(400, broadcasts.await(AudioService.BROADCAST_POSITION_CHANGED)
			.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

		send(service.getStopAction(), -1);
		assertEquals("Stopped", state());
		// After a stop the position reads -1 and the foreground notification is gone.
		assertEquals(-1, service.getCurrentPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void skipsForwardAndBackWrappingAtTheEnds() throws Exception {
		service.setPlaylist(threeTracks());
		send(service.getPlayAction(), 2);
		// Next from C, the last of three, wraps to A; previous from A wraps back to C.
		send(service.getNextAction(), -1);
		assertEquals("A", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals("C", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	private void finishTrack() {
		// One millisecond past the 1000 ms duration, so the shadow player reaches the end of the
		// track and completion handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
	}

	@Test
	public void advancesAtTheEndOfATrackByTheRepeatMode() throws Exception {
		service.setPlaylist(threeTracks());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		finishTrack();
		// ONE_TRACK starts C again.
		assertEquals("C", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		// ALL_TRACKS wraps from C to A.
		assertEquals("A", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, the end of the last track stops playback and leaves the foreground.
		send(service.getPlayAction(), 2);
		finishTrack();
		assertTrue(service.isStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void shuffledListPlaysEachTrackOnceBeforeWrapping() throws Exception {
		Playlist playlist = threeTracks();
		// The shuffled order is not fixed, so the test checks only that three steps reach three
		// different titles.
		playlist.setCurrentIndex(0);
		playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
		playlist.shuffle();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		Set<String> played = new HashSet<>();
		played.add(service.getNowPlayingText());
		send(service.getNextAction(), -1);
		played.add(service.getNowPlayingText());
		send(service.getNextAction(), -1);
		played.add(service.getNowPlayingText());
		assertEquals(3, played.size());
		send(service.getNextAction(), -1);
		// A fourth next comes back to A, the track played first from index 0.
		assertEquals("A", service.getNowPlayingText());
	}

	@Test
	public void retriesAFailingTrackThenReportsIt() throws Exception {
		// Every prepare of b.wav throws IOException, so each retry fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "b.wav"), new IOException("gone"));
		service.setPlaylist(threeTracks());
		send(service.getPlayAction(), 1);
		assertEquals("Unable to play B", broadcasts.await(AudioService.BROADCAST_ERROR)
			.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isStopped());
		// Two retries were spent on B before the error was broadcast.
		assertEquals(2, service.retryCount);

		// Another track starts with no failed tries, chosen or skipped to.
		send(service.getPlayAction(), 0);
		assertEquals(0, service.retryCount);
		send(service.getPlayAction(), 1);
		broadcasts.await(AudioService.BROADCAST_ERROR);
		send(service.getNextAction(), -1);
		assertEquals(0, service.retryCount);
	}

	@Test
	public void takesTheListsItsPlaylistManagerLoads() throws Exception {
		// The file the manager will load, saved under the name the load intent carries.
		new Playlist.PlaylistLoader(threeTracks()).save(app, "Audio480622_playlist.json");
		Intent load = Audio480622_PlaylistManager.createLoadIntent(app, "Audio480622_playlist.json");
		// Index 2 together with a playlist id and a PendingIntent that loads it; the service,
		// holding no playlist, answers by starting the manager's load intent.
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0));
		service.onStartCommand(play, 0, 1);

		// Robolectric does not deliver the started intent, so the test runs the manager on it
		// directly below.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Audio480622_PlaylistManager.ACTION_LOAD, started.getAction());
		Broadcasts loaded = new Broadcasts(app, Audio480622_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		Robolectric.buildService(Audio480622_PlaylistManager.class, started).create().startCommand(0, 1);
		loaded.await(Audio480622_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		// Once the list is loaded, C, at index 2 from the play request, is playing.
		assertEquals("C", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// A newer copy of the same list replaces the one playing and keeps its track.
		Playlist copy = threeTracks();
		// It has the same id, so the copy replaces the playing list and takes over index 2; ==
		// checks that it is that exact object.
		AudioService.onPlaylistLoaded(copy);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist() == copy);
		assertEquals(2, copy.getCurrentIndex());
		assertFalse(service.isStopped());
	}
}
