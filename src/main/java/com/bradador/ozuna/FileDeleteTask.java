package com.bradador.ozuna;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths) { return new File(paths[0]).delete(); }

	@Override
	protected void onPostExecute(Boolean success) { callback.onDeleteFinished(success); }
}
