/*
 * Removes dialog 3 from the given Audio480835 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bradador.ozuna;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Audio480835 audio;

	ErrorToastRunnable(Audio480835 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
