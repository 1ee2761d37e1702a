/*
 * Fetches and parses a live stream's Shoutcast v1 status page, off the calling thread.
 * doInBackground stores the URL and an error code in fields, and onPostExecute uses them to call
 * exactly one of the listener's two methods. A result with all seven fields gives a StreamInfo.
 */
package com.mivorio.dev245803.app667319;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line of a live stream's Shoutcast v1 server (same host and port, /7.html).
 * The listener gets either onStreamInfo, or onError(url, code) with the URL given to execute():
 * -1 the answer is no status line, -3 the answer is not 200 (both: the stream has no usable status
 * page), -2 an I/O error or timeout.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
	public interface ResultListener {
		void onStreamInfo(StreamInfo info);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	/**
	 * Kept from doInBackground so that onError can report which stream failed.
	 */
	private String url;
	/**
	 * Only read when the result is null. Every path that returns null has set it first.
	 */
	private int error;

	public StreamInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			// Resolving "/7.html" against the stream URL keeps the scheme, host and port but
			// replaces the path, so host:8000/stream becomes host:8000/7.html.
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// A v1 server sends the audio stream instead of the page to agents other than a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Connecting and each read may wait up to 10 seconds. A timeout is an IOException and
			// gives code -2.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = -3;
				return null;
			}
			// The page is short; reading stops at 8 KB in case the server sends a stream after all.
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			try (InputStream in = connection.getInputStream()) {
				// The size is checked before each read, so the page can exceed 8192 bytes by up to
				// 1023. For example, 8191 bytes plus one full read gives 9215.
				for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
			}
			final String text = page.toString("UTF-8");
			// The fields lie between <body> and </body>. The body must close after it opens.
			final int start = text.indexOf("<body>"), end = text.indexOf("</body>");
			// Set before parsing, so a missing body, a wrong field count or a bad number all
			// report -1.
			error = -1;
			if (start < 0 || end < start) {
				return null;
			}
			// A limit of 7 keeps commas in the song title.
			final String[] fields = text.substring(start + 6, end).split(",", 7);
			// Fewer than seven fields gives null with code -1.
			return fields.length == 7 ? new StreamInfo(fields) : null;
		}
		catch (NumberFormatException e) {
			return null;
		}
		catch (IOException | RuntimeException e) {
			// Covers a malformed URL, a failed connection and a timeout.
			error = -2;
			return null;
		}
		finally {
			// The connection is released on every path, including the early returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info != null) {
			listener.onStreamInfo(info);
		}
		else {
			// The URL passed here is the one given to execute, not the /7.html address.
			listener.onError(url, error);
		}
	}
}
