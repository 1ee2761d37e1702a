/*
 * An IntentService that loads a playlist from a file, expands the cached playlist with tracks
 * taken from string-array resources, and saves it, reporting each outcome through broadcasts. Work
 * runs one intent at a time on the service's worker thread, while CANCEL is also caught in
 * onStartCommand on the main thread and sets flags that the worker checks after each blocking
 * step. The static cachedPlaylist links the actions: LOAD and EXPAND fill it, and EXPAND and SAVE
 * read it, so a playlist must be loaded or set before either of those runs. Every status change is
 * also written to SharedPreferences, so other components can poll it through readStatus.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25725_PlaylistManager extends IntentService {

	/**
	 * Keys for the extras that callers put in command intents and that receivers read from the
	 * broadcasts. EXTRA_STATUS carries a PlaylistStatus name.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME =
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS";
	
	/**
	 * Commands handled in onHandleIntent. CANCEL is also intercepted earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions. Each one is sent with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * Static, so it outlives a single service instance and can be read by callers through
	 * getPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status this instance wrote. broadcastError and the NOT_LOADED
	 * broadcast send this value, not the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String SHARED_PREFS_NAME = 
		"com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager";
	
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		cachedPlaylist = playlist; 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving here, and as loading in isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
			MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
				String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}

	public Podcast25725_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Podcast25725_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Cancel is acted on here because a queued intent would only reach onHandleIntent
			// after the current work finishes. The cancel intent is still passed to super and
			// queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Mark any loader as 'cancelled'
				if (loader != null) {
					loader.state =
						Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
				}

				// Do the same for any expander
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a loader that is still busy, unless a save is in progress
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null)
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
		}

		// Cancel an expander that is still busy
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	// Loads, expands or saves the playlist and reports the outcome
	// through broadcasts.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
				long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);

					// The service, the loader or the expander may have been cancelled
					boolean playlistLoadedAndNotCancelled = 
						(!cancelled)
						&& ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled());
					
					if (!playlistLoadedAndNotCancelled) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING. If the loader failed without throwing, no
						// status was written, so it is still LOADING.
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache the loaded playlist
								setPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getPlaylist();
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing extra leaves 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING after the EXPANDED broadcast has gone out.
					boolean saveExpandedPlaylist = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (!cancelled && (playlist != null)) {
						Resources res = getResources();
						if (res != null) {
						      // Stored in the field so that onStartCommand and onDestroy can
						      // cancel it while expand is running. The playlist's metadata is
						      // copied onto it before building.
						      expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						      String[] files = null;
						      if (expander != null) {
						        files = res.getStringArray(filesResId);
						        String[] titles = res.getStringArray(titlesResId);
						        String[] descriptions = res.getStringArray(descriptionsResId);
						        String[] trackTypes = res.getStringArray(trackTypesResId);
						        expander.description = playlist.description;
						        expander.link = playlist.link;
						        expander.author = playlist.author;
						        expander.imageUrl = playlist.imageUrl;

						        expander.expand(files, titles,
						            descriptions, trackTypes);

						        expandedPlaylist = expander.build();
						      }
						}
					} else {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// Did the user cancel?
					boolean expandedPlaylistCancelled = 
						(expander != null) && expander.isCancelled();
					
					if (expandedPlaylistCancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						writeStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cache the expanded playlist
							setPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again on valid input, or ERROR_SAVING when the
				// playlist or filename is missing.
				writeStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel has already been handled in onStartCommand
			}
		}
	}

	// Errors are only recorded as a status; the broadcasts report them.
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so a cancel can mark it while load blocks.
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// Taken before load, so load time is not counted in the age. For example, with the
				// one-day default and a file last modified 25 hours earlier, the age is 90,000,000
				// ms, which exceeds 86,400,000, so the result is STALE and the method returns
				// null.
				long loadedTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load writes no status and returns null.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long dataAgeMillis = loadedTime - loader.lastModified();

					// A non-positive maximum age accepts data of any age
					if (((maxFileAgeMillis > 0)
						&& ((dataAgeMillis < 0) 
						|| (dataAgeMillis > maxFileAgeMillis)))) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						// The data is read only once it has passed the age check.
						playlist = loader.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFound) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && 
			(filename != null) && !("".equals(filename))) {
			writeStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means onDestroy sees this saver, but the SAVING status
			// stops it from being marked cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					writeStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status sent is the current value of the status field. The filename and playlist id are
	 * added only when non-null, so receivers must allow for either one being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(errorIntent);
	}

	/**
	 * Updates the field and the shared preference together. commit writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
			MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
