/*
 * On run, removes dialog 3 from the Audio480840 activity it was built with, then shows the
 * unable-to-get-track-info toast for a long duration.
 */
package com.bradador.ozuna;

import android.widget.Toast;

final class Audio480840_ShowTrackInfoErrorTask implements Runnable {

    final Audio480840 activity;

    Audio480840_ShowTrackInfoErrorTask(Audio480840 audio480840) {
        this.activity = audio480840;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
