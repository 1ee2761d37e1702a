/*
 * Removes dialog 3 on the podcast screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Podcast25725 podcast;
    
    TrackInfoErrorTask(Podcast25725 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public final void run()
    {
        podcast.removeDialog(3); 
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
