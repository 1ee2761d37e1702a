/*
 * Holds one static check of whether external storage is mounted for reading and writing, and
 * cannot be instantiated.
 */
package com.mivorio.dev245803.app667319;

import android.os.Environment;

public final class StorageUtils {
	private StorageUtils() {
	}

	/** True when external storage, which holds the downloaded episodes, is mounted read-write. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
