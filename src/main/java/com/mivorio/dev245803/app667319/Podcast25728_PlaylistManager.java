/*
 * Background service that loads, expands and saves one shared Playlist on request and reports each
 * outcome by broadcast. Load, expand and save intents run one at a time in onHandleIntent on the
 * worker thread. Cancel intents are acted on in onStartCommand on the main thread, where they flag
 * the storage or expander object currently in use. The result of a successful load or expansion is
 * kept in the static currentPlaylist, which later expand and save requests read, so a load or
 * expansion must succeed before either has anything to work on. Every status change is also
 * written to private shared preferences, so the static is* helpers can report the current phase to
 * any component.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25728_PlaylistManager extends IntentService {

	// Constants for interactions
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the age check off, as loadPlaylist accepts the file whatever
	 * its age; when the extra is absent, onHandleIntent uses 24 * 60 * 60 * 1000 = 86,400,000 ms,
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.ERROR";

	/**
	 * Also used as the name of the shared-preferences file in which setStatus stores the status
	 * under the key "STATUS".
	 */
	public static final String INFO_STATUS = "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager";


	// PlaylistManager state
	private static Playlist currentPlaylist;
	/**
	 * A new instance is created for each load or save; volatile so that onStartCommand and
	 * onDestroy on the main thread see the worker thread's latest instance.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand in this service
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus and is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;

	public Podcast25728_PlaylistManager() {

		super("Podcast25728_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(INFO_STATUS, MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;

	}

	/**
	 * Reads the persisted status rather than the instance field, so it reflects the last setStatus
	 * call even after this service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus playlistStatus = readStatus(context);

		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING))
			result = true;

		return result;

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus playlistStatus = readStatus(context);

		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING))
			result = true;

		return result;

	}

	static boolean isExpanding(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus playlistStatus = readStatus(context);

		if (playlistStatus == PlaylistStatus.EXPANDING)
			result = true;

		return result;

	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	@Override
	public void onDestroy() {

		// Interrupt any PlaylistStorage operations still running
		if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && ((playlistStorage.isPending() == true) || (playlistStorage.isRunning() == true)))
			playlistStorage.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;

		// Interrupt any PlaylistExpander operations still running
		if ((playlistExpander != null) && ((playlistExpander.isPending() == true) || (playlistExpander.isRunning() == true)))
			playlistExpander.cancel();

		super.onDestroy();

	}

	/**
	 * Returns the playlist only when the file loads and passes the age check; otherwise it returns
	 * null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the storage was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist result = null;

		// Load Playlist from local storage, optionally checking it's age
		playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {

			try {

				// The time is taken before loading, so the file's age is measured from when the
				// request began.
				long currentTimeMillis = System.currentTimeMillis();

				playlistStorage.load(this, fileName);

				if ((playlistStorage.isCancelled() == false) && (playlistStorage.hasFailed() == false)) {

					long fileAgeMillisecs = currentTimeMillis - playlistStorage.lastModified();

					// Example: maxAge 86,400,000 and a file modified 90,000,000 ms ago gives
					// STALE. A negative age, meaning the file's timestamp is in the future, is
					// also STALE unless the age check is turned off.
					if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {

						result = playlistStorage.read(this);
						setStatus(PlaylistStatus.FRESH);

					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return result;

	}

	private void savePlaylist(Playlist playlistToSave, String fileName) {

		// A null or empty file name, or no playlist (as with ACTION_SAVE before any load), ends in
		// ERROR_SAVING and an error broadcast without touching storage.
		if ((playlistToSave != null) && (fileName != null) && (!"".equals(fileName))) {

			setStatus(PlaylistStatus.SAVING);

			playlistStorage = new Playlist.PlaylistFile(playlistToSave);
			if (playlistStorage != null) {

				try {

					playlistStorage.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast Intent to notify the application of PlaylistManager events (i.e. Playlist saved)

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

					sendBroadcast(broadcastIntent);

				} catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);

				}

			}

		} else {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

		}

	}

	private void setStatus(PlaylistStatus newStatus) {

		// Store the status both locally and in shared preferences

		status = newStatus;

		// commit writes synchronously, so readStatus calls from other components see the new value
		// as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(INFO_STATUS, MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}

		}

	}

	/**
	 * Reads the status field, so callers set the failing status before calling this. The file name
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {

		// Broadcast Intent to notify the application of PlaylistManager error events

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcastIntent);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000);

				if ((fileName != null) && (!"".equals(fileName))) {

					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// A cancel from any source (the service flag, the storage object or the
					// expander) turns even a successful load into CANCELLED_LOADING, and
					// currentPlaylist is left as it was.
					if ((!cancelled) && ((playlistStorage == null) || (playlistStorage.isCancelled() == false))
							&& ((playlistExpander == null) || (playlistExpander.isCancelled() == false))) {

						if (playlist != null) {

							if (playlist != null) {

								// Broadcast Intent to notify the application of PlaylistManager events (i.e. Playlist loaded)

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

								sendBroadcast(broadcastIntent);

							}

						} else {

							// Broadcast Intent to notify the application of PlaylistManager events (i.e. Playlist NOT loaded)

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status, for example STALE or NOT_FOUND, lets receivers tell an
							// outdated file from a missing one.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

							sendBroadcast(broadcastIntent);

						}

					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Copied into a local variable so that the rest of the expansion works on one
				// playlist even if the static field is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {

					String playlistId = sourcePlaylist.id;

					// Each id is passed to getStringArray, so a request must supply all four; 0 is
					// the default when an extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has been broadcast.
					boolean saveAfterExpand = (("".equals(fileName) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ? true : false;

					if (cancelled == true) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else if (sourcePlaylist != null) {

						Resources res = getResources();

						if (res != null) {

							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (playlistExpander != null) {

								// Load the Resource arrays...

								final String[] playlistUrls = res.getStringArray(filesResId);
								final String[] playlistTitles = res.getStringArray(titlesResId);
								final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

								// Expand the current Playlist using the supplied list of URLs

								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;

								playlistExpander.link = sourcePlaylist.link;
								playlistExpander.author = sourcePlaylist.author;

								playlistExpander.expand(playlistUrls,
										playlistTitles, playlistDescriptions, playlistTrackTypes);
								playlist = playlistExpander.build();

							}

						}

					}

					// Checked before the success branch, so a playlist built while a cancel
					// arrived is discarded and currentPlaylist stays unchanged.
					if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							// Broadcast Intent to notify the application of PlaylistManager events (i.e. Playlist Expanded)

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the optional save, so a later ACTION_SAVE also
							// writes the expanded playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcastIntent);

						}

						// The save runs on the same worker thread right after the broadcast,
						// moving the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(playlist, fileName);

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				} else {

					// No playlist has been loaded or expanded yet, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand

			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// Cancel is handled here because onHandleIntent would only reach it after the running
			// load or expansion has finished. Flagging the storage and expander objects lets their
			// running operations notice the cancel.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();

			}

		}

		// The superclass still queues every intent, including cancel, for onHandleIntent, where a
		// cancel has no further effect.
		return super.onStartCommand(intent, flags, startId);

	}

};
