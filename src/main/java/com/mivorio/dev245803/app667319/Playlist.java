/*
 * Holds an immutable track list with a mutable cursor and public playback metadata, plus two
 * nested helpers. PlaylistExpander collects tracks from parallel string arrays into a new Playlist
 * and keeps a volatile state so another thread can cancel it. PlaylistFile writes a Playlist's
 * fields and tracks to a JSON file and rebuilds one from it. The cursor moves only through
 * setCurrentIndex, previous and next, or is restored by PlaylistFile.read; -1 means there is no
 * current track.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast and a cursor on them. The id is the playlist path
 * "PodcastNN/podcast_playlist_...", whose part before "/" is the asset folder. A list screen builds
 * it from the four track arrays with a PlaylistExpander; a PlaylistManager expands it in the
 * background and keeps it in a PlaylistFile.
 */
public class Playlist {

    /**
     * OFF and ONE_TRACK act alike in previous and next; only ALL_TRACKS wraps around the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next pick a random other track and ignore the repeat mode; previous always
     * steps back in list order.
     */
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum SourceType { MANUAL }

    public enum NextReason { MANUAL }

    /**
     * One generator shared by all playlists, used only for shuffle steps.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** Asset folder, the part of the id before "/"; assets are read from folder + "/" + uri. */
    public String folder;
    /** Full class name of the episode screen that shows this playlist, null when not known. */
    public String ownerClassName;
    /** Never null: an episode screen whose class name contains it may show this playlist. */
    public String classNameFragment = "";
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public SourceType sourceType = SourceType.MANUAL;
    public String author;
    public String link;
    public String description;
    public String imageUrl;

    /**
     * A read-only copy: changing the list given to the constructor does not affect it, and add or
     * remove on it throws.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside the package gets playlists through the nested helpers.
     */
    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves the cursor to a valid index; any other index leaves it where it is. */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A linear scan that returns the first match; TextUtils.equals is null-safe, so a null uri
        // matches an item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * One back. At the first track (or with none current) it wraps to the last only under
     * ALL_TRACKS; otherwise the cursor stays and the result is false.
     */
    public boolean previous() {
        // Example: at index 3 the cursor moves to 2; at 0 or -1 it falls through to the wrap test.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Under ALL_TRACKS with three tracks, index 0 wraps to 2; an empty list returns false
        // instead of wrapping.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * One on (under SHUFFLE a random other track). At the last track it wraps to the first only
     * under ALL_TRACKS; under OFF and ONE_TRACK the cursor stays and the result is false. A skip
     * moves on under ONE_TRACK too: replaying the track when it completes is the player's part.
     */
    public boolean next(NextReason reason) {
        // Shuffle needs at least two tracks; with one or none, next falls back to the sequential
        // rules below.
        if (playbackOrder == PlaybackOrder.SHUFFLE && items.size() > 1) {
            // step lies in 1..size-1, so adding it modulo size never lands on the current index.
            final int step = 1 + RANDOM.nextInt(items.size() - 1);
            // Example: size 4, current 2 and step 3 give (2 + 3) % 4 = 1; Math.max treats no
            // current track (-1) as index 0.
            currentIndex = (Math.max(currentIndex, 0) + step) % items.size();
            return true;
        }
        // Example: with 3 tracks, index 1 moves to 2; at 2, or with an empty list, next goes on to
        // the wrap test.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the end, ALL_TRACKS restarts at 0; an empty list still returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Same source: the other list has the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, with TextUtils.equals, so two lists whose ids are both null count as
        // the same; a null other never does.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Identity: the very same instance. */
    public boolean isEqualTo(Object other) {
        // A reference comparison, unlike isSamePlaylist, so two lists read from the same file are
        // not equal.
        return this == other;
    }

    /** Called by the list screens before the identity test; nothing needs preparing. */
    public static boolean init() {
        return true;
    }

    /**
     * True when some track lives on a server (type REMOTE or LIVE_STREAM): such a list is
     * expanded and kept by the PlaylistManager instead of being built on the main thread.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        // The scan is driven by types and capped by the length of files, so types beyond the last
        // file are ignored.
        final String[] types = resources.getStringArray(typesRes);
        final int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            // A token must equal a constant name after trimming; an unknown token throws
            // IllegalArgumentException.
            final AudioItem.Type type = AudioItem.Type.valueOf(types[i].trim());
            if (type == AudioItem.Type.REMOTE || type == AudioItem.Type.LIVE_STREAM) {
                return true;
            }
        }
        return false;
    }

    private static String folderOf(String id) {
        // Example: "PodcastNN/podcast_playlist_..." gives "PodcastNN"; a null id, or one without a
        // slash, gives an empty folder.
        final int slash = id == null ? -1 : id.indexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    /**
     * Builds a playlist from the four parallel track arrays (file, title, description, type token).
     * A list screen makes one from a Context, sets path and the other public fields, adds the
     * tracks and builds. A PlaylistManager makes one from the template's id and title, copies the
     * metadata, expands on its worker thread and builds; cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist's id and, through folderOf, its folder and classNameFragment.
         */
        public String path;
        public SourceType sourceType = SourceType.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String author;
        public String link;
        public String description;
        public String imageUrl;

        private String title;
        /**
         * Filled by addTracks and expand, then copied by build.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the add loop between tracks.
         */
        private volatile PlaylistFile.PlaylistStoreState state = PlaylistFile.PlaylistStoreState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds straight away whatever the state, stopping only on cancel, and returns this for
         * chaining.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            // The arrays are parallel and files sets the count, so any other array shorter than
            // files throws ArrayIndexOutOfBoundsException.
            add(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        public void expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs at most once: only from PENDING, so a second call, or a call after cancel, does
            // nothing.
            if (state != PlaylistFile.PlaylistStoreState.PENDING) {
                return;
            }
            state = PlaylistFile.PlaylistStoreState.RUNNING;
            add(files, titles, descriptions, types);
            // A cancel during add leaves CANCELLED in place rather than having it overwritten with
            // FINISHED.
            if (state == PlaylistFile.PlaylistStoreState.RUNNING) {
                state = PlaylistFile.PlaylistStoreState.FINISHED;
            }
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The cancel test runs before each track, so a cancel stops between tracks; tracks
            // already added stay, but build then returns null.
            for (int i = 0; i < files.length && state != PlaylistFile.PlaylistStoreState.CANCELLED; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i].trim())));
            }
        }

        /** Null when cancelled, or when an expansion found no tracks. */
        public Playlist build() {
            // A list screen that only calls addTracks stays PENDING, so it always gets a playlist,
            // even an empty one; an empty finished expansion gives null.
            if (state == PlaylistFile.PlaylistStoreState.CANCELLED
                    || state == PlaylistFile.PlaylistStoreState.FINISHED && items.isEmpty()) {
                return null;
            }
            // The Playlist copies items, so later additions to this expander do not change it.
            final Playlist playlist = new Playlist(items);
            playlist.id = path;
            playlist.title = title;
            playlist.folder = folderOf(path);
            // folderOf never returns null, which keeps classNameFragment non-null.
            playlist.classNameFragment = playlist.folder;
            playlist.ownerClassName = detailActivityClassName;
            playlist.sourceType = sourceType;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        /** Stops a pending or running expansion; no effect once it has finished. */
        public void cancel() {
            // FINISHED stays FINISHED, so a cancel after expansion does not stop build from
            // returning the playlist.
            if (isPending() || isRunning()) {
                state = PlaylistFile.PlaylistStoreState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistStoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistStoreState.RUNNING;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's private files. new PlaylistFile() then load
     * (the file's timestamp is its modification time) and read when fresh; new PlaylistFile(p)
     * then save. Another thread may set state to CANCELLED; a load or save that fails throws and
     * ends FAILED.
     */
    public static class PlaylistFile {
        public enum PlaylistStoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread cancels by assigning CANCELLED, and the read loop
         * and start see the change.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;

        /**
         * The playlist to save, or the one that the last read produced.
         */
        private Playlist playlist;
        /**
         * Set by a successful load; read parses it each time it is called.
         */
        private JSONObject json;
        private long lastModified;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is missing. */
        public void load(Context context, String name) throws IOException {
            // A cancelled file returns without reading, leaving json, and so the result of read,
            // unchanged.
            if (!start()) {
                return;
            }
            // name is relative to the app's private files directory.
            final File file = new File(context.getFilesDir(), name);
            try {
                final InputStream in = new FileInputStream(file);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    // Cancellation is checked between 8 KB reads.
                    for (int n; (n = in.read(buffer)) > 0 && state != PlaylistStoreState.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally so that a read error does not leak the stream.
                    in.close();
                }
                // Taken only after the whole file was read, for the caller's freshness check.
                lastModified = file.lastModified();
                // Decoded as UTF-8, the same encoding that save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                state = PlaylistStoreState.FAILED;
                // A JSONException is wrapped so callers handle only IOException, and state becomes
                // FAILED first.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Only RUNNING becomes FINISHED; a cancel during the read stays CANCELLED.
            finish();
        }

        public long lastModified() {
            return lastModified;
        }

        /** The loaded playlist (the one given to the constructor when nothing was loaded). */
        public Playlist read(Context context) throws IOException {
            // json is null when load was not called, was cancelled before starting, or failed;
            // with the no-argument constructor this then returns null.
            if (json == null) {
                return playlist;
            }
            try {
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    // Text fields go through string and may be absent; duration and type use
                    // getInt and getString and must be present, or a JSONException ends the read
                    // as FAILED.
                    list.add(new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"), string(o, "artist"),
                            string(o, "album"), string(o, "date"), o.getInt("duration"), AudioItem.Type.valueOf(o.getString("type"))));
                }
                final Playlist p = new Playlist(list);
                p.id = string(json, "id");
                p.title = string(json, "title");
                p.folder = string(json, "folder");
                p.ownerClassName = string(json, "ownerClassName");
                // Read with getString, so a missing classNameFragment fails the read rather than
                // giving null.
                p.classNameFragment = json.getString("classNameFragment");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below also turns into FAILED.
                p.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.sourceType = SourceType.valueOf(json.getString("sourceType"));
                p.author = string(json, "author");
                p.link = string(json, "link");
                p.description = string(json, "description");
                p.imageUrl = string(json, "imageUrl");
                p.currentIndex = json.getInt("currentIndex");
                // Kept so that a later save on this object writes what was read.
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String name) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // Needs a playlist, either from the constructor or from an earlier read.
                final Playlist p = playlist;
                final JSONArray array = new JSONArray();
                // Items are written in list order, so read rebuilds them in the same order.
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                // The keys mirror those that read expects; renaming one here needs the same change
                // in read.
                final JSONObject o = new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                        .put("ownerClassName", p.ownerClassName).put("classNameFragment", p.classNameFragment)
                        .put("state", p.state.name()).put("repeatMode", p.repeatMode.name())
                        .put("playbackOrder", p.playbackOrder.name()).put("sourceType", p.sourceType.name())
                        .put("author", p.author).put("link", p.link).put("description", p.description)
                        .put("imageUrl", p.imageUrl).put("currentIndex", p.currentIndex).put("items", array);
                // Replaces any earlier file of the same name.
                final OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** A null value is stored as an absent key, and read back as null. */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        private boolean start() {
            // Only CANCELLED blocks a start; FINISHED or FAILED objects may load or save again.
            if (state == PlaylistStoreState.CANCELLED) {
                return false;
            }
            state = PlaylistStoreState.RUNNING;
            return true;
        }

        private void finish() {
            // A cancel during the operation stays visible instead of turning into FINISHED.
            if (state == PlaylistStoreState.RUNNING) {
                state = PlaylistStoreState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }
    }
}
