/*
 * An AsyncTask wrapper: the delete runs in doInBackground, and the callback gets the result in
 * onPostExecute on the UI thread.
 */
package com.mivorio.dev245803.app667319;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it is gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteFileCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// Only paths[0] is used; a file that was already absent also counts as success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
