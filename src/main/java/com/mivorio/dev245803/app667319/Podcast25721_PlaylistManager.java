/*
 * A background service that loads, expands and saves a playlist, one request at a time, on its
 * worker thread. The result lives in a static currentPlaylist. LOAD and EXPAND replace it on
 * success, and EXPAND and SAVE read it. Each status change is written to SharedPreferences, so the
 * static getStatus, isLoading, isExpanding and isSaving can query progress from any
 * ContextWrapper. Outcomes go out as broadcasts carrying filename, playlist id or status extras. A
 * CANCEL is handled in onStartCommand on the main thread, before it is queued. It sets a flag and
 * cancels the running tasks, which is why the task fields are volatile. EXPAND needs a current
 * playlist, set by a prior LOAD, EXPAND or setCurrentPlaylist.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25721_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance and can be read or set by other code through
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the file task for both loading and saving. It is written on the worker thread and
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by CANCEL. Once true it stays true for this instance, so later LOAD and EXPAND
     * requests it handles report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status, sent as the STATUS extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Podcast25721_PlaylistManager() {
        super("Podcast25721_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns a playlist only when the file loaded and is fresh enough, setting FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the task was cancelled or failed without an exception, it
     * returns null and leaves the status as the caller set it. The time is taken before load, so
     * age is measured from the start of the request.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                final long currentTimeMilliSecs = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // It's been cancelled or had an error
                } else {
                    final long ageMilliSecs = currentTimeMilliSecs - loadTask.lastModified();
                    // A maxAge of zero or less disables the check, and a file dated in the future
                    // counts as stale. Example: with the one-day default of 86,400,000 ms, a file
                    // 7,200,000 ms old is fresh.
                    if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) {
                        playlist = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status, so components outside the service see the latest value.
     * Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences store = wrapper.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager", Context.MODE_PRIVATE);
        if (store != null && store.contains("STATUS")) {
            result = PlaylistStatus.valueOf(store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, empty filename or IOException all fall through to ERROR_SAVING plus an
     * error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loadTask, so CANCEL can mark it cancelled. onDestroy leaves it alone while
            // the status is SAVING.
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so getStatus called elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences store = this.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager", Context.MODE_PRIVATE);
        if (store != null) {
            final SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends whatever this.status holds at call time, so callers set the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }


    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A load still pending or running is cancelled by setting its state directly. This is
        // skipped while the status is SAVING, so an in-progress save is not interrupted here.
        if (this.status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            // Interrupt load
            loadTask.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            // Try to cancel expand
            expandTask.cancel();
        }

        super.onDestroy();
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than one day are rejected as stale.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancellation wins even if a playlist was read.
                    // The expandTask check covers an earlier expand cancelled in this instance.
                    if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // currentPlaylist is replaced before the broadcast, so receivers can fetch it
                    // through getCurrentPlaylist.
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the task failed without an exception.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.EXPAND".equals(action)) {
                // The id is captured up front for the error broadcasts below.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist fromPlaylist = currentPlaylist;
                Playlist intoPlaylist = null;
                if (fromPlaylist != null) {
                    final String fromPlaylistId = fromPlaylist.id;
                    // Each id must name a string array. Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // A null filename also passes this check. With the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpand = true;
                    }

                    // A CANCEL that arrived before the expansion starts ends the request here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Expand
                            expandTask = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.author = fromPlaylist.author;
                                expandTask.link = fromPlaylist.link;
                                expandTask.description = fromPlaylist.description;
                                expandTask.imageUrl = fromPlaylist.imageUrl;
                                expandTask.expand(files, titles, descriptions, trackTypes);
                                intoPlaylist = expandTask.build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    } else if (intoPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (intoPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = intoPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", intoPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(intoPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore
            }
        }
    }


    /**
     * This runs on the main thread as each intent arrives, so CANCEL acts at once while the worker
     * may be busy. The intent is still passed to super, so CANCEL is also queued and later ignored
     * by onHandleIntent. stopSelf leads to onDestroy, which checks the tasks again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
