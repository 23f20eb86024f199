/*
 * Listener that, once track info arrives, closes the owner's progress dialog, fills its track
 * fields from the AudioItem and the TrackInfo, and shows the track info dialog. Title and
 * description always come from the item and shoutcast is always blank.
 */
package com.bradador.ozuna;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio502540 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio502540 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// cerrar caja de progreso
		owner.removeDialog(Audio502540.DIALOG_GETTING_TRACK_INFO);
		// cerrar menu
		owner.onTrackInfoProgressDone();
		// info
		owner.trackTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.onTrackInfoFieldsSet();
		// mostrar caja
		owner.showingTrackInfo = true;
		owner.onShowingTrackInfo();
		owner.showDialog(Audio502540.DIALOG_TRACK_INFO);
	}
}
