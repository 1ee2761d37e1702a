/*
 * Listener for a StreamInfoTask run for one AudioItem on Podcast25728; a result goes to
 * showTrackInfo with that item, while an error shows nothing at all.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25728StreamCallback implements StreamInfoTask.ResultListener {
    final Podcast25728 podcast;
    final AudioItem item;

    Podcast25728StreamCallback(Podcast25728 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item captured at construction is the one passed.
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only codes -1 and -3 keep the result text in lastBadHtml. All other codes discard it.
        switch (errorCode) {
            case -1:
            case -3:
                {
                    this.podcast.lastBadHtml = result;
                    break;
                }
            default:
                break;
        }
    }
}
