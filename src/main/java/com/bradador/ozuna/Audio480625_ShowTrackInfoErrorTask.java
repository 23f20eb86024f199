/*
 * Dismisses the owner's getting-track-info dialog, then shows a long toast saying track info could
 * not be got.
 */
package com.bradador.ozuna;

import android.widget.Toast;

 final class Audio480625_ShowTrackInfoErrorTask implements Runnable {

	final Audio480625 owner;


	Audio480625_ShowTrackInfoErrorTask(Audio480625 owner) {  this.owner = owner;  }


	@Override
	public final void run() {
		owner.removeDialog(Audio480625.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
