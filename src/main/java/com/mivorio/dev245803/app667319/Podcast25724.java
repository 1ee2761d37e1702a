/*
 * Shows one podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService, keeping both in step with the
 * list. The playlist is either built directly from four resource arrays in onCreate or loaded or
 * expanded by the Podcast25724_PlaylistManager service, which replies with broadcasts; the
 * playlist itself passes between them through that manager's static cached playlist, not through
 * intents. onStart binds both services and registers four receivers, and onStop saves, cancels the
 * background cache sync, unbinds and unregisters, so their lifetimes match the visible period.
 * CacheSynchTask checks cache entries against files on disk and the player's current track off the
 * UI thread. Context and options menus route to play, pause, stop, rewind, download, delete, share
 * and ringtone assignment, and ringtone assignment carries a pending request across the
 * asynchronous write-settings and storage permission steps.
 */
package com.mivorio.dev245803.app667319;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast25724 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    /**
     * Scroll offset of the track-info dialog's scroll view: reset to 0 whenever new info is shown,
     * captured in onSaveInstanceState while that dialog is up, restored in onCreate, and applied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Title text for the track-info dialog; onPrepareDialog shows the track_has_no_title string
     * instead when this is null or empty.
     */
    String trackInfoTitle;

    /**
     * Album, artist and year are filled only from tags read for non-live tracks; showTrackInfo
     * sets all three to empty, and onPrepareDialog hides a section's heading, line and text views
     * whenever its string is null or empty.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status text built by showTrackInfo from a StreamInfo result; it is empty
     * for tracks whose info came from tags, which hides the section.
     */
    String trackInfoShoutcast;

    /**
     * Copied from the item's description whenever the dialog content is rebuilt, so it shows even
     * when no tags or stream info could be read.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to start
     * the fetch, cleared when a result arrives or the progress dialog is cancelled, and saved as a
     * parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info task for the progress dialog; it is cancelled when that dialog is cancelled or
     * the activity is destroyed, and cleared once results arrive.
     */
    Cancelable pendingTrackTask;

    /**
     * Uri of the last live stream whose status page could not be read; volatile so a write from a
     * task callback is seen by other threads, and persisted under the "LastBad7Html" key so the
     * skip survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingConfiguration;

    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts; such a
     * playlist comes from the manager service, is saved in onStop and reloaded in onRestart, while
     * a false value means it is built directly from the arrays.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback of track 0 at the next refreshAdapter or audio-service connection that
     * finds the needed objects; both places clear it once they act, and onCreate starts it at
     * false.
     */
    private boolean refreshPending;

    /**
     * -1 until onCreate resolves it through AnalyticsHelper.getThemeColor; later passed to
     * AnalyticsHelper.getAppName to name the app in share text.
     */
    int themeIndex = -1;

    /**
     * Static, so it applies to every instance; while false the context menu offers no download
     * entries, though streaming and cancel entries still appear.
     */
    private static boolean downloadOptionsEnabled = false;

    /**
     * Shared helper that decides whether the parent screen is reachable for the "material" style.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();

    /**
     * Seek bar fed with the playback position; it is nulled in onStop, so the receiver and the
     * polling runnable check it before use.
     */
    private SeekBar progressBar;

    /**
     * Looked up lazily by id in showStatusText; playItem and onStop null it so the next use finds
     * the view again.
     */
    private TextView trackTitleView;

    /**
     * Current-time label, looked up lazily by id the first time a position arrives.
     */
    private TextView currentTimeView;

    /**
     * One Toast reused for repeat-mode messages, so quick repeated taps replace the text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;

    private int unsetPosition = -536870913;

    private int unsetDuration = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; together with
     * serviceStarting it stops startAudioService from binding twice.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as a bind to the audio service is requested and reset only in onStop, so a bind
     * already in flight is not repeated before the connection arrives.
     */
    private boolean serviceStarting = false;

    /**
     * Mirrors serviceBound for the cache service; onStop unbinds only when this is true.
     */
    private boolean cacheServiceBound;

    /**
     * Set when the cache bind is requested and reset in onStop, so repeated onStart calls do not
     * bind again while a connection is pending.
     */
    private boolean cacheServiceBinding;

    /**
     * Most recent cache sync task; each trigger replaces this reference with a new task, and
     * onStop cancels whichever one it holds.
     */
    private CacheSynchTask cacheSynchTask;

    /**
     * These three flags gate the ringtone, notification and alarm context actions; while false
     * those menu groups do nothing when selected.
     */
    private boolean ringtonePermitted = false;

    private boolean notificationPermitted = false;

    private boolean alarmPermitted = false;

    /**
     * Gates the share entry of the per-episode context menu and its handler.
     */
    private boolean shareEnabled = false;

    /**
     * When false the share item is removed from the options menu; when true it is forced to always
     * show with an icon.
     */
    private boolean shareMenuVisible = false;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and it is saved and restored across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Request code waiting for a permission answer, one of the ringtone, notification or alarm
     * codes; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the track index for the pending request; -1 means nothing is pending, and
     * onActivityResult resumes only when both pending fields are set.
     */
    private int pendingRequestType = -1;

    /**
     * Visibility phase flipped on every blinker run.
     */
    private boolean blinkPhase = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI thread
     * even when the poster is a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Last toolbar swatch colour delivered that was not -1.
     */
    private int toolbarColor;

    /**
     * Last status or error text shown in the title view; saved and restored so a recreated
     * activity shows it again.
     */
    private String statusText;

    /**
     * Display rotation captured in onCreate; -1 until then or if no display is returned.
     */
    private int screenRotation = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; when the audio service already holds the same playlist, this field
     * is switched to the service's instance so both see the same current index and state.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSnapshot cachedAdapterData;

    /**
     * Service instance taken from the binder in onServiceConnected; null before the first
     * connection and set back to null in onDestroy, but kept after a disconnect.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Default play mode read from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Refresh menu item whose action view is swapped for a spinner; null while the menu has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show it once the menu is built.
     */
    private boolean progressPending;

    /**
     * Applies the manager's replies: a loaded or expanded playlist replaces the field, is synced
     * with the audio service and shown; an unloaded result triggers an expansion; and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean restoreAudioService;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playOrder;
            Playlist cachedPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it captures whether the service holds
                // no playlist or the one this activity showed before the new playlist arrived.
                restoreAudioService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF while playback order is carried over; getPlayOrder
                // still sees the old playlist here because the assignment comes after.
                repeatMode = Playlist.RepeatMode.OFF;
                playOrder = getPlayOrder();
                // The loaded playlist is handed over through the manager's static cache, not in
                // the broadcast; a null cache leaves the activity unchanged.
                cachedPlaylist = Podcast25724_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null)
                {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    // Syncing before the adapter refresh lets the new playlist take the service's
                    // current track and state, so the list shows the right row as playing.
                    syncWithAudioService(playlist);
                    refreshAdapter();
                    // Writes the loaded playlist back through the manager, which also puts it in
                    // the static cache again.
                    savePlaylist();
                    if (restoreAudioService)
                    {
                        // The service adopts the new playlist only when it was idle or already on
                        // this playlist, so playback of another playlist is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so items that depend on the playlist, such as go
                    // to current track, are reevaluated.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With nothing loaded, the playlist is rebuilt from the resource arrays;
                // expandPlaylist also shows the refresh spinner, which the expanded and error
                // branches hide.
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded branch, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                restoreAudioService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                playOrder = getPlayOrder();
                cachedPlaylist = Podcast25724_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null)
                {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    syncWithAudioService(playlist);
                    refreshAdapter();
                    if (restoreAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the cache holds no playlist, so a failed
                // handover does not leave it spinning.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum constant name; valueOf throws
                // IllegalArgumentException on a name PlaylistStatus does not define.
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the list and the transport views from player broadcasts, ignoring all of them unless
     * the service is playing this activity's playlist, so another playlist's progress never
     * reaches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row, since the playing marker may move between
                    // rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        // A missing position extra reads as 0; the same value drives both the seek
                        // bar and the formatted time text.
                        int currentPos = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(currentPos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            String formattedTime = TimeFormatter.formatTime(currentPos);
                            currentTimeView.setText(formattedTime);
                        }
                    }
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
                {
                    // Errors go to the track title view through showStatusText, which also stores
                    // them for restoration.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                    {
                        showStatusText(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws rows on status changes, starts playback of a
     * finished download when asked, reports deletions and errors, and resyncs when this activity's
     * cache file is loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Both a finished download and one already in the cache carry the source uri;
                // playback starts only if that uri is in this playlist and AUTOPLAY is true.
                // Example: a download of the uri at index 3 with AUTOPLAY true sends PLAY with
                // TRACK_INDEX 3.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    int indexToPlay = -1;
                    if (playlist != null)
                    {
                        indexToPlay = playlist.indexOfUri(fileUri);
                    }
                    if (indexToPlay != -1)
                    {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            if (audioService != null)
                            {
                                // The service gets this playlist before the PLAY command so the
                                // index refers to it; if the service is not bound yet, the
                                // connection handler hands the playlist over instead.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25724.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", indexToPlay);
                            playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                            // The command is delivered first, then startAudioService binds if no
                            // bind is already bound or pending.
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the removed uri belongs to this playlist.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        int indexDeleted = playlist.indexOfUri(fileUri);
                        if (indexDeleted != -1)
                        {
                            CharSequence message = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only a load of this activity's own cache file starts a resync; loads of other
                // cache files are ignored.
                String cacheName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                if ((cacheName != null) && cacheName.equals("Podcast25724_cache.dat"))
                {
                    // An AsyncTask instance can execute only once, so every resync creates a new
                    // task.
                    cacheSynchTask = new CacheSynchTask();
                    if (cacheSynchTask != null)
                    {
                        cacheSynchTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
            {
                // Empty or missing messages produce no toast.
                String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                if ((errorMsg != null) && (errorMsg.length() > 0))
                {
                    Toast.makeText(Podcast25724.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and, when the audio service is
     * bound, with its current track, off the UI thread; returns true when any entry changed so the
     * list is redrawn.
     */
    final class CacheSynchTask extends AsyncTask<Void, Void, Boolean>
    {
        protected Boolean doInBackground(Void... nothing)
        {
            boolean anyChanges = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                // Storage availability decides whether saved entries can still be valid at all.
                boolean cacheIsPresent = StorageUtils.isStorageAvailable();
                boolean downloadingEnabled = StorageUtils.isStorageAvailable();
                if (audioService != null)
                {
                    // When another playlist is playing, each track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    String path;
                    AudioItem item;
                    boolean sameItem;
                    CacheItem cacheItem;
                    CacheItem.CacheStatus status;
                    // isCancelled is checked on every iteration so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        item = playlist.getItem(i);
                        if (item != null)
                        {
                            path = item.uri;
                            sameItem = item.isSameItem(currentItem);
                            if (audioCacheService.hasItem(path))
                            {
                                cacheItem = audioCacheService.getItem(path);
                                // A saved entry is marked unsaved when storage is unavailable or
                                // its file is missing at the cache path. Example: saved=true but
                                // the file was removed, so setSaved(path,false) runs and
                                // anyChanges becomes true.
                                if ((cacheItem.saved) && ((!cacheIsPresent) || ((audioCacheService == null) || (path == null) || (path.length() <= 0) || (!new File(audioCacheService.getPath(path)).exists()))))
                                {
                                    audioCacheService.setSaved(path, false);
                                    anyChanges = true;
                                }
                                status = cacheItem.status;
                                // Queued entries are requested again, for remote non-live items
                                // only, with the same flags as the plain download menu entry.
                                if ((downloadingEnabled) && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isRemote() && (!item.type.isLiveStream()))
                                    {
                                        audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                {
                                    // A playing or streaming status is reset to STOPPED for any
                                    // track that is not the service's current track on this
                                    // playlist.
                                    if ((!playingThisPlaylist) || (!sameItem))
                                    {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current track's status is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state its
                            // status stays as set above.
                            if (playingThisPlaylist && sameItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
                                        anyChanges = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
                                        anyChanges = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the saved-file check runs; playback statuses
                    // are left untouched.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (audioCacheService.hasItem(path))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.saved)
                                {
                                    if ((!cacheIsPresent) || ((audioCacheService == null) || (path == null) || (path.length() <= 0) || (!new File(audioCacheService.getPath(path)).exists())))
                                    {
                                        audioCacheService.setSaved(path, false);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                if (audioCacheService == null)
                {
                }
            }
            // False when the playlist or the cache service is missing, so nothing is redrawn.
            return anyChanges;
        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled.
            if ((!isCancelled()) && (updated) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        public CacheSynchTask()
        {
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible, doing nothing before
     * the label has been found.
     */
    private RepeatingTask blinker = new RepeatingTask(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkPhase)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkPhase = !blinkPhase;
                    }
                }
            });

    /**
     * Polls the service for the position and reschedules itself one second later while the service
     * is playing, so the loop stops on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int currentPos = audioService.getPosition();
                    // -1 from getPosition is passed to the bar as is, and the text falls back to
                    // "0:00" instead of a formatted time.
                    if (currentPos != -1)
                    {
                        progressBar.setProgress(currentPos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            String formattedTime = TimeFormatter.formatTime(currentPos);
                            currentTimeView.setText(formattedTime);
                        }
                    }
                    else
                    {
                        progressBar.setProgress(currentPos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the next run to that view; onStop nulls the
                        // field but does not remove the posted callback.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the audio service binding: adopts or installs the playlist, starts a cache resync
     * and plays track 0 if a start was deferred.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's reference; a null result skips the
            // playlist handover but the menu is still rebuilt.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null))
            {
                Playlist sourcePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, gets this playlist; a service
                // already on the same playlist has its instance adopted here and in the adapter; a
                // service on a different playlist keeps it.
                if ((sourcePlaylist == null) || (sourcePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(sourcePlaylist))
                {
                    playlist = sourcePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(sourcePlaylist);
                    }
                }
                // Playback state is now known, so cache statuses are reconciled against it.
                cacheSynchTask = new CacheSynchTask();
                if (cacheSynchTask != null)
                {
                    cacheSynchTask.execute();
                }
                // A start requested before the service was bound is carried out now and the
                // request cleared.
                if (refreshPending)
                {
                    playItem(0);
                    refreshPending = false;
                }
            }
            // The go to current track item depends on the service, so the menu is rebuilt now that
            // it is known.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: points it at this activity's cache file, gives the
     * adapter the cache and starts a resync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Switching to this activity's cache file may later produce a LOADED broadcast, which
            // the cache receiver answers with another resync.
            audioCacheService.switchCacheFile("Podcast25724_cache.dat");
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Caching is turned on for the player only when it is playing this activity's
                    // playlist.
                    audioService.setCacheEnabled(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // The adapter reads download status from the cache to draw each row.
                adapter.setCache(audioCacheService);
            }
            cacheSynchTask = new CacheSynchTask();
            if (cacheSynchTask != null)
            {
                cacheSynchTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // On an unexpected disconnect the adapter's cache is removed so rows stop reading from
            // a dead service.
            cacheServiceBound = false;
            cachedAdapterData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Builds share text as title, then artist, album and short date in parentheses, then the uri,
     * wrapped in the listening_to string. Example: title "Ep", artist "Host", no album, a date
     * gives "Ep (Host, <short date>) <uri>"; with no title only the uri; with no uri either the
     * argument is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
            boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
            boolean hasDate = (item.date != null) && (item.date.length() > 0);
            nowPlaying = item.title;
            // Parentheses are added only when at least one of artist, album or date is present,
            // and commas go only between present parts.
            if (hasArtist || hasAlbum || hasDate)
            {
                nowPlaying += " (";
                if (hasArtist)
                {
                    nowPlaying += item.artist;
                    if (hasAlbum)
                    {
                        nowPlaying += ", " + item.album;
                    }
                    if (hasDate)
                    {
                        // The date string is parsed by DateParser and shown as a date with an
                        // abbreviated month.
                        Date date = DateParser.parse(item.date);
                        String shortDate = DateUtils.formatDateTime(Podcast25724.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        nowPlaying += ", " + shortDate;
                    }
                }
                else if (hasAlbum)
                {
                    nowPlaying += item.album;
                    if (hasDate)
                    {
                        Date date = DateParser.parse(item.date);
                        String shortDate = DateUtils.formatDateTime(Podcast25724.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        nowPlaying += ", " + shortDate;
                    }
                }
                else if (hasDate)
                {
                    Date date = DateParser.parse(item.date);
                    String shortDate = DateUtils.formatDateTime(Podcast25724.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    nowPlaying += shortDate;
                }
                nowPlaying += ")";
            }
            // The title is non-empty in this branch, so a space always separates the text from the
            // uri.
            if (nowPlaying.length() > 0)
            {
                nowPlaying += " ";
            }
            nowPlaying += item.uri;
        }
        else
        {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            {
                nowPlaying = item.uri;
            }
        }
        String allList = getString(R.string.listening_to, nowPlaying);
        return allList;
    }

    /**
     * API 23 and later requires the user to grant Settings.System write access; earlier versions
     * report true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(Podcast25724.this);
        }
        return result;
    }

    /**
     * Stores the request code and track index first so the permission callbacks can resume the
     * same request; with storage permission already granted it sets the sound at once, mapping
     * codes 1, 2, 3 to RingtoneManager types 1, 2, 4 (ringtone, notification, alarm).
     */
    private void checkStoragePermissionAndDownload(int downloadType, int trackIndex)
    {
        pendingRequestCode = downloadType;
        pendingRequestType = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(Podcast25724.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a confirm dialog comes first; OK requests
            // the permission with the pending code, and Cancel or dismissal clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast25724.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast25724.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else
            {
                // The request code equals the download type, so onRequestPermissionsResult can
                // switch on it to pick the sound type.
                ActivityCompat.requestPermissions(Podcast25724.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, downloadType);
            }
        }
        else
        {
            switch (downloadType)
            {
                case RINGTONE_REQUEST_CODE:
                    startSetRingtone(trackIndex, 1);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    startSetRingtone(trackIndex, 2);
                    break;
                case ALARM_REQUEST_CODE:
                    startSetRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * One listener serves both buttons; its which argument tells OK from Cancel, and dismissal
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the given maximum age in
     * milliseconds; the answer comes back as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long focusTimeMillisecs)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.LOAD", null, Podcast25724.this,
                Podcast25724_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25724_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", focusTimeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Fills the track-info fields from the item and optional stream info and shows the info
     * dialog; the work is posted to the handler so the dialog calls run on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        // Clearing the pending fields first means a later recreation will not restart a fetch that
        // has already finished.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            String endl = System.getProperty("line.separator");
                            // Stream info counts only when present and not the empty placeholder;
                            // then a non-empty song title is appended after a blank line below the
                            // item title.
                            if ((result != null) && (result != StreamInfo.empty()))
                            {
                                if (result.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = item.title + endl + endl + result.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }
                                // A non-zero server status reads as online; listener counts, peak,
                                // maximum and bitrate follow on separate lines.
                                trackInfoShoutcast = (result.serverStatus != 0 ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + endl
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + endl
                                        + getString(R.string.metadata_max_listeners, result.maxListeners) + endl
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream results carry no tags, so artist, album and year are cleared
                            // and their sections hide.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A new info view starts at the top; only a restored dialog keeps the
                            // saved offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * True for a non-null uri that differs from the last one recorded as unreadable. Example:
     * lastBadHtml "x" and html "x" gives false, html "y" gives true.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Keeps the text in statusText even when the view is not found, so onCreate can show it after
     * recreation.
     */
    private void showStatusText(final String message)
    {
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Applies the mode to the service and playlist, stores its name under REPEAT_MODE in the
     * shared preferences file and shows the message if one is given; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences soundBoardPrefs = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", Context.MODE_PRIVATE);
        if (soundBoardPrefs != null)
        {
            SharedPreferences.Editor editor = soundBoardPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            if ((message != null) && (message.length() > 0))
            {
                // The toast is created once with empty text and reused, so each message replaces
                // the last one on screen.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package after a confirm dialog;
     * onActivityResult resumes the stored request if access was granted, and Cancel or dismissal
     * clears it.
     */
    private void requestWriteSettingsPermission(final int downloadType, final int trackIndex)
    {
        pendingRequestCode = downloadType;
        pendingRequestType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Makes the index current, hands this playlist to the service and sends a PLAY command,
     * seeking to the cached progress when it is zero or more; nothing is sent when the adapter has
     * no item there or the service is not bound.
     */
    private void playItem(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast25724.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // Negative progress means none is stored, so no seek extra is added and the
                // service uses its own default.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                {
                    playIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Forces the next status update to find the title view again.
            trackTitleView = null;
            // When not yet bound, the play intent also serves as the bind intent.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets an episode as ringtone, notification or alarm sound through SetRingtoneService; it
     * needs mounted external storage and a valid non-live track, and a plain ringtone is refused
     * on devices whose phone type is NONE. Each failure shows a toast instead.
     */
    private void startSetRingtone(int index, int type)
    {
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (storageAvailable)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        boolean isPhone = true;

                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if ((telManager != null) && (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
                        {
                            isPhone = false;
                        }

                        if ((!isPhone) && (type == 1))
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            Intent intent = new Intent(Podcast25724.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String typeName = getTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps RingtoneManager types 1, 2, 4 to display labels; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result to
     * JSON, and shows the refresh spinner until the expanded or error broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast25724_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast25724.this);
        expander.path = "Podcast25724/podcast_playlist_667319_245803_25724";
        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.playbackOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25724_Episode";
        // The playlist is built from the expander's settings alone, without addTracks, and placed
        // in the static cache before the intent is sent.
        Playlist expandedPlaylist = expander.build();
        Podcast25724_PlaylistManager.setCachedPlaylist(expandedPlaylist);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25724_track_files);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25724_track_titles);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25724_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25724_track_types);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25724_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    // Hands the new playlist to the audio service, keeping the current track if it is the same playlist
    private void syncWithAudioService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.init();
                // If the service's playlist does not match this activity's playlist, the new one
                // is handed over only when isSamePlaylist accepts it. Otherwise the service keeps its
                // own playlist and the method returns without changing anything.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own current index is reused when it still points at its
                    // current item; otherwise the current item is looked up in the new playlist by
                    // identity, then by uri. Example: service on uri X, new playlist has X at
                    // index 5, so the index becomes 5.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist inherits the player's state so the list marks the right row as
                // playing or paused.
                newPlaylist.state = audioService.getState();
            }
            // With no playlist in the service, the new one is installed directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on the first call, otherwise gives it the current playlist and cache,
     * then scrolls to the saved row and starts track 0 if a start is pending and the player is
     * free.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast25724);

                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            // The saved row comes from savePreferences; 0 is used when none was stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int currentIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending start plays track 0 only when the player is stopped or paused on
                // another playlist, so this playlist's own paused track is not restarted; the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playItem(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Playback order comes from the playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlayOrder()
    {
        Playlist.PlaybackOrder order = null;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaybackOrder();
            }
            else
            {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current track index, all in this activity's private preferences.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        String state = playlist.state.name();
                        ed.putString(CFG_PREF_PLAYER_STATE, state);
                        int playIndex = playlist.getCurrentIndex();
                        ed.putInt(CFG_PREF_CURRENT_TRACK_INDEX, playIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean thisPlaylist = false;
        if ((audioService != null) && (playlist != null))
        {
            thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return thisPlaylist;
    }

    /**
     * Swaps the refresh item for an indeterminate spinner, or records the request in
     * progressPending when the menu has no refresh item yet.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears any pending spinner request even when the menu item is missing.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The playlist goes into the static cache before the SAVE command, so the manager can read it
     * from there.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.action.SAVE", null, Podcast25724.this,
                Podcast25724_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25724_playlist.json");
        Podcast25724_PlaylistManager.setCachedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Binds to the audio service with START unless a bind is already bound or pending; PLAYER_TYPE
     * 2 is the same value this activity sets everywhere.
     */
    private void startAudioService()
    {
        if ((!serviceBound) && (!serviceStarting))
        {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, Podcast25724.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE); // will start/spawn service, and tie life cycle to us
        }
    }

    /**
     * Opens the episode detail screen after an interstitial ad; the playlist is shared through the
     * static cache, and negative indexes are ignored.
     */
    @Override
    public void onItemClick(int episodeIndex)
    {
        if (episodeIndex >= 0)
        {
            Intent intent;

            intent = new Intent(Podcast25724.this, com.mivorio.dev245803.app667319.Podcast25724_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", episodeIndex);
            Podcast25724_PlaylistManager.setCachedPlaylist(playlist);

            AdManager.showInterstitial(Podcast25724.this, new AdLaunchCallback(Podcast25724.this, intent));
        }
    }

    /**
     * Fills the episode context menu from the item's cache and playback state; apart from share,
     * nothing is added while the cache service is unbound.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int episodeIndex)
    {
        if ((playlist != null) && (playlist.isValidIndex(episodeIndex)))
        {
            AudioItem item = playlist.getItem(episodeIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                // Remote items not yet downloaded get download, cancel and stream entries; local
                // or downloaded items get play, pause, stop, rewind and delete entries below.
                if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.isDownloaded(item.uri)))
                {
                    if (downloadOptionsEnabled)
                    {
                        boolean canDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                            // Downloading is offered only when the item is not queued,
                            // downloading, downloaded or playing. Example: a STOPPED item gets
                            // download, and also download-and-play unless it is STREAMING.
                            canDownload = (status != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(CONTEXT_GROUP_DOWNLOAD, episodeIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_GROUP_DOWNLOAD_RAW, episodeIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean inFlight = (audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (inFlight)
                    {
                        menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, episodeIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        canStream = (status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canStream)
                    {
                        menu.add(CONTEXT_GROUP_STREAM, episodeIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Means this episode is the current track of the service's playlist, not that
                    // audio is actually playing.
                    boolean isPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
                    if (isPlaying && audioService.isPlaying())
                    {
                        menu.add(CONTEXT_GROUP_PAUSE, episodeIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXT_GROUP_STOP, episodeIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && audioService.getPosition() > 0)
                        {
                            menu.add(CONTEXT_GROUP_REWIND, episodeIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(CONTEXT_GROUP_REWIND, episodeIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
                    // Uses the playlist's copy of the player state, kept in step by
                    // syncWithAudioService or by adopting the service's playlist.
                    AudioService.PlaybackState playState = playlist.state;
                    if ((!isPlaying) || (playState != AudioService.PlaybackState.Playing))
                    {
                        menu.add(CONTEXT_GROUP_PLAY, episodeIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isPlaying)
                    {
                        if ((playState == AudioService.PlaybackState.Playing) || (playState == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(CONTEXT_GROUP_PAUSE, episodeIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(CONTEXT_GROUP_STOP, episodeIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && audioService.getPosition() > 0)
                        {
                            menu.add(CONTEXT_GROUP_REWIND, episodeIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(CONTEXT_GROUP_REWIND, episodeIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if ((item != null) && (audioCacheService.isDownloaded(item.uri)))
                    {
                        menu.add(CONTEXT_GROUP_DELETE, episodeIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE, episodeIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a context entry whose item id is the episode index and whose group id is the action;
     * entries with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int episodeIndex = item.getItemId();
        if (episodeIndex != -1)
        {
            result = true;
            switch (item.getGroupId())
            {
                // Setting a sound needs write-settings access first, then storage permission, then
                // the actual call.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtonePermitted)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndDownload(RINGTONE_REQUEST_CODE, episodeIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, episodeIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationPermitted)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndDownload(NOTIFICATION_REQUEST_CODE, episodeIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, episodeIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmPermitted)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndDownload(ALARM_REQUEST_CODE, episodeIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, episodeIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(episodeIndex);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // The progress dialog is shown first; onPrepareDialog for that dialog
                            // starts the fetch for this pending item.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY:
                    playItem(episodeIndex);
                    break;
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            // Pause and stop act only when this episode is the service's current
                            // track, so a stray entry cannot affect another playlist.
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
                            if (isCurrent)
                            {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                Intent playIntent = new Intent(audioService.getPauseAction(), null, Podcast25724.this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
                            if (isCurrent)
                            {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                Intent playIntent = new Intent(audioService.getStopAction(), null, Podcast25724.this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_REWIND:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            // Rewinding the current track seeks the player to 0 and clears cached
                            // progress; for any other track only the cached progress is cleared.
                            boolean currtent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
                            boolean changed = false;
                            if (currtent)
                            {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                changed = true;
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(episodeIndex), 0);
                                }
                            }
                            else
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(episodeIndex), 0);
                                    changed = true;
                                }
                            }
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(episodeIndex);
                            if (selectedItem != null)
                            {
                                // The share text from buildNowPlayingText is replaced by the app
                                // name text only if it is empty.
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The download-and-play entry differs from plain download only in the last
                // downloadFile argument and the AUTOPLAY extra, which the cache receiver reads to
                // start playback when the file arrives.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(episodeIndex);
                        if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selectedItem.uri, false, true);
                            }
                            else
                            {
                                // With no cache service bound, the request goes to the service by
                                // intent, which starts it.
                                Intent fetchIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                fetchIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", selectedItem.uri);
                                fetchIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                                startService(fetchIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD_RAW:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(episodeIndex);
                        if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selectedItem.uri, false, false);
                            }
                            else
                            {
                                Intent fetchIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                fetchIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", selectedItem.uri);
                                fetchIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                                startService(fetchIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(episodeIndex);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Streaming uses the same path as play; playItem passes any cached progress as the
                // seek point.
                case CONTEXT_GROUP_STREAM:
                    playItem(episodeIndex);
                    break;
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(episodeIndex);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletion reaches the service directly when bound or by intent
                                // otherwise; the DELETED broadcast then reports it.
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isParentReachable(this, "material");
    }

    /**
     * Gets a string identifying the type of the activity for analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Returns whether this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * After the write-settings screen returns, a pending request is resumed through the storage
     * check if access was granted; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    {
                        checkStoragePermissionAndDownload(pendingRequestCode, pendingRequestType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons: play, pause and stop go to the service; previous and next go
     * to the service only when it plays this playlist, otherwise they move this playlist's current
     * index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int buttonId = view.getId();
            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast25724.this, audioService.getClass());
                    // Play starts from the playlist's current index, or 0 with no playlist.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            }
            else if (buttonId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, Podcast25724.this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Podcast25724.this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (buttonId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, Podcast25724.this, audioService.getClass());
                    startService(playIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, Podcast25724.this, audioService.getClass());
                    startService(playIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.NextReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                if (getPlayOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, with a toast; a missing
                // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and status state, then picks the playlist source: a
     * running manager is left alone, an expandable playlist is loaded through the manager, and any
     * other is built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25724_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
        {
            themeIndex = AnalyticsHelper.getThemeColor(Podcast25724.this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog counts as getting track info.
            gettingTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatusText(statusText);
            }
            // The spinner request, refresh item and expandable flag are restored so the menu can
            // be rebuilt to match.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        if (!Podcast25724_PlaylistManager.isLoading(Podcast25724.this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25724_track_types, R.array.Podcast25724_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS); // Retrieve any saved playlist if < 24hrs old
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander musicBuilder = new Playlist.PlaylistExpander(Podcast25724.this);
                musicBuilder.path = "Podcast25724/podcast_playlist_667319_245803_25724";
                Playlist.PlaylistExpander trackBuilder = musicBuilder.addTracks(Podcast25724.this,
                        R.array.Podcast25724_track_files,
                        R.array.Podcast25724_track_titles,
                        R.array.Podcast25724_track_descriptions,
                        R.array.Podcast25724_track_types);
                trackBuilder.sourceType = Playlist.SourceType.MANUAL;
                trackBuilder.playbackOrder = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25724_Episode";
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start computes these; after recreation the restored values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25724_track_types, R.array.Podcast25724_track_files);
            }
            if (Podcast25724_PlaylistManager.isExpanding(Podcast25724.this))
            {
                showRefreshProgress();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation is stored only when a display is returned.
            screenRotation = display.getRotation();
        }
    }

    /**
     * Sets the content view to the right main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the user is navigating away from the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause so the scroll row and player state survive leaving the screen.
        savePreferences();
        retainingConfiguration = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if ((playlistExpandable) && (!Podcast25724_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }
        // The sync task is cancelled before the services it reads are unbound.
        if (cacheSynchTask != null)
        {
            cacheSynchTask.cancel(true);
            cacheSynchTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter drops the cache before the cache service is unbound, so rows do not read
        // from it afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache((CacheSnapshot) null);
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are released and the spinner hidden; onStart binds and registers everything again.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // An info fetch still running is cancelled so its callback does not try to show a dialog
        // for a finished activity.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist the manager's status decides the reload: EXPANDED expands
        // again and SAVED loads the JSON with a one-day age limit.
        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Podcast25724_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers the receivers; each step checks its flag or field, so
        // it does nothing when already done.
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(Podcast25724.this);
        startAudioService();
        // Both flags are checked so a bind already requested is not repeated.
        if ((!cacheServiceBound) && (!cacheServiceBinding))
        {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this, AudioCacheService.class); // start and bind
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * If here, the user has clicked an option from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.preferences:
                Intent prefsIntent = new Intent(Podcast25724.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.share:
                String nowPlaying = "";
                // When the service is active, share text uses its now-playing text unless it
                // equals the no_track string, plus the current uri; otherwise it is built from the
                // playlist's current item.
                if ((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item_1 = audioService.getCurrentItem();
                    if (item_1 != null)
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item_1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // Saves the scroll row before rebuilding so the list can return to it.
                savePreferences();
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Podcast25724.this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            // Opens the detail screen only when the service plays this playlist and a track is
            // current; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    boolean playlistIsAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playlistIsAudioPlaylist && (trackIndex != -1))
                    {
                        Intent intent;

                        intent = new Intent(Podcast25724.this, com.mivorio.dev245803.app667319.Podcast25724_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast25724_PlaylistManager.setCachedPlaylist(playlist);
                        startActivity(intent);
                    }
                    else
                    {
                        String message = getString(R.string.no_current_track);
                        Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(Podcast25724.this, message, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the activity's options menu from a menu resource XML file.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // A visible share item is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem shareDoc = menu.findItem(R.id.share);
            if (shareDoc != null)
            {
                shareDoc.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareDoc != null)
                {
                    shareDoc.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareDoc.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // With no refresh action the item and its reference are removed; otherwise a spinner
        // requested earlier is applied now that the item exists.
        if (!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go to current track is visible only when the service plays this playlist and a current index
     * is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean playlistIsAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playlistIsAudioPlaylist && (index != -1))
                {
                    item.setVisible(true);
                }
                else
                {
                    item.setVisible(false);
                }
            }
            else
            {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int menuItemStyle)
    {
        // -1 is treated as no colour and leaves the last one in place.
        if (backgroundColour != -1)
        {
            toolbarColor = backgroundColour;
        }
    }

    /**
     * Keys here must match the reads in onCreate; the scroll offset is written only while the info
     * dialog is shown, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the download type; a grant sets the sound for the pending track with
     * type 1, 2 or 4, and the pending request is cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestType, 1);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestType, 2);
                }
                break;
            case ALARM_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Override to dynamically create dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Podcast25724.this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast25724.this);
                builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                Dialog adb = builder.create();
                dialog = adb;
                break;

            case 3:        // Progress while getting track info from url
                ProgressDialog pd = new ProgressDialog(Podcast25724.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request creates it again.
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                if (pendingTrackTask != null)
                                {
                                    pendingTrackTask.cancel(true);
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the stored strings, or starts the fetch for the progress dialog,
     * choosing a stream-info task for live streams and a tag reader for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) // Optional. Called before the dialog is shown, i.e. after onCreateDialog(int id)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fields are applied only while the dialog is meant to be shown and its view exists.
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Update title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Update year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Update Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Update description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied to a final local so callbacks keep it after the pending field is
            // cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri)) // only download and parse it if it's not the one that failed last time
                    {
                        // A failed fetch records the uri and still shows the dialog, with empty
                        // stream info.
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener cb = new StreamInfoTask.ResultListener()
                        {
                            public void onStreamInfo(final StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            public void onError(final String url, final int code)
                            {
                                // An unreadable status page records the uri in lastBadHtml, so the
                                // next request for that live stream skips the fetch.
                                if (code == -1 || code == -3)
                                {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(cb);
                        pendingTrackTask = task;
                        task.execute(item.uri);
                    }
                    else // known bad source: show the track without stream info
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // On success or failure the callback clears the pending state and posts the
                    // dialog swap to the UI thread.
                    InfoCallback cb = new InfoCallback()
                    {
                        public void onTrackInfo(final TrackInfo result)
                        {
                            // The tags read from the file fill artist, album and year; with none
                            // read, they stay empty.
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = (result != null) ? result.artist : "";
                                                trackInfoAlbum = (result != null) ? result.album : "";
                                                trackInfoYear = (result != null) ? result.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                            }
                        }
                    };
                    // Asset tracks are read through a file descriptor, so the path is resolved
                    // within the app's assets.
                    if (item.isAsset())
                    {
                        RemoteInfoTask task = new RemoteInfoTask(cb);
                        pendingTrackTask = task;
                        try
                        {
                            String path = item.uri;
                            // The playlist folder prefixes the asset path when set. Example:
                            // folder "pods" and uri "ep1.mp3" give "pods/ep1.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            if ((folderName != null) && (!"".equals(folderName)))
                            {
                                path = folderName + "/" + path;
                            }
                            // openFd throws IOException for a missing asset; the catch shows the
                            // dialog without tags.
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                showTrackInfo(item, null);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        // Other tracks are read by uri through the same tag-reading task.
                        RemoteInfoTask task = new RemoteInfoTask(cb);
                        pendingTrackTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item the progress dialog is simply removed.
                handler.post(
                        new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
            }
        }
    }

    /**
     * Request codes: 50 for the write-settings screen, and 1, 2, 3 for the permission requests,
     * which double as download types mapped to ringtone types 1, 2, 4.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Context group ids select the action in onContextItemSelected while the item id carries the
     * episode index, so each group id must stay distinct.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_RAW = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Preference keys under which savePreferences stores the current track index and the player
     * state name.
     */
    private static final String CFG_PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String CFG_PREF_PLAYER_STATE = "playerState";

}
