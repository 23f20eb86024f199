package com.bradador.ozuna;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. */
public class TrackInfo {

	String artist;
	String album;
	String year;

	/** The tags of the retriever's file; an absent tag is "". */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
