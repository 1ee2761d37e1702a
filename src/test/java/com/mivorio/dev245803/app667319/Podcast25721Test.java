package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast25721Test {
	private PodcastTestRig rig;

	@Before
	public void setUp() throws Exception {
		Podcast25721_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25721");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Podcast25721 start() throws Exception {
		Podcast25721 list = Robolectric.buildActivity(Podcast25721.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	private static void choose(Podcast25721 list, int position, int titleRes) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		list.onContextItemSelected(PodcastTestRig.entry(menu, titleRes));
	}

	private Podcast25721_Episode openEpisode(Podcast25721 list, int position) throws Exception {
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(position).performClick();
		Podcast25721_Episode episode = Robolectric.buildActivity(Podcast25721_Episode.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		rig.pump();
		return episode;
	}

	@Test
	public void listPlaysPausesSkipsAndStops() throws Exception {
		rig.saveList("Podcast25721", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25721 list = start();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());
		assertEquals("Episode 1", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		list.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		list.findViewById(R.id.next).performClick();
		rig.pump();
		assertEquals(1, rig.audio.currentTrackIndex);
		assertTrue(rig.audio.isStreaming());
		list.findViewById(R.id.prev).performClick();
		rig.pump();
		assertEquals(0, rig.audio.currentTrackIndex);
		shadowOf(list).clickMenuItem(R.id.stop);
		rig.pump();
		assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());

		rig.app.sendBroadcast(new Intent(PodcastTestRig.X + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PodcastTestRig.X + "extra.ERROR_MESSAGE", "Unable to play"));
		rig.pump();
		assertEquals("Unable to play", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void menuSetsRepeatAndOpensCurrentTrackAndPreferences() throws Exception {
		rig.saveList("Podcast25721", 0);
		Podcast25721 list = start();
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
		assertEquals("ONE_TRACK", list.getSharedPreferences(PodcastTestRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25721_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeShowsItsTrackAndPlaysPausesAndSeeks() throws Exception {
		rig.saveList("Podcast25721", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25721_Episode episode = openEpisode(start(), 1);
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertTrue(rig.audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertEquals("1:00", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
		rig.pump();
		assertEquals(30, rig.audio.getPosition() / 1000);

		episode.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
	}

	@Test
	public void downloadModePlaysACopyThatTheListDeletes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		rig.saveList("Podcast25721", 0);
		String uri = rig.url("/episode1.mp3");
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		PodcastTestRig.media(copy, 60000);
		Podcast25721 list = start();
		Podcast25721_Episode episode = openEpisode(list, 1);
		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertFalse(rig.audio.isStreaming());

		choose(list, 1, R.string.audio_context_menu_delete);
		rig.pump();
		assertFalse(new File(copy).exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void staleListIsExpandedFromTheArraysSavedAndRefreshed() throws Exception {
		rig.saveList("Podcast25721", 2 * 86400000L);
		Podcast25721 list = start();
		assertEquals(PlaylistStatus.SAVED, Podcast25721_PlaylistManager.getStatus(list));
		Playlist expanded = Podcast25721_PlaylistManager.getCurrentPlaylist();
		assertEquals("https://podcasts.example.org/podcast25721/episode1.mp3", expanded.getUri(1));
		File saved = new File(list.getFilesDir(), "Podcast25721_playlist.json");
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

		saved.setLastModified(0);
		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		assertEquals(PlaylistStatus.SAVED, Podcast25721_PlaylistManager.getStatus(list));
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
		rig.server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>12,1,30,100,9,128,Song A, B</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25721/podcast_playlist_667319_245803_25721", null);
		expander.expand(new String[] {rig.url("/live")}, new String[] {"Live"}, new String[] {"The live stream."}, new String[] {"LIVE_STREAM"});
		new Playlist.PlaylistFile(expander.build()).save(rig.app, "Podcast25721_playlist.json");
		Podcast25721 list = start();

		// Group 6 is the screen's track-info action, though its context menu never offers it.
		list.onContextItemSelected(new RoboMenu(list).add(6, 0, 0, "Track info"));
		((AsyncTask<?, ?, ?>) list.trackInfoTask).get(10, TimeUnit.SECONDS);
		rig.pump();
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals("Live\n\nSong A, B", title.getText().toString());
		TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
		assertTrue(status.getText().toString().startsWith(list.getString(R.string.metadata_status_online)));
		assertNull(list.lastBadHtml);
	}
}
