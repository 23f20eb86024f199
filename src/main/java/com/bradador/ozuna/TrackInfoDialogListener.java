/*
 * Takes a looked-up TrackInfo, removes dialog 3 and fills the activity's fields: title and
 * description from the item, artist, album and year from the result or empty when it is null,
 * shoutcast empty. Then opens dialog 2.
 */
package com.bradador.ozuna;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio480835 audio;

	final AudioItem item;

	TrackInfoDialogListener(Audio480835 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.onTrackInfoProgressDone();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.onTrackInfoFieldsSet();
		audio.showingTrackInfo = true;

		audio.onShowingTrackInfo();
		audio.showDialog(2);
	}
}
