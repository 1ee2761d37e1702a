/*
 * Failure handler for a Podcast25728 track-info lookup; it holds only the activity and reports
 * failure by toast, never opening dialog 2.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class Podcast25728ErrorRunnable implements Runnable {
    final Podcast25728 podcast;

    Podcast25728ErrorRunnable(Podcast25728 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
