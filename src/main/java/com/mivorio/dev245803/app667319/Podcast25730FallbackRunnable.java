/*
 * Runnable built with Podcast25730 and one AudioItem; clearTrackInfo and prepareTrackInfoDialog
 * run first, then the fields are filled, fillTrackInfoViews runs and dialog 2 opens.
 */
package com.mivorio.dev245803.app667319;

/**
 * Shows the track info dialog using only the item's title and description. Every other field is
 * blank.
 */
final class Podcast25730FallbackRunnable
  implements Runnable
{
  final Podcast25730 this$0;
  final AudioItem val$item;

  Podcast25730FallbackRunnable(Podcast25730 paramPodcast25730, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast25730;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // fillTrackInfoViews runs after all six fields hold the item's values;
    // Podcast25730InfoCallback calls prepareTrackInfoDialog after it instead of before.
    this.this$0.fillTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
