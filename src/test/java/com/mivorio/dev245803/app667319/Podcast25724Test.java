/*
 * Robolectric tests of the Podcast25724 list and episode screens. Most run shared PodcastTestRig
 * scenarios, given this screen's classes, its fields and its manager's getStatus. Each test clears
 * the manager's static cached playlist and builds a fresh rig with its loopback server, which
 * tearDown stops again.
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
public class Podcast25724Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// Clears the static cached playlist so that a list from an earlier test is not reused in
		// place of the file this test saves.
		Podcast25724_PlaylistManager.setCachedPlaylist(null);
		rig = new PodcastTestRig("Podcast25724");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		rig.listScreenRunsItsJobsFromRowMenus(Podcast25724.class, Podcast25724_Episode.class);
	}

	@Test
	public void liveStreamInfoShowsTheStatusPageAndSkipsAStreamWithoutOne() throws Exception {
		// The lambdas read trackInfoTitle, trackInfoShoutcast and lastBadHtml. The scenario checks
		// these fields directly once the dialog already exists, because Robolectric fills a
		// managed dialog only when it first creates it.
		rig.liveStreamInfoShowsTheStatusPageAndSkipsAStreamWithoutOne(Podcast25724.class, list -> list.trackInfoTitle, list -> list.trackInfoShoutcast,
				list -> list.lastBadHtml);
	}

	@Test
	public void refreshKeepsTheTrackTheServiceIsPlaying() throws Exception {
		rig.refreshKeepsTheTrackTheServiceIsPlaying(Podcast25724.class);
	}

	@Test
	public void firstStartWithoutASavedListExpandsTheArraysAndSavesThem() throws Exception {
		// No list is saved beforehand, so the manager has nothing to load and expands its arrays.
		// That gives three items with the live stream at index 2, status SAVED and a written json
		// file.
		Podcast25724 list = rig.start(Podcast25724.class);
		assertEquals(PlaylistStatus.SAVED, Podcast25724_PlaylistManager.getStatus(list));
		assertEquals("https://podcasts.example.org/podcast25724/live", Podcast25724_PlaylistManager.getCachedPlaylist().getUri(2));
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(new File(list.getFilesDir(), "Podcast25724_playlist.json").exists());
	}

	@Test
	public void episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy() throws Exception {
		rig.episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy(Podcast25724.class, Podcast25724_Episode.class);
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25724.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25724.class, Podcast25724_PlaylistManager.class, Podcast25724_PlaylistManager::getStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25724.class, Podcast25724_Episode.class);
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		rig.assetTrackInfoShowsItsTags(Podcast25724.class);
	}
}
