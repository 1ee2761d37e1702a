/*
 * Getters take an episode URI and return one field of its CacheItem, setters change one field, and
 * setListener registers the receiver of status changes.
 */
package com.mivorio.dev245803.app667319;

/**
 * The audio cache index as the screens and AudioCacheService see it, keyed by episode URI. Reads of a
 * URI it does not hold give an empty item, progress -1, NONE and path ""; setters add the item.
 */
public interface CacheSnapshot {
	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	/** True when the item is marked saved and its file exists. */
	boolean isDownloaded(String uri);

	/** Playback resume position in ms, -1 when none. */
	int getProgress(String uri);

	CacheItem.CacheStatus getStatus(String uri);

	String getPath(String uri);

	String getCacheFileName(String uri);

	/** The download file for uri in the cache folder; it depends only on uri. */
	String createFilePath(String uri);

	String getCachePath();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	/**
	 * Changes both fields of one item together, for a caller that would otherwise call setProgress
	 * and then setStatus.
	 */
	void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status);

	void setStatus(String uri, CacheItem.CacheStatus status);

	void setPath(String uri, String path);

	void setSaved(String uri, boolean saved);
}
