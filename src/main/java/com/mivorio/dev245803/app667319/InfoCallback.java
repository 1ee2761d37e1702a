/*
 * A single-method callback type that tag-reading tasks report through.
 */
package com.mivorio.dev245803.app667319;

/** Receives a tag task's result on the UI thread; info is null when no tag could be read. */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
