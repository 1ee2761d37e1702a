/*
 * Receives the tag lookup result for one AudioItem on Podcast25724, merges its artist, album and
 * year with the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25724InfoCallback
	implements InfoCallback
{
	final Podcast25724 podcast;
	final AudioItem item;
	
	Podcast25724InfoCallback(Podcast25724 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		//	If we have some tags display it
        podcast.removeDialog(3);
        // Only the clear helper runs before the fields are filled; the get helper runs at the end,
        // after showingTrackInfo is set.
        podcast.checkClearCachedInfoTextView();
		podcast.trackInfoTitle = item.title;
		
		// A null trackInfo still shows the dialog, with artist, album and year blanked so values
		// from an earlier track don't remain.
		if (trackInfo != null)
		{
			// A non-null result is copied unchanged, so a null field inside it stays null.
			podcast.trackInfoArtist	= trackInfo.artist;
			podcast.trackInfoAlbum	= trackInfo.album; 
			podcast.trackInfoYear	= trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist	= "";
			podcast.trackInfoAlbum	= ""; 
			podcast.trackInfoYear	= "";
		}
		
		// The Shoutcast field is always cleared on this path.
		podcast.trackInfoShoutcast	= "";
		podcast.trackInfoDescription	= item.description;
		podcast.checkTrackInfoMsg();
		podcast.showingTrackInfo = true;

		//	... and show the dialog
        podcast.checkGetCachedInfoTextView();
        podcast.showDialog(2);
	}
}
