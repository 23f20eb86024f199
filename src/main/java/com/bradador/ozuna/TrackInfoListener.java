package com.bradador.ozuna;

/** Hears the tags a task read; null when the file's tags could not be read. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
