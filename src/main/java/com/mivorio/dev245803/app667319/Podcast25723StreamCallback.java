package com.mivorio.dev245803.app667319;

/**
 * A result is handed to showTrackInfo. Only errors with status -3 or -1 keep the reason in
 * lastBadHtml; every error then shows the item without stream data.
 */
final class Podcast25723StreamCallback implements StreamInfoTask.ResultListener {
    final Podcast25723 podcast;
    final AudioItem item;

    Podcast25723StreamCallback(Podcast25723 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String reason, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                podcast.lastBadHtml = reason;
                break;
            default:
                break;
        }
        podcast.showTrackInfo(item, StreamInfo.empty());
    }
}
