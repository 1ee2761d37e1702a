package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Podcast25725Test {
	private PodcastTestRig rig;
	private volatile int statusCode = 200;
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		Podcast25725_PlaylistManager.setPlaylist(null);
		rig = new PodcastTestRig("Podcast25725");
		rig.server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] body = "<html><body>12,1,40,100,9,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(statusCode, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private Podcast25725 start() throws Exception {
		Podcast25725 list = Robolectric.buildActivity(Podcast25725.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	private static void choose(Podcast25725 list, int position, int titleRes) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		list.onContextItemSelected(PodcastTestRig.entry(menu, titleRes));
	}

	@Test
	public void listScreenRunsItsJobs() throws Exception {
		rig.saveList("Podcast25725", 0);
		PodcastTestRig.media(rig.url("/episode1.mp3"), 60000);
		Podcast25725 list = start();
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

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", list.getSharedPreferences(PodcastTestRig.X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25725_Episode.class.getName(), current.getComponent().getClassName());
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		rows.getChildAt(1).performClick();
		assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** Group 6 (track info) is handled by the list screen, though its menu offers it nowhere. */
	private static void trackInfo(Podcast25725 list, int position) throws Exception {
		list.onContextItemSelected(new RoboMenu(list).add(6, position, 0, "info"));
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) list.metadataTask;
		if (task != null)
			task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamInfoShowsTheStatusPageAndSkipsAStreamWithoutOne() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25725/podcast_playlist_667319_245803_25725", null);
		expander.expand(new String[] {"silence.wav", rig.url("/live")}, new String[] {"Silence", "Live"}, new String[] {"", ""},
				new String[] {"ASSET", "LIVE_STREAM"});
		new Playlist.PlaylistFile(expander.build()).save(rig.app, "Podcast25725_playlist.json");
		Podcast25725 list = start();

		trackInfo(list, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Live\n\nSong A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
				.contains(list.getString(R.string.metadata_current_listeners, 12, 9)));

		// Robolectric prepares a managed dialog only when it creates it, so the next results are read
		// from the fields the dialog is filled from.
		statusCode = 404;
		trackInfo(list, 1);
		assertEquals("Live", list.trackInfoTitle);
		assertEquals("", list.trackInfoShoutcast);
		assertEquals(rig.url("/live"), list.lastBadHtml);
		int hits = statusHits.get();
		trackInfo(list, 1);
		assertEquals("Live", list.trackInfoTitle);
		assertEquals(hits, statusHits.get());
	}

	@Test
	public void refreshKeepsTheTrackTheServiceIsPlaying() throws Exception {
		rig.saveList("Podcast25725", 0);
		Podcast25725 list = start();
		choose(list, 0, R.string.audio_context_menu_play);
		rig.pump();
		Playlist before = rig.audio.getPlaylist();

		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		Playlist after = rig.audio.getPlaylist();
		assertFalse(before == after);
		assertEquals(0, after.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, after.state);
	}

	@Test
	public void staleSavedListIsExpandedFromTheArraysAndSaved() throws Exception {
		rig.saveList("Podcast25725", 2 * 86400000L);
		Podcast25725 list = start();
		assertEquals(PlaylistStatus.SAVED, Podcast25725_PlaylistManager.readStatus(list));
		Playlist expanded = Podcast25725_PlaylistManager.getPlaylist();
		assertEquals("https://podcasts.example.org/podcast25725/live", expanded.getUri(2));
		assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
		File saved = new File(list.getFilesDir(), "Podcast25725_playlist.json");
		assertTrue(System.currentTimeMillis() - saved.lastModified() < 60000);
	}

	@Test
	public void episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		rig.saveList("Podcast25725", 0);
		String uri = rig.url("/episode1.mp3");
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		PodcastTestRig.media(copy, 60000);
		Podcast25725 list = start();
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Podcast25725_Episode episode = Robolectric.buildActivity(Podcast25725_Episode.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		rig.pump();
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

		episode.findViewById(R.id.play).performClick();
		rig.pump();
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertFalse(rig.audio.isStreaming());
		episode.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());

		shadowOf(episode).clickMenuItem(R.id.delete);
		rig.pump();
		assertFalse(new File(copy).exists());
		assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}
}
