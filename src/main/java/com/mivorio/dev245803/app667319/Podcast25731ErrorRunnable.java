/*
 * Runs on the Podcast25731 activity after a track info request fails: it closes progress dialog 3
 * and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class Podcast25731ErrorRunnable implements Runnable
{
    final Podcast25731 activity;
    
    Podcast25731ErrorRunnable(final Podcast25731 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
