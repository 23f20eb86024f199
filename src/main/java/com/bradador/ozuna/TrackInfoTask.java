package com.bradador.ozuna;

import android.os.AsyncTask;

/** A background read of what a track is, which a screen can cancel: a stream's status or a
  * file's tags. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
