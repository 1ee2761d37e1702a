/*
 * Robolectric tests of the Podcast25725 list and episode screens. Most run shared PodcastTestRig
 * scenarios, given this screen's classes and fields and its manager's readStatus. Each test clears
 * the manager's static playlist, builds a fresh rig with a loopback server and stops that server
 * in tearDown.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast25725Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// Clears the static playlist so that each test reads the file it saves instead of a list
		// an earlier test left in memory.
		Podcast25725_PlaylistManager.setPlaylist(null);
		rig = new PodcastTestRig("Podcast25725");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		rig.listScreenRunsItsJobsFromRowMenus(Podcast25725.class, Podcast25725_Episode.class);
	}

	@Test
	public void liveStreamInfoShowsTheStatusPageAndSkipsAStreamWithoutOne() throws Exception {
		rig.liveStreamInfoShowsTheStatusPageAndSkipsAStreamWithoutOne(Podcast25725.class, list -> list.trackInfoTitle, list -> list.trackInfoShoutcast,
				list -> list.lastBadHtml);
	}

	@Test
	public void refreshKeepsTheTrackTheServiceIsPlaying() throws Exception {
		rig.refreshKeepsTheTrackTheServiceIsPlaying(Podcast25725.class);
	}

	@Test
	public void staleSavedListIsExpandedFromTheArraysAndSaved() throws Exception {
		// Two days puts the file past the one-day age after which a saved list counts as stale, so
		// the manager expands the arrays instead of loading it.
		rig.saveList("Podcast25725", 2 * 86400000L);
		Podcast25725 list = rig.start(Podcast25725.class);
		assertEquals(PlaylistStatus.SAVED, Podcast25725_PlaylistManager.readStatus(list));
		Playlist expanded = Podcast25725_PlaylistManager.getPlaylist();
		// Expansion gives three items from the arrays, with the live stream's https url at index 2
		// in place of the two saved rows.
		assertEquals("https://podcasts.example.org/podcast25725/live", expanded.getUri(2));
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
		File saved = new File(list.getFilesDir(), "Podcast25725_playlist.json");
		// The file's time lands within the last minute, which shows the expanded list was saved
		// over the stale one.
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);
	}

	@Test
	public void episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy() throws Exception {
		rig.episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy(Podcast25725.class, Podcast25725_Episode.class);
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25725.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		// This manager reads its status through readStatus instead of getStatus, so that is the
		// reader handed to the scenario.
		rig.refreshAfterACancelEndsCancelled(Podcast25725.class, Podcast25725_PlaylistManager.class, Podcast25725_PlaylistManager::readStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25725.class, Podcast25725_Episode.class);
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		rig.assetTrackInfoShowsItsTags(Podcast25725.class);
	}
}
