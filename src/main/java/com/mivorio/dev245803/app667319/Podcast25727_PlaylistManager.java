/*
 * An IntentService that loads, expands and saves one process-wide Playlist on its worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL action intents. CANCEL is acted on in onStartCommand on
 * the main thread, which flags the current loader or expander, and onHandleIntent checks those
 * flags after each step. Each stage records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can query it through the static helpers, and outcomes are
 * announced by broadcasts carrying a file name or playlist id. The static playlist is the result
 * of LOAD or EXPAND and the input to EXPAND and SAVE.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25727_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance within the process; it is replaced on a
     * successful load or expand and through setPlaylist.
     */
    private static Playlist playlist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or write them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast25727_PlaylistManager() {
        super("Podcast25727_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a CANCEL sent while a job runs would
        // otherwise wait until that job ended; here the flags are set at once and the running
        // loader or expander can see them.
        if (intent != null && "com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The super call still queues this intent, so a CANCEL also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled unless the status is SAVING, so tearing
        // the service down leaves an in-progress save alone.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Uses commit rather than apply so the new value is written before this returns, and a
     * getStatus call made afterwards sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the file name and
     * id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
        if (id != null)
            broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean save;
        String action;
        if (intent == null)
            return;
        action = intent.getAction();
        if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
            // The default maximum age of 86400000 ms is 24 hours.
            long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a
                // playlist only when the file was read as fresh.
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Cancellation wins, and any loaded playlist is dropped.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = loaded;
                        broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for stale, missing or unreadable files; the status extra such as
                    // STALE or NOT_FOUND tells receivers which.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The id is captured up front so error broadcasts can name the playlist that was being
            // expanded.
            Playlist expand = playlist;
            if (expand != null) {
                String id = expand.id;
                // These ids are passed straight to getStringArray, so callers must supply valid
                // string-array resource ids.
                int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                // A null file name passes this test because "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                save = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expanded = null;
                // Checked before any resources are read, so a CANCEL that arrived earlier skips
                // the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expand.id);
                    return;
                } else if (expand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs, so onStartCommand or onDestroy
                        // can cancel it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(expand.id, expand.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = expand.author;
                            playlistExpander.link = expand.link;
                            playlistExpander.description = expand.description;
                            playlistExpander.imageUrl = expand.imageUrl;
                            // The four arrays are handed over together; expand fills the expander
                            // and build produces the new playlist.
                            playlistExpander.expand(files, titles, descriptions, trackTypes);
                            expanded = playlistExpander.build();
                        }
                    }
                }
                // Cancellation is checked after the work as well and wins over a playlist that was
                // already built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver calling getPlaylist sees the expanded version.
                        playlist = expanded;
                        broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcast);
                    }
                    // Saving follows the broadcast, so the status moves on from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expanded, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
            // Saves whatever the static playlist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(playlist, fileName);
        } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * The age is measured from when loading began: with the 86400000 ms default, a file last
     * modified 2 hours earlier has age 7200000, which is within range, so it is read and marked
     * FRESH; at 30 hours it is STALE and null is returned. A maxAge of zero or less turns the age
     * check off, and a negative age, meaning a modification time later than now, counts as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // If the loader was cancelled or failed, no status is set here, so it stays
                // LOADING and the caller's cancellation check or not-loaded broadcast handles the
                // outcome.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModifiedAgeMillisecs = now - playlistLoader.lastModified();
                    if (maxAgeMillisecs <= 0 || (lastModifiedAgeMillisecs >= 0 && lastModifiedAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not save successfully and return falls through to ERROR_SAVING with an
     * error broadcast, including a null playlist, a null or empty file name, and an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && (fileName != null) && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader wrapping the playlist; since the status is
            // already SAVING, onDestroy will not cancel it.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reads the persisted status, so it works from any component even after the service has
     * stopped, and returns UNKNOWN when nothing has been stored; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expansion is in progress by the last recorded status; a load that ends
     * cancelled or failed without a new status set stays LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static access lets activities read the current playlist directly, without binding to the
     * service.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents will operate on.
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }
}
