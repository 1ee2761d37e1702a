/*
 * Receives the App68260_TrackInfo lookup result for one AudioItem on Podcast25726, merges it with
 * the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25726InfoCallback implements InfoCallback {
  final Podcast25726 podcast;
  final AudioItem audioItem;

  Podcast25726InfoCallback(Podcast25726 podcast,
                   AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onInfoLoaded(App68260_TrackInfo trackInfo) {

    podcast.removeDialog(3);
    // Unlike the fallback runnable, no view refresh follows clearTrackInfoState;
    // updateTrackInfoViews runs once, after the fields are filled.
    podcast.clearTrackInfoState();
    podcast.trackInfoTitle = audioItem.title;
    if (trackInfo != null) {
      // A non-null result is copied unchanged, so a null artist, album or year inside it stays
      // null.
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    } else {
      // A null result shows empty fields rather than values left from an earlier track.
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    // Always cleared, because this path has no stream data.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = audioItem.description;
    podcast.prepareTrackInfoDialog();
    podcast.showingTrackInfo = true;

    // The views must hold the new values before the dialog is shown.
    podcast.updateTrackInfoViews();

    podcast.showDialog(2);
  }
}
