/*
 * Holds only the Podcast25729 activity and needs no item, since failure shows no track fields.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of dialog 2.
 */
final class Podcast25729ErrorRunnable implements Runnable {
	final Podcast25729 podcast;

	Podcast25729ErrorRunnable(Podcast25729 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// The activity serves as the toast's Context.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
