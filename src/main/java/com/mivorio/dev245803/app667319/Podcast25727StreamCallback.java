/*
 * Listener for a StreamInfoTask run for one AudioItem on Podcast25727, bound to that item and
 * activity at construction.
 */
package com.mivorio.dev245803.app667319;

/**
 * Forwards a stream-info result for this item to Podcast25727.showTrackInfo.
 */
final class Podcast25727StreamCallback implements StreamInfoTask.ResultListener {
    final Podcast25727 outer;
    final AudioItem item;

    Podcast25727StreamCallback(Podcast25727 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The captured item is passed, not one read from the activity.
        this.outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int cause) {
        // Only causes -3 and -1 keep the message in lastHtml. Every other cause is ignored.
        switch (cause) {
            // -3 falls through to -1, so both store the message.
            case -3:
            case -1:
                this.outer.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
