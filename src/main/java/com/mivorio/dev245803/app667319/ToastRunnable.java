/*
 * Closes dialog 3 on the given Podcast25732 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Podcast25732 podcast;

    ToastRunnable (Podcast25732 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
