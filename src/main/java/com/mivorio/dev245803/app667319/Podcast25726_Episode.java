/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. Control passes to two bound services. The audio service plays the track, and the
 * cache service tracks download status, saved positions and the cached file. Three broadcast
 * receivers mirror their state into the status text, seek bar, play/pause buttons and menus, and
 * only act when the broadcast concerns the shown URI or track. The shared state is playlist,
 * trackIndex and the two service references. onStart loads the playlist, binds both services and
 * registers the receivers; onStop saves the cache file, unbinds and unregisters, so these calls
 * must stay paired.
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

import java.util.Date;

@SuppressWarnings("UnusedParameters")
public class Podcast25726_Episode extends MivorioActivity {
    /**
     * Gates the download entries of the context menu and the download branch of
     * onPrepareOptionsMenu. While it is false, onPrepareOptionsMenu hides the download, cancel and
     * delete items, whatever the cache status.
     */
    private static boolean canDownload = false;
    /**
     * Stays -1 until onCreate resolves it through AnalyticsHelper; showTrack reads it when
     * building the activity name.
     */
    int podcastId = -1;
    /**
     * Position of the shown episode in playlist, with -1 meaning none yet. It is saved under
     * "Track" in instance state. It is compared with audioService.currentTrackIndex and
     * playlist.getCurrentIndex() to decide whether a service event or menu action concerns this
     * screen.
     */
    private int trackIndex = -1;
    private boolean showShareAction = false;
    /**
     * Receives the audio service's broadcasts and updates the controls when an event concerns the
     * track shown here. Any other playback resets the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
                // Changes only apply when the event comes from a player of type 2, which is the
                // value this screen puts in its PLAY intents, and the playlist's current entry is
                // the shown track. For example, if the service reports track 3 while the screen
                // shows track 5, the else branch clears the seek bar, shows the play button and
                // stops the blink.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws for null or for unknown text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgressWithService();
                        stopBlinking();
                        // resolveCacheState lets a recorded cache status such as STREAMING stay on
                        // screen during playback; PLAYING is shown only when the cache reports
                        // NONE.
                        setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                        if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing) {
                            updateMenuVisibility();
                        }
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // In the paused state the elapsed time blinks through blinkTimer, and the
                        // status reads PAUSED.
                        startBlinking();
                        setStatusFromState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, "buffering" is shown only for a remote item that is not
                        // yet downloaded, or when the cache service is unbound. Local and cached
                        // items keep their previous status text.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem itemToStream = playlist.getItem(trackIndex);
                            if (itemToStream != null && itemToStream.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(itemToStream.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                String otherFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                // isCurrentFile rejects null and empty names, so position events are ignored while
                // no episode is shown.
                if (isCurrentFile(otherFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    // The position is also written to the cache so that updateProgressFromCache
                    // can restore it the next time this episode is opened.
                    if (cacheService != null) {
                        cacheService.setProgress(otherFile, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen
            } else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the field, so the outer value is read through
                // Podcast25726_Episode.this. The screen only switches when the service moves to a
                // different index than the one shown.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast25726_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                // The error status is only shown while the audio service is bound.
                if (audioService != null) {
                    setStatusFromState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    /**
     * Routes a pause tap to pausePlayback, which ignores it unless the service is playing this
     * exact track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    /**
     * Starts the shown track using playMode, which onStart reads from the preferences each time
     * the screen becomes visible.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
        }
    }
    /**
     * Looked up from the layout on first use by the downloader receivers and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Static, so one helper instance is shared by every instance of this screen.
     */
    private static final NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Set from Podcast25726_PlaylistManager or from the service. When onServiceConnected finds the
     * same playlist in the service, it replaces this with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is overwritten in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; the DELETED branch uses it for its delayed status restore.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * audioBound becomes true only once onServiceConnected receives a service. audioBindRequested
     * is set before bindService so that onStart does not bind a second time while a connection is
     * pending. onStop resets both, and cacheBound and cacheBindRequested follow the same rules.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private int swatchColor;
    /**
     * Colour used to tint the controls until applyToolbarColor replaces it from the theme or from
     * the toolbar swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private boolean blinkOn;
    /**
     * Each run flips currentTimeText between visible and invisible and then inverts blinkOn, which
     * makes the paused time blink. stopBlinking stops it and forces the text back to visible so it
     * is not left hidden mid-blink.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar from the service and reposts itself every 1000 ms while the service
     * is playing. When the service is paused, one last update is made and no repost follows, which
     * ends the chain. The position is copied only when the service plays this playlist at
     * trackIndex; otherwise the loop runs without touching the bar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                if (isActive) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };
    /**
     * True when the bound service holds the same playlist as this screen, whichever track it
     * plays.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Adds to isPlaylistActive the requirement that the service's current track index equals the
     * shown trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
    }
    /**
     * Sends PAUSE only when the service is on this playlist and this track, so pausing from an
     * episode that is not playing leaves other playback untouched. The cache status is set to
     * PAUSED before the intent is sent.
     */
    private void pausePlayback() {
        boolean ready = (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
        if (ready) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }
    /**
     * Chooses among four paths. A local file or raw resource plays directly. A remote file that is
     * already downloaded plays from the cache. A remote file in STREAM mode is streamed. Any other
     * remote file is queued for download. Assets match none of these branches, and nothing happens
     * for them.
     */
    private void startPlayback(PlayerType mode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent arrives, so that the
                // TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isRawResource()) {
                    Intent play = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    play.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                    // Playback starts at the seek bar's current value, and that value is saved as
                    // the cache progress. A bar the user dragged while stopped therefore sets the
                    // start point.
                    int seekPosition = getSeekPosition();
                    play.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusFromState(CacheItem.CacheStatus.PLAYING);
                    startAudioService(play);
                } else if (!item.isAsset() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            Intent play = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            play.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            play.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            // If the service is already streaming this same file, the status stays
                            // STREAMING rather than switching to PLAYING.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusFromState(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatusFromState(CacheItem.CacheStatus.PLAYING);
                            }
                            startAudioService(play);
                        } else if (mode == PlayerType.STREAM) {
                            Intent play = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            play.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            play.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(item.uri, seekPosition);
                            // This is the mirror of the downloaded case. While the service plays a
                            // cached copy of this file, PLAYING is shown; otherwise the label is
                            // STREAMING.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                setStatusFromState(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatusFromState(CacheItem.CacheStatus.STREAMING);
                            }
                            startAudioService(play);
                        } else if (isDownloadable(item.uri)) {
                            String sFromUri = item.uri;
                            if ((sFromUri != null) && (sFromUri.length() > 0)) {
                                if (StorageUtils.isStorageAvailable()) {
                                    int seekPosition = getSeekPosition();
                                    cacheService.setProgress(item.uri, seekPosition);
                                    // The arguments match the download-and-play menu entry, whose
                                    // fallback intent sets AUTOPLAY to true.
                                    // AudioCacheServiceReceiver then starts playback when the
                                    // DOWNLOADED broadcast arrives.
                                    if (!cacheService.downloadFile(sFromUri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the bound cache service to decide between stream and
                        // download, so until it connects, only this toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Moves the screen to playlist entry index and fills the title, position, date, description,
     * times and menus. It then applies the audio service's current state the same way
     * AudioServiceReceiver does. If the playlist has no item at index, trackIndex and the views
     * stay unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateLabel;
                if (item.date != null && item.date.length() > 0) {
                    Date releaseDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (releaseDate != null) {
                        // A parsed date becomes an abbreviated relative phrase measured from now
                        // at minute resolution, with abbreviated month names. A date that
                        // DateParser cannot read is shown as its raw text.
                        dateLabel = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateLabel = item.date;
                    }
                } else {
                    dateLabel = "";
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label is 1-based: trackIndex 0 in a 12-entry playlist passes 1 and 12 to
                    // x_of_y.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateLabel != null && dateLabel.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateLabel);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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
                // The cache status and the saved position are loaded first. If the service turns
                // out to be playing this track, syncProgressWithService below overwrites the
                // position with the live value.
                updateCacheStatus(item.uri);
                updateProgressFromCache(item.uri);
                // The bar's maximum is duration times 1000; for example, 1800 gives 1,800,000.
                // With no duration, the maximum stays as it was until syncProgressWithService sets
                // it from the service.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateMenuVisibility();
                updateMenuItems();
                // Applying the service state here makes the screen correct straight after a track
                // switch, without waiting for the next STATE_CHANGED broadcast.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgressWithService();
                        stopBlinking();
                        setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusFromState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusFromState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem itemToStream = playlist.getItem(trackIndex);
                            if (itemToStream != null && itemToStream.isRemote() && ((cacheService == null) || !cacheService.isDownloaded(itemToStream.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }
    /**
     * Attaches to the audio service and reconciles its playlist with this screen's one. An empty
     * service takes this playlist. A service holding the same playlist has its instance adopted
     * here. A service holding a different playlist is replaced only when it is not preparing,
     * playing or paused, so playback of another list is not cut off.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            ServiceBinder binder = (ServiceBinder) arg1;
            // The binder exposes the service through serviceReference; if that returns null, the
            // connection is left unmarked and nothing else runs.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                syncProgressWithService();
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        // The service's instance is adopted instead of the local one, so
                        // getCurrentIndex and state read the service's live values.
                        playlist = currentPlaylist;
                    } else if ((currentPlaylist.state != AudioService.PlaybackState.Preparing)
                            && (currentPlaylist.state != AudioService.PlaybackState.Playing)
                            && (currentPlaylist.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The options menu is rebuilt so that onPrepareOptionsMenu can recompute the
                    // go-to-current-track item against the reconciled playlist.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the shown track, startBlinking starts the
                    // blink that marks the paused time.
                    boolean isActive = (audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused);
                    if (isActive) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ((currentItem != null) && currentItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // With no local playlist, the service's list is adopted only if it is
                    // non-empty, was started with player type 2, and names this class as owner,
                    // either exactly or by the fragment it contains. The screen then shows the
                    // service's current track.
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if ((existingPlaylist != null) && (existingPlaylist.size() > 0)
                            && (audioService.getPlayerType() == 2)) {
                        String sCurrentClass = Podcast25726_Episode.this.getClass().getName();
                        boolean isActiveActivity = sCurrentClass.equals(existingPlaylist.ownerClassName) || sCurrentClass.contains(existingPlaylist.classNameFragment);
                        if (isActiveActivity) {
                            playlist = existingPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Attaches to the cache service and selects this screen's cache file before any status or
     * progress is read from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            ServiceBinder binder = (ServiceBinder) arg1;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The same file name is saved in onStop and checked in the LOADED broadcast, so
                // these three uses must change together.
                cacheService.switchCacheFile("Podcast25726_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        if (audioService != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isActive = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
                            // The saved position is loaded only when the audio service is not
                            // playing this track; otherwise the live position from
                            // syncProgressWithService takes priority.
                            if (!isActive) {
                                updateProgressFromCache(currentItem.uri);
                            }
                        } else {
                            updateProgressFromCache(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Starts the service with the intent and, if it is not bound yet, binds with that same intent;
     * onServiceConnected then performs the sync. When it is already bound, the sync runs at once.
     * If playback has not begun yet, the later Playing broadcast syncs again.
     */
    private void startAudioService(Intent startIntent) {
        startService(startIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncProgressWithService();
        }
    }
    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
    /**
     * True while the cache service reports QUEUED or DOWNLOADING for the URI; false when the cache
     * service is unbound.
     */
    private boolean isQueued(String sFromUri) {
        boolean isQueued = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(sFromUri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                isQueued = true;
            }
        }
        return isQueued;
    }
    /**
     * Null and empty names never match, which also keeps the empty URI that getCurrentUri returns
     * for "no item" from matching.
     */
    private boolean isCurrentFile(String sFile) {
        return (sFile != null) && (sFile.length() > 0) && sFile.equals(getCurrentUri());
    }
    /**
     * False while the cache service is unbound. Otherwise every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, including NONE, STREAMING and PAUSED.
     */
    private boolean isDownloadable(String sFromUri) {
        boolean isDownloadable = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(sFromUri);
            if ((status != CacheItem.CacheStatus.QUEUED)
                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                    && (status != CacheItem.CacheStatus.PLAYING)) {
                isDownloadable = true;
            }
        }
        return isDownloadable;
    }
    /**
     * Prefers the cache's own status and falls back to state only when the cache reports NONE or
     * is unbound. For example, with DOWNLOADED recorded and state PLAYING, the result is
     * DOWNLOADED; with nothing recorded, it is PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String sFile, CacheItem.CacheStatus state) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(sFile);
        }
        return (cacheState == CacheItem.CacheStatus.NONE) ? state : cacheState;
    }
    /**
     * Finds the seek bar lazily. onStop clears the field, so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    private String getCurrentUri() {
        // This returns an empty string when there is no playlist or no item at trackIndex.
        // isCurrentFile and the receivers reject empty URIs, so no broadcast matches in that case.
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }
    /**
     * Does nothing while the cache service is unbound, which leaves the previous status text in
     * place.
     */
    private void updateCacheStatus(String sFile) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(sFile);
            setStatusFromState(status);
        }
    }
    /**
     * Only a positive saved position is applied; 0 or no record leaves the bar and time untouched.
     */
    private void updateProgressFromCache(String sFile) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(sFile);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }
    /**
     * Shows the go-to-current-track item when the bound service plays this playlist on an entry
     * other than the shown one. The menu is rebuilt only when visibility actually changes.
     */
    private void updateMenuVisibility() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean expectedVisibility = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && ((playlist == null) || ((playlist.getCurrentIndex() != trackIndex)));
            if (visible != expectedVisibility) {
                gotoTrackItem.setVisible(expectedVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }
    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown URI. All
     * three are hidden while the cache service or playlist is missing. Invalidation is collected
     * into one supportInvalidateOptionsMenu call, made only if something changed.
     */
    private void updateMenuItems() {
        boolean showInvalidate = false;
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Only remote items that are not yet in the cache can be downloaded or cancelled.
            boolean notYetDownloaded = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean expectedVisibility = notYetDownloaded && isDownloadable(currentUri);
                if (visible != expectedVisibility) {
                    downloadItem.setVisible(expectedVisibility);
                    showInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel is offered only for the DOWNLOADING status; a merely QUEUED file
                // does not show it.
                boolean expectedVisibility = notYetDownloaded && (cacheService != null) && (cacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING);
                if (visible != expectedVisibility) {
                    cancelDownloadItem.setVisible(expectedVisibility);
                    showInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean expectedVisibility = cacheService.isDownloaded(getCurrentUri());
                if (visible != expectedVisibility) {
                    deleteItem.setVisible(expectedVisibility);
                    showInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                showInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                showInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                showInvalidate = true;
            }
        }
        if (showInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Receives cache service broadcasts. Each branch acts only when the broadcast's URI or file is
     * the one shown, or, for LOADED, when the cache file is this screen's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String sFilename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                if ((sFilename != null) && sFilename.equals("Podcast25726_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    hideDownloadProgress(Podcast25726_Episode.this);
                    updateMenuItems();
                    // A finished download started with autoplay begins playback of the shown track
                    // right away. Without autoplay, the status becomes DOWNLOADED. In both cases
                    // the cache records the new status, together with the service's position when
                    // the service is bound. The value -1 marks an unbound service and means only
                    // the status is stored.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Unlike the intents built in startPlayback, this PLAY intent carries no
                        // SEEK_TO extra.
                        Intent play = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25726_Episode.this.getApplicationContext(), AudioService.class);
                        setStatusFromState(CacheItem.CacheStatus.PLAYING);
                        if ((sFromUri != null) && (cacheService != null) && (playlist != null)) {
                            int currentPosition = (audioService != null) ? audioService.getPosition() : -1;
                            if (currentPosition != -1) {
                                cacheService.setProgressWithStatus(sFromUri, currentPosition, CacheItem.CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(sFromUri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        play.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        startAudioService(play);
                    } else {
                        setStatusFromState(CacheItem.CacheStatus.DOWNLOADED);
                        if ((sFromUri != null) && (cacheService != null) && (playlist != null)) {
                            int currentPosition = (audioService != null) ? audioService.getPosition() : -1;
                            if (currentPosition != -1) {
                                cacheService.setProgressWithStatus(sFromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(sFromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    // "Deleted" stays visible for 4500 ms, after which the runnable restores the
                    // real status. A playing or paused service wins; otherwise the cache's status
                    // for the current URI is shown.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // onStop may have unbound either service before the delayed run,
                                // so each reference is checked at run time rather than captured.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromState(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusFromState(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusFromState(cacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        };
                        handler.postDelayed(r, 4500);
                    }
                    Toast.makeText(Podcast25726_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    setStatusFromState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    String sErrorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if ((sErrorMessage != null) && (sErrorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, sErrorMessage));
                    } else {
                        setStatusFromState(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String sFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                if ((sFile != null) && (sFile.length() > 0) && sFile.equals(getCurrentUri())) {
                    String sStatus = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
                    if (sStatus != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant,
                        // because Enum.valueOf throws for unknown text.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(sStatus);
                        setStatusFromState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    /**
     * Receives progress, cancel and error broadcasts from the file downloader for the shown URI,
     * and drives the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
                    // When the total size is unknown (0), only the byte count is shown and the bar
                    // is left as it was.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar uses the units toProgressValue returns, so its max and progress are ints on
                        // the same scale.
                        int progressKb = TimeFormatter.toProgressValue(progress);
                        int totalKb = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar hides itself once progress reaches the total. For example,
                            // with both values converting to 2048, the bar is set to GONE.
                            downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    setStatusFromState(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((sFromUri != null) && (sFromUri.length() > 0) && sFromUri.equals(getCurrentUri())) {
                    String sErrorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if ((sErrorMessage != null) && (sErrorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, sErrorMessage));
                    } else {
                        setStatusFromState(CacheItem.CacheStatus.ERROR);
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
    /**
     * Finds the status view lazily because onStop clears the cached reference.
     */
    private void setStatusText(String sStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(sStatus);
        }
    }
    private void setCurrentTimeText(String sText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(sText);
        }
    }
    private void setTotalTimeText(String sText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(sText);
        }
    }
    /**
     * STOPPED and READY produce an empty status line; every other status shows its own display
     * text. Callers must pass a non-null status, because a null value reaches getDisplayText.
     */
    private void setStatusFromState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state == CacheItem.CacheStatus.STOPPED) || (state == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }
    @SuppressWarnings("ConstantConditions")
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * This starts the pause blink.
     */
    private void startBlinking() {
        // Restarted by the paused branches in showTrack, in the receiver and on service
        // connection.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    @SuppressWarnings("ConstantConditions")
    private void syncProgressWithService() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean bSameIndex = isPlaylistActive && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && bSameIndex) {
                // The live maximum is the service's duration, which replaces the duration*1000
                // value set by showTrack.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Begins the seekUpdater chain, which keeps reposting for as long as the
                    // service is playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((cacheService != null) && (track != null)) {
                    int position = cacheService.getProgress(track.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // User drags seek the service only when it plays this track. The dragged value is
            // still shown and saved to the cache, so a later play starts there through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean isPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isActiveTrack = isPlaylistActive && (audioService.currentTrackIndex == trackIndex);
                        if (isActiveTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button appears only when the service is playing and on the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && bSameIndex);
        }
    }
    /**
     * Shows pause while playing and play otherwise, and points the surrounding buttons view at the
     * matching listener so a tap on it also toggles.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying?pauseListener:playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying?View.VISIBLE:View.GONE);
        }
    }
    /**
     * Static, with the activity passed in, so a receiver can hide the bar; it looks the view up
     * lazily like the other accessors.
     */
    private static void hideDownloadProgress(Podcast25726_Episode that) {
        if (that.downloadProgress == null) {
            that.downloadProgress = (ProgressBar) that.findViewById(R.id.download_progress);
        }
        if (that.downloadProgress != null) {
            that.downloadProgress.setVisibility(View.GONE);
        }
    }
    /**
     * Field initialisers run when the activity is constructed, before onCreate, so both listeners
     * exist by the time onCreate attaches them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Wires the play and pause buttons, registers them and the buttons view for the context menu,
     * and resolves the analytics id. It restores trackIndex from instance state. When no playlist
     * is set yet, these blocks do nothing, and onStart loads the playlist and shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25726_activity_title);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) {
            podcastId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25726");
        }
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
        }
        if (savedInstanceState != null) {
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is replaced by the manager's current one before the intent's
                // TRACK_INDEX is shown.
                playlist = Podcast25726_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor take the colour from the theme.
        applyToolbarColor(-1);
    }
    /**
     * The value -1 means the colour comes from the toolbar_theme attribute. If that attribute
     * resolves to 0, the previous toolbarColor is kept. The colour tints the play and pause images
     * with SRC_IN and colours the time, status, track and date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context accentColor = ThemeUtils.resolveStyle(this, toolbarTheme);
                toolbarColor = ThemeUtils.getTextColor(accentColor);
            }
        } else {
            toolbarColor = color;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }
    /**
     * Builds the long-press menu for the play area; the item ids 11 to 19 are handled in
     * onContextItemSelected. Remote episodes not yet in the cache get download, cancel and stream
     * entries. Other episodes get play, pause and stop when the service is bound. Rewind and
     * delete depend on the seek position and the cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
                    if (canDownload && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String fromUri = getCurrentUri();
                    boolean isActive = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                        // Stream is offered only while the file is in none of these active
                        // statuses, for example NONE or CANCELLED.
                        isActive = (status == CacheItem.CacheStatus.STREAMING) || (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.PAUSED);
                    }
                    if (!isActive) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    /**
     * Adds the item only if the menu has none with that id, so repeated conditions cannot produce
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }
    /**
     * Carries out the context-menu choice for the shown URI. When the cache service is unbound,
     * download and delete are sent as intents to AudioCacheService instead of direct calls, with
     * the same autoplay flag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false, true);
                } else {
                    Intent startCache = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                    startService(startCache);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false, false);
                } else {
                    Intent startCache = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(startCache);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Id 14 always streams, while id 15 uses the preferred playMode.
            case 14: startPlayback(PlayerType.STREAM);
                break;
            case 15: startPlayback(playMode);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                // Stop requires only that the service is on this playlist, not on the shown track.
                boolean isActive = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (isActive) {
                    startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case 18:
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The seek bar is reset only when that item is the shown track.
                isActive = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (isActive) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent startCache = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startService(startCache);
                }
                break;
            default: return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Inflates the menu and keeps references to the go-to-track, download, cancel and delete
     * items, so that updateMenuVisibility and updateMenuItems can change them later. The share
     * item is removed unless showShareAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Options-menu actions mirror the context-menu ones: stop and rewind apply to this playlist,
     * and download, cancel and delete act on the shown URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                boolean isActive = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (isActive) {
                    startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false, false);
                } else {
                    Intent startCache = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(startCache);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Jumps to the playlist's current index; -1 means nothing is playing, which shows a
            // toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int idx = playlist.getCurrentIndex();
                    if (idx != -1) {
                        Podcast25726_Episode.this.showTrack(idx);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                isActive = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (isActive) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent startCache = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startCache.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
                    startService(startCache);
                }
                return true;
            case R.id.share:
                // Builds the shared text as the title, an optional bracket with artist, album and
                // formatted date, a space, and the URI. For example, title "Ep 5" with artist
                // "Host" and no album gives "Ep 5 (Host, <date>) <uri>". With no metadata, it
                // gives "Ep 5 <uri>". Without a playlist, the activity title is shared instead.
                String podcastName = getTitle().toString();
                String podcastUri = "";
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String date = current.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        podcastUri = title + current.uri;
                    }
                }
                else {
                    podcastUri = podcastName;
                }
                // The text goes out as a plain-text ACTION_SEND, wrapped in the listening_to
                // string.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastUri));
                startActivity(sendIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Recomputes the menu before it is shown. The go-to-track item appears only when the service
     * holds this playlist and its current index is neither -1 nor the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean isActiveTrack = isActivePlaylist && (currentTrack != -1) && (currentTrack != trackIndex);
                gotoTrackItem.setVisible(isActiveTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (canDownload && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(currentUri)) {
                if (downloadItem != null) {
                    downloadItem.setVisible(isDownloadable(currentUri));
                }
                if (cancelDownloadItem != null) {
                    // Unlike updateMenuItems, cancel here is shown for both QUEUED and
                    // DOWNLOADING.
                    cancelDownloadItem.setVisible(isQueued(currentUri));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isDownloaded(currentUri));
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The "Track" key is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Reuses this instance for a new episode request. The manager's current playlist replaces the
     * held one when present. An intent without TRACK_INDEX leaves the shown track alone.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast25726_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }
    /**
     * Order matters: the playlist is loaded and the track shown, the play mode is read, both
     * services are bound unless binding is already requested, and each receiver is registered
     * once. syncProgressWithService only acts if audioService is already set; otherwise
     * onServiceConnected performs the sync after binding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast25726_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 2
            // travel with the binding intent.
            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null; onStop unregisters them and sets
        // them back to null, so each onStart registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        syncProgressWithService();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Saves this screen's cache file, directly or through a SAVE_CACHE intent when the cache
     * service is unbound. It then unbinds both services, resetting the bound and requested flags
     * so onStart binds again, and unregisters the receivers. statusText and seekBar are cleared so
     * they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache("Podcast25726_cache.dat");
        } else {
            Intent startCache = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            startCache.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25726_cache.dat");
            startService(startCache);
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }
    @Override
    protected void onDestroy() {
        // Stops the blink so that the timer no longer runs once the activity is destroyed.
        blinkTimer.stop();
        super.onDestroy();
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * A swatch of -1 leaves the backgrounds alone. Any other value colours the controls and
     * header, and textColor goes to applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }


    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    @Override
    public void onBackPressed() {
        // The activity is finished before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

}
