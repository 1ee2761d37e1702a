/*
 * Listener for a StreamInfoTask run for one AudioItem on Podcast25729, holding the activity and
 * the item.
 */
package com.mivorio.dev245803.app667319;

/**
 * On success, shows the stream info for the item. On error codes -3 and -1, keeps the returned
 * html on the podcast.
 */
final class Podcast25729StreamCallback implements StreamInfoTask.ResultListener {
	final Podcast25729 podcast;
	final AudioItem item;

	Podcast25729StreamCallback(Podcast25729 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// The item passed is the one captured at construction.
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			podcast.lastHtml = html;
			break;
		// Any other code leaves lastHtml unchanged and shows nothing.
		default:
			break;
		}
	}
}
