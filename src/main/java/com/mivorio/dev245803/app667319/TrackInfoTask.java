package com.mivorio.dev245803.app667319;

import android.os.AsyncTask;

/**
 * The track info fetch a screen keeps while dialog 3 waits: the status-page task or the tag task.
 * Results reach the listener in onPostExecute on the UI thread, and none after cancel(boolean).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> implements CancelableTask {
}
