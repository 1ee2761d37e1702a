/*
 * openConnection yields a connection with a 2xx answer, hasUnacceptableContentType inspects its
 * Content-Type, and saveToFile reads its body to disk. saveToFile reports progress, honours a stop
 * request and disconnects the connection in every case.
 */
package com.mivorio.dev245803.app667319;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP GET of a file to disk, for FileDownloader. */
final class HttpDownloader {
	interface ProgressListener {
		/** Bytes saved so far; returning true stops the download. */
		boolean onProgress(long bytes);

		/** The size to be read (the content length, -1 when unknown), once before the first onProgress. */
		void onBytesRead(long total);
	}

	private HttpDownloader() {
	}

	/**
	 * Connects and answers a 2xx response, following up to 5 redirects (also from http to https).
	 * Throws for any other answer.
	 */
	static HttpURLConnection openConnection(String uri, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URL url = new URL(uri);
		// redirects counts the hops already followed: a 3xx at counts 0 to 4 is followed, so the
		// sixth 3xx in a row throws.
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// HttpURLConnection does not follow a redirect that changes protocol, so redirects are
			// handled in this loop instead, with the headers re-sent on each hop.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code / 100 == 2)
				return connection;
			connection.disconnect();
			// Example: a 404 throws at once, a 302 without Location throws, and a 301 with
			// Location is followed unless five redirects were already taken.
			if (code / 100 != 3 || location == null || redirects == 5)
				throw new IOException("HTTP " + code + " " + uri);
			// Location is resolved against the current URL, so a relative path stays on the same
			// host.
			url = new URL(url, location);
		}
	}

	/** True when the Content-Type starts with one of the given MIME types. */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		// A missing Content-Type never matches; the test is a case-insensitive prefix, so a listed
		// text/html matches text/html; charset=utf-8.
		String type = connection.getContentType();
		if (type != null) {
			type = type.toLowerCase(Locale.ROOT);
			for (String mimeType : mimeTypes)
				if (type.startsWith(mimeType.toLowerCase(Locale.ROOT)))
					return true;
		}
		return false;
	}

	/**
	 * Reads the body into file (through a temporary file renamed at the end, so file never holds a
	 * partial download). Progress is reported at most every 250 ms and at the end; a listener that
	 * asks to stop ends the download without the file.
	 */
	static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		File part = new File(file.getPath() + ".part");
		// getContentLength returns an int, -1 when the length header is absent; the listener gets
		// that value before any byte.
		listener.onBytesRead(connection.getContentLength());
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[16384];
			long bytes = 0, reported = 0;
			for (int n; (n = in.read(buffer)) >= 0; ) {
				out.write(buffer, 0, n);
				bytes += n;
				long now = System.nanoTime();
				if (now - reported >= 250000000L) {
					reported = now;
					// A stop request returns here; the finally block still deletes the part file
					// and disconnects.
					if (listener.onProgress(bytes))
						return;
				}
			}
			out.close();
			// The final report follows the last byte; a stop request there skips the rename
			// without throwing, and the finally block removes the part file.
			if (!listener.onProgress(bytes) && !part.renameTo(file))
				throw new IOException("Unable to write " + file);
		} finally {
			part.delete();
			connection.disconnect();
		}
	}
}
