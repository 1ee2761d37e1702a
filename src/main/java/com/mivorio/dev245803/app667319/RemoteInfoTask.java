/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever, off the calling
 * thread, and hands the result to an InfoCallback. The source is either an AssetFileDescriptor,
 * read by its offset and length, or a URL string. The retriever is released on every path.
 */
package com.mivorio.dev245803.app667319;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, artist, album and year of an asset (AssetFileDescriptor, closed here) or of a URL
 * and hands them to the callback, or null when no tag could be read.
 */
public class RemoteInfoTask extends TrackInfoTask<Object, TrackInfo> {
	/**
	 * The only receiver of the result, called from onPostExecute.
	 */
	private final InfoCallback callback;

	public RemoteInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Assets arrive as descriptors because they are packed inside the app file and must be
			// read from their offset and length.
			if (sources[0] instanceof AssetFileDescriptor) {
				final AssetFileDescriptor afd = (AssetFileDescriptor) sources[0];
				try {
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					// The descriptor is closed as soon as the source is set, even when
					// setDataSource throws.
					afd.close();
				}
			}
			else {
				// An empty header map is sent with the URL.
				retriever.setDataSource((String) sources[0], new HashMap<String, String>());
			}
			final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			// A result with no tag text at all gives the callback null, the same as a failure.
			return (info.title + info.artist + info.album + info.year).isEmpty() ? null : info;
		}
		catch (IOException | RuntimeException e) {
			// An unreadable source or an unsupported format ends here, so the callback receives
			// null.
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Every outcome, including null, reaches the callback exactly once.
		callback.onTrackInfo(info);
	}
}
