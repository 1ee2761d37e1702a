/*
 * Failure handler for a Podcast25727 track-info lookup; it needs no item and never opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info could not be obtained.
 */
final class Podcast25727ErrorRunnable implements Runnable {
    final Podcast25727 outer;

    Podcast25727ErrorRunnable(Podcast25727 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
