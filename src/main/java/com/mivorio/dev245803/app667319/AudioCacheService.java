/*
 * Keeps an in-memory index of cached audio files and coordinates three helper services through
 * broadcasts: a file downloader, a cache saver and a cache loader. Requests arrive either as start
 * intents handled in onStartCommand or as direct calls through the binder. They start a helper
 * service, and the inner receivers pick up its result broadcast, update the index and re-announce
 * the outcome under AudioCache actions. The fields savingFile and loadingFile suppress duplicate
 * save and load requests, while loadedFile and pendingFile let a cache-file switch save the
 * current file before loading the next one. Receivers are registered in onCreate and unregistered
 * in onDestroy, which then saves the loaded file.
 */
package com.mivorio.dev245803.app667319;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSnapshot by forwarding to the current cache map; when that map is null (after
 * onDestroy) the getters return neutral defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements
        CacheSnapshot
{
  private final Handler handler = new Handler();
  /**
   * Replaced wholesale when the loader reports LOADED and set to null in onDestroy, which is why
   * every accessor below checks it for null.
   */
  private CacheSnapshot cache = new AudioCacheMap();
  
  
  
  /**
   * savingFile names the save in flight, or is empty; saveCache ignores a repeat request for that
   * name until the receiver clears it.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private boolean saving;
  private String savingFile;
  
  /**
   * loadingFile plays the same role for loads; only loader results whose filename equals it are
   * acted on.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  private boolean loading;
  private String loadingFile;
  
  private FileDownloaderReceiver downloaderReceiver;
  
  
  /**
   * Name of the cache file from the last successful load; it stays empty until the first LOADED
   * broadcast, and saveCache ignores an empty name.
   */
  private String loadedFile = "";
  /**
   * Target of a cache-file switch that waits for the save of loadedFile to finish before it is
   * loaded.
   */
  private String pendingFile = "";
  
  /**
   * Single external listener; the bridge listeners read this field at call time, so it keeps
   * working after the map is replaced.
   */
  private CacheListener listener;

  @Override
  public void onCreate()
  {
    // A null cache or the shared EMPTY value is replaced by a new map so the listener below is set
    // on a map of its own.
    if(cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap();
    
    // Bridges status changes from the map into a STATUS_CHANGE broadcast and then the external
    // listener; an identical bridge is installed again when a loaded map replaces this one.
    cache.setListener(new CacheListener()
    {

      @Override
      public final void onStatusChanged(final String fileUri, final CacheItem.CacheStatus status)
      {
        broadcastStatusChange(fileUri, status);
        if(listener != null)
          listener.onStatusChanged(fileUri, status);
      }

    });
    
    // register receivers
    
    if(downloaderReceiver == null)
    {
      // Matches the four downloader result actions; the DEFAULT category lets the broadcasts,
      // which carry that category, match the filter.
      final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
      filter
              .addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADING");
      filter
              .addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
      filter
                      .addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null)
        registerAppReceiver(downloaderReceiver, filter);
    }
    
    // Registering the saver receiver also resets the save state so the first saveCache call is not
    // treated as a duplicate.
    if(saverReceiver == null)
    {
      final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast.SAVED");
      filter
              .addAction("com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast.CANCELLED");
      filter
                      .addAction("com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, filter);
        saving = false;
        savingFile = "";
      }
    }
    
    // Same pattern for the loader, resetting the load state on registration.
    if(loaderReceiver == null)
    {
      final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.LOADED");
      filter
              .addAction("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.CANCELLED");
      filter
                      .addAction("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, filter);
        loading = false;
        loadingFile = "";
      }
    }
    
  }

  /**
   * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it takes only
   * broadcasts from within this app; older versions use the form without that flag.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver,
          final IntentFilter filter)
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }


  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new binder wrapping this instance, so clients call the public methods
    // directly.
    return new ServiceBinder<AudioCacheService>(this);
  }
  
  /**
   * Dispatches on the action string. START does nothing beyond keeping the service started,
   * SET_ITEM is ignored, and an unknown action falls through to the return. START_NOT_STICKY means
   * the system does not recreate the service after killing it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
          final int startId)
  {
    final String action = intent.getAction();
    if(action.equals("com.mivorio.dev245803.app667319.AudioCache.action.START"))
    {
      // do nothing
      
    } else if(action.equals("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE"))
    {
      String filename     = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
      // A missing or empty filename falls back to the default cache file name; the LOAD branch
      // below applies the same rule.
      if(filename == null || filename.length() == 0)
        filename = "com.mivorio.dev245803.app667319_cache.dat";
      
      saveCache(filename);

    } else if(action.equals("com.mivorio.dev245803.app667319.AudioCache.action.LOAD_CACHE"))
    {
      String filename     = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
      if(filename == null || filename.length() == 0)
        filename = "com.mivorio.dev245803.app667319_cache.dat";
      
      loadCache(filename);

    } else if(action.equals("com.mivorio.dev245803.app667319.AudioCache.action.SET_ITEM"))
    {
      
    } else if(action.equals("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD"))
    {
      final String fromUri = intent
              .getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
      
      // Overwrite and autoplay default to false when their extras are absent.
      downloadFile(fromUri, 
              intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false));
      
    } else if(action.equals("com.mivorio.dev245803.app667319.AudioCache.action.DELETE"))
    {
      
      final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
      deleteFile(fromUri);
    }
    
    return Service.START_NOT_STICKY;
  }

  /**
   * Receivers are unregistered first, and clearing savingFile before the final save keeps
   * saveCache's duplicate check from blocking it.
   */
  @Override
  public void onDestroy()
  {
    // save cache and clean up
    
    // unregister receivers
    if(downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if(loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    
    // Starts no save when no cache file has been loaded, because loadedFile is then empty.
    saveCache(loadedFile);
    
    // The listener is detached before the map is dropped; later binder calls then get the
    // null-cache defaults.
    if(cache != null)
      cache.setListener(null);
    cache = null;
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(final Intent intent)
  {
    return true;
  }
  
  
  ////////////////////////////////////////
  // API access to cache
  ////////////////////////////////////////

  @Override
  public final CacheItem getItem(final String fileName)
  {
    // With no cache the getters return neutral values: an empty item, false, -1 for progress, NONE
    // for status and empty strings for paths.
    return (cache != null ? cache.getItem(fileName)
            : CacheItem.empty());
  }

  @Override
  public final boolean hasItem(final String fileName)
  {
    return (cache != null ? cache.hasItem(fileName) : false);
  }

  @Override
  public final boolean isDownloaded(final String fileName)
  {
    return (cache != null ? cache.isDownloaded(fileName)
            : false);
  }

  @Override
  public final int getProgress(final String fileName)
  {
    return (cache != null ? cache.getProgress(fileName)
            : -1);
  }

  @Override
  public final CacheItem.CacheStatus getStatus(final String fileName)
  {
    return (cache != null ? cache.getStatus(fileName)
            : CacheItem.CacheStatus.NONE);
  }

  @Override
  public final String getPath(final String fileName)
  {
    return (cache != null ? cache.getPath(fileName) : "");
  }
  
  @Override
  public final String getCacheFileName(final String fileName)
  {
    return (cache != null ? cache.getCacheFileName(fileName) : "");
  }
  
  @Override
  public final String createFilePath(final String fileName)
  {
    return (cache != null ? cache.createFilePath(fileName) : "");
  }
  
  @Override
  public final String getCachePath()
  {
    return (cache != null ? cache.getCachePath() : "");
  }

  /**
   * Stored on the service rather than on the map, because a load replaces the map and the bridge
   * listener forwards to this field.
   */
  @Override
  public final void setListener(final CacheListener l)
  {
    listener = l;
  }

  @Override
  public final void setProgress(final String fileId,
          final int progress)
  {
    // The setters write through to the current map and are silently skipped once the cache is
    // gone.
    if(cache != null)
      cache.setProgress(fileId, progress);
  }

  @Override
  public final void setProgressWithStatus(final String fileId,
          final int progress, final CacheItem.CacheStatus status)
  {
    if(cache != null)
      cache.setProgressWithStatus(fileId, progress, status);
  }

  @Override
  public final void setStatus(final String fileId,
          final CacheItem.CacheStatus status)
  {
    if(cache != null)
      cache.setStatus(fileId, status);
  }

  @Override
  public final void setPath(final String fileId, 
          final String path)
  {
    if(cache != null)
      cache.setPath(fileId, path);
  }

  @Override
  public final void setSaved(final String fileId, final boolean saved)
  {
    if(cache != null)
      cache.setSaved(fileId, saved);
  }

  /**
   * Turns downloader broadcasts into AudioCache broadcasts after updating the entry; events
   * without a URI, or for a URI not in the cache, are dropped.
   */
  public class FileDownloaderReceiver extends
          BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();
      if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        final String fromUri = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
        
        if(fromUri != null && fromUri.length() > 0 &&
                cache.hasItem(fromUri))
        {
          final String toPath = intent
                  .getStringExtra("com.mivorio.dev245803.app667319.extra.TO_PATH");
          // DOWNLOADING passes TO_PATH through unchanged, which may be null if the downloader
          // omitted it.
          cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
          i.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", toPath);
          sendBroadcast(i);
        }
      }
      
      if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        final String fromUri = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
        
        if(fromUri != null && fromUri.length() > 0 &&
                cache.hasItem(fromUri))
        {
          final String toPath = intent
                  .getStringExtra("com.mivorio.dev245803.app667319.extra.TO_PATH");
          // The entry is marked saved before its status moves to DOWNLOADED; AUTOPLAY is copied
          // through from the downloader's intent, defaulting to false.
          cache.setSaved(fromUri, true);
          cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
          final boolean autoplay = intent.getBooleanExtra(
                  "com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
          i.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", toPath);
          i.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", autoplay);
          sendBroadcast(i);
        }
        
      } else if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        final String fromUri = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
        
        if(fromUri != null && fromUri.length() > 0 &&
                cache.hasItem(fromUri))
        {
          // A cancelled download keeps its entry but with CANCELLED status; only FROM_URI is
          // re-broadcast.
          cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
          sendBroadcast(i);
        }
        
      } else if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action))
      {
        final String fromUri = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 &&
                cache.hasItem(fromUri))
        {
          cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
          
          // The downloader's message is forwarded as is and may be null if the extra is absent.
          final String error = intent.getStringExtra(
                  "com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE", error);
          i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
          sendBroadcast(i);
        }
      }
      
    }
       
  }
  
  /**
   * Returns false without changing anything when there is no cache or URI, or when storage is
   * unavailable at the download step. It returns true for a cache hit or once a download is
   * started. Example: with overwrite false, isDownloaded true and the file present, the entry
   * becomes READY and ALREADY_IN_CACHE is sent; if the file is missing, the code falls through and
   * downloads again to a newly created path.
   */
  public final boolean downloadFile(final String fromUri,
          final boolean overwrite, final boolean autoplay)
  {
    if(cache == null)
      return false;
    
    if(fromUri == null || fromUri.length() == 0)
      return false;
    
    // Overwrite skips the cache-hit check entirely.
    if(!overwrite && cache.isDownloaded(fromUri))
    {
      // check for file on disk
      // if it exists, then return result now
      
      String filePath = cache.getPath(fromUri);
      
      File file = new File(filePath);
      if(file.exists())
      {
        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", filePath);
        intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
        return true;
      }
      
    }
    
    // Checked only after the cache-hit path, so a copy already on disk is reported even when this
    // check would fail.
    if(!StorageUtils.isStorageAvailable())
      return false;
    
    // QUEUED marks the request; DOWNLOADING arrives later from the downloader's broadcast.
    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
    
    // create directory if necessary
    final File dir = new File(cache.getCachePath());
    // Creates any missing parent directories; the result is ignored because an existing directory
    // also returns false.
    dir.mkdirs();
    
    // A new path is generated and stored on the entry, then read back from the cache for TO_PATH.
    final String filePath = cache.createFilePath(fromUri);
    cache.setPath(fromUri, filePath);
    
    final Intent i = new Intent(this, FileDownloader.class);
    i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", cache.getPath(fromUri));
    // Asks for audio and lists text/html as an unacceptable type, passing both to the downloader
    // as extras.
    i.putExtra("com.mivorio.dev245803.app667319.extra.ACCEPT_HEADER",
            "audio/*");
    i.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", autoplay);
    i.putExtra("com.mivorio.dev245803.app667319.extra.OVERWRITE", overwrite);
    
    ArrayList<String> mimeTypes = new ArrayList<String>();
    mimeTypes.add("text/html");
    i.putStringArrayListExtra(
            "com.mivorio.dev245803.app667319.extra.UNACCEPTABLE_MIME_TYPES",
            mimeTypes);
    
    startService(i);
    // Started, not only bound, so the service outlives its screens and records the result.
    startService(new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this,
            AudioCacheService.class));
    return true;
  }

  /**
   * Sent by both the loader and saver receivers; the intent does not say which of the two failed.
   */
  final void broadcastError()
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // An error not tied to a particular file: saving or loading the cache index.
    intent.putExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE",
            getString(R.string.error_unable_to_access_cache));
    sendBroadcast(intent);
  }
  
  /**
   * Uses the FILENAME extra rather than FROM_URI because it reports a cancelled cache save or
   * load, not a download.
   */
  final void broadcastCancelled(final String fileName)
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", fileName);
    sendBroadcast(intent);
  }
  
  /**
   * The status goes out as its enum name, so receivers can turn it back with CacheStatus.valueOf.
   */
  final void broadcastStatusChange(final String fileName, final CacheItem.CacheStatus status)
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev245803.app667319.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev245803.app667319.extra.FILE", fileName);
    sendBroadcast(intent);
  }
  
  /**
   * Returns false if there is no cache or URI, storage is unavailable, or the entry is not
   * downloaded. Otherwise it returns true at once while deletion may still run, with the outcome
   * reported later as a DELETED or ERROR broadcast. A file already missing from disk resets the
   * entry at once with no broadcast, and an empty path changes nothing.
   */
  public final boolean deleteFile(final String fromUri)
  {
    if(cache == null)
      return false;
    
    if(fromUri == null || fromUri.length() == 0)
      return false;
    
    if(!StorageUtils.isStorageAvailable())
      return false;

    if(!cache.isDownloaded(fromUri))
    {
      // already deleted, return
      
      return false;
    }
    
    final String path = cache.getPath(fromUri);
    if(path != null && path.length() > 0)
    {
      final File file = new File(path);
      if(file.exists())
      {
        // On success the entry stays in the cache but is marked unsaved and READY, so a later
        // downloadFile fetches it again.
        DeleteFileTask task = new DeleteFileTask(
          new DeleteFileTask.DeleteFileCallback()
          {
            @Override
            public final void onDeleteFinished(boolean success)
            {
              if(success)
              {
                cache.setSaved(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev245803.app667319.extra.TO_PATH", path);
                sendBroadcast(intent);
              } else
              {
                // The failure message includes the path that could not be deleted.
                final String error = getString(R.string.unable_to_delete_file, path);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE", error);
                intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
                sendBroadcast(intent);
              }
            }
          }
        );
        // The task receives the path as its argument, so the file is deleted off the calling path
        // and the callback above reports the result.
        task.execute(path);

      } else // file does not exist 
      {
        cache.setSaved(fromUri, false);
        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
      }
      
    }
    
    return true;
  }
  
  /**
   * Sends the whole map, cast to AudioCacheMap, to the saver service. A repeat for the name
   * already being saved is ignored, but a different name replaces savingFile. Example:
   * saveCache("a") twice starts one save; then saveCache("b") sets savingFile to "b", and a later
   * SAVED for "a" is ignored by the receiver.
   */
  final void saveCache(final String filename)
  {
    if( filename != null && 
        filename.length() > 0 && 
        cache != null && !filename.equals(savingFile))
    {
      final Intent i = new Intent(this, AudioCacheSaver.class);
      i.putExtra("com.mivorio.dev245803.app667319.extra.AUDIO_CACHE", (AudioCacheMap)cache);
      i.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", filename);

      saving = true;
      savingFile = filename;
            
      startService(i);
    }
  }
  
  /**
   * Starts the loader for the file, following the same duplicate rule as saveCache with
   * loadingFile.
   */
  final void loadCache(final String filename)
  {
    if( filename != null &&
        filename.length() > 0 &&
        cache != null && !filename.equals(loadingFile))
    {
      final Intent i = new Intent(this, AudioCacheLoader.class);
      i.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", filename);

      loading = true;
      loadingFile = filename;
            
      startService(i);
      
      // The switch to this file is now under way, so the pending marker is cleared.
      if(filename.equals(pendingFile))
        pendingFile = "";
    }
  }
  
  ////////////////////////////////////////////////
  // Switch to a different cache file
  ////////////////////////////////////////////////


  public final void switchCacheFile(final String filename)
  {
    // save current cache
    // load new cache
    
    if(filename.length() > 0)
    {
      // If nothing has been loaded yet, the file is loaded straight away; if a different file is
      // loaded, it is saved first and the saver receiver loads pendingFile on SAVED, CANCELLED or
      // ERROR; if it is the same file, any pending switch is dropped. Example: loadedFile "a.dat"
      // and a switch to "b.dat" set pending to "b.dat" and save "a.dat", and SAVED for "a.dat"
      // then calls loadCache("b.dat").
      if(loadedFile == null || loadedFile.length() == 0)
      {
        // no cached file loaded so just load new one
        
        loadCache(filename);
      } else if(!filename.equals(loadedFile))
      {
        // need to save and then load when save is complete
        
        pendingFile = filename;
        // loadedFile is not changed here; it changes only when the loader reports LOADED.
        saveCache(loadedFile);
        
      } else
        pendingFile = "";
    }
  }
  
  /**
   * Only a DOWNLOADING entry sends CANCEL to the downloader, and other statuses have no effect.
   * The entry's status changes later, when the downloader broadcasts CANCELLED.
   */
  public final void cancelDownload(final String fromUri)
  {
    if(cache == null)
      return;
    
    if(fromUri == null || fromUri.length() == 0)
      return;
    
    final CacheItem.CacheStatus status = cache.getStatus(fromUri);
    
    if(status == CacheItem.CacheStatus.QUEUED)
    {
      // queued downloads are not cancelled here
      
    } else if(status == CacheItem.CacheStatus.DOWNLOADING)
    {

      final Intent intent = new Intent(
              "com.mivorio.dev245803.app667319.FileDownloader.action.CANCEL", null, getApplicationContext(),
              FileDownloader.class);
      intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", fromUri);
      startService(intent);
    }
  }
  
  /**
   * Applies loader results only when their filename equals loadingFile, then clears the load state
   * so the same file can be loaded again.
   */
  public class AudioCacheLoaderReceiver extends
          BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        final String filename = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
        if(filename != null && filename.equals(loadingFile))
        {
          // The parcelled map from the loader replaces the current one entirely, so in-memory
          // entries not in that file are no longer reachable through the service.
          loadedFile = filename;
          cache = (AudioCacheMap) intent
                  .getParcelableExtra("com.mivorio.dev245803.app667319.extra.AUDIO_CACHE");

          // clear pending switch if it matches what we just loaded now
          if(filename.equals(pendingFile))
            pendingFile = "";
          
          // set listener to service's listener 
          cache.setListener(new CacheListener()
          {

            @Override
            public final void onStatusChanged(final String fileUri, final CacheItem.CacheStatus status)
            {
              broadcastStatusChange(fileUri, status);
              if(listener != null)
                listener.onStatusChanged(fileUri, status);
            }

          });
          
          // LOADED is sent only after the new map and its bridge listener are in place, so clients
          // that query the service in response see the loaded data.
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", filename);
          sendBroadcast(i);
          
          loading = false;
          loadingFile = "";          
        }
      } else if("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        final String filename = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
        if(filename != null && filename.equals(loadingFile))
        {
          // A cancelled load leaves the current map and loadedFile unchanged.
          broadcastCancelled(filename);
          loading = false;
          loadingFile = "";          
        }
      } else if("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        final String filename = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
        if(filename != null && filename.equals(loadingFile))
        {
          // A failed load also keeps the existing map; listeners get the generic cache error.
          broadcastError();
          loading = false;
          loadingFile = "";          
        }
      }
    }

  }


  /**
   * On any outcome for the current savingFile it clears the save state and starts a pending
   * switch, so a switch goes ahead even when the save failed or was cancelled.
   */
  public class AudioCacheSaverReceiver extends
          BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if("com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        final String filename = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
        if(filename != null && filename.equals(savingFile))
        {
          final Intent i = new Intent();
          i.setAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", filename);
          sendBroadcast(i);
          
          // savingFile is cleared before the pending load so the save of the old file no longer
          // counts as in flight.
          saving = false;
          savingFile = "";
          
          // handle pending switch if any
          if(pendingFile != null && pendingFile.length() > 0)
          {
            loadCache(pendingFile);
            // Cleared here as well because loadCache clears pendingFile only when it actually
            // starts a load, not when the name equals loadingFile.
            pendingFile = "";
          }
        }
      } else if("com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        final String filename = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
        if(filename != null && filename.equals(savingFile))
        {
          broadcastCancelled(filename);
          saving = false;
          savingFile = "";          
        
          // handle pending switch if any
          if(pendingFile != null && pendingFile.length() > 0)
          {
            // A cancelled save still proceeds to the pending load, so unsaved changes in the
            // current map are dropped when the new map arrives.
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if("com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        final String filename = intent
                .getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
        if(filename != null && filename.equals(savingFile))
        {
          broadcastError();
          saving = false;
          savingFile = "";          
        
          // handle pending switch if any
          if(pendingFile != null && pendingFile.length() > 0)
          {
            // After a save error the pending load still starts, replacing the map that failed to
            // save.
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }

  }
  
  
}
