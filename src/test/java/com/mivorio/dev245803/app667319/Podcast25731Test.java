package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Podcast25731Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25731_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25731");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Podcast25731 start() throws Exception {
		Podcast25731 list = Robolectric.buildActivity(Podcast25731.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	private static void choose(Podcast25731 list, int position, int titleRes) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		list.onContextItemSelected(PodcastTestRig.entry(menu, titleRes));
	}

	private Podcast25731_Episode episode(Intent intent) throws Exception {
		Podcast25731_Episode episode = Robolectric.buildActivity(Podcast25731_Episode.class, intent).setup().get();
		rig.pump();
		return episode;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View shown(android.app.Activity activity) {
		return activity.getWindow().getDecorView();
	}

	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void listDrivesItsJobs() throws Exception {
		rig.saveList("Podcast25731", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25731 list = start();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals("Episode 1", text(rows.getChildAt(1), R.id.title_text));

		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		choose(list, 0, R.string.audio_context_menu_pause);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		list.findViewById(R.id.next).performClick();
		rig.pump();
		assertEquals(1, rig.audio.currentTrackIndex);
		assertTrue(rig.audio.isStreaming());
		list.findViewById(R.id.prev).performClick();
		rig.pump();
		assertEquals(0, rig.audio.currentTrackIndex);
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		shadowOf(list).clickMenuItem(R.id.stop);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The asset's tags are read, but this screen shows the title alone.
		list.onContextItemSelected(new RoboMenu(list).add(6, 0, 0, "Track info"));
		rig.pump();
		assertEquals("Silence", text(dialog(), R.id.title_text));

		rows.getChildAt(1).performClick();
		Podcast25731_Episode episode = episode(shadowOf(list).getNextStartedActivity());
		assertEquals("Episode 1", text(shown(episode), R.id.title_text));
		assertEquals("2 of 2", text(shown(episode), R.id.track_text));
		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(rig.audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(shown(episode), R.id.time_current));
		rig.pump();
		assertEquals(30000, rig.audio.getPosition());
		episode.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());

		// Refresh expands the list from the track arrays and saves it.
		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		assertEquals(PlaylistStatus.SAVED, Podcast25731_PlaylistManager.getStatus(list));
		assertEquals(3, rows.getAdapter().getItemCount());
	}

	@Test
	public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		rig.server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25731/podcast_playlist_667319_245803_25731", null);
		expander.expand(new String[] {rig.url("/live")}, new String[] {"Live"}, new String[] {""}, new String[] {"LIVE_STREAM"});
		new Playlist.PlaylistFile(expander.build()).save(rig.app, "Podcast25731_playlist.json");
		Podcast25731 list = start();

		for (int i = 0; i < 2; i++) {
			list.onContextItemSelected(new RoboMenu(list).add(6, 0, 0, "Track info"));
			rig.pump();
			View info = dialog();
			assertEquals("Live", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		assertEquals(rig.url("/live"), list.lastBadHtml);
		assertEquals(1, asked.get());
	}

	@Test
	public void episodeAdoptsTheListItHandedToTheService() throws Exception {
		rig.saveList("Podcast25731", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(rig.app, "Podcast25731_playlist.json");
		Playlist playlist = file.read(rig.app);
		Podcast25731_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast25731_Episode first = episode(new Intent(rig.app, Podcast25731_Episode.class).putExtra("TRACK_INDEX", 1));
		assertSame(playlist, rig.audio.getPlaylist());
		assertEquals(2, rig.audio.getPlayerType());

		first.findViewById(R.id.play).performClick();
		rig.pump();
		Podcast25731_PlaylistManager.setCurrentPlaylist(null);
		Podcast25731_Episode second = episode(new Intent(rig.app, Podcast25731_Episode.class));
		assertEquals("Episode 1", text(shown(second), R.id.title_text));
	}

	@Test
	public void downloadModeCopyIsForgottenWhenItsFileGoesAndDeletedFromTheList() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		rig.saveList("Podcast25731", 0);
		String uri = rig.url("/episode1.mp3");
		File copy = new File(AudioCacheMap.EMPTY.createFilePath(uri));
		PodcastTestRig.media(copy.getPath(), 60000);
		Podcast25731 list = start();
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Podcast25731_Episode episode = episode(shadowOf(list).getNextStartedActivity());
		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(copy.exists());
		assertFalse(rig.audio.isStreaming());

		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(copy.exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// A copy removed behind the cache's back loses its saved mark on the next status pass.
		rig.cache.setSaved(uri, true);
		rig.app.sendBroadcast(new Intent(PodcastTestRig.X + "AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PodcastTestRig.X + "extra.FILENAME", "Podcast25731_cache.dat"));
		rig.pump();
		assertFalse(rig.cache.getItem(uri).saved);
	}
}
