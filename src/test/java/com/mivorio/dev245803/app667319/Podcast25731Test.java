/*
 * Robolectric tests of the Podcast25731 list and episode screens, run inside a PodcastTestRig.
 * They cover the shared list and status-page scenarios and how an episode screen takes over the
 * playlist the manager holds. They also check how a downloaded copy is played, deleted and
 * unmarked once its file is gone. Each test clears the manager's static playlist, builds a fresh
 * rig and stops its loopback server in tearDown.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.choose;
import static com.mivorio.dev245803.app667319.PodcastTestRig.shown;
import static com.mivorio.dev245803.app667319.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast25731Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// Clears the static playlist so that no list from an earlier test is adopted in place of
		// the one the test sets up.
		Podcast25731_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25731");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listDrivesItsJobs() throws Exception {
		rig.listDrivesItsJobs(Podcast25731.class, Podcast25731_Episode.class, Podcast25731_PlaylistManager::getStatus);
	}

	@Test
	public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
		rig.unreadableStatusPageIsNotAskedForAgain(Podcast25731.class, list -> list.lastBadHtml);
	}

	@Test
	public void episodeAdoptsTheListItHandedToTheService() throws Exception {
		rig.saveList("Podcast25731", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(rig.app, "Podcast25731_playlist.json");
		// Reads the saved file through PlaylistFile, so the test owns the exact object it then
		// hands to the manager.
		Playlist playlist = file.read(rig.app);
		Podcast25731_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast25731_Episode first = rig.open(Podcast25731_Episode.class, new Intent(rig.app, Podcast25731_Episode.class).putExtra("TRACK_INDEX", 1));
		// Opening with TRACK_INDEX 1 passes that same object to the service, and the service's
		// player type then reads 2.
		assertSame(playlist, rig.audio.getPlaylist());
		assertEquals(2, rig.audio.getPlayerType());

		rig.click(first, R.id.play);
		// With the manager's list cleared and no track index given, the second screen still shows
		// the episode the first one played.
		Podcast25731_PlaylistManager.setCurrentPlaylist(null);
		Podcast25731_Episode second = rig.open(Podcast25731_Episode.class, new Intent(rig.app, Podcast25731_Episode.class));
		assertEquals("Episode 1", text(shown(second), R.id.title_text));
	}

	@Test
	public void downloadModeCopyIsForgottenWhenItsFileGoesAndDeletedFromTheList() throws Exception {
		// DOWNLOAD mode makes Play download the episode to the copy's path, and media info is
		// registered for that path.
		rig.downloadMode();
		rig.saveList("Podcast25731", 0);
		String uri = rig.url("/episode1.mp3");
		File copy = new File(AudioCacheMap.EMPTY.createFilePath(uri));
		PodcastTestRig.media(copy.getPath(), 60000);
		Podcast25731 list = rig.start(Podcast25731.class);
		Podcast25731_Episode episode = rig.openEpisode(list, 1, Podcast25731_Episode.class);
		rig.click(episode, R.id.play);
		assertTrue(copy.exists());
		assertFalse(rig.audio.isStreaming());

		// Deleting from the list's row menu removes the file and shows the deleted toast.
		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(copy.exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// A copy removed behind the cache's back loses its saved mark on the next status pass.
		rig.cache.setSaved(uri, true);
		// The FILENAME extra names this screen's cache file, which is what sets off the status
		// pass.
		rig.app.sendBroadcast(new Intent(PodcastTestRig.X + "AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PodcastTestRig.X + "extra.FILENAME", "Podcast25731_cache.dat"));
		rig.pump();
		assertFalse(rig.cache.getItem(uri).saved);
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25731.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25731.class, Podcast25731_PlaylistManager.class, Podcast25731_PlaylistManager::getStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25731.class, Podcast25731_Episode.class);
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		rig.assetTrackInfoShowsItsTags(Podcast25731.class);
	}
}
