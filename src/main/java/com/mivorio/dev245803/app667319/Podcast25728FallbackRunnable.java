/*
 * Fills a podcast screen's track-info fields with just the item's title and description, blanking
 * the rest, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25728FallbackRunnable implements Runnable {
    final Podcast25728 podcast;
    final AudioItem item;

    Podcast25728FallbackRunnable(Podcast25728 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast25728.resetTrackInfo(this.podcast);
        // These fields are set after resetTrackInfo, and the other four are blanked explicitly, so
        // no earlier track's artist, album, year or Shoutcast text is shown.
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast25728.applyTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        // The view is refreshed once the title and description are set, as in
        // Podcast25728InfoCallback.
        Podcast25728.updateTrackInfoView(this.podcast);
        this.podcast.showDialog(2);
    }
}
