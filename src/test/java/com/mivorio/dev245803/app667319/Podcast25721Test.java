/*
 * Robolectric tests drive the Podcast25721 list screen and its episode screen inside a
 * PodcastTestRig. The rig serves episodes from a loopback HTTP server and runs started services
 * and AsyncTasks on the test thread. Each test clears the manager's static playlist, builds a
 * fresh rig and saves a playlist file of a chosen age or content. It then starts the screen and
 * calls pump() after each action, so services and the main looper settle before the asserts.
 * Scenarios shared with other screens are handed to the rig along with this screen's classes and
 * its manager's getStatus.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast25721Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		// The manager keeps its current playlist in a static field that outlives a test. Clearing
		// it first makes each test load the list it saves itself, not one left behind by an
		// earlier test.
		Podcast25721_PlaylistManager.setCurrentPlaylist(null);
		// The rig's constructor starts the loopback server and registers the asset's media info,
		// so it must be built before any url() or saveList call.
		rig = new PodcastTestRig("Podcast25721");
	}

	@After
	public void tearDown() {
		// Stops the loopback server so that each test leaves no server bound to a port.
		rig.stop();
	}

	@Test
	public void listPlaysPausesSkipsAndStops() throws Exception {
		// Age 0 keeps the saved list fresh, so the screen shows its two saved rows instead of
		// expanding the arrays.
		rig.saveList("Podcast25721", 0);
		// 60000 ms of media info lets the shadow player prepare the loopback episode when the skip
		// reaches and streams it.
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25721 list = rig.start(Podcast25721.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());
		assertEquals("Episode 1", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

		rig.playPauseSkipAndStop(list);

		// The broadcast error message replaces the text in the track title view.
		rig.broadcastError("Unable to play");
		assertEquals("Unable to play", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void menuSetsRepeatAndOpensCurrentTrackAndPreferences() throws Exception {
		rig.saveList("Podcast25721", 0);
		Podcast25721 list = rig.start(Podcast25721.class);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// Nothing has played yet, so the option shows a toast instead of starting an activity.
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// choose builds the row menu for position 0 and picks its Play entry, and pump then runs
		// the audio service intent this starts.
		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
		// Besides setting it on the service's playlist, the screen stores the mode under
		// REPEAT_MODE in this preferences file as the enum's name.
		assertEquals("ONE_TRACK", list.getSharedPreferences(PodcastTestRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25721_Episode.class.getName(), current.getComponent().getClassName());
		// Index 0 is the asset that was started from the row menu above.
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeShowsItsTrackAndPlaysPausesAndSeeks() throws Exception {
		rig.saveList("Podcast25721", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25721_Episode episode = rig.openEpisode(rig.start(Podcast25721.class), 1, Podcast25721_Episode.class);
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		// The episode sits at position 1 of two items and is shown with a one-based number, so the
		// text reads 2 of 2.
		assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

		rig.click(episode, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertTrue(rig.audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertEquals("1:00", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
		// Dragging to 30000 ms updates the current-time label to 0:30 at once. The seek reaches
		// the service only after pump, where 30000 / 1000 gives 30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
		rig.pump();
		assertEquals(30, rig.audio.getPosition() / 1000);

		rig.click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
	}

	@Test
	public void downloadModePlaysACopyThatTheListDeletes() throws Exception {
		// DEFAULT_PLAY_MODE becomes DOWNLOAD, so pressing Play downloads the episode before it
		// plays.
		rig.downloadMode();
		rig.saveList("Podcast25721", 0);
		String uri = rig.url("/episode1.mp3");
		// The copy's path comes from the cache map's createFilePath. Media info is registered for
		// that path because the copy is played, not the url.
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		PodcastTestRig.media(copy, 60000);
		Podcast25721 list = rig.start(Podcast25721.class);
		Podcast25721_Episode episode = rig.openEpisode(list, 1, Podcast25721_Episode.class);
		rig.click(episode, R.id.play);
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertFalse(rig.audio.isStreaming());

		// Deleting from the list's row menu removes the downloaded file and shows a toast.
		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(new File(copy).exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void staleListIsExpandedFromTheArraysSavedAndRefreshed() throws Exception {
		// Two days old makes the saved list stale, so the manager expands the arrays, saves the
		// result and ends with status SAVED.
		rig.saveList("Podcast25721", 2 * 86400000L);
		Podcast25721 list = rig.start(Podcast25721.class);
		assertEquals(PlaylistStatus.SAVED, Podcast25721_PlaylistManager.getStatus(list));
		Playlist expanded = Podcast25721_PlaylistManager.getCurrentPlaylist();
		// The expanded episode carries the arrays' https url, not the loopback url that was saved.
		assertEquals("https://podcasts.example.org/podcast25721/episode1.mp3", expanded.getUri(1));
		File saved = new File(list.getFilesDir(), "Podcast25721_playlist.json");
		// A modification time within the last minute shows the file was rewritten.
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);
		// Expansion yields three items, where the saved list had two.
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

		// Back-dating the file to 0 lets the next check prove that refresh wrote it again.
		saved.setLastModified(0);
		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		assertEquals(PlaylistStatus.SAVED, Podcast25721_PlaylistManager.getStatus(list));
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
		// The song field itself contains a comma, and the expected title below keeps it whole.
		rig.statusPage("12,1,30,100,9,128,Song A, B");
		rig.saveLiveList("Podcast25721", "The live stream.");
		Podcast25721 list = rig.start(Podcast25721.class);

		rig.trackInfo(list, 0);
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		// The dialog title joins the item title and the song from the status page with a blank
		// line between them.
		assertEquals("Live\n\nSong A, B", title.getText().toString());
		TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
		assertTrue(status.getText().toString().startsWith(list.getString(R.string.metadata_status_online)));
		// The page answered with code 200, so the stream's url is not recorded as a bad page.
		assertNull(list.lastBadHtml);
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25721.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		// The rig sends CANCEL to the manager's onStartCommand before the refresh, and getStatus
		// is how it reads the result.
		rig.refreshAfterACancelEndsCancelled(Podcast25721.class, Podcast25721_PlaylistManager.class, Podcast25721_PlaylistManager::getStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25721.class, Podcast25721_Episode.class);
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception {
		rig.assetTrackInfoShowsItsTags(Podcast25721.class);
	}
}
