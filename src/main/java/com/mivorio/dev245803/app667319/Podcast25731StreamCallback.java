/*
 * Passes the outcome of a StreamInfoTask for one AudioItem back to the Podcast25731 activity.
 * Parsed status data goes to showTrackInfo together with the item. On an error, only the value
 * that arrives with codes -3 and -1 is recorded in the activity's lastBadHtml.
 */
package com.mivorio.dev245803.app667319;

/**
 * Passes stream info to the activity, or keeps the returned HTML for some error codes.
 */
final class Podcast25731StreamCallback implements StreamInfoTask.ResultListener
{
    final Podcast25731 activity;
    final AudioItem item;
    
    Podcast25731StreamCallback(final Podcast25731 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The item goes along with the data so the dialog can show the item's own title and
        // description.
        this.activity.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 store the HTML on the activity. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                // StreamInfoTask passes the URL it was given as this first argument, so the value
                // stored here is that URL and not page text.
                this.activity.lastBadHtml = lastBadHtml;
            }
            // Code -2, an I/O error or timeout, ends here and leaves lastBadHtml as it was.
            default:
        }
    }
}
