/*
 * Fallback display for one AudioItem on Podcast25727: it runs access$4500 and access$4700, fills
 * the fields from the item, runs access$4300 and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

/**
 * Shows the track-info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are all cleared.
 */
final class Podcast25727FallbackRunnable implements Runnable {
    final Podcast25727 outer;
    final AudioItem item;

    Podcast25727FallbackRunnable(Podcast25727 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Podcast25727.access$4500(this.outer);
        // Unlike Podcast25727InfoCallback, access$4700 is called here before the fields are filled.
        Podcast25727.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings are written rather than null, the same as the null-result branch of
        // Podcast25727InfoCallback.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // access$4300 runs only after every field holds its new value.
        Podcast25727.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
