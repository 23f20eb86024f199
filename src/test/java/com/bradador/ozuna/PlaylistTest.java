/*
 * Checks Playlist and its builder and loader directly, with Robolectric supplying a Context. It
 * covers which track type arrays make a list expandable, that an unreadable remote playlist or a
 * non-JSON file fails, and that a saved and reloaded list keeps its order, repeat mode, current
 * index and asset flags.
 */
package com.bradador.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** The rules under the managers' and the service's jobs: what expands, what a build or a load
  * does with bad input, and what a saved file keeps. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void onlyARemotePlaylistEntryMakesAListExpandable() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio480622_track_types, R.array.Audio480622_track_files));
		// The same files array with the descriptions array as the first argument is not
		// expandable.
		assertFalse(Playlist.isExpandable(context, R.array.Audio480622_track_descriptions, R.array.Audio480622_track_files));
	}

	@Test
	public void aRemotePlaylistThatCannotBeReadFailsTheBuild() throws Exception {
		// This server has no page at /none.m3u and answers 404, so build returns null. isCancelled
		// stays false, which tells a failed read apart from a cancel.
		try (TestServer server = new TestServer()) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title").addTracks(
				new String[] { "http://127.0.0.1:8765/none.m3u" }, new String[] { "" }, new String[] { "" },
				new String[] { "playlist" });
			assertNull(builder.build());
			assertFalse(builder.isCancelled());
		}
	}

	@Test
	public void aFileThatHoldsNoPlaylistFailsTheLoad() throws Exception {
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		assertTrue(loader.hasFailed());
	}

	@Test
	public void aSavedListKeepsItsOrderModesAndCurrentTrack() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
		String[] files = { "1", "2", "3", "4", "5", "6" };
		// The six names serve as titles, descriptions and uris. The single type asset covers only
		// the first track, as the checks on items 0 and 1 after loading show.
		Playlist playlist = builder.addTracks(files, files, files, new String[] { "asset" }).build();
		playlist.playbackMode = Playlist.PlaybackMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// The current index is set before shuffling, and the reloaded list still reports 4.
		playlist.setCurrentIndex(4);
		playlist.shuffle();
		new Playlist.PlaylistLoader(playlist).save(context, "kept.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "kept.json");
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(4, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertTrue(loaded.getItem(0).isAsset());
		assertFalse(loaded.getItem(1).isAsset());
	}
}
