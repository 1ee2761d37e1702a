/*
 * Listener for the stream lookup of one AudioItem on Podcast25724: a result goes to showTrackInfo
 * with that item, and an error shows nothing.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25724StreamCallback
	implements StreamInfoTask.ResultListener
{
	final Podcast25724 podcast;
	final AudioItem item;
	
	Podcast25724StreamCallback(Podcast25724 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String strBadHtml, int iErrorReason)
	{
		//	Keep the returned text for these errors
		switch (iErrorReason)
		{
			// Only reasons -3 and -1 keep the returned text. Other reasons leave lastBadHtml
			// unchanged.
			case -3 :
			case -1 :
				podcast.lastBadHtml = strBadHtml;
				break;
		}
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// The item passed is the one captured at construction.
		podcast.showTrackInfo(item, streamInfo);
	}
}
