/*
 * Runs a MediaMetadataRetriever on one uri in the background, turns its tags into a TrackInfo, and
 * hands that, or null on failure, to the listener on the UI thread.
 */
package com.bradador.ozuna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	StreamInfoTask(TrackInfoListener listener) { this.listener = listener; }

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first uri is used; a runtime failure in this step or in reading the tags
			// makes the result null.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) { listener.onTrackInfo(info); }
}
