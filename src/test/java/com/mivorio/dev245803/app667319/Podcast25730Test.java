/*
 * Robolectric tests of the Podcast25730 list and episode screens, run inside a PodcastTestRig.
 * They cover playback, download and delete, rewind, how the cache status is checked and how an
 * unreadable saved list is rebuilt. Shared scenarios get this screen's classes, its lastBadHtml
 * field and its manager's getStatus. Each test clears the manager's static playlist first and
 * stops the loopback server at the end.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class Podcast25730Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// Clears the static playlist so that each test starts from the file it saves.
		Podcast25730_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25730");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listDrivesItsJobs() throws Exception {
		rig.listDrivesItsJobs(Podcast25730.class, Podcast25730_Episode.class, Podcast25730_PlaylistManager::getStatus);
	}

	@Test
	public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
		rig.unreadableStatusPageIsNotAskedForAgain(Podcast25730.class, list -> list.lastBadHtml);
	}

	@Test
	public void downloadModePlaysACopyThatTheListDeletes() throws Exception {
		rig.downloadMode();
		rig.saveList("Podcast25730", 0);
		String uri = rig.url("/episode1.mp3");
		// In DOWNLOAD mode Play fetches the episode to this path first. Media info is registered
		// for the file's path because the copy is what plays.
		File copy = new File(AudioCacheMap.EMPTY.createFilePath(uri));
		PodcastTestRig.media(copy.getPath(), 60000);
		Podcast25730 list = rig.start(Podcast25730.class);
		Podcast25730_Episode episode = rig.openEpisode(list, 1, Podcast25730_Episode.class);
		rig.click(episode, R.id.play);
		assertTrue(copy.exists());
		// The service plays the local copy, not the stream.
		assertFalse(rig.audio.isStreaming());

		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(copy.exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

	}

	@Test
	public void rewindForgetsTheResumePointAndAGoneCopyLosesItsSavedMark() throws Exception {
		rig.saveList("Podcast25730", 0);
		String uri = rig.url("/episode1.mp3");
		Podcast25730 list = rig.start(Podcast25730.class);
		// The cache gets 30000 ms of progress and a saved mark for the episode, although no copy
		// exists on disk.
		rig.cache.setProgress(uri, 30000);
		rig.cache.setSaved(uri, true);
		// A LOADED broadcast whose FILENAME extra names this screen's cache file makes the screen
		// check its items, and the saved mark is cleared because the file is missing.
		rig.app.sendBroadcast(new Intent(PodcastTestRig.X + "AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PodcastTestRig.X + "extra.FILENAME", "Podcast25730_cache.dat"));
		rig.pump();
		assertFalse(rig.cache.getItem(uri).saved);

		// Rewind sets the stored progress back from 30000 to 0.
		choose(list, 1, R.string.audio_context_menu_rewind);
		assertEquals(0, rig.cache.getProgress(uri));
	}

	@Test
	public void unreadableSavedListIsRebuiltFromTheArrays() throws Exception {
		// A lone brace is not valid JSON, so the list cannot be read. The screen rebuilds it from
		// the arrays, saves it with status SAVED and shows three items.
		try (FileWriter out = new FileWriter(new File(rig.app.getFilesDir(), "Podcast25730_playlist.json"))) {
			out.write("{");
		}
		Podcast25730 list = rig.start(Podcast25730.class);
		assertEquals(PlaylistStatus.SAVED, Podcast25730_PlaylistManager.getStatus(list));
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25730.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25730.class, Podcast25730_PlaylistManager.class, Podcast25730_PlaylistManager::getStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25730.class, Podcast25730_Episode.class);
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		rig.assetTrackInfoShowsItsTags(Podcast25730.class);
	}
}
