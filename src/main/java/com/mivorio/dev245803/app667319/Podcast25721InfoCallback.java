/*
 * Receives the tag lookup result for one AudioItem on Podcast25721, closes dialog 3, combines the
 * item's title and description with the result's artist, album and year, and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25721InfoCallback implements InfoCallback {
    final Podcast25721 podcast;
    final AudioItem item;

    Podcast25721InfoCallback(final Podcast25721 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }


    /**
     * Title and description always come from the item, and the Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.podcast.removeDialog(3);
        Podcast25721.access$4500(this.podcast);
        this.podcast.trackInfoTitle = item.title;
        // When no info arrives, artist, album and year become empty strings.
        if (info != null) {
            // A non-null info is copied as is, so a null artist, album or year inside it stays
            // null rather than becoming empty.
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        Podcast25721.access$4300(this.podcast);
        this.podcast.showingTrackInfo = true;
        // access$4700 runs last here, after showingTrackInfo is set, whereas the fallback runnable
        // calls it before filling the fields.
        Podcast25721.access$4700(this.podcast);
        this.podcast.showDialog(2);
    }
}
