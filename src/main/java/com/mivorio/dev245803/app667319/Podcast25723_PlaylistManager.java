/*
 * Loads, expands and saves one playlist, which is kept in a static field shared with the rest of
 * the package. Each request is an Intent whose action picks a branch in onHandleIntent, and
 * results go out as broadcasts for loaded, not loaded, expanded, saved or error, carrying a file
 * name, playlist id or status name. Every status change is written to private SharedPreferences,
 * so other components can poll it through the static readStatus helpers. Cancel requests are
 * caught in onStartCommand, which sets flags that the worker checks after each step.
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

public class Podcast25723_PlaylistManager extends IntentService
{
	public Podcast25723_PlaylistManager()
	{
		super("Podcast25723_PlaylistManager");
	}

	/**
	 * Mirrors the value last stored by updateStatus; volatile because onDestroy and onStartCommand
	 * read it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader or saver for the file operation in progress, so a cancel on another thread
	 * can mark it CANCELLED; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Set by the expand branch and never cleared, so later cancellation checks, including the one
	 * after a load, still see the last expander.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    /**
     * Static, so it outlives each service instance. Load and expand store their results here, and
     * save reads from it.
     */
    private static Playlist currentPlaylist; 
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns a playlist only when the file loads and is young enough; otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left unchanged when the
	 * loader was cancelled or failed without an exception. Example: maxAgeMillis 86,400,000 and a
	 * file changed two hours ago gives an age of 7,200,000, so the file is read and marked FRESH.
	 * A non-positive max age turns the age check off, and a negative age counts as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;;
		long timeNow;
		long fileAgeMillis;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load so the time spent loading does not add to the file's age.
				timeNow = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed())
				{
					fileAgeMillis = timeNow - playlistLoader.lastModified();
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
					{
						playlist = playlistLoader.read(Podcast25723_PlaylistManager.this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty name. Success sends PLAYLIST_SAVED and returns
     * early; every other path falls through to ERROR_SAVING and an error broadcast with the given
     * name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	if (playlist != null && fileName != null && !"".equals(fileName))
    	{
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					
					//	Tell'em we're done ...
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
    	}

		//	Error saving
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

	/**
	 * commit writes synchronously, so the stored status already matches by the time a caller sends
	 * its broadcast.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}


	/**
	 * Always carries the current status name, so a receiver can tell which operation failed; file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String id)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
	}


    /**
     * Yields UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
    }

	
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the last recorded status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/**
	 * A save in progress is left alone; otherwise a pending or running loader and expander are
	 * cancelled before the service goes away.
	 */
	@Override
	public void onDestroy()
	{
		//	Tidy up
		//	Don't mess about with a save in progress ...
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}


	/**
	 * Handles one intent at a time on the IntentService worker thread; a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, used when the intent has no max-age extra.
				final long DEFAULT_MAX_AGE_MS = (1000 * 60 * 60 * 24);		// 1 day
				final String fileName;
				final long maxAgeMillis;
				
				// Recorded before validation, so even a request without a file name passes through
				// LOADING before ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);

				if (fileName == null || "".equals(fileName))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					//	Ok time to get on with it. We wish to load the previous playlist
					Playlist playlist = null;
					if (! "".equals(fileName))
					{
						playlist = loadPlaylist(fileName, maxAgeMillis);
					}
					
					// Any of the three signals turns the result into CANCELLED_LOADING, even when
					// a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						//	Ok we've either got the last used playlist here or we don't ( !)
						if (playlist != null)
						{
							if (playlist != null)
							{
								//	Tell'em we've loaded it ...
								Intent otherIntent = new Intent();
								otherIntent.setAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_LOADED");
								otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								otherIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(otherIntent);
							}
						}
						else
						{
							//	Tell'em we haven't loaded it ...
							Intent otherIntent = new Intent();
							otherIntent.setAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets a receiver tell STALE from NOT_FOUND or
							// ERROR_LOADING.
							otherIntent.putExtra(EXTRA_STATUS, status.name());
							otherIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(otherIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				if (currentPlaylist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist playlist = null;
					Resources resources;
					String id;
					String fileName;
					String[] trackLocs;
					String[] trackNames;
					String[] trackDescs;
					String[] trackTypes;
					boolean saveIt = false;
					int fileId;
					int titlesId;
					int descriptionsId;
					int trackTypesId;
					
					id = currentPlaylist.id;

					// Missing extras give 0 for each resource id.
					fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// getStringExtra may return null, and "".equals(null) is false, so a null name
					// with the save flag set still makes saveIt true; savePlaylist then rejects it
					// with ERROR_SAVING.
					saveIt = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (currentPlaylist != null && (resources = getResources()) != null && (playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) != null)
					{
						// The four arrays are passed together to expand, which takes track
						// locations, names, descriptions and types in that order.
						trackLocs = resources.getStringArray(fileId);
						trackNames = resources.getStringArray(titlesId);
						trackDescs = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);
						
						// Copies the header fields from the current playlist so the expanded one
						// keeps them.
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.link = currentPlaylist.link;
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.imageUrl = currentPlaylist.imageUrl;

						playlistExpander.expand(trackLocs, trackNames, trackDescs, trackTypes);
						playlist = playlistExpander.build();
					}

					// The status check stops a second cancellation broadcast when the earlier
					// cancelled check has already sent one.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && (cancelled || (playlistExpander != null && playlistExpander.isCancelled())))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						if (playlist != null)
						{
							updateStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null)
							{
								//	Tell'em we've expanded it ...
								Intent otherIntent = new Intent();
								otherIntent.setAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, which carries the new playlist's id.
								setCurrentPlaylist(playlist);
								otherIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(otherIntent);
							}
							
							// Runs after PLAYLIST_EXPANDED is sent, so a failed save is reported
							// separately as ERROR_SAVING.
							if (saveIt)
							{
								savePlaylist(playlist, fileName);
							}
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				String fileName;
				// SAVING is recorded even when savePlaylist will reject the arguments and switch
				// to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once while the worker is busy; the cancel intent itself is still queued and later
	 * ignored by onHandleIntent. stopSelf leads to onDestroy, which repeats the cancellation for
	 * anything still pending or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Every extra key is built from this prefix, while each action is written out in full.
	 */
	final static String EXTRA_PREFIX = "com.mivorio.dev245803.app667319.PlaylistManager.extra.";
    final static String ACTION_LOAD		= "com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.LOAD";
    final static String ACTION_CANCEL	= "com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.CANCEL";
    final static String EXTRA_FILENAME	= EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";
	
    final static String ACTION_SAVE		= "com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.SAVE";
    
    final static String ACTION_EXPAND		= "com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.EXPAND";
	final static String EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
