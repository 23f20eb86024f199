/*
 * Replaces the owner's getting-track-info dialog with the track info dialog, taking title and
 * description from the item and blanking the artist, album, year and shoutcast fields.
 */
package com.bradador.ozuna;

 final class Audio480625_ShowTrackInfoTask implements Runnable {

	final Audio480625 owner;

	/** The item whose track info is shown. */
	final AudioItem item;
	

	Audio480625_ShowTrackInfoTask(Audio480625 owner, AudioItem item) { 
		this.owner = owner;
		this.item = item; 
	}


	@Override
	public final void run() {
		owner.removeDialog(Audio480625.DIALOG_GETTING_TRACK_INFO);
		owner.onTrackInfoProgressDone();
		owner.onShowingTrackInfo();

		owner.trackInfoTitle = item.title;
		// No lookup result reaches this task, so these fields are emptied.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.onTrackInfoFieldsSet();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio480625.DIALOG_TRACK_INFO);
	}
}
