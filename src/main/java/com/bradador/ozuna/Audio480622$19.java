package com.bradador.ozuna;

import android.widget.Toast;

final class Audio480622$19
    implements Runnable
{

    Audio480622$19(Audio480622 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 without opening another; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio480622 this$0;
}
