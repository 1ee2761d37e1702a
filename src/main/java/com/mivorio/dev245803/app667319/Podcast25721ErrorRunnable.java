/*
 * Failure handler for a Podcast25721 track-info lookup; it keeps only the activity, takes no item
 * and never opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class Podcast25721ErrorRunnable implements Runnable {
    final Podcast25721 podcast;

    Podcast25721ErrorRunnable(final Podcast25721 podcast) {
        this.podcast = podcast;
    }


    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
