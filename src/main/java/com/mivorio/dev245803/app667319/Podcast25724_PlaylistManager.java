/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. The current playlist lives in a static field.
 * LOAD fills it from a file, EXPAND builds a new playlist from the cached one plus string-array
 * resources and replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD
 * or setCachedPlaylist. Every status change is written both to a field and to private
 * SharedPreferences, which the static query methods read. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev245803.app667319.Playlist.PlaylistFile.PlaylistStoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25724_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by callers through the static getter and setter.
	 * It is null until a LOAD or EXPAND succeeds or setCachedPlaylist is called.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread. Once CANCEL sets cancelled, it stays
	 * true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCachedPlaylist()
	{
	    return cachedPlaylist;
	}
	
	/**
	 * Reads the value that setStatus stores, so any component with a Context can query the status
	 * without binding to the service. Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null  &&  prefs.contains("STATUS"))
        {
	        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading, and isSaving does the same. While the status is EXPANDING, all
	 * three queries return true; with FRESH, all three return false.
	 */
	static boolean isLoading(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCachedPlaylist(Playlist playlist)
	{
	    cachedPlaylist = playlist;
	}
	
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Podcast25724_PlaylistManager()
    {
        super("Podcast25724_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Broadcast an error message.  Includes the ID of the Playlist, if any, and the name of the playlist file, if any.
     * 
     * @param filename the filename, or null.
     * @param playlistId the string ID of the Playlist, or null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus last stored, which is why every caller updates the
        // status before calling here.
        error.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            error.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            error.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }
    
    /**
     * Worker that takes action based on the received intent.
     * 
     * This service supports the following Intent actions:
     * <ul>
     * <li>LOAD.  <em>Required</em> extras are:
     * <ol><li><em>FILENAME</em> the filename of the playlist.</li></ol></li>
     * <li>EXPAND.</li>
     * <li>SAVE.  <em>Required</em> extras are:
     * <ol><li><em>FILENAME</em>. The filename of the serialized playlist file to be saved.</li></ol></li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.LOAD".equals(action))
            {
                // The status is persisted before the work starts, so getStatus and isLoading
                // report LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A MAX_AGE value of 0 or less turns off the age check in loadPlaylist. A null or
                // empty filename skips loading and reports ERROR_LOADING.
                if (filename != null  &&  ! "".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled loader
                    // is reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent loaded = new Intent();
                        loaded.setAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // On success the status stays at FRESH, as set inside loadPlaylist. The
                        // loaded playlist replaces the shared cache before receivers are told.
                        cachedPlaylist = playlist;
                        loaded.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                    }
                    else
                    {
                        Intent error = new Intent();
                        error.setAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing came back: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        error.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", status.name());
                        error.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(error);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already in the cache. With none, it reports
                // ERROR_EXPANDING with no playlist ID.
                Playlist playlist = cachedPlaylist;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
	                // Missing resource ID extras default to 0.
	                int filesResourceId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResourceId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
	                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
	                // other than the empty string. savePlaylist still rejects a null filename and
	                // reports ERROR_SAVING.
	                boolean saveAfter = ! "".equals(filename)  &&  intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                
	                Playlist expanded = null;
	                // A CANCEL that arrived before this point ends the job before any resources
	                // are read.
	                if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	                else
	                {
	                    Resources resources = getResources();
	                    if (resources != null)
	                    {
	                        // The expander is stored in the field so that onStartCommand and
	                        // onDestroy can cancel it while expand runs.
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (expander != null)
	                        {
	                            String[] files = resources.getStringArray(filesResourceId);
	                            String[] titles = resources.getStringArray(titlesResourceId);
	                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	                            // Descriptive fields are copied from the cached playlist, and the
	                            // four resource arrays are passed to expand in files, titles,
	                            // descriptions, track types order.
	                            expander.description = playlist.description;
	                            expander.link = playlist.link;
	                            expander.author = playlist.author;
	                            expander.imageUrl = playlist.imageUrl;
	                            expander.expand(files, titles, descriptions, trackTypes);
	                            expanded = expander.build();
	                        }
	                    }
	                }
                
	                // A cancellation during expand wins over any playlist that build returned.
	                if (expander != null  &&  expander.isCancelled())
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (expanded != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    Intent loaded = new Intent();
	                    loaded.setAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The cache is replaced before the broadcast, so a receiver calling
	                    // getCachedPlaylist sees the expanded playlist.
	                    cachedPlaylist = expanded;
	                    loaded.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                    sendBroadcast(loaded);
                                              
	                    // The save runs after the EXPANDED broadcast, so the status then moves on
	                    // to SAVING, and then to SAVED or ERROR_SAVING.
	                    if (saveAfter)
	                    {
	                        savePlaylist(expanded, filename);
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
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; a null cache ends in ERROR_SAVING.
                Playlist playlist = cachedPlaylist;                    
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand(Intent, int, int).
            }
        }
    }
    
    /**
     * Attempt to load a Playlist from the supplied filename.
     * 
     * @param filename the name of the file to load.
     * @param expiryTime the maximum age of the file in milliseconds, or 0 or less for no limit.
     * @return the Playlist loaded, or null.
     */
    private Playlist loadPlaylist(String filename, long expiryTime)
    {
        Playlist playlist = null;
        
        // Kept in the field so that onStartCommand or onDestroy can set its state to CANCELLED
        // while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
	        try
	        {
	            // The clock is read before load, so the time spent loading is not added to the
	            // file age.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // load can mark the loader failed or cancelled without throwing. The status then
	            // stays as it was and null is returned.
	            if (! loader.hasFailed()  &&  ! loader.isCancelled())
	            {
	                // With the default limit of 86,400,000 ms, a file modified two hours earlier
	                // has fileAge 7,200,000 and is read as FRESH. A modification time later than
	                // now gives a negative age, which counts as STALE unless the limit is 0 or
	                // less. A STALE file is not read, so null is returned.
	                long fileAge = now - loader.lastModified();                
	                if (expiryTime <= 0L  ||  (fileAge >= 0L  &&  fileAge <= expiryTime))
	                {
	                    playlist = loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	                else
	                {
	                    setStatus(PlaylistStatus.STALE);
	                }
	            }
	        }
	        catch (FileNotFoundException e)
	        {
	            // This catch must come before the IOException catch, because IOException is its
	            // superclass. It lets the status tell NOT_FOUND apart from other I/O errors.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }
    
    @Override
    public void onDestroy()
    {
        // A loader is not marked CANCELLED while the status is SAVING. A pending or running load
        // is.
        if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isPending()  ||  loader.isRunning()))
        {
            loader.state = PlaylistStoreState.CANCELLED;
        }
        
        if (expander != null  &&  (expander.isRunning()  ||  expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
        // waiting behind the intent the worker is handling.
        if (intent != null    
            &&  "com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                // Unlike onDestroy, this marks the loader CANCELLED whatever the status, including
                // during a save.
                loader.state = PlaylistStoreState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Attempt to save a playlist.  Broadcasts an error if it can't be saved, or a success message if it can.
     * 
     * @param playlist the playlist.
     * @param filename the filename to save it to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if (playlist != null  &&  filename != null  &&  ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // A new PlaylistFile wrapping the playlist replaces any loader left from an earlier
            // LOAD.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            {
            	try 
            	{
            		loader.save(this, filename);
            		// saved becomes true only if save returns without throwing. An IOException
            		// leaves it false and falls through to ERROR_SAVING below.
            		saved = true;
					setStatus(PlaylistStatus.SAVED);
        		    Intent saver = new Intent();
        		    saver.setAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_SAVED");
        		    saver.addCategory(Intent.CATEGORY_DEFAULT);
        		    saver.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", filename);
        		    sendBroadcast(saver);
				} 
            	catch (IOException e) 
				{
					e.printStackTrace();
				}
            }
        }
        
        if (! saved)
        {
			// Covers a null playlist, a null or empty filename and a failed write alike. The
			// filename extra is sent only when it is non-null.
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets a constant that holds the status of the service.
     * 
     * @param status the constant.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so that broadcastError can read it. commit writes synchronously,
        // so a getStatus call made after this returns sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
