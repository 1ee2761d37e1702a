/*
 * Builds display strings for playback positions and byte counts, and scales bytes to int progress
 * values. formatTime feeds formatDuration, and both formatProgress overloads go through the
 * private formatSize, so units and rounding stay the same everywhere.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;

import java.util.Locale;

/**
 * Texts for playback times and download sizes, and the scale the download progress bars use.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatTime(long millis) {
		// Integer division drops the leftover milliseconds, so 59999 ms becomes 59 s and shows as
		// "0:59".
		return formatDuration(millis / 1000);
	}

	/** Seconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatDuration(long seconds) {
		// Negative input is clamped, so -5 shows as "0:00" rather than a negative time.
		seconds = Math.max(0, seconds);
		// For 3725 s: h = 1, m = 3725/60 % 60 = 2 and s = 5, which gives "1:02:05". For 90 s, h =
		// 0, so the result is "1:30".
		long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
	}

	/** A byte count as B, KB or MB. */
	private static String formatSize(long bytes) {
		// The unit limits are powers of 1024. For example, 1536 bytes gives "1.5 KB", and 1048576
		// bytes is the first value shown as "1.0 MB".
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		}
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/** Fills a template such as "%1$s of %2$s" with the bytes so far and the total. */
	public static String formatProgress(Context context, long bytes, long totalBytes, String template) {
		// The template is filled using the device's first locale, while the sizes inside it were
		// already formatted with Locale.US.
		return String.format(context.getResources().getConfiguration().getLocales().get(0), template, formatSize(bytes), formatSize(totalBytes));
	}

	/** Fills a template such as "%1$s" with the bytes so far, when the total is unknown. */
	public static String formatProgress(Context context, long bytes, String template) {
		return String.format(context.getResources().getConfiguration().getLocales().get(0), template, formatSize(bytes));
	}

	/** Bytes in the units of a progress bar (KB), so that large files fit an int. */
	public static int toProgressValue(long bytes) {
		// Integer division truncates, so 1536 bytes becomes 1 and anything under 1024 becomes 0; a
		// long total only overflows the int beyond about 2 TB.
		return (int) (bytes / 1024);
	}
}
