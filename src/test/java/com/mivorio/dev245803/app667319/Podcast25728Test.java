/*
 * Robolectric tests of the Podcast25728 list and episode screens, run inside a PodcastTestRig.
 * Some tests are shared scenarios, called with this screen's classes and its manager's readStatus
 * and getCurrentPlaylist. Others check how the row menu follows playback and cache state, how
 * refresh keeps the track the service plays, and what track info shows for a live stream whose
 * status page fails. Each test clears the manager's static playlist first and stops the loopback
 * server at the end.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.choose;
import static com.mivorio.dev245803.app667319.PodcastTestRig.dialog;
import static com.mivorio.dev245803.app667319.PodcastTestRig.menuOf;
import static com.mivorio.dev245803.app667319.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class Podcast25728Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// Clears the static playlist so that no list from an earlier test stands in for the file
		// this test saves.
		Podcast25728_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25728");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listAndEpisodeRunPlaybackMenusDownloadAndDelete() throws Exception {
		rig.listAndEpisodeRunPlaybackMenusDownloadAndDelete(Podcast25728.class, Podcast25728_Episode.class);
	}

	@Test
	public void rowMenuFollowsThePlaybackStateAndCacheStatus() throws Exception {
		rig.saveList("Podcast25728", 0);
		Podcast25728 list = rig.start(Podcast25728.class);
		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		// menuOf builds a fresh menu on each call, so it reflects the state at that moment. The
		// playing row offers Pause and no longer Play.
		RoboMenu playing = menuOf(list, 0);
		assertNull(playing.findMenuItem(list.getString(R.string.audio_context_menu_play)));
		assertNotNull(playing.findMenuItem(list.getString(R.string.audio_context_menu_pause)));
		// The idle episode row offers Stream while its cache status allows it.
		assertNotNull(PodcastTestRig.entry(menuOf(list, 1), R.string.audio_context_menu_stream));

		rig.cache.setStatus(rig.url("/episode1.mp3"), CacheItem.CacheStatus.DOWNLOADING);
		// After the cache marks the episode DOWNLOADING, the same row's menu drops Stream.
		assertNull(menuOf(list, 1).findMenuItem(list.getString(R.string.audio_context_menu_stream)));
	}

	@Test
	public void refreshWhilePlayingKeepsTheCurrentTrackInTheExpandedList() throws Exception {
		rig.saveList("Podcast25728", 0);
		Podcast25728 list = rig.start(Podcast25728.class);
		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		Playlist before = rig.audio.getPlaylist();

		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		Playlist expanded = Podcast25728_PlaylistManager.getCurrentPlaylist();
		// The service holds the very object the manager now keeps, a new list built by the
		// refresh. It still sits at index 0 in state Playing.
		assertSame(expanded, rig.audio.getPlaylist());
		assertFalse(before == expanded);
		assertEquals(0, expanded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, expanded.state);
	}

	@Test
	public void freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager() throws Exception {
		rig.freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager(Podcast25728.class, Podcast25728_PlaylistManager::readStatus,
				Podcast25728_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void trackInfoOfAStreamWithoutStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
		// The handler reads the volatile statusCode on each hit, so setting it here makes every
		// status request answer 404.
		rig.statusCode = 404;
		rig.statusPage("");
		rig.saveLiveList("Podcast25728", "The live stream.");
		Podcast25728 list = rig.start(Podcast25728.class);

		rig.trackInfo(list, 0);
		// The failed page records the stream's url as lastBadHtml. The dialog then shows the
		// item's own title and description.
		assertEquals(rig.url("/live"), list.lastBadHtml);
		assertEquals("Live", text(dialog(), R.id.title_text));
		assertEquals("The live stream.", text(dialog(), R.id.description_text));
		rig.trackInfo(list, 0);
		// The second request skips the page that failed, so the server has still been hit only
		// once.
		assertEquals(1, rig.statusHits.get());
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25728.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25728.class, Podcast25728_PlaylistManager.class, Podcast25728_PlaylistManager::readStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25728.class, Podcast25728_Episode.class);
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		rig.assetTrackInfoShowsItsTags(Podcast25728.class);
	}
}
