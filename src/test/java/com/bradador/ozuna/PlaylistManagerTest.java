/*
 * Runs the same checks against seven playlist manager classes, each found by name as the screen
 * plus "_PlaylistManager" and addressed through actions and broadcasts that share a prefix for
 * that screen. Requests go straight to onStartCommand, the IntentService does its work on its own
 * thread, and Broadcasts.await idles the main looper while it polls for the result. Each manager's
 * current playlist is read and set through static methods called by reflection. Files are written
 * to app storage, and TestServer serves the M3U list whose entry an expansion adds.
 */
package com.bradador.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/** Each of the seven playlist managers, driven through its intents and heard through its
  * broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys are the same for every manager; only actions and broadcasts carry the screen
	 * prefix.
	 */
	private static final String EXTRA = "com.bradador.ozuna.PlaylistManager.extra.";
	private static final String ID = "Audio480622/playlist_911556_798737_480622";

	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The {0} in the test name shows which screen each run covers.
		return Arrays.asList(new Object[][] { { "Audio480608" }, { "Audio480622" }, { "Audio480625" },
			{ "Audio480835" }, { "Audio480840" }, { "Audio480847" }, { "Audio502540" } });
	}

	private final String screen;
	private final String prefix;
	private Class<? extends IntentService> managerClass;
	private IntentService manager;
	private Context context;
	private Broadcasts broadcasts;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// For Audio480622 a broadcast is named
		// com.bradador.ozuna.Audio480622.PlaylistManager.broadcast.PLAYLIST_LOADED.
		prefix = "com.bradador.ozuna." + screen + ".PlaylistManager.";
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Broadcasts.forgetReceivers();
		managerClass = (Class<? extends IntentService>) Class.forName("com.bradador.ozuna." + screen + "_PlaylistManager");
		manager = Robolectric.buildService(managerClass).create().get();
		broadcasts = new Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
			prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/**
	 * Calls a static method of the manager: the first declared method with that name and argument
	 * count, matched without checking parameter types, made accessible and invoked with a null
	 * receiver.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : managerClass.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private void send(String action, Intent extras) {
		// The intent carries only the prefixed action and the extras; onStartCommand hands it to
		// the IntentService's worker thread.
		manager.onStartCommand(new Intent(prefix + "action." + action).putExtras(extras), 0, 1);
	}

	private static Playlist twoTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Two");
		builder.className = "com.bradador.ozuna.Audio480622";
		// One asset track and one file track with a full URL, so that a save and reload can be
		// checked for keeping the URL.
		return builder.addTracks(new String[] { "a.wav", "http://127.0.0.1:8765/b.wav" },
			new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "asset", "file" }).build();
	}

	@Test
	public void loadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
		// PlaylistLoader saves it with a current timestamp, which the first LOAD accepts.
		new Playlist.PlaylistLoader(twoTracks()).save(context, "fresh.json");
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "fresh.json"));
		Intent loaded = broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
		assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("B", ((Playlist) call("getCurrentPlaylist")).getItem(1).title);

		File file = context.getFileStreamPath("fresh.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Two days back, 2 × 86400000 = 172800000 ms before now, which LOAD refuses as STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "fresh.json"));
		assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// The file exists but cannot be parsed, so the result is ERROR_LOADING rather than
		// NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("no playlist".getBytes("UTF-8"));
		}
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "fresh.json"));
		assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	private Intent expandIntent() {
		// Points the expansion at the Audio480622 resource arrays and asks it to save the result
		// as expanded.json.
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio480622_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio480622_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio480622_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio480622_track_types)
			.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist seed() {
		// A list with no tracks, holding only the id, the screen class and the repeat mode, to see
		// which of them the expansion keeps.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = ID;
		builder.className = "com.bradador.ozuna.Audio480622";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	@Test
	public void expandsTheArraysAndSavesTheResult() throws Exception {
		// A running player holding the seed shows whether the expansion's result reaches it: its
		// list grows to 4 tracks.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(seed());
		try (TestServer server = new TestServer()) {
			server.page("/files/playlist.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:61,Night\nnight.wav\n");
			call("setCurrentPlaylist", seed());
			send("EXPAND", expandIntent());
			assertEquals(ID, broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			// The expansion is announced before the save.
			assertEquals("expanded.json", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		}
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// Four tracks, the last one from the M3U, with the className and repeat mode taken from
		// the seed.
		assertEquals(4, expanded.size());
		assertEquals("Night", expanded.getItem(3).title);
		assertEquals("http://127.0.0.1:8765/files/night.wav", expanded.getUri(3));
		assertEquals("com.bradador.ozuna.Audio480622", expanded.className);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		assertTrue(context.getFileStreamPath("expanded.json").exists());
		assertEquals(4, player.getPlaylist().size());
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		call("setCurrentPlaylist", twoTracks());
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("saved.json", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		// Track 1's URL survives the save and the reload.
		assertEquals("http://127.0.0.1:8765/b.wav", loader.createPlaylist(context).getUri(1));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		try (TestServer server = new TestServer()) {
			// The server holds every answer, so the expansion is still waiting when the cancel
			// comes 300 ms later.
			server.hold = new CountDownLatch(1);
			call("setCurrentPlaylist", seed());
			send("EXPAND", expandIntent());
			Thread.sleep(300);
			send("CANCEL", new Intent());
			assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
			// await took the error, so an empty list means no other broadcast, such as EXPANDED or
			// SAVED, arrived.
			assertTrue(broadcasts.actions().isEmpty());
		}
	}

	@Test
	public void anExpansionAfterACancelReportsOnlyTheCancel() throws Exception {
		call("setCurrentPlaylist", seed());
		// A cancel sent before any work starts: the expansion queued after it and the load after
		// that each report a cancel.
		send("CANCEL", new Intent());
		send("EXPAND", expandIntent());
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// The LOAD of a missing file reports CANCELLED_LOADING, not NOT_FOUND.
		assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
