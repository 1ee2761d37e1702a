/*
 * Receives the tag lookup result for one AudioItem on Podcast25728 and shows it in dialog 2, with
 * title and description always taken from the item captured at construction.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25728InfoCallback implements InfoCallback {
    final Podcast25728 podcast;
    final AudioItem item;

    Podcast25728InfoCallback(Podcast25728 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        Podcast25728.resetTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null info clears artist, album and year to empty strings rather than leaving older
        // values.
        if (info != null) {
            // A non-null info is copied unchanged, so a null artist, album or year inside it stays
            // null.
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The fields are filled after the reset and before applyTrackInfo reads them.
        Podcast25728.applyTrackInfo(this.podcast);
        this.podcast.showingTrackInfo = true;
        // updateTrackInfoView runs last here, after showingTrackInfo is true, whereas the fallback
        // runnable calls it straight after the reset.
        Podcast25728.updateTrackInfoView(this.podcast);
        this.podcast.showDialog(2);
    }
}
