/*
 * Robolectric tests for Playlist. They cover saving it to JSON through PlaylistFile and loading it
 * back, cancelling an expansion before build, moving the current index at both ends under each
 * repeat mode, and parcelling an AudioItem. The expand helper builds the same three-item playlist
 * (asset, remote, live stream) for most tests.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist expand(Playlist.PlaylistExpander expander) {
        // The remote URIs point at port 1 on the loopback address and are never fetched. The types
        // array gives item 0 as an asset and item 2 as a live stream.
        expander.expand(new String[] {"silence.wav", "http://127.0.0.1:1/e1.mp3", "http://127.0.0.1:1/live"},
                new String[] {"Asset", "Episode", "Live"}, new String[] {"a", "b", "c"},
                new String[] {"ASSET", "REMOTE", "LIVE_STREAM"});
        return expander.build();
    }

    @Test
    public void expandedPlaylistSurvivesSaveAndLoad() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25721/podcast_playlist_x", "T");
        expander.author = "A";
        final Playlist playlist = expand(expander);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The folder is taken from the path given to the expander, so
        // "Podcast25721/podcast_playlist_x" yields "Podcast25721".
        assertEquals("Podcast25721", playlist.folder);
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).isLiveStream() && playlist.getItem(0).isAsset());

        // The 2000 ms margin covers file timestamps that are coarser than the clock.
        final long before = System.currentTimeMillis() - 2000;
        new Playlist.PlaylistFile(playlist).save(context, "p.json");
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        // After load succeeds, the file is neither cancelled nor failed, and lastModified matches
        // the file on disk.
        assertFalse(file.isCancelled() || file.hasFailed());
        assertEquals(new File(context.getFilesDir(), "p.json").lastModified(), file.lastModified());
        assertTrue(file.lastModified() >= before && file.lastModified() <= System.currentTimeMillis());
        final Playlist read = file.read(context);

        // A reloaded playlist counts as the same playlist as the one saved, yet isEqualTo does not
        // consider them equal.
        assertTrue(read.isSamePlaylist(playlist) && !read.isEqualTo(playlist));
        assertEquals(playlist.size(), read.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertEquals(playlist.getItem(i), read.getItem(i));
        }
        assertEquals(1, read.getCurrentIndex());
        assertEquals("T", read.title);
        assertEquals("A", read.author);
        // After a round trip, the owner class name is null, while the name fragment, title,
        // author, repeat mode and index survive. The playback state always comes back Stopped.
        assertNull(read.ownerClassName);
        assertEquals("Podcast25721", read.classNameFragment);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, read.state);
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrowsFileNotFound() throws Exception {
        // Loading a file that was never saved throws FileNotFoundException instead of returning an
        // empty playlist.
        new Playlist.PlaylistFile().load(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void cancelledExpansionBuildsNothing() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25721/p", "T");
        // When cancel runs before expand, build returns null and the expander stays cancelled.
        expander.cancel();
        assertNull(expand(expander));
        assertTrue(expander.isCancelled());
    }

    @Test
    public void cursorAtTheEndsFollowsRepeatMode() {
        final Playlist playlist = expand(new Playlist.PlaylistExpander("Podcast25721/p", "T"));
        // In each mode, next from the last index wraps to 0 and previous from 0 wraps to 2, but
        // only under ALL_TRACKS. Otherwise both return false and the index stays put, while 1 to 2
        // always succeeds.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            final boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertTrue(playlist.setCurrentIndex(2));
            assertEquals(wraps, playlist.next(Playlist.NextReason.MANUAL));
            assertEquals(wraps ? 0 : 2, playlist.getCurrentIndex());
            assertTrue(playlist.setCurrentIndex(0));
            assertEquals(wraps, playlist.previous());
            assertEquals(wraps ? 2 : 0, playlist.getCurrentIndex());
            assertTrue(playlist.setCurrentIndex(1) && playlist.next(Playlist.NextReason.MANUAL));
            assertEquals(2, playlist.getCurrentIndex());
        }
        // Index 3 is out of range for three items, so it is refused and the current index stays at
        // 2.
        assertFalse(playlist.setCurrentIndex(3));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesParcel() {
        final AudioItem item = new AudioItem("u", "t", "d", "ar", "al", "2020", 61, AudioItem.Type.REMOTE);
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound to 0 before reading, or the read would start past the written
        // data.
        parcel.setDataPosition(0);
        final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(item, copy);
        // A parcelled copy is the same item as the original, but not the same as the empty item or
        // null.
        assertTrue(AudioItem.areSame(item, copy) && !copy.isSameItem(AudioItem.empty()) && !copy.isSameItem(null));
    }
}
