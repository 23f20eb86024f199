/*
 * Closes the track info progress dialog (id 3), then shows a long toast saying the track info
 * could not be obtained.
 */
package com.bradador.ozuna;

import android.widget.Toast;

final class Audio480622_ShowTrackInfoErrorTask
    implements Runnable
{

    Audio480622_ShowTrackInfoErrorTask(Audio480622 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 without opening another.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio480622 owner;
}
