/*
 * Listener for a StreamInfoTask run for one AudioItem on Podcast25730, bound to that item and
 * activity at construction.
 */
package com.mivorio.dev245803.app667319;

/**
 * Passes a successful lookup result for the captured item on to showTrackInfo.
 */
final class Podcast25730StreamCallback
  implements StreamInfoTask.ResultListener
{
  final Podcast25730 this$0;
  final AudioItem val$item;

  Podcast25730StreamCallback(Podcast25730 paramPodcast25730, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast25730;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    // Passes the item captured at construction, not any later selection.
    this.this$0.showTrackInfo(this.val$item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message, as lastBadHtml. Every other code is ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      // -3 falls through to -1, so both store the message.
      this.this$0.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
