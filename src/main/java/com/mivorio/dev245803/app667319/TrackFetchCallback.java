package com.mivorio.dev245803.app667319;

/**
 * Passes fetch results for one track back to its Podcast25732 activity.
 */
final class TrackFetchCallback implements StreamInfoTask.ResultListener {
    final Podcast25732 podcast;
    final AudioItem item;

    TrackFetchCallback(Podcast25732 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Podcast25732.showTrackInfo(podcast, item, info);
    }

    @Override
    public final void onError(String msg, int type) {
        // Only error types -3 and -1 keep the message in lastBadHtml; every error then shows the item
        // without stream data.
        switch (type) {
            case -3:
            case -1:
                podcast.lastBadHtml = msg;
                break;
        }
        Podcast25732.showTrackInfo(podcast, item, StreamInfo.empty());
    }
}
