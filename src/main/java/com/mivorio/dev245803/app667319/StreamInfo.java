/*
 * Holds one parsed Shoutcast v1 status line as six numbers and a song title. A single shared empty
 * instance stands for "no data", and screens test for it by identity.
 */
package com.mivorio.dev245803.app667319;

/** The seven fields of a Shoutcast v1 status line (7.html): listeners, status, peak, max, unique, bitrate, song. */
public final class StreamInfo {
	/**
	 * All counts are 0 and the song is empty, so this instance parses without error.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(new String[] { "0", "0", "0", "0", "0", "0", "" });

	/**
	 * For the line "5,1,10,100,4,128,Song" these are current 5, status 1, peak 10, max 100, unique
	 * 4 and bitrate 128.
	 */
	public final int currentListeners, serverStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	/** Throws NumberFormatException when one of the first six fields is no number. */
	StreamInfo(String[] fields) {
		// Each number is trimmed, so spaces around the commas still parse.
		currentListeners = Integer.parseInt(fields[0].trim());
		serverStatus = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		// The song is neither trimmed nor parsed, and it keeps any commas left by the seven-way
		// split.
		songTitle = fields[6];
	}

	/** The one instance meaning "no stream data"; screens compare it by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
