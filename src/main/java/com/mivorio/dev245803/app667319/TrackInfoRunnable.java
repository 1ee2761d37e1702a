/*
 * Shows track details for an item from only its own title and description: it closes dialog 3,
 * clears the pending request and progress, blanks artist, album, year and Shoutcast, refreshes the
 * views, marks info as showing, then opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class TrackInfoRunnable implements Runnable {
    final Podcast25732 podcast;
    final AudioItem item;

    TrackInfoRunnable(Podcast25732 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast25732.clearPendingRequest(podcast);
        Podcast25732.hideTrackInfoProgress(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast25732.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
