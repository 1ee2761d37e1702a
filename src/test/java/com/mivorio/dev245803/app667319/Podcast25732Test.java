/*
 * Robolectric tests for the Podcast25732 list and episode screens. setUp clears the manager's
 * static current playlist, starts a new rig and sets a status page body that every test shares.
 * Track info is opened from the row menu's own entry through a local helper. The tests cover the
 * episode rows, live and asset track info, a status page that cannot be read, skipping and repeat
 * through the service, and the list's shared jobs. tearDown also resets the metadata shadow's
 * static registrations.
 */
package com.mivorio.dev245803.app667319;

import static com.mivorio.dev245803.app667319.PodcastTestRig.choose;
import static com.mivorio.dev245803.app667319.PodcastTestRig.dialog;
import static com.mivorio.dev245803.app667319.PodcastTestRig.shown;
import static com.mivorio.dev245803.app667319.PodcastTestRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast25732Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25732_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25732");
		// The rig's server returns this body for the live stream's status page in every test here.
		rig.statusPage("12,1,40,100,9,128,Song A");
	}

	@After
	public void tearDown() {
		// DataSource's file-descriptor transform and the metadata added for it are static in
		// Robolectric. Resetting them keeps one test's tags out of the next test.
		DataSource.reset();
		rig.stop();
	}

	/** Picks the row menu's track-info entry, which this list offers. */
	private View trackInfo(Podcast25732 list, int position) throws Exception {
		choose(list, position, R.string.audio_context_menu_track_info);
		// pump lets the track-info work finish before dialog() reads the shown dialog.
		rig.pump();
		return dialog();
	}

	@Test
	public void listShowsItsEpisodesAndOpensOne() throws Exception {
		// No list is saved first, so the three rows come from the arrays.
		Podcast25732 list = rig.start(Podcast25732.class);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		assertEquals("Episode 1", text(rows.getChildAt(1), R.id.title_text));

		// Clicking row 1 starts the episode activity. rig.open then launches it from that same
		// intent.
		rows.getChildAt(1).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25732_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast25732_Episode episode = rig.open(Podcast25732_Episode.class, intent);
		assertEquals("Episode 1", text(shown(episode), R.id.title_text));
	}

	@Test
	public void trackInfoShowsLiveStatusAndAssetTags() throws Exception {
		// The saved list has the asset at row 0 and the live stream at row 1.
		rig.saveAssetAndLiveList("Podcast25732", "A short silent track.", "The live stream.");
		Podcast25732 list = rig.start(Podcast25732.class);

		View info = trackInfo(list, 1);
		assertEquals("Live\n\nSong A", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(list.getString(R.string.metadata_status_online)));

		// Every file descriptor maps to the key "asset", so the artist tag registered for that key
		// is returned when row 0's asset is read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		info = trackInfo(list, 0);
		assertEquals("Silence", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		// An asset's dialog hides the status line.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
		// With a 404 from the status server, the live row falls back to its bare title.
		rig.statusCode = 404;
		rig.saveAssetAndLiveList("Podcast25732", "A short silent track.", "The live stream.");
		Podcast25732 list = rig.start(Podcast25732.class);
		// Track info is opened twice, and the server is still expected to see only one status
		// request.
		for (int i = 0; i < 2; i++) {
			View info = trackInfo(list, 1);
			assertEquals("Live", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		assertEquals(1, rig.statusHits.get());
	}

	@Test
	public void buttonsSkipThroughTheServiceAndRepeatTheTrack() throws Exception {
		rig.saveList("Podcast25732", 0);
		// Episode 1 gets stub media with length 3000.
		PodcastTestRig.media(rig.url("/episode1.mp3"), 3000);
		Podcast25732 list = rig.start(Podcast25732.class);
		rig.click(list, R.id.play);
		rig.click(list, R.id.next);
		// next and prev move the service's current track between 0 and 1.
		assertEquals(1, rig.audio.currentTrackIndex);
		rig.click(list, R.id.prev);
		assertEquals(0, rig.audio.currentTrackIndex);
		// One tap on the repeat indicator sets ONE_TRACK on the service's playlist.
		rig.click(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
	}

	@Test
	public void listDrivesTheSharedJobs() throws Exception {
		// With no saved list, play starts row 0, whose title is "Silence".
		Podcast25732 list = rig.start(Podcast25732.class);
		rig.click(list, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertEquals("Silence", rig.audio.getCurrentItem().title);
		rig.click(list, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		rig.click(list, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Setting the file's time to 0 makes the later check within 60000 ms prove that refresh
		// rewrote the file.
		new java.io.File(list.getFilesDir(), "Podcast25732_playlist.json").setLastModified(0);
		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		assertEquals(PlaylistStatus.SAVED, Podcast25732_PlaylistManager.getStatus(list));
		assertTrue(System.currentTimeMillis() - new java.io.File(list.getFilesDir(), "Podcast25732_playlist.json").lastModified() < 60000);
	}

	@Test
	public void repeatButtonCyclesItsModes() throws Exception {
		rig.repeatButtonCycles(Podcast25732.class);
	}

	@Test
	public void refreshAfterACancelEndsCancelled() throws Exception {
		rig.refreshAfterACancelEndsCancelled(Podcast25732.class, Podcast25732_PlaylistManager.class, Podcast25732_PlaylistManager::getStatus);
	}

	@Test
	public void episodeWithoutATrackIndexStaysOpen() throws Exception {
		rig.episodeWithoutATrackIndexStaysOpen(Podcast25732.class, Podcast25732_Episode.class);
	}
}
