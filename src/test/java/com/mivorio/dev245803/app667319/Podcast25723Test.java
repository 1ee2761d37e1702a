/*
 * Robolectric tests for the Podcast25723 list screen and its episode screen, run through
 * PodcastTestRig, which starts activities, serves stub media and exposes the audio service as
 * rig.audio. Every test begins with the playlist manager's static current playlist cleared and a
 * new rig, and the rig is stopped afterwards so no test's state reaches the next. The local tests
 * cover the list's playback buttons and menus, error display, navigation intents, the re-save of a
 * stale list, and playing and then deleting a downloaded copy. The last three tests hand this
 * screen's classes to shared rig scenarios.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.choose;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast25723Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// The current playlist is static, so it outlives a test. It is cleared before the rig
		// starts so that start loads the list from its file rather than reusing the previous
		// test's object.
		Podcast25723_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25723");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		// The second argument is 0 here. The stale-list test below passes 2 * 86400000 instead and
		// expects the file to be rewritten.
		rig.saveList("Podcast25723", 0);
		// Stub media for episode 1's URL lets the Stream choice on row 1 reach the Playing state.
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25723 list = rig.start(Podcast25723.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());

		// choose opens row 1's context menu and picks Stream. pump lets the queued work run before
		// the service state is read.
		choose(list, 1, R.string.audio_context_menu_stream);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertTrue(rig.audio.isStreaming());
		rig.click(list, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		// These expectations assume a two-track list: prev from track 1 lands on 0, and next goes
		// back to 1.
		rig.click(list, R.id.prev);
		assertEquals(0, rig.audio.currentTrackIndex);
		rig.click(list, R.id.next);
		assertEquals(1, rig.audio.currentTrackIndex);
		rig.click(list, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());

		// The single-repeat choice is stored as "ONE_TRACK" under REPEAT_MODE in a shared
		// preferences file named from X plus SoundBoardActivity, so the test reads it from there
		// rather than from the playlist.
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", list.getSharedPreferences(PodcastTestRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		// The error text replaces the track title in the view, which is where the test looks for
		// it.
		rig.broadcastError("Unable to play");
		assertEquals("Unable to play", ((TextView) list.findViewById(R.id.track_title)).getText().toString());

		// Each getNextStartedActivity call consumes one started intent, so the three navigations
		// are checked in the order they happen. Go-to-current carries TRACK_INDEX 1, the track
		// left selected by next. The row click carries its own position, 0. The default of -1
		// would show a missing extra.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		rows.getChildAt(0).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25723_Episode.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("TRACK_INDEX", -1));
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void staleSavedListIsExpandedFromTheArraysAndSavedAgain() throws Exception {
		// The saved list is given 2 * 86400000 (two days in milliseconds) where the other tests
		// pass 0.
		rig.saveList("Podcast25723", 2 * 86400000L);
		Podcast25723 list = rig.start(Podcast25723.class);
		assertEquals(PlaylistStatus.SAVED, Podcast25723_PlaylistManager.readStatus(list));
		// Index 1 must hold the address from the arrays, which shows the list was rebuilt rather
		// than read back as saved.
		assertEquals("https://podcasts.example.org/podcast25723/episode1.mp3", Podcast25723_PlaylistManager.getCurrentPlaylist().getUri(1));
		// A modification time within 60000 ms of now proves the file was written during this
		// start, not only read.
		assertTrue(System.currentTimeMillis() - new File(list.getFilesDir(), "Podcast25723_playlist.json").lastModified() < 60000);
	}

	@Test
	public void downloadedEpisodePlaysFromItsCopyAndTheListDeletesIt() throws Exception {
		// In download mode, playback is expected to use a local copy instead of streaming.
		rig.downloadMode();
		rig.saveList("Podcast25723", 0);
		// AudioCacheMap.EMPTY.createFilePath gives the local path for episode 1's copy. The stub
		// media is registered at that path, not at the URL, so playback can only start from the
		// copy.
		String copy = AudioCacheMap.EMPTY.createFilePath(rig.url("/episode1.mp3"));
		PodcastTestRig.media(copy, 60000);
		Podcast25723 list = rig.start(Podcast25723.class);
		Podcast25723_Episode episode = rig.openEpisode(list, 1, Podcast25723_Episode.class);
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

		rig.click(episode, R.id.play);
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		// isStreaming false confirms that the player took the local file.
		assertFalse(rig.audio.isStreaming());
		assertEquals(CacheItem.CacheStatus.PLAYING.getDisplayText(episode),
				((TextView) episode.findViewById(R.id.status_text)).getText().toString());

		// Playback is stopped, and pending work is pumped, before Delete is picked, so the delete
		// runs against an idle player.
		shadowOf(list).clickMenuItem(R.id.stop);
		rig.pump();
		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(new File(copy).exists());
		// The toast is the only user-visible sign that the copy was removed.
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		// The last three tests run shared rig scenarios with this screen's activity, episode and
		// manager classes.
		rig.repeatButtonCycles(Podcast25723.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		// The method reference gives the scenario this manager's status reader, because each
		// screen's manager names it differently.
		rig.refreshAfterACancelEndsCancelled(Podcast25723.class, Podcast25723_PlaylistManager.class, Podcast25723_PlaylistManager::readStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25723.class, Podcast25723_Episode.class);
	}
}
