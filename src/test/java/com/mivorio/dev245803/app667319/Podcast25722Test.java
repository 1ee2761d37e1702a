/*
 * Screen tests for Podcast25722 and its episode screen, run through the same PodcastTestRig as
 * Podcast25721Test. They cover the list's jobs in one test, re-expanding a stale saved list and
 * refreshing it, and downloading, playing and then deleting a copy from the episode screen's own
 * context menu. This manager exposes its status as readStatus instead of getStatus.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast25722Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// The manager's static current playlist is cleared so nothing carries over from another
		// test.
		Podcast25722_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25722");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		// An age of 0 keeps the saved list fresh, so the two saved rows are shown as they are.
		rig.saveList("Podcast25722", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25722 list = rig.start(Podcast25722.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());
		assertEquals("Episode 1", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

		// The same play, pause, skip and stop sequence as the other screen, run by the rig.
		rig.playPauseSkipAndStop(list);

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		// Choosing repeat-all is stored by name under REPEAT_MODE in the shared preferences file.
		assertEquals("ALL_TRACKS", list.getSharedPreferences(PodcastTestRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		rig.broadcastError("Unable to play");
		// An error broadcast shows its message in place of the track title.
		assertEquals("Unable to play", ((TextView) list.findViewById(R.id.track_title)).getText().toString());

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25722_Episode.class.getName(), current.getComponent().getClassName());
		// The current track is the row played in the shared sequence, index 0.
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		rows.getChildAt(1).performClick();
		// Clicking a row opens the episode screen with that row's index, here 1.
		assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void staleSavedListIsExpandedFromTheArraysAndSavedAgain() throws Exception {
		// Two days of age makes the list stale, so it is expanded from the arrays, saved again and
		// given this screen's folder.
		rig.saveList("Podcast25722", 2 * 86400000L);
		Podcast25722 list = rig.start(Podcast25722.class);
		assertEquals(PlaylistStatus.SAVED, Podcast25722_PlaylistManager.readStatus(list));
		Playlist expanded = Podcast25722_PlaylistManager.getCurrentPlaylist();
		assertEquals("https://podcasts.example.org/podcast25722/episode1.mp3", expanded.getUri(1));
		assertEquals("Podcast25722", expanded.folder);
		File saved = new File(list.getFilesDir(), "Podcast25722_playlist.json");
		// The rewritten file's timestamp is within the last minute, which shows it was saved
		// again.
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);

		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		assertEquals(PlaylistStatus.SAVED, Podcast25722_PlaylistManager.readStatus(list));
		// After refresh, the status stays SAVED, and the list shows 2 items.
		assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy() throws Exception {
		rig.downloadMode();
		rig.saveList("Podcast25722", 0);
		String uri = rig.url("/episode1.mp3");
		// The copy's path depends only on the URI, and the shadow player is given the copy's path
		// so playback uses the downloaded file.
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		PodcastTestRig.media(copy, 60000);
		Podcast25722 list = rig.start(Podcast25722.class);
		Podcast25722_Episode episode = rig.openEpisode(list, 1, Podcast25722_Episode.class);
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		// The episode screen shows the title and the one-based position, so index 1 of two reads
		// "2 of 2".
		assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

		rig.click(episode, R.id.play);
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		// In download mode, playback uses the local copy, so the service does not report
		// streaming.
		assertFalse(rig.audio.isStreaming());
		rig.click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());

		RoboMenu menu = new RoboMenu(episode);
		// The episode's context menu is built on its buttons view with no menu info, and the
		// delete entry is then picked from it.
		episode.onCreateContextMenu(PodcastTestRig.contextMenu(menu), episode.findViewById(R.id.buttons), null);
		episode.onContextItemSelected(PodcastTestRig.entry(menu, R.string.audio_context_menu_delete));
		rig.pump();
		assertFalse(new File(copy).exists());
		// Deleting from the episode screen removes the copy and shows the same toast as the list.
		assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		// The shared rig checks that the repeat button steps through its modes on this screen.
		rig.repeatButtonCycles(Podcast25722.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		// The manager's readStatus is passed so the rig can check that a refresh following a
		// cancel ends in the cancelled state.
		rig.refreshAfterACancelEndsCancelled(Podcast25722.class, Podcast25722_PlaylistManager.class, Podcast25722_PlaylistManager::readStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		// An episode screen started with no track index must stay open, as checked by the shared
		// rig.
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25722.class, Podcast25722_Episode.class);
	}
}
