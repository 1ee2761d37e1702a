/*
 * Robolectric tests for the Podcast25727 list and episode screens. Most tests use shared
 * PodcastTestRig scenarios, with getStatus as this manager's status reader. The local test opens
 * track info for row 0 of a saved list and checks the fields the list stores for the dialog. Each
 * test gets a new rig that is stopped afterwards.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast25727Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new PodcastTestRig("Podcast25727");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		// This manager's status reader is getStatus, which is passed in where other screens pass
		// readStatus.
		rig.listScreenRunsItsJobsFromLongPresses(Podcast25727.class, Podcast25727_Episode.class, Podcast25727_PlaylistManager::getStatus);
	}

	@Test
	public void episodeDownloadsThenPlaysAndTheListDeletesTheCopy() throws Exception {
		rig.episodeDownloadsThenPlaysAndTheListDeletesTheCopy(Podcast25727.class, Podcast25727_Episode.class);
	}

	@Test
	public void trackInfoOfAnUntaggedAssetShowsTheItem() throws Exception {
		// The list is saved with 0 as its second argument, so start uses the saved list as it is.
		rig.saveList("Podcast25727", 0);
		Podcast25727 list = rig.start(Podcast25727.class);

		// The list offers no entry for it: group 6 is its track-info action.
		rig.trackInfo(list, 0);
		assertTrue(list.showingTrackInfo);
		// With no artist available, the artist field holds the empty string rather than null. The
		// title and description are the values given for this item.
		assertEquals("Silence", list.trackInfoTitle);
		assertEquals("", list.trackInfoArtist);
		assertEquals("A short silent track.", list.trackInfoDescription);
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25727.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25727.class, Podcast25727_PlaylistManager.class, Podcast25727_PlaylistManager::getStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25727.class, Podcast25727_Episode.class);
	}
}
