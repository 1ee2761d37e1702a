package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app667319.Playlist.PlaylistExpander;
import com.mivorio.dev245803.app667319.Playlist.PlaylistFile;
import com.mivorio.dev245803.app667319.Playlist.PlaylistFile.PlaylistStoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results by broadcast.
 */
public class Podcast25732_PlaylistManager extends IntentService {
	// Holds the current playlist, shared by all instances of the service.
	private static Playlist currentPlaylist;
	/**
	 * Static, so a playlist stored by one request stays available to later EXPAND and SAVE
	 * requests for as long as the process lives, even across service instances.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// instance attributes
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and cancellation passes between them through these fields.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Gets the status of the playlist manager. The PlaylistStatus values are
	 * persisted in SharedPreferences so the status is consistent across any
	 * PlaylistManager service instances.
	 *
	 * @param context
	 *            used to access SharedPreferences.
	 * @return PlaylistStatus value.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file and key as setStatus, or readers never see the
		// written status.
		final SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Returns true if the playlist is being expanded.
	 *
	 * @param context
	 *            used to access SharedPreferences.
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if the playlist is being loaded or expanded.
	 *
	 * @param context
	 *            used to access SharedPreferences.
	 * @return true if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if the playlist is being saved or expanded.
	 *
	 * @param context
	 *            used to access SharedPreferences.
	 * @return true if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Podcast25732_PlaylistManager() {
		super("Podcast25732_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// This is the in-memory status of this instance, not the shared preference value.
		if (status != PlaylistStatus.SAVING) {
			// Attempt to stop a loader if it is still running. Not done while saving.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = PlaylistStoreState.CANCELLED;
		}
		// Attempt to stop an expander if it is still running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent handles one request
		// at a time and a queued cancel would only run after the current load or expansion ended.
		if (intent != null && "com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = PlaylistStoreState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The intent still goes to super, so CANCEL is also queued for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final Playlist playlist;
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, i.e. 24 hours; zero or a negative value turns off the
				// staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// The error broadcast carries the filename only when it is non-null, so an empty
				// name is sent but a missing one is not.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any source wins over the result: even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Record the playlist and broadcast that it was loaded.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Nothing usable was loaded; broadcast the status.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, FRESH when read returned null, or LOADING when the
							// loader had nothing to read.
							broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist; without one the request ends
				// with ERROR_EXPANDING and no extras.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expanded = null;
					final String id = playlist.id;
					// All four array ids must be supplied; the default 0 is not a valid resource
					// id and getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a null one is passed on and
					// savePlaylist rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							"".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)  {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while build runs.
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] urls = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] trackTypes = resources.getStringArray(trackTypesId);
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;
									playlistExpander.expand(urls, titles, descriptions, trackTypes);
									expanded = playlistExpander.build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build is reported
					// as cancelled even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Record the playlist and broadcast that the playlist was expanded
							// and is ready to be played.
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so listeners may start playback
						// before the file is written; the status then moves on to SAVING and
						// SAVED.
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, or without a filename,
				// ERROR_SAVING is broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	// Loads the specified playlist from the persisted storage location. Cached
	// playlists can get stale, and this method allows you to set a maximum age.
	// If the cached playlist exceeds this age, null is returned and the
	// playlist is marked as stale.
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Nothing to read.
				} else {
					// Example: maxAge 86,400,000 and a file modified 90,000,000 ms before now
					// gives diff 90,000,000, which exceeds maxAge, so the playlist is STALE and
					// null is returned.
					final long diff = now - playlistLoader.lastModified();
					// Don't use a stale playlist. Anything less than zero indicates
					// a clock or file modified date inaccuracy.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass; the other order does not compile.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Saves the playlist to persistent storage.
	private void savePlaylist(final Playlist playlist, final String filename) {
		// No playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later CANCEL acts on this saving loader, while
			// onDestroy leaves it alone because the status is SAVING.
			this.playlistLoader = new PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist was saved.
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Sets the status of the PlaylistManager and persists the
	// status to SharedPreferences for other processes to access.
	private void setStatus(final PlaylistStatus status) {
		// The instance copy is set first; commit writes synchronously, so a getStatus call made
		// after this returns sees the new value.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	// Broadcasts an error.
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current instance status, so setStatus must be called before this to report
		// the right cause.
		i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
}
