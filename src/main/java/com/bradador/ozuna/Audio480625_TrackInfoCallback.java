/*
 * Receives looked-up track info for an item and shows it in the owner's track info dialog once the
 * progress dialog is removed. Title and description come from the item; artist, album and year
 * come from the result.
 */
package com.bradador.ozuna;

/** Shows the track info dialog once the track info has been obtained. */
 final class Audio480625_TrackInfoCallback implements TrackInfoListener {

	final Audio480625 owner;

	/** The item whose track info is shown. */
	final AudioItem item;
	

	Audio480625_TrackInfoCallback(Audio480625 owner, AudioItem item) { 
		this.owner = owner;
		this.item = item;  
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio480625.DIALOG_GETTING_TRACK_INFO);
		owner.onTrackInfoProgressDone();
		owner.trackInfoTitle = item.title;

		// A null result sets artist, album and year to empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.onTrackInfoFieldsSet();
		owner.showingTrackInfo = true;
		owner.onShowingTrackInfo();
		owner.showDialog(Audio480625.DIALOG_TRACK_INFO);
	}
}
