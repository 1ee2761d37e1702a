/*
 * Runnable built with Podcast25729 and one AudioItem; clearInfoState and notifyInfoChanged run
 * first, then the fields are filled, refreshInfoDisplay runs and dialog 2 opens.
 */
package com.mivorio.dev245803.app667319;

/**
 * Shows only the item's title and description, with every tag field blank.
 */
final class Podcast25729FallbackRunnable implements Runnable {
	final Podcast25729 podcast;
	final AudioItem item;

	Podcast25729FallbackRunnable(Podcast25729 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearInfoState();
		podcast.notifyInfoChanged();
		// The fields are set after clearInfoState, so the cleared values are overwritten before
		// the display is refreshed.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// refreshInfoDisplay runs after all six fields are set; showingTrackInfo is set after it,
		// just before showDialog(2).
		podcast.refreshInfoDisplay();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
