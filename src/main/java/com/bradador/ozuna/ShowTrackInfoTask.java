/*
 * Runnable that swaps the owner's progress dialog for the track info dialog, filling title and
 * description from the AudioItem and blanking artist, album, year and shoutcast. The fields are
 * all set and onTrackInfoFieldsSet called before showingTrackInfo is raised and the dialog shown.
 */
package com.bradador.ozuna;

final class ShowTrackInfoTask implements Runnable {

	final Audio502540 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio502540 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// cerrar caja de progreso
		owner.removeDialog(Audio502540.DIALOG_GETTING_TRACK_INFO);
		// cerrar menu
		owner.onTrackInfoProgressDone();
		owner.onShowingTrackInfo();
		// info
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.onTrackInfoFieldsSet();
		// mostrar caja
		owner.showingTrackInfo = true;
		owner.showDialog(Audio502540.DIALOG_TRACK_INFO);
	}
}
