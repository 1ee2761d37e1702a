/*
 * Listens for a stream info lookup on one AudioItem. Track data goes to the podcast screen's
 * showTrackInfo with the item, while an error only records the received text.
 */
package com.mivorio.dev245803.app667319;

import com.mivorio.dev245803.app667319.StreamInfoTask.ResultListener;

final class TrackLoadCallback implements ResultListener
{
    final AudioItem item;
    final Podcast25725 podcast;
    
    TrackLoadCallback(Podcast25725 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int errorId)
    {
        // Only these error codes keep the received text.
        switch (errorId)
        {
            case -3:
            case -1:
                // Overwrites any earlier value. Other codes leave the previous lastBadHtml in
                // place.
                podcast.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackData(StreamInfo stream)
    {
        podcast.showTrackInfo(item, stream);
    }
}
