/*
 * Fills the podcast's track-info fields from the item's title and description only, blanking
 * artist, album, year and shoutcast. It then marks track info as showing and opens dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25723FallbackRunnable implements Runnable {
    final Podcast25723 podcast;
    final AudioItem item;

    Podcast25723FallbackRunnable(Podcast25723 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.refreshTrackInfoState();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
