package com.bradador.ozuna;

import android.widget.Toast;

final class Audio480847$19 implements Runnable
{
    Audio480847$19(Audio480847 audio)
    {
    	this.owner = audio;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio480847 owner;
}
