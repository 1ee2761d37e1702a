/*
 * Takes the tag lookup result for one AudioItem and shows it in the activity's track info dialog.
 * The callback writes the activity's shared trackInfo fields, fillTrackInfo copies them into the
 * views, the theme is applied, and dialog 2 is shown. Progress dialog 3 is removed first.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25731InfoCallback implements InfoCallback
{
    final Podcast25731 activity;
    final AudioItem item;
    
    Podcast25731InfoCallback(final Podcast25731 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Shows the track info dialog. Missing tag info blanks artist, album and year so values from
     * an earlier track are not shown. The shoutcast field is always cleared.
     */
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        this.activity.removeDialog(3);
        this.activity.createDialogInBackground();
        // The title always comes from the item and never from the tags, even when trackInfo has
        // one of its own.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        // The description also comes from the item and never from the lookup.
        this.activity.trackInfoDescription = this.item.description;
        // The views are filled before the flag is set and dialog 2 is shown, so the dialog opens
        // with this track's text.
        this.activity.fillTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.applyTheme();
        this.activity.showDialog(2);
    }
}
