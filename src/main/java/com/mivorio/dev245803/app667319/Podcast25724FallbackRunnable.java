/*
 * Builds dialog 2 for one AudioItem on Podcast25724 from that item alone, the item being fixed
 * when the runnable is built.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25724FallbackRunnable
	implements Runnable
{
	final Podcast25724 podcast;
	final AudioItem item;
	
	Podcast25724FallbackRunnable(Podcast25724 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
    /**
     * Fallback that shows only the item title and description. Every tag field is blanked so
     * nothing from an earlier track remains.
     */
    @Override
	public final void run()
	{
		//	Show what we can
        podcast.removeDialog(3);
        // Both cached-view helpers run before the fields are set; Podcast25724InfoCallback calls
        // checkGetCachedInfoTextView only after filling them.
        podcast.checkClearCachedInfoTextView();
        podcast.checkGetCachedInfoTextView();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist	= "";
		podcast.trackInfoAlbum	= ""; 
		podcast.trackInfoYear	= "";
		podcast.trackInfoShoutcast	= "";
		podcast.trackInfoDescription	= item.description;
		// checkTrackInfoMsg runs once all six new values are in place.
		podcast.checkTrackInfoMsg();
		podcast.showingTrackInfo = true;
	
        //	... and show the dialog
        podcast.showDialog(2);
	}
}
