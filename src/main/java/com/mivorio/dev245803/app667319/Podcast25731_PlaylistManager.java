/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and keeps it only when it is recent enough. EXPAND builds a fuller playlist from
 * four string-array resources on top of the current one, and SAVE writes the current playlist to a
 * file. Results become the static current playlist and are announced by broadcasts carrying the
 * filename or playlist id. Each phase is written through setStatus into private preferences so the
 * static queries can read it from any context, while a CANCEL intent is acted on at once in
 * onStartCommand.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the Playlist independent of any UI.
 */
public class Podcast25731_PlaylistManager extends IntentService {

    /**
     * Holds the load task during LOAD and is replaced by the save task during any save, which is
     * why onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set on the main thread by CANCEL and never reset, so it stays set for the rest of this
     * service instance's life; volatile so the worker thread sees it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read when building NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a destroyed service instance while the process lives; EXPAND and SAVE
     * work on whatever LOAD or an earlier EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    public Podcast25731_PlaylistManager() {
        super("Podcast25731_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress also lives in loadTask, so it is left alone while SAVING rather than
        // cancelled at destroy.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
            loadTask.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted by the system.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
            // The default 86,400,000 ms is 24 hours; a value of 0 or less turns the age check off
            // in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because a CANCEL can arrive while the load blocks;
                // cancellation wins even if a playlist was read, so the current playlist is not
                // replaced.
                if (cancelled || (((loadTask != null) && loadTask.isCancelled())
                || (((expandTask != null) && expandTask.isCancelled())))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH
                    // when the read itself returned null.
                    notLoadedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            Playlist  expandedPlaylist = null;
            if (playlist != null) {
                // Kept outside the branch so the error broadcasts below can still name the
                // playlist.
                playlistId = playlist.id;
                // All four ids must name string-array resources; a missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for an invalid id.
                final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so a save is still attempted and savePlaylist
                // reports ERROR_SAVING; only an empty filename turns saving off.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expandTask != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandTask.author = playlist.author;
                            expandTask.link = playlist.link;
                            expandTask.description = playlist.description;
                            expandTask.imageUrl = playlist.imageUrl;
                            expandTask.expand(files, titles, descriptions, trackTypes);
                            expandedPlaylist = expandTask.build();
                        }
                    }
                }
                // Cancellation is checked first, so a playlist built after a CANCEL is dropped
                // instead of becoming current.
                if ((expandTask != null) && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
                    // first; the save result arrives as a separate SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are queued for the single worker, so CANCEL is handled here on the main thread
        // to reach a running task at once instead of after it finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // The super call below still queues the CANCEL intent, and onHandleIntent treats
                // it as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh;
     * otherwise returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                long fileLastModified;
                long now;
                long age;
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    return null;
                }
                fileLastModified = loadTask.lastModified();
                age = now - fileLastModified;
                // Example: with the 24-hour default, a file modified 90,000,000 ms ago gives age
                // above the limit, so status becomes STALE and nothing is read; a negative age,
                // from a modification time in the future, is also stale.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    playlist = loadTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts SAVED and returns early; a null playlist, a null or empty filename,
     * or an IOException all fall through to the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in loadTask so onDestroy and CANCEL can reach it; SAVING is set before this, so
            // onDestroy skips cancelling it.
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for broadcasts; commit writes synchronously, so getStatus called
     * elsewhere right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so each caller sets the matching error status
        // before calling this.
        errorIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * Reads the persisted value, so no service instance is needed; gives UNKNOWN if nothing was
     * ever stored, and valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper stateholder) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = stateholder.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These checks see the last status written, which stays stored after the service stops; a
     * process killed mid-load leaves LOADING until the next status write.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

}
