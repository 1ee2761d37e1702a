/*
 * Removes dialog 3 from the podcast screen and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class Podcast25723ErrorRunnable  implements Runnable {
    final Podcast25723 podcast;

    Podcast25723ErrorRunnable (Podcast25723 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        android.widget.Toast.makeText(podcast, com.mivorio.dev245803.app667319.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
