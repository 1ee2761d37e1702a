/*
 * Robolectric tests that drive AudioService directly through onStartCommand play and pause
 * intents. They advance the main looper clock so the shadow media player prepares, plays and
 * completes, then read the state from the service, from the playlist and from the last matching
 * broadcast. Every test starts from the same two-item asset playlist set up in setUp.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every extra and broadcast action name in this test is built from this package prefix.
     */
    private static final String P = "com.mivorio.dev245803.app667319.";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Both tracks are the same asset file; it plays 1.5 s and is ready at once.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Podcast25721/silence.wav")) {
            // MediaInfo sets a 1500 ms duration and a 0 ms preparation delay, so preparing ends on
            // the first looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        playlist = new Playlist(Arrays.asList(new AudioItem("silence.wav", "One", "", AudioItem.Type.ASSET),
                new AudioItem("silence.wav", "Two", "", AudioItem.Type.ASSET)));
        // Both items are named only "silence.wav". The test relies on this folder to make them
        // resolve to the registered "Podcast25721/silence.wav" source.
        playlist.folder = "Podcast25721";
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * Sends a play command for one track index with player type 2. The later broadcast assertion
     * expects the same type to come back.
     */
    private void play(int index) {
        final Intent play = new Intent(service.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(play, 0, 1);
    }

    /**
     * Searches every broadcast sent so far and returns the last one with the action, or null.
     * Assertions therefore see the newest state, not the first.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((P + "broadcast." + action).equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /**
     * Advances the main looper's clock, which runs the shadow player's prepare, position and
     * completion callbacks that are due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playOfAnAssetPreparesThenPlaysTheItem() {
        play(1);
        // The state is still Preparing before any idle. idle(0) is what delivers the prepared
        // callback that starts playback.
        assertEquals(AudioService.PlaybackState.Preparing, playlist.state);
        idle(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(1, playlist.getCurrentIndex());
        final Intent changed = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", changed.getStringExtra(P + "extra.STATE"));
        assertEquals(2, changed.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(playlist.getItem(1), changed.getParcelableExtra(P + "extra.CURRENT_ITEM"));
        assertTrue(changed.hasCategory(Intent.CATEGORY_DEFAULT));
    }

    @Test
    public void playAfterPauseResumesAtThePosition() {
        play(0);
        idle(1000);
        // After 1000 ms of the 1500 ms track, the latest position broadcast reports exactly 1000.
        assertEquals(1000, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        // Idling for 2000 ms while paused would end the 1500 ms track if it were still running, so
        // staying Paused shows the pause held.
        idle(2000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Play on a paused track resumes from the stored position of 1000 instead of restarting at
        // 0.
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void completionStopsAtTheEndUnlessRepeatingAll() {
        play(1);
        // Track 1 is the last item, and 2000 ms passes its 1500 ms end. Without repeat, playback
        // stops and the index stays at 1.
        idle(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // With ALL_TRACKS, going past the end of track 1 after 1600 ms wraps to track 0 and keeps
        // playing.
        idle(1600);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, lastBroadcast("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // The shadow player throws this IOException when asked to load the path, which makes
        // playback fail at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp3"), new IOException("missing"));
        service.setPlaylist(new Playlist(Arrays.asList(new AudioItem("/missing.mp3", "Gone", "", AudioItem.Type.LOCAL_FILE))));
        play(0);
        // The error text includes the item's title, and the service falls back to Stopped.
        assertEquals("Unable to play Gone", lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
