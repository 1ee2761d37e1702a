package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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

@RunWith(RobolectricTestRunner.class)
public class Podcast25728Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25728_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25728");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Podcast25728 start() throws Exception {
		Podcast25728 list = Robolectric.buildActivity(Podcast25728.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	private static RoboMenu menuOf(Podcast25728 list, int position) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		return menu;
	}

	private static void choose(Podcast25728 list, int position, int titleRes) {
		list.onContextItemSelected(PodcastTestRig.entry(menuOf(list, position), titleRes));
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void listAndEpisodeRunPlaybackMenusDownloadAndDelete() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		rig.saveList("Podcast25728", 0);
		String uri = rig.url("/episode1.mp3");
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		PodcastTestRig.media(uri, 60000);
		PodcastTestRig.media(copy, 60000);
		Podcast25728 list = start();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals("Episode 1", text(rows.getChildAt(1).findViewById(R.id.title_text)));
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		list.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		list.findViewById(R.id.next).performClick();
		rig.pump();
		assertEquals(1, rig.audio.currentTrackIndex);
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
		rig.app.sendBroadcast(new Intent(PodcastTestRig.X + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PodcastTestRig.X + "extra.ERROR_MESSAGE", "Unable to play"));
		rig.pump();
		assertEquals("Unable to play", text(list.findViewById(R.id.track_title)));
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The episode opens through the interstitial stand-in, downloads in DOWNLOAD mode, then plays the copy.
		rows.getChildAt(1).performClick();
		Podcast25728_Episode episode = Robolectric.buildActivity(Podcast25728_Episode.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		rig.pump();
		assertEquals("Episode 1", text(episode.findViewById(R.id.title_text)));
		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertFalse(rig.audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		rig.pump();
		assertEquals(30000, rig.audio.getPosition());
		episode.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());

		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(new File(copy).exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowMenuFollowsThePlaybackStateAndCacheStatus() throws Exception {
		rig.saveList("Podcast25728", 0);
		Podcast25728 list = start();
		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		RoboMenu playing = menuOf(list, 0);
		assertNull(playing.findMenuItem(list.getString(R.string.audio_context_menu_play)));
		assertNotNull(playing.findMenuItem(list.getString(R.string.audio_context_menu_pause)));
		assertNotNull(PodcastTestRig.entry(menuOf(list, 1), R.string.audio_context_menu_stream));

		rig.cache.setStatus(rig.url("/episode1.mp3"), CacheItem.CacheStatus.DOWNLOADING);
		assertNull(menuOf(list, 1).findMenuItem(list.getString(R.string.audio_context_menu_stream)));
	}

	@Test
	public void refreshWhilePlayingKeepsTheCurrentTrackInTheExpandedList() throws Exception {
		rig.saveList("Podcast25728", 0);
		Podcast25728 list = start();
		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		Playlist before = rig.audio.getPlaylist();

		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		Playlist expanded = Podcast25728_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, rig.audio.getPlaylist());
		assertFalse(before == expanded);
		assertEquals(0, expanded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, expanded.state);
	}

	@Test
	public void freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager() throws Exception {
		rig.saveList("Podcast25728", 0);
		start();
		assertEquals(rig.url("/episode1.mp3"), Podcast25728_PlaylistManager.getCurrentPlaylist().getUri(1));

		rig.saveList("Podcast25728", 2 * 86400000L);
		Podcast25728 list = start();
		assertEquals(PlaylistStatus.SAVED, Podcast25728_PlaylistManager.readStatus(list));
		assertEquals("https://podcasts.example.org/podcast25728/episode1.mp3", Podcast25728_PlaylistManager.getCurrentPlaylist().getUri(1));
		assertTrue(System.currentTimeMillis() - new File(list.getFilesDir(), "Podcast25728_playlist.json").lastModified() < 60000);
	}

	@Test
	public void trackInfoOfAStreamWithoutStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
		rig.server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25728/podcast_playlist_667319_245803_25728", null);
		expander.expand(new String[] {rig.url("/live")}, new String[] {"Live"}, new String[] {"The live stream."}, new String[] {"LIVE_STREAM"});
		new Playlist.PlaylistFile(expander.build()).save(rig.app, "Podcast25728_playlist.json");
		Podcast25728 list = start();

		list.onContextItemSelected(new RoboMenu(list).add(6, 0, 0, "Track info"));
		rig.pump();
		assertEquals(rig.url("/live"), list.lastBadHtml);
		assertEquals("Live", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
		assertEquals("The live stream.", text(ShadowDialog.getLatestDialog().findViewById(R.id.description_text)));
	}
}
