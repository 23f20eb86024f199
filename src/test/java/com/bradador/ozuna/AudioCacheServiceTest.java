/*
 * Checks the audio cache service by calling onStartCommand and its public methods directly, while
 * Host delivers the service intents it starts to worker services and TestServer answers HTTP on
 * port 8765 of this machine. Each test reads its outcome from the local broadcasts a Broadcasts
 * listener collects, from files in app storage, and from the cache state the service reports.
 * Cache maps are kept statically per file name and outlive a service instance, so tearDown resets
 * every name the tests use. Where a test must watch or change things mid-download, a
 * CountDownLatch on the server holds the transfer open.
 */
package com.bradador.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService through its start intents and bound calls, with its worker services run by
  * the test's host and a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes joined with a name: ACTION + "DOWNLOAD" is an action the service takes, BROADCAST +
	 * "DOWNLOADED" one it sends, and EXTRA + "TO_PATH" an extra key.
	 */
	private static final String ACTION = "com.bradador.ozuna.AudioCache.action.";
	private static final String BROADCAST = "com.bradador.ozuna.AudioCache.broadcast.";
	private static final String EXTRA = "com.bradador.ozuna.extra.";
	/**
	 * Served by the TestServer from setUp as 50000 bytes of 'x' with an audio/wav type.
	 */
	private static final String TRACK = "http://127.0.0.1:8765/files/evening.wav";
	/**
	 * Action of the broadcast that the autoplay PendingIntent fires; finding it among the app's
	 * sent broadcasts shows that playback was requested.
	 */
	private static final String AUTOPLAY = "com.bradador.ozuna.test.AUTOPLAY";

	private Application app;
	private Host host;
	private TestServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * await removes each intent it returns, so a later await for the same action needs a new
	 * broadcast.
	 */
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Drops receivers that earlier tests registered, so they cannot take this test's
		// broadcasts.
		Broadcasts.forgetReceivers();
		host = new Host(app);
		// new char[50000] holds only '\0', so the replace yields a body of exactly 50000 'x'
		// bytes, the length the download test checks.
		server = new TestServer().page("/files/evening.wav", "audio/wav", new String(new char[50000]).replace('\0', 'x'))
			.page("/page.html", "text/html; charset=utf-8", "<html></html>");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Made through Host so that every wait also pumps the worker services the service starts.
		broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
			BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", AUTOPLAY);
	}

	@After
	public void tearDown() {
		controller.destroy();
		host.stop();
		server.close();
		// putCacheMap is static, so maps stored under these names would outlive the destroyed
		// service; each name any test touches is set back to null.
		for (String name : new String[] { "a.dat", "audio_cache.dat", "Audio480622_cache.dat", "one.dat", "two.dat" })
			AudioCacheService.putCacheMap(name, null);
	}

	private void start(String action, Intent extras) {
		// Every call uses flags 0 and start id 1; the pump then runs the main looper and hands
		// each service intent that was started to its worker, so the work begins before the
		// caller's first check.
		service.onStartCommand(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtras(extras), 0, 1);
		host.pump();
	}

	private Intent download(String uri) {
		// Firing it sends a plain broadcast with AUTOPLAY, which the shadow application records
		// among its broadcast intents, where the tests look for it.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY), 0);
		return new Intent().putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
			.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
	}

	/**
	 * True while the shadow reports a foreground notification for the service.
	 */
	private boolean inForeground() { return shadowOf(service).getLastForegroundNotification() != null; }

	@Test
	public void downloadStoresTheTrackAndPlaysIt() throws Exception {
		// The server answers only after the running download was seen in the foreground.
		server.hold = new CountDownLatch(1);
		// The server latch holds the transfer, so the service is still mid-download at the next
		// check.
		start("DOWNLOAD", download(TRACK));
		assertTrue(inForeground());
		server.hold.countDown();
		// await pumps the host until the worker's result reaches the service and it broadcasts
		// DOWNLOADED with the stored path.
		String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		// 50000 bytes, the whole body served in setUp.
		assertEquals(50000, new File(path).length());
		assertEquals(path, service.getFilePath(TRACK));
		assertTrue(service.isInCache(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
		// The autoplay PendingIntent fired once the download finished.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AUTOPLAY.equals(i.getAction())));
		assertFalse(inForeground());

		// Asked again, the kept copy answers at once, plays, and leaves no transfer behind.
		shadowOf(app).clearBroadcastIntents();
		start("DOWNLOAD", download(TRACK));
		assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AUTOPLAY.equals(i.getAction())));
		assertFalse(inForeground());

		// With OVERWRITE the track is fetched again.
		server.page("/files/evening.wav", "audio/wav", "fresh");
		// The served body is now "fresh", which is 5 bytes, so a length of 5 at the end proves
		// that the file at the same path was rewritten.
		start("DOWNLOAD", download(TRACK).putExtra(EXTRA + "OVERWRITE", true));
		assertEquals(path, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(5, new File(path).length());
	}

	@Test
	public void aRefusedTypeOrAnUnreachableServerEndsInError() throws Exception {
		// The server answers this path with an HTML type, so the service reports an error whose
		// message carries the whole Content-Type value.
		start("DOWNLOAD", download("http://127.0.0.1:8765/page.html"));
		Intent error = broadcasts.await(BROADCAST + "ERROR");
		assertEquals("Not an audio file: text/html; charset=utf-8", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("http://127.0.0.1:8765/page.html", error.getStringExtra(EXTRA + "FILE"));
		// The refused URI still has a cache item, left in the ERROR state.
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem("http://127.0.0.1:8765/page.html").state);

		// The test runs nothing on port 9, so the connection fails; afterwards the URI is not in
		// the cache and no foreground notification is left.
		start("DOWNLOAD", download("http://127.0.0.1:9/track.wav"));
		broadcasts.await(BROADCAST + "ERROR");
		assertFalse(service.isInCache("http://127.0.0.1:9/track.wav"));
		assertFalse(inForeground());
	}

	@Test
	public void cancelStopsARunningDownloadAndItsNotification() throws Exception {
		server.hold = new CountDownLatch(1);
		// Listens for the downloader's own CANCELLED broadcast, which comes under a different
		// prefix from the service's.
		Broadcasts downloader = host.listen("com.bradador.ozuna.FileDownloader.broadcast.CANCELLED");
		start("DOWNLOAD", download(TRACK));
		// Sends a PROGRESS broadcast as the downloader would, reporting 10 of 100 bytes for
		// /music/evening.wav, for the service to turn into its notification.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.bradador.ozuna.FileDownloader.broadcast.PROGRESS")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", TRACK).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "")
			.putExtra(EXTRA + "TO_PATH", "/music/evening.wav").putExtra(EXTRA + "PROGRESS_BYTES", 10L).putExtra(EXTRA + "TOTAL_BYTES", 100L));
		host.pump();
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(R.id.audio_download_notification);
		// Reporting 10 of 100 bytes shows 10, and the text names the file by the last part of
		// TO_PATH.
		assertEquals(10, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("evening.wav", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Waits so that the cancel lands while the held transfer is still running.
		Thread.sleep(200);
		service.cancelDownload(TRACK);
		host.pump();
		// The downloader confirms the cancel first; the pump after it lets that confirmation reach
		// the service before its state is checked.
		downloader.await("com.bradador.ozuna.FileDownloader.broadcast.CANCELLED");
		host.pump();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(TRACK).state);
		// The partly written file at the track's path has been removed.
		assertFalse(new File(service.getFilePath(TRACK)).exists());
		assertFalse(inForeground());
	}

	@Test
	public void deleteRemovesTheKeptCopy() throws Exception {
		start("DOWNLOAD", download(TRACK));
		String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		// Deletes by URI; the DELETED broadcast carries the same path the download produced.
		start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", TRACK));
		assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(TRACK));
		// The item stays known after the delete and is back in READY rather than removed.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
	}

	private static void writeCacheFile(String fileName, String uri) throws Exception {
		// Builds a map apart from the service, with one URI marked persisted and downloaded, and
		// writes it to app storage as a cache file for the service to read.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPersisted(uri, true);
		map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		map.save(RuntimeEnvironment.getApplication(), fileName);
	}

	@Test
	public void saveCacheAndLoadCacheRoundTripTheMapThroughItsFile() throws Exception {
		service.setCurrentFile("a.dat");
		service.setPersisted(TRACK, true);
		service.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
		start("SAVE_CACHE", new Intent());
		// SAVED names a.dat, the file made current before the save.
		assertEquals("a.dat", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		controller.destroy();
		// With the static map for a.dat cleared, the new service can learn TRACK only from the
		// file just saved.
		AudioCacheService.putCacheMap("a.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.setCurrentFile("a.dat");
		// Setting the current file starts a load, which LOADED answers.
		broadcasts.await(BROADCAST + "LOADED");
		assertTrue(service.isInCache(TRACK));

		// Rewrites a.dat behind the service's back; LOAD_CACHE then reads the other URI from it.
		writeCacheFile("a.dat", "http://127.0.0.1:8765/files/other.wav");
		start("LOAD_CACHE", new Intent());
		assertEquals("a.dat", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isInCache("http://127.0.0.1:8765/files/other.wav"));
	}

	@Test
	public void currentAndMergedCacheFilesTakeInWhatTheServiceKnows() throws Exception {
		writeCacheFile("audio_cache.dat", "http://127.0.0.1:8765/shared.wav");
		writeCacheFile("Audio480622_cache.dat", "http://127.0.0.1:8765/screen.wav");
		// Set before any file is current; after audio_cache.dat loads TRACK is still QUEUED, so
		// the load adds the file's entries without dropping the ones already held.
		service.setStatus(TRACK, CacheItem.CacheState.QUEUED);
		service.setCurrentFile("audio_cache.dat");
		broadcasts.await(BROADCAST + "LOADED");
		assertTrue(service.isInCache("http://127.0.0.1:8765/shared.wav"));
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(TRACK).state);

		// The merge brings in screen.wav, and shared.wav from the current file stays.
		service.loadAndMerge("Audio480622_cache.dat");
		host.pump();
		assertEquals("Audio480622_cache.dat", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isInCache("http://127.0.0.1:8765/screen.wav"));
		assertTrue(service.isInCache("http://127.0.0.1:8765/shared.wav"));
		// Polls for at most 100 rounds of about 10 ms, roughly one second, pumping each time,
		// until the merged file is gone.
		for (int i = 0; i < 100 && app.getFileStreamPath("Audio480622_cache.dat").exists(); i++) {
			host.pump();
			Thread.sleep(10);
		}
		assertFalse(app.getFileStreamPath("Audio480622_cache.dat").exists());
		// Once the merged file is gone, a notfound_ flag for its name is set in the
		// AudioCacheService preferences.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
			.getBoolean("notfound_Audio480622_cache.dat", false));
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
		writeCacheFile("a.dat", TRACK);
		service.setCurrentFile("a.dat");
		broadcasts.await(BROADCAST + "LOADED");
		// Started without a pump, so the saver's intent stays queued and the next line can run it
		// directly.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
		// The saver writes the file, and the map changes before the service hears that it did.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		// This change lands after the saver's write but before the service handles SAVED.
		service.setStatus("http://127.0.0.1:8765/files/other.wav", CacheItem.CacheState.DOWNLOADED);
		broadcasts.await(BROADCAST + "SAVED");
		// With ONLY_IF_CHANGED the save still writes, because the change made during the first
		// save counts, as the reload below shows.
		start("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		broadcasts.await(BROADCAST + "SAVED");
		assertTrue(AudioCacheMap.load(app, "a.dat").hasItem("http://127.0.0.1:8765/files/other.wav"));
	}

	/** Downloads TRACK for one.dat and finishes it while two.dat is current. */
	private void downloadWhileTheFileChanges(boolean knownToTheNewFile) throws Exception {
		// one.dat is current when the download starts, so the result belongs to it.
		service.setCurrentFile("one.dat");
		host.pump();
		server.hold = new CountDownLatch(1);
		// Listens for the updater, which announces a download written into a cache file that is no
		// longer current with its own SAVED broadcast.
		Broadcasts updater = host.listen("com.bradador.ozuna.AudioCacheUpdater.broadcast.SAVED");
		start("DOWNLOAD", download(TRACK));
		// Switched while the server holds the transfer, so the download ends with two.dat current.
		service.setCurrentFile("two.dat");
		// With true, two.dat also knows TRACK, as QUEUED, before the download finishes.
		if (knownToTheNewFile) service.setStatus(TRACK, CacheItem.CacheState.QUEUED);
		host.pump();
		server.hold.countDown();
		broadcasts.await(BROADCAST + "DOWNLOADED");
		updater.await("com.bradador.ozuna.AudioCacheUpdater.broadcast.SAVED");
		// Twenty more pump rounds about 10 ms apart give a late duplicate broadcast time to arrive
		// before the counts below.
		for (int i = 0; i < 20; i++) {
			host.pump();
			Thread.sleep(10);
		}
		assertTrue(AudioCacheMap.load(app, "one.dat").isInCache(TRACK));
		// Exactly one AUTOPLAY broadcast, whichever files knew the track.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> AUTOPLAY.equals(i.getAction())).count());
		// await already took the first DOWNLOADED, so another one here would mean it was sent
		// twice.
		assertFalse(broadcasts.actions().contains(BROADCAST + "DOWNLOADED"));
		assertFalse(inForeground());
	}

	@Test
	public void aDownloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
		downloadWhileTheFileChanges(false);
		// two.dat never listed TRACK, and the download did not add it there.
		assertFalse(service.hasItem(TRACK));
	}

	@Test
	public void aDownloadKnownToBothCacheFilesIsToldOnce() throws Exception {
		downloadWhileTheFileChanges(true);
		// two.dat knew TRACK, so it is marked as cached there too, while the helper's checks hold
		// it to one notice.
		assertTrue(service.isInCache(TRACK));
	}
}
