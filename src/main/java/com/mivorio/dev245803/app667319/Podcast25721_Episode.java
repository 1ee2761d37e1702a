/*
 * Runs the screen for one podcast episode picked from a shared playlist: its title, track number,
 * date and description, a seek bar with times, play and pause buttons, a status line, and menus
 * for streaming, downloading, stopping, rewinding and deleting. In onStart it binds to
 * AudioService for playback and to AudioCacheService for stored status, saved positions and
 * downloads, and it registers three broadcast receivers that keep the screen in step. onStop saves
 * the cache, unbinds both services and unregisters the receivers. trackIndex is the episode on
 * screen, which need not be the track the service is playing, so most playback actions first check
 * that both use the same playlist and the same index. Play requests go to the service as PLAY
 * intents; a remote episode that is not cached is either streamed or downloaded with autoplay, and
 * the cache's DOWNLOADED broadcast then starts playback.
 */
package com.mivorio.dev245803.app667319;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app667319.AudioService.PlaybackState;
import com.mivorio.dev245803.app667319.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast25721_Episode extends MivorioActivity {

    /**
     * Holds the swatch last applied to the controls and header backgrounds in
     * onToolbarSwatchReady; it is left alone when the swatch is -1.
     */
    private int toolbarSwatchColor;
    /**
     * Stays -1 until onCreate looks it up; showTrack passes it to AnalyticsHelper to name the
     * activity.
     */
    int activityId = -1;
    private Playlist playlist;
    /**
     * Index within playlist of the episode on screen, or -1 (NO_TRACK) before any is shown. Only
     * showTrack changes it, and only when the playlist has an item at the new index. It is saved
     * under "Track" when the state is saved.
     */
    private int trackIndex = -1;
    /**
     * No code here sets this to true, so onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    /**
     * The current blink phase: on each tick the blink task shows the current time when this is
     * true and hides it when false, then flips it.
     */
    private boolean statusBlinkOn;
    /**
     * The play mode used by the play button and the Play context item. It starts as STREAM and is
     * replaced by the stored preference in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Posts the delayed status restore after a cached file is deleted; it is bound to the thread
     * that builds the activity.
     */
    private final Handler handler = new Handler();
    /**
     * The cache service switches to this file once bound and saves it in onStop; LOADED broadcasts
     * for any other file name are ignored.
     */
    private static final String CACHE_FILENAME = "Podcast25721_cache.dat";
    //Tint for the playback controls and header texts
    private int toolbarColor = -536870913;
    /**
     * Single listener instances; updateControls swaps them onto the buttons container so that
     * tapping it pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeText;

    //Menu items
    private MenuItem gotoTrackMenuItem;
    /**
     * These references are filled in by onCreateOptionsMenu and stay null until the menu exists,
     * so every updater checks them for null first.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Service
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Gets the service through the binder's serviceReference; get() may return null, and then
        // nothing changes and serviceBound stays false. It syncs the seek bar first, then works
        // out which playlist the activity and the service should share.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;

                //Always sync UI
                syncPlaybackUi();

                // Three cases when this activity has a playlist: an empty service takes ours; the
                // same playlist means we adopt the service's instance; a different one replaces
                // the service's only when that playlist is not Preparing, Playing or Paused, so
                // other playback is never cut off.
                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopting the service's instance makes getCurrentIndex and state below
                        // reflect what the service is actually playing, not a separate copy.
                        playlist = audioServicePlaylist;
                    } else {
                        if (audioServicePlaylist.state != PlaybackState.Preparing && audioServicePlaylist.state != PlaybackState.Playing
                                && audioServicePlaylist.state != PlaybackState.Paused) {
                            //Audio service is in stopped on error state, so switch to the new playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    //Update options menu
                    supportInvalidateOptionsMenu();

                    //Start blinking if the current track is paused
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == PlaybackState.Paused) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null && currentAudioItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // With no playlist yet, take over the service's playlist if it is of player
                    // type 2 and its owner class matches this activity's class name, either
                    // exactly or by containing classNameFragment; the service's current track is
                    // then shown.
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className1 = Podcast25721_Episode.this.getClass().getName();
                        if (className1.equals(audioServicePlaylist.ownerClassName) || className1.contains(audioServicePlaylist.classNameFragment)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes the other code take its unbound paths, such as showing
            // cached status instead of live position.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Sends the intent through startService and binds only when not already bound, setting
     * bindRequested so that onStart does not bind a second time while the connection is pending.
     */
    private void startAudioService(Intent intent) {
        //Start service first so it doesn't shutdown when we unbind
        startService(intent);

        //Bind if not already bound
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            //If the service is already bound then just sync the UI
            syncPlaybackUi();
        }
    }

    /**
     * serviceBound becomes true only after a non-null service arrives; bindRequested covers the
     * gap between bindService and the callback. onStop clears both, along with audioService.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;


    /**
     * Turns playback broadcasts from the service into UI changes. State changes count only when
     * they are for player type 2, the playlist's current index is the shown track and the
     * broadcast item matches it; every other state broadcast drops the controls back to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // valueOf throws if the extra is null or names no PlaybackState constant, so
                    // the service must send the exact enum name.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updateControls(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        // While playing, a stored cache status such as DOWNLOADED or STREAMING
                        // wins over plain PLAYING; resolveCacheState falls back to PLAYING only
                        // when the cache reports NONE.
                        setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // A stop rewinds the displayed position to 0:00 but keeps any cached
                        // status text.
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        // The buffering message appears only for remote items that are not yet
                        // downloaded; a cached or local file starts without it.
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (cacheItem != null && cacheItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(cacheItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (playbackState == PlaybackState.Playing) {
                        // Once playback starts on this track, the "go to current track" item may
                        // need hiding.
                        updateGotoMenuItem();
                    }
                } else {
                    // The broadcast is for another track, playlist or player, so this screen shows
                    // a stopped, unblinking state with the bar at zero.
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                // The position broadcast names its file, so updates for any other episode are
                // ignored.
                if (isCurrentFile(file)) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatTime(seekTo));
                    }
                    if (audioCacheService != null) {
                        // Storing the position in the cache lets the episode resume from here when
                        // it is reopened or when playback is restarted.
                        audioCacheService.setProgress(file, seekTo);
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Nothing to update
            } else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives NO_TRACK; the screen is redrawn only when the index really
                // differs, which avoids needless work on repeated broadcasts.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", NO_TRACK);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True when the service's playlist matches and its current index is the shown track; this
     * holds while paused or stopped too, so callers also check isPlaying or isPaused where that
     * matters.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Rejects null and empty names, so the empty string that getCurrentUri returns without a track
     * never counts as a match.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred play mode, so a tap can either stream or download-then-play a
            // remote episode.
            playTrack(playbackSource);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Cache Service
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private AudioCacheService audioCacheService;

    //Menu events
    private static final int EVENT_ADD_TO_CACHE_AUTOPLAY = 11;
    /**
     * Context menu item ids; they only need to differ from one another, because
     * onContextItemSelected dispatches on them.
     */
    private static final int EVENT_ADD_TO_CACHE = 12;
    private static final int EVENT_CANCEL_DOWNLOAD = 13;
    private static final int EVENT_STREAM = 14;
    private static final int EVENT_PLAY = 15;
    private static final int EVENT_PAUSE = 16;
    private static final int EVENT_STOP = 17;
    private static final int EVENT_REWIND = 18;
    private static final int EVENT_DELETE = 19;

    /**
     * Never set to true here; while it is false the context menu offers no download entries and
     * onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Reacts to cache service broadcasts about the shown episode: downloads finishing, deletions,
     * cancellations, errors and status changes. Most branches match the broadcast's FROM_URI or
     * FILE extra against getCurrentUri and then refresh the status line and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(CACHE_FILENAME)) {
                    // A load of our own cache file can change every status, so the menu items are
                    // recomputed.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String currentUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (currentUri != null && currentUri.length() > 0 && currentUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String currentUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (currentUri != null && currentUri.length() > 0 && currentUri.equals(getCurrentUri())) {
                    // The progress view is looked up lazily, because a download can finish before
                    // any PROGRESS broadcast has fetched it.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    // AUTOPLAY is set when the download came from a download-and-play request, for
                    // example playTrack in download mode or EVENT_ADD_TO_CACHE_AUTOPLAY. In that
                    // case the new local copy is played at once.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheStatus.PLAYING);
                        if (audioCacheService != null && playlist != null) {
                            // -1 means "no live position": the service is unbound or reports -1.
                            // Only the status is then written, so any saved progress is left as it
                            // was.
                            int seekPosition = -1;
                            if (audioService != null) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(currentUri, seekPosition, CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(currentUri, CacheStatus.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                        // The track index and player type 2 let the service pick the shown
                        // episode; no SEEK_TO is sent, unlike playTrack's intents.
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    } else {
                        setStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int seekPosition = -1;
                            if (audioService != null) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(currentUri, seekPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(currentUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {

                    // The deletion message replaces the status line for 4.5 seconds before the
                    // Runnable below rebuilds it.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    //Set status back after 4.5 seconds
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Precedence on restore: live playing, then paused, then whatever
                                // the cache now reports for the episode, which after a delete is
                                // normally not DOWNLOADED.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast uses the activity as its context, while the strings come from the
                    // broadcast's context.
                    Toast.makeText(Podcast25721_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                // A cancelled cache download shows CANCELLED and refreshes the menu so that
                // Download can reappear.
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown formatted through
                    // error_message; otherwise the generic ERROR status text is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
                    if (status != null) {
                        // As with playback states, valueOf throws on a status name that is not a
                        // CacheStatus constant.
                        CacheStatus cacheStatus = CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // File Downloader Service
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgress;

    /**
     * Shows live download progress for the shown episode in the status line and the progress bar,
     * and hides the bar again on cancellation or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String currentUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (currentUri != null && currentUri.length() > 0 && currentUri.equals(getCurrentUri())) {
                    long totalBytesRead = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0L);
                    // A known total gives an "x of y" message and a bar. An unknown total, zero or
                    // missing, gives only the byte count and leaves the bar as it was.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, totalBytesRead, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts go through the same conversion, so the bar's max and
                        // progress stay on one scale even for sizes too big for an int.
                        int progressBytes = TimeFormatter.toProgressValue(totalBytesRead);
                        int totalBytesInt = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalBytesInt);
                            downloadProgress.setProgress(progressBytes);
                            // The bar hides itself once progress reaches the total, for example
                            // 5000 of 5000 gives GONE and 4000 of 5000 gives VISIBLE.
                            downloadProgress.setVisibility((progressBytes < totalBytesInt ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, totalBytesRead,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress can move the status from QUEUED to DOWNLOADING, which changes
                    // whether Cancel is offered.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (cacheFile != null && cacheFile.length() > 0 && cacheFile.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Cache Service Connection
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean cacheBindRequested;
    /**
     * Same roles as serviceBound and bindRequested, but for the cache service; onStop clears them.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // cacheBound is set even when get() returns null, so onStop will still unbind. With a live
        // service the episode's stored status and menus are refreshed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                //Select the cache file
                audioCacheService.switchCacheFile(CACHE_FILENAME);
                //Update state based on cache service status
                //Update the current track if the playlist reference has been set already
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        refreshCacheState(currentAudioItem.uri);

                        // When the shown track is the one the service is on, the live position
                        // from syncPlaybackUi is kept; otherwise the saved position fills the bar.
                        if (audioService != null) {
                            boolean isCurrentTrackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex);
                            if (!isCurrentTrackPlaying) {
                                restoreProgressFromCache(currentAudioItem.uri);
                            }
                        } else {
                            restoreProgressFromCache(currentAudioItem.uri);
                        }
                    }

                    // Menu visibility depends on cache state that was unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Later cache lookups see null and take their fallback paths, such as starting the
            // service with an intent.
            cacheBound = false;
            audioCacheService = null;
        }

    };

    /**
     * Returns an empty string without a playlist or without an item at trackIndex; every caller
     * that compares against a broadcast URI first rejects empty ones.
     */
    private String getCurrentUri() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Puts the bar at 0 and shows ZERO_TIME, used when playback stops on this track.
     */
    private void resetProgress() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime(Podcast25721_Episode.ZERO_TIME);
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its last text.
     */
    private void refreshCacheState(String audioFile) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(audioFile);
            setStatusText(status);
        }
    }

    /**
     * NO_TRACK marks "no episode"; START_TRACK_NUMBER turns the zero-based index into the number
     * shown, so index 0 shows as track 1.
     */
    private static final int NO_TRACK = -1;
    private static final String NO_TRACK_NUMBER = "";
    private static final int START_TRACK_NUMBER = 1;

    /**
     * Brings the seek bar, times and buttons in line with the service. It does nothing unless the
     * bar exists and the service is bound. It is called on bind, on start, when playback begins
     * and from showTrack.
     */
    private void syncPlaybackUi() {
        // First we find the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentTrackPlaying = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex) {
                isCurrentTrackPlaying = true;
            }

            // Now we set the progress for the seek bar and time
            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime(Podcast25721_Episode.ZERO_TIME);
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime(Podcast25721_Episode.ZERO_TIME);
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop; progressUpdater keeps reposting
                    // itself only while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(Podcast25721_Episode.ZERO_TIME);
                    }
                } else {
                    // Without the cache service or a shown item, only the bar is zeroed and the
                    // time text keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener is set on each sync, replacing the old one, so there is only one
            // listener on the bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    // arg2 is the fromUser flag, so only drags by the user seek. Programmatic
                    // setProgress calls made elsewhere in this code do not loop back into seekTo.
                    if (arg2 && audioService != null) {
                        boolean isCurrentTrackPlaying = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            isCurrentTrackPlaying = true;
                        }
                        // Dragging on an episode that is not playing only moves the bar and stores
                        // the position, which playTrack later passes as SEEK_TO.
                        if (isCurrentTrackPlaying) {
                            audioService.seekTo(arg1);
                        }
                        setCurrentTime(TimeFormatter.formatTime(arg1));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), arg1);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this very track.
            updateControls(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    /**
     * Refreshes the bar every 1000 ms from the service position while the shown track is active. A
     * paused service gets one last update and the loop then ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackPlaying = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex) {
                    isCurrentTrackPlaying = true;
                }
                if (isCurrentTrackPlaying) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(Podcast25721_Episode.ZERO_TIME);
                    }
                }
                // Loop only if we're still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeText;

    /**
     * Finds the views lazily, then shows either play or pause and points the container's click
     * handler at the matching action.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
        }
        if (playButton != null) {
            playButton.setVisibility((playing  ? View.GONE : View.VISIBLE));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing  ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Prefers the cache's stored status for the file and uses defaultStatus only when the cache is
     * unbound or reports NONE; for example DOWNLOADED stays DOWNLOADED, while NONE with default
     * PLAYING gives PLAYING.
     */
    private CacheStatus resolveCacheState(String audioFile, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(audioFile);
        }
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * STOPPED and READY clear the line instead of showing text; every other status shows its
     * display text.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * For free-form text such as progress, errors or "buffering", shares the same lazily found
     * view as setStatusText.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * The bar's progress doubles as the resume position; with no bar it is 0, so playback starts
     * from the beginning.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Starts the shown episode in the given mode. Local files and raw resources play directly;
     * assets do nothing; remote items play from the cache if downloaded, stream in STREAM mode, or
     * otherwise are queued for download with autoplay. Each play path records the seek position in
     * the cache first.
     */
    private void playTrack(PlayerType playerType) {
        //Set playlist
        if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
            // Handing the playlist over before the PLAY intent makes the service's TRACK_INDEX
            // refer to this playlist; caching is switched on for it as well.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            if (currentAudioItem != null) {
                if (currentAudioItem.isLocalFile() || currentAudioItem.isRawResource()) {
                    //Local audio file or resource
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                    // The bar position, which may have been restored from the cache or dragged,
                    // becomes SEEK_TO, so playback resumes where the bar shows.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentAudioItem.uri, seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (currentAudioItem.isAsset()) {
                    //Resources which are not remote... do nothing
                } else if (currentAudioItem.isRemote()) {
                    //Audio file that can be played remotely or from cache
                    if (audioCacheService == null) {
                        //This could happen if the cache service has been unbound
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (audioCacheService.isDownloaded(currentAudioItem.uri)) {
                        //Play cached file
                        Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(currentAudioItem.uri, seekPosition);
                        // If the service is already streaming this same file, the label stays
                        // STREAMING rather than switching to PLAYING.
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            setStatusText(CacheStatus.STREAMING);
                        } else {
                            setStatusText(CacheStatus.PLAYING);
                        }
                        startAudioService(intent);
                    } else {
                        //Stream or save to cache before playing
                        if (playerType == PlayerType.STREAM) {
                            //Stream
                            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentAudioItem.uri, seekPosition);
                            // The reverse case: if the service is already playing this file from
                            // the cache, PLAYING is shown instead of STREAMING.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                setStatusText(CacheStatus.PLAYING);
                            } else {
                                setStatusText(CacheStatus.STREAMING);
                            }
                            startAudioService(intent);
                        } else {
                            //Save to cache and play
                            if (canDownload(currentAudioItem.uri)) {
                                String fileUri = currentAudioItem.uri;
                                if (fileUri != null && fileUri.length() > 0) {
                                    // Downloads need shared storage, so without it the user gets a
                                    // toast and nothing is queued.
                                    boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
                                    if (externalStorageAvailable) {
                                        audioCacheService.setProgress(currentAudioItem.uri, getSeekPosition());
                                        // The last argument asks for autoplay; the DOWNLOADED
                                        // broadcast carries it back and the cache receiver then
                                        // starts playback.
                                        boolean startedService = audioCacheService.downloadFile(
                                                fileUri, false, true);
                                        if (!startedService) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The time view is found lazily and stays cached across onStop, unlike the status text and the
     * seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Blinker
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        // Each tick of the repeating task flips the current time between visible and invisible,
        // which marks a paused track. It does nothing until the time view has been looked up.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Starts the repeating blink; the calls on pause broadcasts and in showTrack go through here.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible so it isn't left hidden mid-blink. It has no effect
     * while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the bar lazily; callers still check for null because the layout might lack it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * False while the cache service is unbound; used to offer Cancel download for a QUEUED or
     * DOWNLOADING episode.
     */
    private boolean isQueuedOrDownloading(String cacheFilename) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(cacheFilename);
            result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
        }
        return result;
    }

    /**
     * Returns false while the cache is unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String cacheFilename) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(cacheFilename);
            result = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
        }
        return result;
    }

    /**
     * Acts only when the service is on the shown track. The cache records PAUSED before the PAUSE
     * intent is sent, so a reopened screen shows the right status.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Makes index the shown episode and redraws everything for it: header texts, cached status and
     * progress, total time, menus and the play state. An index with no item leaves the screen and
     * trackIndex unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem newAudioItem = playlist.getItem(index);
            if (newAudioItem != null) {
                trackIndex = index;

                //Set data
                String title = newAudioItem.title;
                String description = newAudioItem.description;

                View artistHeading = null;
                View artistLine = null;
                TextView artistText = null;
                String artistDetails = "";
                String date = "";

                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units and month; a date that fails to parse is shown as the raw string.
                if (newAudioItem.date != null && newAudioItem.date.length() > 0) {
                    Date dateAdded = DateParser.parse(newAudioItem.date);
                    Date now = new Date();
                    if (dateAdded != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateAdded.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = newAudioItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                //Track
                String track = NO_TRACK_NUMBER;
                // Shows the position as "x of y" through R.string.x_of_y; for example index 2 in a
                // playlist of 10 gives the arguments 3 and 10.
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != NO_TRACK && playlist != null) {
                    int trackNumber = trackIndex + START_TRACK_NUMBER;
                    int numTracks = playlist.size();
                    track = getString(R.string.x_of_y, trackNumber, numTracks);
                    if (textView != null) {
                        textView.setText(track);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Date
                textView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view instead of leaving a blank line.
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Description
                textView = (TextView) findViewById(R.id.description_text);
                // A null description falls back to R.string.no_description; an empty one is shown
                // as it is.
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                //Artist
                artistHeading = findViewById(R.id.artist_heading);
                artistLine = findViewById(R.id.artist_line);
                artistText = (TextView) findViewById(R.id.artist_text);
                // artistDetails is set to "" above and not changed, so this takes the else branch
                // and hides the artist heading, line and text.
                if (artistDetails.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistDetails);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                //Update status and progress from cache
                refreshCacheState(newAudioItem.uri);
                // The saved position is applied only when it is positive, so a new episode can
                // keep the previous bar value when nothing is saved.
                restoreProgressFromCache(newAudioItem.uri);

                //Update total time
                if (newAudioItem.duration > 0) {
                    // The duration is multiplied by 1000 for the bar's maximum, for example 90
                    // gives a maximum of 90000. A zero duration keeps the previous maximum and
                    // total time.
                    setTotalTime(TimeFormatter.formatDuration(newAudioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(newAudioItem.duration * 1000);
                    }
                }

                //Update Goto track menu if needed
                updateGotoMenuItem();

                updateMenuItems();

                // Repeats the state handling of AudioServiceReceiver so that a newly shown track
                // reflects the service's current state without waiting for a broadcast.
                if (audioService != null) {
                    updateControls(audioService.isPlaying());
                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (cacheItem != null && cacheItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(cacheItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String eventAction = "Podcast (" + AnalyticsHelper.getActivityName(this, activityId) + ")";
            }
        }
    }

    /**
     * Does nothing while the cache is unbound or when the stored progress is zero or less.
     */
    private void restoreProgressFromCache(String fileUri) {
        if (audioCacheService != null) {
            //Check for saved progress
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache and calls
     * supportInvalidateOptionsMenu only when a visibility really changed. onPrepareOptionsMenu
     * then applies its own rules, including downloadsEnabled. Cancel here shows only for
     * DOWNLOADING, not for QUEUED.
     */
    private void updateMenuItems() {
        boolean menuItemsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            //Download and Delete menu items
            AudioItem newAudioItem = playlist.getItem(trackIndex);
            boolean showDownloadManagerMenu = false;
            // The download-related items make sense only for a remote episode that is not yet in
            // the cache.
            if (newAudioItem != null && newAudioItem.isRemote() &&
                    !audioCacheService.isDownloaded(currentUri)) {
                showDownloadManagerMenu = true;
            }
            if (downloadMenuItem != null) {
                boolean downloadMenuVisible = downloadMenuItem.isVisible();
                boolean showDownloadMenu = (showDownloadManagerMenu && canDownload(currentUri));
                if (downloadMenuVisible != showDownloadMenu) {
                    downloadMenuItem.setVisible(showDownloadMenu);
                    menuItemsChanged = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean cancelDownloadMenuVisible = cancelDownloadMenuItem.isVisible();
                boolean showCancelDownloadMenu = (showDownloadManagerMenu && statusIsDownloading(currentUri));
                if (cancelDownloadMenuVisible != showCancelDownloadMenu) {
                    cancelDownloadMenuItem.setVisible(showCancelDownloadMenu);
                    menuItemsChanged = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean deleteMenuVisible = deleteMenuItem.isVisible();
                boolean showDeleteMenu = audioCacheService.isDownloaded(getCurrentUri());
                if (deleteMenuVisible != showDeleteMenu) {
                    deleteMenuItem.setVisible(showDeleteMenu);
                    menuItemsChanged = true;
                }
            }
        } else {
            // With no cache service or no playlist, every download-related item is hidden.
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuItemsChanged = true;
            }
        }
        if (menuItemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * One helper is shared by all instances because it is static.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through unchanged; the helper decides whether the up
        // button can reach a parent.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the backgrounds alone; the text colour is applied either way and
     * resolved from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    /**
     * -1 takes the text colour from the toolbar_theme style, keeping the current toolbarColor when
     * that attribute resolves to 0. The colour then tints the play and pause icons and the header
     * and control texts.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
            }
        } else {
            this.toolbarColor = toolbarTextColor;
        }

        // Looks these views up directly instead of using the cached fields, so it also works
        // before the fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarColor);
        }
        TextView trackNumText = (TextView) findViewById(R.id.track_text);
        if (trackNumText != null) {
            trackNumText.setTextColor(toolbarColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Lazily found and cleared in onStop, so it is looked up again after a restart.
     */
    private TextView statusText;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the buttons and registers them for the context menu, looks up the analytics id,
        // and applies the themed colour. The playlist itself is loaded in onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25721_activity_title);

        //Wire up buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            activityId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25721");
        }

        if (savedInstanceState != null) {
            // The saved index is kept so that onStart, which runs after this, shows the same
            // episode again.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != NO_TRACK) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == NO_TRACK) {
            //Get from Intent (set from notification or external)
            Intent intent = getIntent();
            if (intent != null) {
                int notifyTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25721_PlaylistManager.getCurrentPlaylist();
                showTrack(notifyTrack);
            }
        }

        //Show ad
        LinearLayout adLay = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLay);

        // Volume keys on this screen adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's text colour until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarColor(-1);
    }

    /**
     * Skips ids already present, so an id added twice still yields one entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int labelResourceId) {
        if (menu.findItem(menuItem) == null) {
            menu.add(0, menuItem, 0, labelResourceId);
        }
    }

    /**
     * Unlike isQueuedOrDownloading, this is true only for DOWNLOADING; a queued file returns
     * false.
     */
    private boolean statusIsDownloading(String cacheFilename) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(cacheFilename);
            result = (status == CacheStatus.DOWNLOADING);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem currentAudioItem = playlist.getItem(trackIndex);
                // A remote episode not yet cached gets download, cancel, stream, pause and stop
                // choices; a local or cached one gets play, pause and stop.
                if (currentAudioItem != null && currentAudioItem.isRemote()
                        && !audioCacheService.isDownloaded(getCurrentUri())) {
                    //This is a streaming item that is not in the cache
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, EVENT_ADD_TO_CACHE_AUTOPLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, EVENT_ADD_TO_CACHE, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, EVENT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    //Stream
                    boolean showStreamMenu = true;
                    // Stream is hidden when the episode is already streaming, downloading,
                    // downloaded, playing or paused.
                    String fileUri = getCurrentUri();
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(fileUri);
                        showStreamMenu = (status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING
                                && status != CacheStatus.PAUSED);
                    }
                    if (showStreamMenu) {
                        addMenuItem(menu, EVENT_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, EVENT_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying()
                            && ((audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItem(menu, EVENT_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    //Local file or remote that is in the cache
                    if (audioService != null) {
                        // Play appears whenever the shown track is not the one playing, even if
                        // the service is paused on it.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, EVENT_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, EVENT_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying()
                                && ((audioService.isPlaying() || audioService.isPaused()))) {
                            addMenuItem(menu, EVENT_STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no service, isCurrentTrackPlaying is false, so the condition
                        // short-circuits before audioService is used and Play is added.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, EVENT_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered only when the bar is past zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, EVENT_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever a cached copy of the shown episode exists, whichever
                // branch ran above.
                if (audioCacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, EVENT_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case EVENT_ADD_TO_CACHE_AUTOPLAY:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                    // The intent route works while unbound; AUTOPLAY true asks the service to play
                    // once the file is saved.
                    startService(intent);
                }
                break;
            case EVENT_ADD_TO_CACHE:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case EVENT_CANCEL_DOWNLOAD:
                handled = true;
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; while unbound the choice is consumed and
                    // nothing happens.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            case EVENT_PLAY:
                handled = true;
                playTrack(playbackSource);
                break;
            case EVENT_STREAM:
                handled = true;
                // Streams regardless of the preferred mode.
                playTrack(PlayerType.STREAM);
                break;
            case EVENT_PAUSE:
                handled = true;
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case EVENT_STOP:
                handled = true;
                // Stop applies to whatever track the service is on, as long as it is this
                // playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case EVENT_REWIND:
                handled = true;
                if (isPlaylistActive()) {
                    // Rewinds the service's current item and clears its saved progress; the bar is
                    // reset only if that item is the one on screen.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime(Podcast25721_Episode.ZERO_TIME);
                    }
                }
                break;
            case EVENT_DELETE:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the shown index; onCreate reads it back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The time text shown for a zero or unknown position or duration.
     */
    private static final String ZERO_TIME = "0:00";

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The layout that all the view ids looked up in this class come from.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast25721_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int notifyTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (notifyTrack != -1) {
                showTrack(notifyTrack);
            }
        }
    }

    private void updateGotoMenuItem() {
        // Same rule as onPrepareOptionsMenu but also needs isPlaylistActive: the item shows only
        // when the service plays this playlist and the shown track is not its current one. The
        // menu is invalidated only on a change.
        if (gotoTrackMenuItem != null) {
            boolean gotoVisible = gotoTrackMenuItem.isVisible();
            boolean showGoto = (audioService != null && trackIndex != NO_TRACK
                    && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (gotoVisible != showGoto) {
                gotoTrackMenuItem.setVisible(showGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /////////////////////////////
    // Activity Lifecycle Events
    /////////////////////////////
    @Override
    protected void onStart() {
        // Loads the shared playlist if missing, shows the remembered or requested track, reads the
        // play mode, binds both services once, registers the receivers, then syncs the bar. These
        // steps must all run again here because onStop undoes them.
        super.onStart();

        //Get playlist
        if (playlist == null) {
            playlist = Podcast25721_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A remembered index, from earlier in this life or from saved state, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != NO_TRACK) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int notifyTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (notifyTrack != NO_TRACK) {
                        showTrack(notifyTrack);
                    }
                }
            }
        }

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        //Bind to service
        if (!serviceBound && !bindRequested) {
            // The flags stop a second bind while one is pending; the START intent carries player
            // type 2, like the play requests.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //Bind to cache
        if (!cacheBound && !cacheBindRequested) {
            // Binding the cache triggers switchCacheFile and the status restore in
            // cacheServiceConnection.
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //Register receivers
        if (audioServiceReceiver == null) {
            // Only the actions added to a filter reach its receiver; all three filters also
            // require CATEGORY_DEFAULT.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }

        }

        // Runs before the service connection has arrived on a fresh start, so it does nothing
        // until audioService is set; onServiceConnected syncs again.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the cache file through the bound service, or else through a SAVE_CACHE intent so
        // the save still happens.
        if (audioCacheService != null) {
            audioCacheService.saveCache(CACHE_FILENAME);
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", CACHE_FILENAME);
            startService(intent);
        }

        // Unbinding on stop lets the service keep running only if it was also started, as
        // startAudioService does before playback.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Drops the cached views so that they are found again after a restart; the time view and
        // the buttons are kept.
        statusText = null;
        seekBar = null;

        // The paused blink stops here; onServiceConnected starts it again after the next bind.
        blinkTimer.stop();
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /////////////////////////////
    // Options Menu
    /////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items that other methods show and hide, then hands the inflater
        // and menu to the superclass.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        //Store references to menu items
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // shareEnabled is false here, so the else branch removes the share item.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Goto Track
        if (gotoTrackMenuItem != null) {
            // Offers "go to current track" when the service is on this playlist, has a current
            // index and that index differs from the shown one.
            if (playlist != null && audioService != null) {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackNumber = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(playingTrack
                        && currentTrackNumber != NO_TRACK
                        && currentTrackNumber != trackIndex);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        //Downloads
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // While downloadsEnabled is false this branch is skipped and the else hides the
            // download, cancel and delete items. When it runs, Cancel uses isQueuedOrDownloading
            // and so also covers QUEUED.
            String currentUri = getCurrentUri();
            //Download and Delete menu items
            AudioItem newAudioItem = playlist.getItem(trackIndex);
            boolean showDownloadManagerMenu = false;
            if (newAudioItem != null && newAudioItem.isRemote() &&
                    !audioCacheService.isDownloaded(currentUri)) {
                showDownloadManagerMenu = true;
            }
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(showDownloadManagerMenu && canDownload(currentUri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(showDownloadManagerMenu && isQueuedOrDownloading(currentUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share: {
                handled = true;
                // The activity title is used only when there is no playlist; a playlist without an
                // item at trackIndex leaves shareString empty.
                String fallbackText = getTitle().toString();
                String shareString = "";
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String itemTitle = item1.title;
                        String itemArtist = item1.artist;
                        String itemAlbum = item1.album;
                        String itemDate = item1.date;
                        boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                        boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                        boolean hasDate = (itemDate != null && itemDate.length() > 0);
                        // Builds "title (artist, album, date)" from whichever parts exist; for
                        // example artist A and album B with no date give "T (A, B)", and a date is
                        // added only when it parses.
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasAlbum) {
                                    itemTitle += ", " + itemAlbum;
                                }
                                if (hasDate) {
                                    Date dateAdded = DateParser.parse(itemDate);
                                    if (dateAdded != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    itemTitle += itemAlbum;
                                    if (hasDate) {
                                        Date dateAdded = DateParser.parse(itemDate);
                                        if (dateAdded != null) {
                                            itemTitle += ", " + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            //Date alone, without artist or album
                            if (!hasArtist && !hasAlbum && hasDate) {
                                Date dateAdded = DateParser.parse(itemDate);
                                if (dateAdded != null) {
                                    itemTitle += DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        // The episode's URI follows the title, for example "T (A, B) uri".
                        shareString = itemTitle + " " + item1.uri;
                    }
                } else {
                    shareString = fallbackText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent to any app that accepts
                // text/plain.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
                startActivity(intent);
                break;
            }
            case R.id.stop:
                handled = true;
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.download:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null) {
                    int currentTrackNumber = playlist.getCurrentIndex();
                    if (currentTrackNumber != NO_TRACK) {
                        // Shows the track the playlist marks as current, which onServiceConnected
                        // took from the service's playlist when they matched.
                        showTrack(currentTrackNumber);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                handled = true;
                if (isPlaylistActive()) {
                    // Same rewind rule as EVENT_REWIND: the service's current item is reset, and
                    // the bar only if that item is on screen.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime(Podcast25721_Episode.ZERO_TIME);
                    }
                }
                break;
            case R.id.delete:
                handled = true;
                if (audioCacheService != null) {
                    // The deletion's result arrives as a DELETED broadcast, which shows the
                    // message and updates the menus.
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
