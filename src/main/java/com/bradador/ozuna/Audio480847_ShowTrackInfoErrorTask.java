/*
 * Removes dialog 3 from the owning activity, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.bradador.ozuna;

import android.widget.Toast;

final class Audio480847_ShowTrackInfoErrorTask implements Runnable
{
    Audio480847_ShowTrackInfoErrorTask(Audio480847 audio)
    {
    	this.owner = audio;
    }

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio480847 owner;
}
