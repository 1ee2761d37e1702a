/*
 * Opens dialog 2 for an item without fetched metadata. Title and description come from the item,
 * and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev245803.app667319;

final class TrackInfoResetTask implements Runnable
{
    final AudioItem item;
    final Podcast25725 podcast;
    
    TrackInfoResetTask(Podcast25725 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        podcast.removeDialog(3); 
        Podcast25725.resetTrackInfoState(podcast);
        // Unlike TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are filled
        // rather than after the layout refresh.
        Podcast25725.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast25725.refreshTrackInfoLayout(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
