package com.bradador.ozuna;

import android.widget.Toast;

final class Audio480840$19 implements Runnable {

    final Audio480840 activity;

    Audio480840$19(Audio480840 audio480840) {
        this.activity = audio480840;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
