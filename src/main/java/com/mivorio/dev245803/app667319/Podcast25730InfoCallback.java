/*
 * Receives the tag lookup result for one AudioItem on Podcast25730, merges its artist, album and
 * year with the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25730InfoCallback
  implements InfoCallback
{
  final Podcast25730 this$0;
  final AudioItem val$item;

  Podcast25730InfoCallback(Podcast25730 paramPodcast25730, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast25730;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    // Fields are reset and set before fillTrackInfoViews reads them. Title and description always
    // come from the item.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      // A non-null result is copied unchanged, so a null artist, album or year inside it stays
      // null.
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.fillTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    // prepareTrackInfoDialog runs last, after showingTrackInfo is set; the fallback runnable calls
    // it before filling the fields.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
