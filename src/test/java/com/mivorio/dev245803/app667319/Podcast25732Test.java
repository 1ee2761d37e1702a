package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Podcast25732Test {
	private PodcastTestRig rig;
	private final AtomicInteger statusHits = new AtomicInteger();
	private int statusCode = 200;

	@Before
	public void setUp() throws Exception {
		Podcast25732_PlaylistManager.setCurrentPlaylist(null);
		rig = new PodcastTestRig("Podcast25732");
		rig.server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] page = "<html><body>12,1,40,100,9,128,Song A</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(statusCode, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
	}

	@After
	public void tearDown() {
		DataSource.reset();
		rig.stop();
	}

	private Podcast25732 start() throws Exception {
		Podcast25732 list = Robolectric.buildActivity(Podcast25732.class).setup().get();
		rig.pump();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return list;
	}

	/** A saved list of the asset and a live stream on loopback, as the PlaylistManager keeps it. */
	private void saveListWithLiveStream() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25732/podcast_playlist_667319_245803_25732", null);
		expander.expand(new String[] {"silence.wav", rig.url("/live")}, new String[] {"Silence", "Live"},
				new String[] {"A short silent track.", "The live stream."}, new String[] {"ASSET", "LIVE_STREAM"});
		new Playlist.PlaylistFile(expander.build()).save(rig.app, "Podcast25732_playlist.json");
	}

	private View trackInfo(Podcast25732 list, int position) throws Exception {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(PodcastTestRig.contextMenu(menu), position);
		list.onContextItemSelected(PodcastTestRig.entry(menu, R.string.audio_context_menu_track_info));
		rig.pump();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsItsEpisodesAndOpensOne() throws Exception {
		Podcast25732 list = start();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		assertEquals("Episode 1", text(rows.getChildAt(1), R.id.title_text));

		rows.getChildAt(1).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast25732_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast25732_Episode episode = Robolectric.buildActivity(Podcast25732_Episode.class, intent).setup().get();
		rig.pump();
		assertEquals("Episode 1", text(episode.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsLiveStatusAndAssetTags() throws Exception {
		saveListWithLiveStream();
		Podcast25732 list = start();

		View info = trackInfo(list, 1);
		assertEquals("Live\n\nSong A", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(list.getString(R.string.metadata_status_online)));

		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		info = trackInfo(list, 0);
		assertEquals("Silence", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
		statusCode = 404;
		saveListWithLiveStream();
		Podcast25732 list = start();
		for (int i = 0; i < 2; i++) {
			View info = trackInfo(list, 1);
			assertEquals("Live", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		assertEquals(1, statusHits.get());
	}

	@Test
	public void listDrivesTheSharedJobs() throws Exception {
		Podcast25732 list = start();
		list.findViewById(R.id.play).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());
		assertEquals("Silence", rig.audio.getCurrentItem().title);
		list.findViewById(R.id.pause).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
		list.findViewById(R.id.stop).performClick();
		rig.pump();
		assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		new java.io.File(list.getFilesDir(), "Podcast25732_playlist.json").setLastModified(0);
		shadowOf(list).clickMenuItem(R.id.refresh);
		rig.pump();
		assertEquals(PlaylistStatus.SAVED, Podcast25732_PlaylistManager.getStatus(list));
		assertTrue(System.currentTimeMillis() - new java.io.File(list.getFilesDir(), "Podcast25732_playlist.json").lastModified() < 60000);
	}
}
