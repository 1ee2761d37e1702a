/*
 * Receives a TrackInfo result, takes the title and description from the item and the artist, album
 * and year from info, or blanks when info is null. It then pushes the fields to the UI, marks them
 * showing, refreshes state and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25723InfoCallback implements InfoCallback {
    final Podcast25723 podcast;
    final AudioItem item;

    Podcast25723InfoCallback(Podcast25723 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoState();
        podcast.showDialog(2);
    }
}
