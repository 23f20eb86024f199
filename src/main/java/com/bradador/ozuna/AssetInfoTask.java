/*
 * Reads an asset's tags in doInBackground with a MediaMetadataRetriever, using the descriptor's
 * start offset and length within the asset file, and hands the TrackInfo to the listener in
 * onPostExecute. A RuntimeException while reading delivers null.
 */
package com.bradador.ozuna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) { this.listener = listener; }

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Release and close run on success and failure alike, so each call uses up its
			// descriptor.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) { listener.onTrackInfo(info); }
}
