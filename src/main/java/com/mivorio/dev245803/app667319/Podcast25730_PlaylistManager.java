/*
 * Runs playlist loading, expansion and saving as queued background jobs in an IntentService,
 * selected by the intent action, and reports each outcome as a broadcast. Every step writes its
 * PlaylistStatus both to a field and to shared preferences under STATUS, so the static getStatus
 * and is... helpers can answer from any context without a running instance. The static
 * currentPlaylist links the jobs: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it, so EXPAND and SAVE fail with an error broadcast until a playlist has been set. A CANCEL
 * intent is acted on in onStartCommand instead of waiting in the job queue.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25730_PlaylistManager extends IntentService {
   /**
    * Set on the thread that calls onStartCommand and read by the worker thread in onHandleIntent,
    * hence volatile; once true it is not reset for the rest of this instance's life.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
    * broadcast send its name.
    */
   private volatile PlaylistStatus status;
   /**
    * Holds the load or save in progress so that onStartCommand and onDestroy can mark it cancelled
    * from another thread.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Static, so it outlives a single service instance: a playlist loaded by one instance can be
    * expanded or saved by a later one.
    */
   private static Playlist currentPlaylist;

   public Podcast25730_PlaylistManager() {
      super("Podcast25730_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null on cancellation, on failure, when the file is too old, or when an exception is
    * caught; only a successful read sets FRESH. Cancellation and hasFailed return without a new
    * status, so LOADING set by the caller remains.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistFile = new Playlist.PlaylistFile();
      if(this.playlistFile != null) {
         try {
            // Taken before the load so the age check measures against the moment the request
            // began, not the end of a slow load.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if(this.playlistFile.isCancelled()) {
               return playlist;
            }

            if(this.playlistFile.hasFailed()) {
               return playlist;
            }

            long age = now - this.playlistFile.lastModified();
            // A maxAgeMillis of zero or less turns the check off. A negative age, meaning a
            // modification time later than now, also counts as stale. Example with the default
            // 86,400,000: an age of 90,000,000 gives STALE and null.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.playlistFile.read(this);
            this.setStatus(PlaylistStatus.FRESH);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the last status written by setStatus, defaulting to UNKNOWN when nothing has been
    * stored; valueOf needs the stored string to be an enum constant name, as setStatus writes.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager", 0);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, null or empty file name, or IOException all end at ERROR_SAVING with an
    * error broadcast carrying the file name; only a completed save returns early with SAVED and a
    * PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(playlist);
         if(this.playlistFile == null) {
            return;
         }

         try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so the stored status is in place before any broadcast that
    * follows, and a receiver calling getStatus sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }

      }
   }

   /**
    * Must be called after setStatus, because the STATUS extra is taken from the status field at
    * send time; the file name and playlist id extras are added only when not null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(broadcast);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True only for LOADING or EXPANDING as last stored; both helpers here read the persisted
    * value, so they reflect whatever status was last written.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A file operation is not marked cancelled while SAVING, so an in-progress save is not cut
      // short when the service is destroyed; loads and expansions are cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
         this.playlistFile.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         if("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written first so isLoadingOrExpanding reports true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
            // The default of 86,400,000 milliseconds is 24 × 60 × 60 × 1000, one day.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked after the load, through the service flag and both
               // workers, so a CANCEL that arrives mid-load ends at CANCELLED_LOADING instead of a
               // loaded broadcast.
               if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if(loaded != null && loaded != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // The shared playlist is replaced only on success, so a failed load keeps the
                     // previous one available for EXPAND and SAVE.
                     currentPlaylist = loaded;
                     broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(broadcast);
                     return;
                  }

                  broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                  // ERROR_LOADING, or still LOADING when the file reported failure.
                  broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(broadcast);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            // Reached only for a null or empty file name; the file name extra is then null or
            // empty, and for null broadcastError leaves it out.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
         } else {
            Playlist source;
            if("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               source = currentPlaylist;
               if(source == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
                  return;
               }

               // Captured before expansion so later error broadcasts can name the source playlist
               // even though currentPlaylist may change.
               String playlistId = source.id;
               // The four extras name string-array resources read in parallel by the expander;
               // each defaults to 0 when absent.
               int filesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  expanded = null;
                  if(resources != null) {
                     // A new expander is made per request, copying id and title from the source
                     // and, below, the other metadata, so the expanded playlist keeps the source's
                     // descriptive fields.
                     this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                     expanded = null;
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = source.author;
                        this.playlistExpander.link = source.link;
                        this.playlistExpander.description = source.description;
                        this.playlistExpander.imageUrl = source.imageUrl;
                        this.playlistExpander.expand(files, titles, descriptions, trackTypes);
                        expanded = this.playlistExpander.build();
                     }
                  }
               } else {
                  expanded = null;
               }

               String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null file name passes this test too, so the flag is still read; savePlaylist
               // then rejects the null name with ERROR_SAVING.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               // Checked after expansion so a CANCEL that arrived while expanding reports
               // CANCELLED_EXPANDING instead of publishing the result.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expanded != null) {
                     Intent expandedBroadcast = new Intent();
                     expandedBroadcast.setAction("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                     // The expanded playlist replaces the shared one before the broadcast is sent,
                     // so receivers that read getCurrentPlaylist see the new version.
                     currentPlaylist = expanded;
                     expandedBroadcast.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(expandedBroadcast);
                  }

                  if(saveAfterExpanding) {
                     // Saving runs on the same worker thread right after expansion, moving the
                     // status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
            } else {
               if("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.SAVE".equals(action)) {
                  this.setStatus(PlaylistStatus.SAVING);
                  source = currentPlaylist;
                  // The action variable is reused to hold the file name; a missing or empty name
                  // makes savePlaylist report ERROR_SAVING.
                  action = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME");
                  this.savePlaylist(source, action);
                  return;
               }

               if("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.CANCEL".equals(action)) {
                  // Cancellation is handled in onStartCommand.
                  ;
               }
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.CANCEL".equals(action)) {
            // Marks the running file operation and expander cancelled so their own checks can stop
            // them, then stopSelf ends the service, which also leads to onDestroy.
            this.cancelled = true;
            if(this.playlistFile != null) {
               this.playlistFile.state = Playlist.PlaylistFile.PlaylistStoreState.CANCELLED;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            this.stopSelf();
         }
      }

      // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it comes
      // up.
      return super.onStartCommand(intent, flags, startId);
   }
}
