/*
 * A value holder for four audio tags whose fields are never null, so callers can compare or show
 * them without null checks.
 */
package com.mivorio.dev245803.app667319;

/** Tags read from an audio file or URL; a missing tag is "". */
public final class TrackInfo {
	public final String title, artist, album, year;

	/**
	 * The constructor is package-private, so only code in this package creates these objects.
	 */
	TrackInfo(String title, String artist, String album, String year) {
		this.title = title == null ? "" : title;
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.year = year == null ? "" : year;
	}
}
