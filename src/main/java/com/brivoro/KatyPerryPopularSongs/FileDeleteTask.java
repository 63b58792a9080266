/*
 * A one-shot AsyncTask. doInBackground deletes only the first path passed to execute, and
 * onPostExecute hands File.delete's result to the callback, which may be null. As with any
 * AsyncTask, an instance can be executed only once.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteComplete(boolean aSuccess);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback aCallback) {
		callback = aCallback;
	}

	@Override
	protected Boolean doInBackground(String... aPaths) {
		return new File(aPaths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean aSuccess) {
		if (callback != null) {
			callback.onDeleteComplete(aSuccess);
		}
	}
}
