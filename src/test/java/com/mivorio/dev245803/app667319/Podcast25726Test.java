/*
 * Robolectric tests for the Podcast25726 list and episode screens, mostly run through shared
 * PodcastTestRig scenarios that use long presses on the rows. setUp clears no static playlist
 * here; each test only gets a new rig, which is stopped afterwards. The local test opens track
 * info for a live stream and checks the text taken from its status page.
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
public class Podcast25726Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new PodcastTestRig("Podcast25726");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		// The long-press variant of the shared scenario reads the manager's status through
		// readStatus.
		rig.listScreenRunsItsJobsFromLongPresses(Podcast25726.class, Podcast25726_Episode.class, Podcast25726_PlaylistManager::readStatus);
	}

	@Test
	public void episodeDownloadsThenPlaysAndTheListDeletesTheCopy() throws Exception {
		rig.episodeDownloadsThenPlaysAndTheListDeletesTheCopy(Podcast25726.class, Podcast25726_Episode.class);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		// statusPage sets the body the rig's server returns for the live stream's status page.
		rig.statusPage("3,1,9,50,2,128,Song A");
		// The saved list holds the live stream, described as "On air.", at row 0.
		rig.saveLiveList("Podcast25726", "On air.");
		Podcast25726 list = rig.start(Podcast25726.class);

		// The list offers no entry for it: group 6 is its track-info action.
		rig.trackInfo(list, 0);
		assertTrue(list.showingTrackInfo);
		// The expected title is built with the platform line separator, the separator this
		// screen's title is asserted against.
		String nl = System.getProperty("line.separator");
		// The title is "Live", a blank line, then "Song A", text that also appears in the status
		// page body.
		assertEquals("Live" + nl + nl + "Song A", list.trackInfoTitle);
		// Only the prefix is checked: the status text must begin with the online string.
		assertTrue(list.trackInfoShoutcast.startsWith(list.getString(R.string.metadata_status_online)));
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25726.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25726.class, Podcast25726_PlaylistManager.class, Podcast25726_PlaylistManager::readStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25726.class, Podcast25726_Episode.class);
	}
}
