/*
 * Turns one AudioItem straight into the activity's track info dialog without any tag data. It
 * closes progress dialog 3, sets the activity's shared trackInfo fields, lets fillTrackInfo copy
 * them into the views, and then opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25731FallbackRunnable implements Runnable
{
    final Podcast25731 activity;
    final AudioItem item;
    
    Podcast25731FallbackRunnable(final Podcast25731 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Used when no tag info is available. Only the title and description come from the item, and
     * every other field is cleared so earlier values do not remain.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.createDialogInBackground();
        this.activity.applyTheme();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // The description comes from the item, just as the title does.
        this.activity.trackInfoDescription = this.item.description;
        // This runs only after all six fields are set, so the views show this item and not the one
        // shown before.
        this.activity.fillTrackInfo();
        // The flag is set before showDialog, so it is already true while dialog 2 is on screen.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
