/*
 * Runs playlist work for the app on the IntentService worker thread: LOAD reads a playlist file
 * and rejects it if it is too old, EXPAND builds a full playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Every status change goes
 * both to a volatile field and to shared preferences under "STATUS", so other components can poll
 * it through the static helpers without a service instance. Results go out as broadcasts carrying
 * filename, playlist id or status extras. The static currentPlaylist links the actions: LOAD and
 * EXPAND replace it, while EXPAND and SAVE read it, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, so it can stop a job
 * the worker is already running.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * background thread, reporting results through broadcasts and a status stored in
 * shared preferences.
 */
public class Podcast25722_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so once CANCEL arrives every later LOAD or EXPAND handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the in-flight file operation so that CANCEL and onDestroy, running on another thread,
     * can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast25722_PlaylistManager() {
		super("Podcast25722_PlaylistManager");
	}



    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh enough. With the default maxAgeInMillis of
     * 86,400,000, a file modified 25 hours earlier gives an elapsedTime of 90,000,000, so the
     * status becomes STALE and the file is not read. A negative elapsedTime, meaning a
     * modification time in the future, also counts as stale, and a maxAgeInMillis of 0 or less
     * turns the age check off. If the load reports cancelled or failed without throwing, the
     * status is left unchanged.
     */
    private Playlist loadFromFile(final String filename, final long maxAgeInMillis) {
        long currentTime = 0;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load, so the file's age is measured from the start of the
                // request rather than from when loading finished.
                currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long lastModified = playlistFile.lastModified();
                    final long elapsedTime = currentTime - lastModified;

                    if (maxAgeInMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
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
     * Returns UNKNOWN when nothing has been stored yet. The preferences name and key must match
     * the ones setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
               if (preferences.contains("STATUS")) {
                   status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
               }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast, as an IOException does. On success the method returns
     * early, so that error tail runs only on failure.
     */
    private void savePlaylist(Playlist currentPlaylist, final String filename) {
        final Intent intent;

        if (currentPlaylist != null &&
            filename != null &&
            !"".equals(filename)) {
            // Set before writing because onDestroy leaves the file operation alone while the
            // status is SAVING, which lets a save finish.
            setStatus(PlaylistStatus.SAVING);

            try {
                playlistFile = new Playlist.PlaylistFile(currentPlaylist);

                if (playlistFile == null) {
                    return;
                }

                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status){
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        this.status = status;
        preferences = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus first to make the broadcast
     * carry the reason for the error.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * Context can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A pending or running file operation is cancelled unless a save is in progress. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent the intent defining the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so only one action
        // runs at once.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.LOAD".equals(action)) {
                final Intent resultIntent;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
                // day.
                final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadFromFile(filename, maxAgeInMillis);

                    // Cancellation is checked before the result, so a playlist that loaded just as
                    // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Loaded.

                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the newly loaded playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // This wasn't a cancellation of loading, so something else went wrong.
                        resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadFromFile, such as STALE or NOT_FOUND, tells
                        // receivers why no playlist arrived.
                        resultIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from whatever currentPlaylist holds. With no template, the
                // result is ERROR_EXPANDING and a broadcast with neither filename nor id.
                Playlist template = currentPlaylist;
                Playlist playlist = null;
                final String id;
                final int fileNamesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final Resources resources;
                String[] fileNames;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String filename;
                boolean saveWhenDone = false;

                if (template != null) {
                    id = template.id;
                    // Missing resource-id extras default to 0.
                    fileNamesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                    // Only a non-empty filename can request the follow-up save. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveWhenDone = intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a job cancelled before it starts
                    // returns right away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);

                            if (playlistExpander != null) {
                                fileNames = resources.getStringArray(fileNamesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = template.author;
                                playlistExpander.link = template.link;
                                playlistExpander.imageUrl = template.imageUrl;
                                playlistExpander.description = template.description;
                                // The four arrays are passed in the same order they were read, and
                                // build() is called only after expand() returns.
                                playlistExpander.expand(fileNames, titles, descriptions, trackTypes);
                                playlist = playlistExpander.build();
                            }
                        }
                    }

                    // As in LOAD, cancellation takes precedence over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template, and the broadcast
                            // carries its id.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(resultIntent);
                        }

                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                        // requested save the persisted status shows the save result rather than
                        // EXPANDED.
                        if (saveWhenDone) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, which may have been set by
                // an earlier LOAD, EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so it can flag and cancel
            // work the worker thread is busy with. The intent still goes to super and later
            // reaches onHandleIntent, where CANCEL does nothing.
            if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag as cancelled.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // any unfinished file or expander work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
