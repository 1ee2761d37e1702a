/*
 * Shows dialog 2 for one AudioItem when no tag lookup result is used, with the item fixed at
 * construction so the dialog always describes that item.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25721FallbackRunnable implements Runnable {
    final Podcast25721 podcast;
    final AudioItem item;

    Podcast25721FallbackRunnable(final Podcast25721 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Track fields are filled from the item alone, with artist, album, year and Shoutcast blanked.
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // access$4500 and access$4700 both run before any field is set; Podcast25721InfoCallback
        // calls access$4700 only after the fields are filled.
        Podcast25721.access$4500(this.podcast);
        Podcast25721.access$4700(this.podcast);
        this.podcast.trackInfoTitle = item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        // access$4300 runs once all six fields hold their new values.
        Podcast25721.access$4300(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
