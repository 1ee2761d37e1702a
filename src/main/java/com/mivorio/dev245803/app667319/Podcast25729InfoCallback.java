/*
 * Receives the tag lookup result for one AudioItem on Podcast25729, combines it with that item's
 * title and description, and opens dialog 2.
 */
package com.mivorio.dev245803.app667319;

final class Podcast25729InfoCallback implements InfoCallback {
	final Podcast25729 podcast;
	final AudioItem item;

	Podcast25729InfoCallback(Podcast25729 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		// Only clearInfoState runs before the fields are filled; notifyInfoChanged waits until
		// after showingTrackInfo is true, the reverse of the fallback runnable.
		podcast.clearInfoState();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks these fields so that values left over from the previous track
		// are not shown.
		if (trackInfo != null) {
			// Copied unchanged, so a null value inside a non-null trackInfo stays null.
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Always blank in this path, whatever trackInfo holds.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshInfoDisplay();
		podcast.showingTrackInfo = true;
		podcast.notifyInfoChanged();
		podcast.showDialog(2);
	}
}
