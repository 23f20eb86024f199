/*
 * Runnable that closes the owner's track-info progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.bradador.ozuna;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

	final Audio502540 owner;
	
	ShowTrackInfoErrorTask(Audio502540 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		// cerrar caja de progreso
		owner.removeDialog(Audio502540.DIALOG_GETTING_TRACK_INFO);
		// advertir el caso
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
