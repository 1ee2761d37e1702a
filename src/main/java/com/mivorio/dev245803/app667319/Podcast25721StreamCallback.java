/*
 * Listener for a StreamInfoTask run for one AudioItem: a result is handed to showTrackInfo with
 * that item, and an error may only keep the returned HTML.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25721StreamCallback implements StreamInfoTask.ResultListener {
    final Podcast25721 podcast;
    final AudioItem item;

    Podcast25721StreamCallback(final Podcast25721 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -1 and -3 store the HTML on the activity. Every other error code is ignored.
        switch (code) {
            case -1:
            case -3:
                this.podcast.lastBadHtml = lastBadHtml;
            // On any error code nothing is shown and no dialog is removed here.
            default:
        }
    }
}
