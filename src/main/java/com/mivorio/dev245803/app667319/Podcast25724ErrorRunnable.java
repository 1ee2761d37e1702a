/*
 * Failure handler for a Podcast25724 track-info lookup; it holds only the activity and shows a
 * long toast instead of dialog 2.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class Podcast25724ErrorRunnable implements Runnable
{
	final Podcast25724 podcast;
	
	Podcast25724ErrorRunnable(Podcast25724 podcast)
	{
		this.podcast = podcast;
	}
	
    @Override
	public final void run()
	{
        // Dialog 3 is removed before the toast is shown.
        podcast.removeDialog(3);
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
