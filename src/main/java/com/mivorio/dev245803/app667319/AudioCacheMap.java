/*
 * Tracks each cached episode's download state by URI and converts it to and from bytes. Reads
 * never add entries: an unknown URI answers CacheItem.empty(), while every setter creates the
 * entry first. Map access is synchronized on the instance, and one write/read pair serves both the
 * index file and Parcel transport.
 */
package com.mivorio.dev245803.app667319;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a synchronized map of CacheItems by episode URI. It travels between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader as a Parcelable, in the same byte form as
 * the index file (write/read).
 */
public class AudioCacheMap implements CacheSnapshot, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Not part of the byte form, so a map rebuilt by read or from a Parcel has no listener until
	 * setListener is called.
	 */
	private transient CacheListener listener;

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		// Needs both the saved flag and the file on disk; deleting the file leaves the entry saved
		// but makes this false.
		return item != null && item.saved && new File(item.path).exists();
	}

	@Override
	public int getProgress(String uri) {
		return getItem(uri).progress;
	}

	@Override
	public CacheItem.CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getCacheFileName(String uri) {
		return new File(getPath(uri)).getName();
	}

	@Override
	public String createFilePath(String uri) {
		// nameUUIDFromBytes gives a type 3, MD5-based UUID, so one URI always maps to the same
		// file name under the cache folder.
		return new File(getCachePath(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev245803.app667319/files/" + Environment.DIRECTORY_PODCASTS).getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheItem.CacheStatus status) {
		// The listener is taken under the lock but called after it, so a callback that uses this
		// map does not run inside the monitor. An unchanged status notifies nobody.
		CacheListener l;
		synchronized (this) {
			CacheItem item = item(uri);
			if (item.status == status)
				return;
			item.status = status;
			l = listener;
		}
		if (l != null)
			l.onStatusChanged(uri, status);
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public synchronized void setSaved(String uri, boolean saved) {
		item(uri).saved = saved;
	}

	/**
	 * Callers hold the monitor, except read, whose new map no other thread can see yet.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null)
			items.put(uri, item = new CacheItem(uri));
		return item;
	}

	/**
	 * Layout: the count, then for each entry its uri, path, progress, status name and saved flag.
	 * read takes the fields back in this same order.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.uri);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.saved);
		}
	}

	/** A download that was running when the index was written is queued again. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			// An unknown status name makes valueOf throw IllegalArgumentException, a
			// RuntimeException that the loader catches.
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			// Parcel transport goes through read too, so a parceled map never carries DOWNLOADING.
			if (item.status == CacheItem.CacheStatus.DOWNLOADING)
				item.status = CacheItem.CacheStatus.QUEUED;
			item.saved = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// The in-memory stream does no I/O that can fail, so an exception here comes from
			// write itself, such as a string too long for writeUTF.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
