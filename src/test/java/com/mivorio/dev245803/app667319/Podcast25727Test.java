package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast25727Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new PodcastTestRig("Podcast25727");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private RecyclerView.ViewHolder row(Podcast25727 list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 800, 1600);
		return recycler.findViewHolderForAdapterPosition(position);
	}

	/** Long-presses a row and picks the context menu entry titled titleRes. */
	private void rowMenu(Podcast25727 list, int position, int titleRes) throws Exception {
		RoboMenu menu = new RoboMenu();
		((View.OnCreateContextMenuListener) row(list, position)).onCreateContextMenu(PodcastTestRig.contextMenu(menu), null, null);
		list.onContextItemSelected(PodcastTestRig.entry(menu, titleRes));
		rig.pump();
	}

	private void click(Podcast25727 list, int id) throws Exception {
		list.findViewById(id).performClick();
		rig.pump();
	}

	private String rowUri(Podcast25727 list, int position) {
		return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(position)).uri;
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		// A list older than a day is stale: the manager expands the arrays and saves them.
		rig.saveList("Podcast25727", 2 * 86400000L);
		ActivityController<Podcast25727> controller = Robolectric.buildActivity(Podcast25727.class).setup();
		Podcast25727 list = controller.get();
		rig.pump();
		assertEquals("https://podcasts.example.org/podcast25727/episode1.mp3", rowUri(list, 1));
		assertEquals(PlaylistStatus.SAVED, Podcast25727_PlaylistManager.getStatus(list));

		// Back on screen after a save, a fresh saved list is loaded.
		controller.pause().stop();
		rig.pump();
		rig.saveList("Podcast25727", 0);
		controller.restart().start().resume();
		rig.pump();
		String episode = rig.url("/episode1.mp3");
		assertEquals(episode, rowUri(list, 1));
		assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

		rowMenu(list, 0, R.string.audio_context_menu_play);
		assertTrue(rig.audio.isPlaying());
		assertEquals("Silence", rig.audio.getCurrentItem().title);
		click(list, R.id.pause);
		assertTrue(rig.audio.isPaused());
		click(list, R.id.play);
		assertTrue(rig.audio.isPlaying());
		PodcastTestRig.media(episode, 3000);
		click(list, R.id.next);
		assertEquals(1, rig.audio.currentTrackIndex);
		assertTrue(rig.audio.isStreaming());
		click(list, R.id.prev);
		assertEquals(0, rig.audio.currentTrackIndex);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25727_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		rig.pump();
		assertTrue(rig.audio.isStopped());

		// A row opens its episode through the interstitial stand-in, which runs at once.
		row(list, 1).itemView.performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
		Podcast25727_Episode details = Robolectric.buildActivity(Podcast25727_Episode.class, opened).setup().get();
		rig.pump();
		assertEquals("Episode 1", ((android.widget.TextView) details.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The first episode.", ((android.widget.TextView) details.findViewById(R.id.description_text)).getText().toString());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		rig.pump();
		assertEquals("https://podcasts.example.org/podcast25727/episode1.mp3", rowUri(list, 1));
	}

	@Test
	public void episodeDownloadsThenPlaysAndTheListDeletesTheCopy() throws Exception {
		rig.saveList("Podcast25727", 0);
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast25727 list = Robolectric.buildActivity(Podcast25727.class).setup().get();
		rig.pump();
		String episode = rig.url("/episode1.mp3");
		File copy = new File(AudioCacheMap.EMPTY.createFilePath(episode));
		PodcastTestRig.media(copy.getPath(), 3000);

		row(list, 1).itemView.performClick();
		Podcast25727_Episode details = Robolectric.buildActivity(Podcast25727_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		rig.pump();
		details.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(copy.exists());
		assertTrue(rig.audio.isPlaying());
		assertFalse(rig.audio.isStreaming());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		rig.pump();
		rowMenu(list, 1, R.string.audio_context_menu_delete);
		// The file is deleted on a background thread.
		for (int i = 0; i < 200 && copy.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(copy.exists());
	}

	@Test
	public void trackInfoOfAnUntaggedAssetShowsTheItem() throws Exception {
		rig.saveList("Podcast25727", 0);
		Podcast25727 list = Robolectric.buildActivity(Podcast25727.class).setup().get();
		rig.pump();

		// The list offers no entry for it: group 6 is its track-info action.
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		list.onContextItemSelected(info);
		((AsyncTask<?, ?, ?>) list.pendingTask).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.showingTrackInfo);
		assertEquals("Silence", list.trackInfoTitle);
		assertEquals("", list.trackInfoArtist);
		assertEquals("A short silent track.", list.trackInfoDescription);
	}
}
