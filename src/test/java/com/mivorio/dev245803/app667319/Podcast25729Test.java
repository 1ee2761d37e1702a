/*
 * Robolectric tests for the Podcast25729 list and episode screens. Most tests run shared
 * PodcastTestRig scenarios, with getStoredStatus as this manager's status reader. The local test
 * reads a live stream's track-info dialog built from its status page. setUp clears the manager's
 * static current playlist before each new rig.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.dialog;
import static com.mivorio.dev245803.app667319.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25729Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25729_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25729");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listAndEpisodeRunPlaybackMenusDownloadAndDelete() throws Exception {
		rig.listAndEpisodeRunPlaybackMenusDownloadAndDelete(Podcast25729.class, Podcast25729_Episode.class);
	}

	@Test
	public void freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager() throws Exception {
		// The scenario is given this manager's getStoredStatus as its status reader and
		// getCurrentPlaylist to fetch the list.
		rig.freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager(Podcast25729.class, Podcast25729_PlaylistManager::getStoredStatus,
				Podcast25729_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
		// The rig's server returns this body for the live stream's status page.
		rig.statusPage("12,1,30,100,9,128,Song A");
		rig.saveLiveList("Podcast25729", "The live stream.");
		Podcast25729 list = rig.start(Podcast25729.class);

		// trackInfo opens the dialog for row 0, the live entry in the saved list.
		rig.trackInfo(list, 0);
		// The dialog title joins "Live" and "Song A" with a blank line, written here with "\n".
		assertEquals("Live\n\nSong A", text(dialog(), R.id.title_text));
		// Only the prefix of the status text is checked, against the online string.
		assertTrue(text(dialog(), R.id.shoutcast_text).startsWith(list.getString(R.string.metadata_status_online)));
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25729.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25729.class, Podcast25729_PlaylistManager.class, Podcast25729_PlaylistManager::getStoredStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25729.class, Podcast25729_Episode.class);
	}
}
