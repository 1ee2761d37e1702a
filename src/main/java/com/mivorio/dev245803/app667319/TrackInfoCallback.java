/*
 * Receives fetched track info for one AudioItem and shows it in the podcast screen's dialog 2
 * after removing dialog 3 and resetting the track-info state. Title and description always come
 * from the item.
 */
package com.mivorio.dev245803.app667319;

final class TrackInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Podcast25725 podcast;
    
    TrackInfoCallback(Podcast25725 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        Podcast25725.resetTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;    
        // A null info still opens the dialog, with artist, album and year left as empty strings.
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast25725.refreshTrackInfoLayout(podcast);
        podcast.showingTrackInfo = true;
        Podcast25725.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
