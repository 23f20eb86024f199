/*
 * Replaces dialog 3 with dialog 2 on the given Audio480835, filling the track info fields from the
 * item's title and description and clearing artist, album, year and shoutcast first.
 */
package com.bradador.ozuna;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio480835 audio;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio480835 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.onTrackInfoProgressDone();
		audio.onShowingTrackInfo();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.onTrackInfoFieldsSet();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
