/*
 * A mutable record of one cached episode, with a status enum whose display labels come from a
 * string array resource.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;

/**
 * One entry of the audio cache index, keyed by the episode's URI. progress is the playback resume
 * position in ms (-1 when none); saved tells that the downloaded file at path is complete.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

		public String getDisplayText(Context context) {
			// The label is picked by ordinal, so cache_status_labels must list one entry per
			// constant in declaration order; a constant added without a label throws
			// ArrayIndexOutOfBoundsException.
			return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
		}
	}

	public String uri;
	public String path = "";
	public int progress = -1;
	public CacheStatus status = CacheStatus.NONE;
	public boolean saved;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** A new blank item, for a URI the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
