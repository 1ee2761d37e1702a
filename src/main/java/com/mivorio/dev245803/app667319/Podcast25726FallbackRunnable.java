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

    // Show only the title and description of the item
    podcast.trackInfoTitle = audioItem.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = audioItem.description;

    // Prepared after the fields are filled so the dialog uses them.
    podcast.prepareTrackInfoDialog();
    podcast.showingTrackInfo = true;

    // The views are refreshed once the fields hold the item's title and description.
    podcast.updateTrackInfoViews();

    podcast.showDialog(2);
  }
}
