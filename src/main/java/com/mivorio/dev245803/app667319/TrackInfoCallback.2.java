package com.mivorio.dev245803.app667319;

/**
 * Fills the track info fields from fetched metadata, then closes dialog 3 and opens dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Podcast25732 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast25732 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast25732.clearPendingRequest(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year alongside the
        // item's own title and description.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum  = "";
            podcast.trackInfoYear   = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views are refreshed before the dialog opens, so it shows the current text.
        Podcast25732.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast25732.hideTrackInfoProgress(podcast);
        podcast.showDialog(2);
    }
}
