/*
 * Failure handler for a Podcast25730 track-info lookup; it needs no item, since nothing about the
 * track is shown.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
final class Podcast25730ErrorRunnable
  implements Runnable
{
  /**
   * The activity whose dialog 3 is removed and which serves as the toast's Context.
   */
  final Podcast25730 this$0;

  Podcast25730ErrorRunnable(Podcast25730 paramPodcast25730)
  {
    this.this$0 = paramPodcast25730;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
