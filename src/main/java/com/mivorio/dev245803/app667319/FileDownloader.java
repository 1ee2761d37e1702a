/*
 * Runs queued downloads one at a time on the IntentService worker thread. onHandleIntent reads the
 * source URI, target path and options from the intent extras. downloadFile then resolves the
 * destination, holds a Wi-Fi lock and saves the response to disk through HttpDownloader, and the
 * outcome goes out as a DOWNLOADED, ERROR or CANCELLED broadcast. A CANCEL intent takes effect in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and the current
 * reporter's flag; onDestroy sets the same two flags. After that, the reporter's onProgress
 * returns true.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set by a matching CANCEL or by onDestroy, and cleared when each new download starts. It is
	 * volatile because the main thread writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the download in progress. A CANCEL naming this URI, or naming no URI, cancels it.
	 */
	private volatile String currentUri;
	/**
	 * Reporter of the latest download, kept here so onStartCommand and onDestroy can reach its
	 * cancel flag.
	 */
	BroadcastProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * @return Downloaded/existing file, else null on abnormal termination.
	 */
	private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		// Returns null without broadcasting anything. onHandleIntent already rejects these cases
		// with an ERROR broadcast before calling.
		if (uri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// A directory target gets a file name guessed from the URI, so a URI ending in "/song.mp3"
		// with target "/sdcard/Music" saves to "/sdcard/Music/song.mp3". The exception below is
		// unchecked, so the IOException handler does not catch it.
		if (file.isDirectory()) {
			String fileName = URLUtil.guessFileName(uri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, fileName);
		}

		// With overwrite false, an existing file counts as a success without any network access,
		// and the caller still broadcasts DOWNLOADED.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Keeps the Wi-Fi radio fully on during the transfer. The lock is not reference counted,
		// so one release frees it however many acquires ran.
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (lock != null) {
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download continues without the
					// lock.
					e.printStackTrace();
				}
			}

			String toPathActual = file.getAbsolutePath();

			// Sent before the connection opens, carrying the resolved absolute path rather than
			// the requested one.
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", uri);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", toPathActual);
			sendBroadcast(intent);

			progressReporter = new BroadcastProgressReporter(uri);
			BroadcastProgressReporter reporter = progressReporter;
			if (uri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
			// If the connection is null, saving is skipped but the file is still returned, so the
			// caller treats it as a success.
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so it reaches the catch below and
					// produces an ERROR broadcast carrying this message.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.saveToFile(connection, file, reporter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The null result makes onHandleIntent send CANCELLED if the cancel flag is set, and
			// nothing further otherwise.
			broadcastError(uri, e.getMessage());
			return null;
		} finally {
			// Released in finally so the lock is dropped after success, IOException and unchecked
			// exceptions alike.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return file;
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Lets a download still running at destruction see cancellation at its next progress
		// callback.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * onHandleIntent implementation
	 * <p>
	 * Expected Intent name-values: From URI, To Path, Accept Header, Unacceptable Mime Types, [Overwrite] default: true
	 * <p>
	 * Broadcasts result to any receivers
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand and only passes through here so the service stops
		// once its queue is empty.
		if ("com.mivorio.dev245803.app667319.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Reset for each intent so that a cancel aimed at an earlier download does not stop this
		// one.
		cancelled = false;
		currentUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev245803.app667319.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.OVERWRITE", true);

		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// The cancel flag is checked before the null result, so a cancelled download reports
		// CANCELLED even if it also failed.
		if (cancelled) {
			broadcastCancelled(currentUri);
			return;
		} else if (file == null)
			return;

		// Broadcast Success
		boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", currentUri);
		downloadedIntent.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", file.getAbsolutePath());
		downloadedIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", autoPlay);
		sendBroadcast(downloadedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev245803.app667319.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				// A CANCEL without a URI stops whatever is running. One with a URI acts only when
				// it equals the current download, and an empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
				}
			}
		}
		// super queues every intent for onHandleIntent, CANCEL intents included.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class BroadcastProgressReporter implements HttpDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		/**
		 * Written by onStartCommand and onDestroy on the main thread, and read by onProgress on
		 * the worker thread.
		 */
		boolean cancelled;

		BroadcastProgressReporter(String fromUri) {
			super();
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long progress) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", progress);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void onBytesRead(long count) {
			// TOTAL_BYTES is the size HttpDownloader reports before the first read.
			totalBytes = count;
		}
	}
}
