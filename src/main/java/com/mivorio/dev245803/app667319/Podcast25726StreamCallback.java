/*
 * Listener for the stream lookup of one AudioItem on Podcast25726: a result goes to showTrackInfo,
 * and codes -3 and -1 keep the text in lastErrorHtml.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25726StreamCallback implements StreamInfoTask.ResultListener {
  final Podcast25726 podcast;
  final AudioItem audioItem;

  Podcast25726StreamCallback(Podcast25726 podcast,
                   AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    podcast.showTrackInfo(audioItem, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only these error codes keep the returned text
    switch (errorCode) {
      case -3:
      case -1:
        podcast.lastErrorHtml = html;
        break;
      // Any other code leaves lastErrorHtml as it was and shows nothing.
      default:
        break;
    }
  }
}
