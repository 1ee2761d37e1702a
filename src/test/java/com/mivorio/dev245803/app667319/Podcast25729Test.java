package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Podcast25729Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25729_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25729");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Podcast25729 start() throws Exception {
		Podcast25729 list = Robolectric.buildActivity(Podcast25729.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	private static RoboMenu menuOf(Podcast25729 list, int position) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		return menu;
	}

	private static void choose(Podcast25729 list, int position, int titleRes) {
		list.onContextItemSelected(PodcastTestRig.entry(menuOf(list, position), titleRes));
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void listAndEpisodeRunPlaybackMenusDownloadAndDelete() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		rig.saveList("Podcast25729", 0);
		String uri = rig.url("/episode1.mp3");
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		PodcastTestRig.media(uri, 60000);
		PodcastTestRig.media(copy, 60000);
		Podcast25729 list = start();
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
		Podcast25729_Episode episode = Robolectric.buildActivity(Podcast25729_Episode.class, shadowOf(list).getNextStartedActivity())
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
	public void freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager() throws Exception {
		rig.saveList("Podcast25729", 0);
		start();
		assertEquals(rig.url("/episode1.mp3"), Podcast25729_PlaylistManager.getCurrentPlaylist().getUri(1));

		rig.saveList("Podcast25729", 2 * 86400000L);
		Podcast25729 list = start();
		assertEquals(PlaylistStatus.SAVED, Podcast25729_PlaylistManager.getStoredStatus(list));
		assertEquals("https://podcasts.example.org/podcast25729/episode1.mp3", Podcast25729_PlaylistManager.getCurrentPlaylist().getUri(1));
		assertTrue(System.currentTimeMillis() - new File(list.getFilesDir(), "Podcast25729_playlist.json").lastModified() < 60000);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
		rig.server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>12,1,30,100,9,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25729/podcast_playlist_667319_245803_25729", null);
		expander.expand(new String[] {rig.url("/live")}, new String[] {"Live"},
				new String[] {"The live stream."}, new String[] {"LIVE_STREAM"});
		new Playlist.PlaylistFile(expander.build()).save(rig.app, "Podcast25729_playlist.json");
		Podcast25729 list = start();

		list.onContextItemSelected(new RoboMenu(list).add(6, 0, 0, "Track info"));
		rig.pump();
		assertEquals("Live\n\nSong A", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
		assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).startsWith(list.getString(R.string.metadata_status_online)));
	}
}
