/*
 * Runs playlist load, expand, save and cancel requests as a background intent service and reports
 * each outcome by broadcast. Every step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can check progress through the static is...()
 * helpers without binding to the service. A loaded or expanded playlist becomes the process-wide
 * currentPlaylist, which later expand and save requests read, so those requests depend on an
 * earlier load or setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the
 * main thread and flag the storage and expander in use; the worker thread checks those flags after
 * each step.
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

public class Podcast25729_PlaylistManager extends IntentService
{
	/**
	 * Last status passed to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread. broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * File store of the latest load or save, replaced on each call and kept so the main thread can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared here, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static so it outlives each service instance, which the system destroys once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Podcast25729_PlaylistManager()
	{
		super("Podcast25729_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * status unchanged when the store reports cancellation or failure without throwing. For
	 * example, with a one-day maximum and a file modified 30 hours earlier, age is 30h > 24h, so
	 * the result is STALE and null. A maximum of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist result = null;

		storage = new Playlist.PlaylistFile();

		if (storage != null)
		{
			try
			{
				// Taken before load so time spent reading does not count toward the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long age = now - storage.lastModified();

					// Stale when older than the maximum age or dated in the future
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the value that setStatus committed under the same preferences name, so any context can
	 * call it, and it still works after the service has stopped. Returns UNKNOWN when nothing is
	 * stored. A stored name that is not a constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
		{
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException ends the same way. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = true;

		if (playlist == null || filename == null || "".equals(filename))
		{
			success = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistFile(playlist);

			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(playlistSavedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					success = false;
				}
			}
			else
			{
				return;
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first. commit writes synchronously on the worker thread, so a
	 * getStoredStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers set the error status before calling.
	 * A null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers read the persisted status, so they reflect the last step any instance recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A pending or running load is marked cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
		{
			storage.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra, the maximum age defaults to one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// during loading reports CANCELLED_LOADING even when the file was read.
					if (cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist. The status stays FRESH.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						// The STATUS extra tells receivers why the load failed: stale, not found,
						// an I/O error, or still LOADING when the store failed without throwing.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist configuredPlaylist = null;
				Playlist playlistToExpand = currentPlaylist;

				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;

				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;

					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. Otherwise the extra decides, defaulting
					// to false.
					saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
							"com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any resource work, so an early cancel returns without
					// building anything.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander copies metadata from the current playlist and
								// builds a new playlist from the four string arrays.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
									expander.description = playlistToExpand.description;
									expander.imageUrl = playlistToExpand.imageUrl;

									expander.expand(files, titles, descriptions, trackTypes);
									configuredPlaylist = expander.build();
								}
							}
						}
					}

					// A cancelled expander takes priority over any playlist it built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (configuredPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (configuredPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast. The optional save runs afterward, so
							// SAVED or ERROR_SAVING follows EXPANDED.
							currentPlaylist = configuredPlaylist;
							playlistExpandedIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID",
									configuredPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(configuredPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist exists to expand, so the error broadcast carries no
					// filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again. It saves currentPlaylist, so with no loaded
				// playlist the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so it can flag work that
			// is running on the worker thread. stopSelf asks the system to stop the whole service
			// rather than only this start.
			if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;

				if (storage != null)
				{
					storage.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues every intent, including CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
