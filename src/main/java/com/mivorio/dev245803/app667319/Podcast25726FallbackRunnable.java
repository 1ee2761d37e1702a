/*
 * Shows dialog 2 for one AudioItem on Podcast25726 using only that item, fixed when the runnable
 * is built, with every tag field blanked.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25726FallbackRunnable implements Runnable {
  final Podcast25726 podcast;
  final AudioItem audioItem;

  Podcast25726FallbackRunnable(Podcast25726 podcast,
                   AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {

    podcast.removeDialog(3);
    podcast.clearTrackInfoState();
    // This refresh runs before the fields are set, so the views show the cleared state.
    podcast.updateTrackInfoViews();

    // Show only the title and description of the item
    podcast.trackInfoTitle = audioItem.title;
    // Artist, album, year and Shoutcast are set to empty strings, not null.
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = audioItem.description;

    // Prepared after the fields are filled so the dialog uses them.
    podcast.prepareTrackInfoDialog();
    // showingTrackInfo becomes true only after prepareTrackInfoDialog, just before showDialog(2).
    podcast.showingTrackInfo = true;

    podcast.showDialog(2);
  }
}
