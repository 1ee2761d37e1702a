/*
 * Failure handler for a Podcast25726 track-info lookup; it holds only the activity and shows a
 * long toast in place of dialog 2.
 */
package com.mivorio.dev245803.app667319;

import android.widget.Toast;

final class Podcast25726ErrorRunnable implements Runnable {
  final Podcast25726 podcast;

  Podcast25726ErrorRunnable(Podcast25726 podcast) {this.podcast = podcast;}

  @Override
  public final void run() {

    // Dialog 3 is removed before the toast reports the failure.
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
