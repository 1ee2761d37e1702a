/*
 * A one-method callback that gives a cached URI and its new status.
 */
package com.mivorio.dev245803.app667319;

public interface CacheListener {
	void onStatusChanged(String fileUri, CacheItem.CacheStatus status);
}
