/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each phase as a status persisted in private SharedPreferences and as broadcasts. onHandleIntent
 * dispatches by action: LOAD reads a file through loadPlaylist with an age limit, EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and SAVE
 * writes the current playlist through savePlaylist. The static currentPlaylist is what LOAD and
 * EXPAND replace on success and what EXPAND and SAVE read. CANCEL is caught in onStartCommand and
 * sets flags that the loader, the expander and onHandleIntent check, while static helpers such as
 * isExpanding read the persisted status from any ContextWrapper.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25726_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives a service instance, which IntentService stops once its queue
     * is empty; other code reads it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted STATUS value; broadcastError copies it into the STATUS extra, and
     * onDestroy reads it on the main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by load and save, and replaced on each one; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand and not cleared in this class; LOAD checks it after
     * loading, EXPAND before expanding.
     */
    private volatile boolean cancelled;

    public Podcast25726_PlaylistManager() {
        super(Podcast25726_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancelled or failed. In that last case the status stays LOADING. A maxAge of zero or less
     * disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader == null) {
            return result;
        }

        try {
            // The time is taken before load runs, so age counts from the start of loading. With
            // the default maxAge of 86400000 ms, a file modified 25 hours earlier gives an age of
            // 90000000, which exceeds the limit and marks the playlist STALE; a modification time
            // in the future gives a negative age and is stale too.
            final long actualTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return result;
            }

            long age = actualTime - playlistLoader.lastModified();
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            // The contents are only read after the age check passes, so a stale file is never
            // parsed.
            result = playlistLoader.read(this);

            setStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted value, so other components see the latest phase even when no service
     * instance is alive. The result is UNKNOWN when the key is absent; setStatus only ever stores
     * enum names, which keeps valueOf able to parse the value.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets a playlist as current.
     *
     * @param playlist playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the loader. Success
     * broadcasts PLAYLIST_SAVED with the filename, and failure broadcasts ERROR with status
     * ERROR_SAVING. The SAVING status is set here as well as in the SAVE branch because the EXPAND
     * branch also calls this method.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // While the status is SAVING, onDestroy leaves this loader alone, but a CANCEL still marks
        // it cancelled.
        playlistLoader = new Playlist.PlaylistFile(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and then written with commit, which writes synchronously, so a
     * readStatus call right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the failure status just before
     * calling this. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to tell whether a load or an expansion is still in flight, based only on the last
     * persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled at teardown, while a pending or running load is, and an
        // expansion in progress is cancelled too.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
            // hours.
            long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist result = loadPlaylist(filename, maxAge);
            // Cancellation wins over the result, so even a successful load is dropped and
            // currentPlaylist is kept. A cancelled expander left over from an earlier EXPAND in
            // this instance also counts as cancelled here.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (result == null) {
                // A null result covers a missing, stale, unreadable or failed load, and the STATUS
                // extra tells these cases apart.
                Intent result_intent = new Intent();
                result_intent.setAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                result_intent.addCategory(Intent.CATEGORY_DEFAULT);
                result_intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
                result_intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(result_intent);
            } else if (result != null) {
                Intent result_intent = new Intent();
                result_intent.setAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_LOADED");
                result_intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The current playlist is set before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                currentPlaylist = result;
                result_intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(result_intent);
            }
        } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expanded = null;
            // A local snapshot is taken so that a concurrent setCurrentPlaylist cannot change the
            // source while it is being expanded.
            final Playlist unexpanded = currentPlaylist;

            if (unexpanded != null) {
                String playlistId = unexpanded.id;
                // The four resource ids default to 0 and are passed straight to getStringArray, so
                // callers must supply all of them.
                int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // gets null and reports ERROR_SAVING after a successful expansion.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // do not expand if cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The expander gets only the id and title here; author, link, description
                        // and image URL are copied field by field before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.author = unexpanded.author;
                            playlistExpander.link = unexpanded.link;
                            playlistExpander.description = unexpanded.description;
                            playlistExpander.imageUrl = unexpanded.imageUrl;

                            playlistExpander.expand(files, titles, descriptions, trackTypes);
                            expanded = playlistExpander.build();
                        }
                    }
                }

                // Checked before the success branch, so a playlist built after a CANCEL is
                // discarded and the current playlist stays unexpanded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expanded != null) {
                        Intent result_intent = new Intent();
                        result_intent.setAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        result_intent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;
                        result_intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                        sendBroadcast(result_intent);
                    }

                    // The save runs after the PLAYLIST_EXPANDED broadcast, so the status then
                    // moves on from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Reached when no current playlist exists, for example when EXPAND arrives before
                // any successful LOAD.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");

            // Saves whatever is current when this intent reaches the queue; a null current
            // playlist leads to ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.CANCEL".equals(action)) {
            // actions are intercepted in onStartCommand
        }
    }

    //region Pass-through actions here to execute immediately

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // even while onHandleIntent is busy with an earlier intent. The CANCEL intent is still
        // passed to super and queued, and it reaches the empty branch in onHandleIntent.
        if (intent != null && "com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //endregion
}
