/*
 * Cancels are handled in onStartCommand on the main thread, before the cancel request joins the
 * queue: the uri is added to the cancelled set, and a live connection for that uri is
 * disconnected. The worker handles queued downloads in order and checks that set before
 * connecting, after opening the connection and after reading. Data is written to TO_PATH plus
 * ".part" and renamed to TO_PATH only after the read loop ends without error. Receivers get
 * DOWNLOADING, then a PROGRESS per buffer, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.bradador.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads FROM_URI over HTTP to TO_PATH, one file at a time, and tells AudioCacheService how
  * it goes with local broadcasts, each echoing AUDIO_CACHE_FILENAME.  The CANCEL action stops a
  * running or queued download. */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.bradador.ozuna.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.bradador.ozuna.FileDownloader.broadcast.";
	private static final String EXTRA = "com.bradador.ozuna.extra.";

	/**
	 * Uris that were asked to be cancelled; concurrent because the main thread adds to it while
	 * the worker checks and removes.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Written by the worker and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String downloading;
	private volatile HttpURLConnection connection;

	public FileDownloader() { super("FileDownloader"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				cancelled.add(fromUri);
				HttpURLConnection running = connection;
				// Either the worker's read then fails or its loop ends and the check after the
				// loop throws; in both cases the uri is in the set, so the worker reports
				// CANCELLED.
				if (fromUri.equals(downloading) && running != null) running.disconnect();
			}
		}
		// Passed on so the cancel intent is still queued; the worker skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		Intent reply = new Intent().putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
			.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		// A cancel that came before the worker reached this request ends it without connecting,
		// and remove clears the mark at the same time.
		if (cancelled.remove(fromUri)) {
			send(reply, "CANCELLED");
			return;
		}
		File target = new File(toPath);
		// The .part file is renamed to TO_PATH only after a read loop that ended without error.
		File part = new File(toPath + ".part");
		downloading = fromUri;
		try {
			download(intent, fromUri, part, reply);
			// A failed rename becomes an IOException, so it is reported like any other error and
			// the .part file is deleted.
			if (!part.renameTo(target)) throw new IOException(getString(R.string.unable_to_save_file, toPath));
			reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplayIntent != null) reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			send(reply, "DOWNLOADED");
		} catch (IOException e) {
			part.delete();
			// Any failure after a cancel is reported as CANCELLED, not ERROR.
			if (cancelled.contains(fromUri)) send(reply, "CANCELLED");
			else send(reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			downloading = null;
			// Clears a cancel that arrived during this download, so a later request for the same
			// uri is not cancelled by it.
			cancelled.remove(fromUri);
		}
	}

	private void download(Intent intent, String fromUri, File part, Intent reply) throws IOException {
		HttpURLConnection download = (HttpURLConnection) new URL(fromUri).openConnection();
		// Published so that onStartCommand can disconnect it.
		connection = download;
		try {
			// Checked again once the connection exists, because a cancel that arrived after the
			// earlier check had no connection to disconnect.
			if (cancelled.contains(fromUri)) throw new IOException(fromUri);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) download.setRequestProperty("Accept", accept);
			download.setConnectTimeout(15000);
			download.setReadTimeout(15000);
			// Only 200 is accepted; 206 or 404, for example, fails with the status in the message.
			if (download.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(fromUri + ": HTTP " + download.getResponseCode());
			String type = download.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters are dropped and case folded before the lookup, so "Audio/MPEG; charset=x"
			// is checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException(getString(R.string.unacceptable_file_type, type));
			// Copies of reply are sent, so progress extras never reach the final reply.
			send(new Intent(reply), "DOWNLOADING");
			// -1 when the server gives no length; receivers get it unchanged.
			long total = download.getContentLength();
			long done = 0;
			part.getParentFile().mkdirs();
			InputStream in = download.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS broadcast per buffer read, each buffer up to 16384 bytes.
					send(new Intent(reply).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
				}
			} finally {
				out.close();
				in.close();
			}
			// Catches a cancel whose disconnect let the read end normally, before the rename can
			// happen.
			if (cancelled.contains(fromUri)) throw new IOException(fromUri);
		} finally {
			// Cleared before disconnecting, so a cancel arriving now finds no connection to
			// disconnect.
			connection = null;
			download.disconnect();
		}
	}

	private void send(Intent reply, String action) {
		reply.setAction(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
