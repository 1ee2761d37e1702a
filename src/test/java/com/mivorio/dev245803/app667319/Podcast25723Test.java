package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast25723Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25723_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25723");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Podcast25723 start() throws Exception {
		Podcast25723 list = Robolectric.buildActivity(Podcast25723.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	private static void choose(Podcast25723 list, int position, int titleRes) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		list.onContextItemSelected(PodcastTestRig.entry(menu, titleRes));
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		rig.saveList("Podcast25723", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25723 list = start();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());

		choose(list, 1, R.string.audio_context_menu_stream);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertTrue(rig.audio.isStreaming());
		list.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		list.findViewById(R.id.prev).performClick();
		rig.pump();
		assertEquals(0, rig.audio.currentTrackIndex);
		list.findViewById(R.id.next).performClick();
		rig.pump();
		assertEquals(1, rig.audio.currentTrackIndex);
		list.findViewById(R.id.stop).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", list.getSharedPreferences(PodcastTestRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		rig.app.sendBroadcast(new Intent(PodcastTestRig.X + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PodcastTestRig.X + "extra.ERROR_MESSAGE", "Unable to play"));
		rig.pump();
		assertEquals("Unable to play", ((TextView) list.findViewById(R.id.track_title)).getText().toString());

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
		rig.saveList("Podcast25723", 2 * 86400000L);
		Podcast25723 list = start();
		assertEquals(PlaylistStatus.SAVED, Podcast25723_PlaylistManager.readStatus(list));
		assertEquals("https://podcasts.example.org/podcast25723/episode1.mp3", Podcast25723_PlaylistManager.getCurrentPlaylist().getUri(1));
		assertTrue(System.currentTimeMillis() - new File(list.getFilesDir(), "Podcast25723_playlist.json").lastModified() < 60000);
	}

	@Test
	public void downloadedEpisodePlaysFromItsCopyAndTheListDeletesIt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		rig.saveList("Podcast25723", 0);
		String copy = AudioCacheMap.EMPTY.createFilePath(rig.url("/episode1.mp3"));
		PodcastTestRig.media(copy, 60000);
		Podcast25723 list = start();
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Podcast25723_Episode episode = Robolectric.buildActivity(Podcast25723_Episode.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		rig.pump();
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertFalse(rig.audio.isStreaming());
		assertEquals(CacheItem.CacheStatus.PLAYING.getDisplayText(episode),
				((TextView) episode.findViewById(R.id.status_text)).getText().toString());

		shadowOf(list).clickMenuItem(R.id.stop);
		rig.pump();
		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(new File(copy).exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}
}
