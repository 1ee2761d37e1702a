/*
 * Callback for the tag lookup of one AudioItem on Podcast25727; the item is fixed at construction,
 * so a result always fills the dialog for that item and not a newer one.
 */
package com.mivorio.dev245803.app667319;

/**
 * Fills the outer track-info fields for this item once the info lookup returns, then shows dialog
 * 2.
 */
final class Podcast25727InfoCallback implements InfoCallback {
    final Podcast25727 outer;
    final AudioItem item;

    Podcast25727InfoCallback(Podcast25727 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // access$4500 runs before any field is set, and access$4700 waits until after
        // showingTrackInfo is true.
        Podcast25727.access$4500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no TrackInfo, artist, album and year become empty strings instead of null, so they
        // are never left unset or stale.
        if (trackInfo != null) {
            // A non-null result is copied unchanged, so a null artist, album or year inside it
            // stays null.
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, because this item path has no value for it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Podcast25727.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        Podcast25727.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
