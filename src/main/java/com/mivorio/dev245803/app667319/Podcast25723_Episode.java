/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stream,
 * download or delete it. onStart binds an audio playback service and an audio cache service and
 * registers three broadcast receivers; onStop saves the cache, unbinds and unregisters them again.
 * trackIndex is the shared state: nearly every method reads the shown item through it and compares
 * it with the service's current track. Service broadcasts and connection callbacks drive the seek
 * bar, time labels, status line, play/pause buttons and menu visibility, each through a small
 * helper that looks up its view lazily.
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

/**
 * Detail screen for a single episode. Most helpers work out "is this episode the one the service
 * is on" by checking that the service's playlist is the same as this one and that its current
 * index equals trackIndex.
 */
public class Podcast25723_Episode extends MivorioActivity {

    /**
     * Starts at -1 and is looked up once in onCreate, then passed to
     * AnalyticsHelper.getActivityName in showTrack.
     */
    int activityId = -1;          // used for analytics

    /**
     * Gates the download entries of the context menu and the download, cancel and delete options
     * in onPrepareOptionsMenu; while false, onPrepareOptionsMenu hides all three options.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Static, so every instance of this screen shares one helper for the parent-reachability
     * check.
     */
    private static NavigationHelper reachabilityHelper = new NavigationHelper();
    /**
     * Index of the shown episode in playlist, or -1 when none is shown; only showTrack changes it,
     * and only to an index whose item exists. It is saved under the "Track" key.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = false;

    /**
     * Taken from Podcast25723_PlaylistManager, or swapped for the service's own playlist object
     * when the audio connection finds the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * Created and registered in onStart and set back to null in onStop, so the null check in
     * onStart registers it exactly once per start.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onStop or on disconnect; every
     * caller checks for null because binding finishes asynchronously.
     */
    private AudioService audioService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * These menu references stay null until onCreateOptionsMenu has run, so every helper that
     * toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private ProgressBar downloadProgress;

    /**
     * Cached seek bar, cleared in onStop and found again by getSeekBar, resetProgress or
     * refreshPlaybackUi.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * STREAM until onStart reads the user's default play mode from PodcastPreferences; used by the
     * play button and the context-menu Play entry.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * serviceBound means the connection has delivered the service; serviceBindRequested marks a
     * bindService call already made, so onStart does not bind a second time before the callback
     * arrives.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Created during construction, so it posts to the looper of the thread that built the
     * activity; used for the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for the player icons and texts until applyToolbarColor replaces it with the
     * toolbar or theme color.
     */
    private int tintColor = -536870913;
    /**
     * Last swatch color, applied as background of the controls and header layouts.
     */
    private int swatchColor;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Flip-flop read by the blinker task to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState;

    @Override
    protected String getActivityTypeForAnalytics(){
        // Label under which analytics report this screen.
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(com.mivorio.dev245803.app667319.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so the base activity leaves the window color unchanged for this screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" mode argument.
        return reachabilityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    /**
     * A swatch of -1 means none was extracted: the controls and header keep their backgrounds, but
     * the toolbar color is still applied to the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * Lazy lookup; needed because onStop clears seekBar and later callbacks may run before
     * refreshPlaybackUi finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void applyToolbarColor(int toolbarColor) {
        // A toolbar color of -1 (as passed from onCreate) means "use the theme"; if the toolbar
        // theme attribute resolves to 0, tintColor keeps its previous value.
        if (toolbarColor == -1) {
            // no color given: take it from the toolbar theme, if one is set
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, styleId));
            }
        } else {
            tintColor = toolbarColor;
        }
        // Each view is found and null-checked separately, so the tint still applies to whichever
        // of these views the current layout contains.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }
        // Reuses the timeText variable for the total-time label, which gets the same tint as the
        // current time.
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }        
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that findViewById below can see the views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25723_activity_title);

        // Play, pause and the buttons container all open the same context menu on long press;
        // which of play or pause is visible is switched later by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Only resolved once; activityId stays at -1 until this lookup succeeds.
        if (activityId == -1) {
            activityId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25723");
        }

        // The restored index is kept even when it can't be shown yet; onStart calls showTrack for
        // any index other than -1 once it has loaded the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Reads the episode index from the launching intent and reloads the playlist from the
        // manager before showing it; -1 is the default when the extra is missing.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25723_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the tint from the toolbar theme until a swatch
        // callback supplies a color.
        applyToolbarColor(-1);

    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handler, so the screen closes even if the base
        // class would otherwise consume the press.
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from current state. A remote episode that is not yet downloaded
     * gets download, cancel, stream, pause and stop entries as they apply; a local or downloaded
     * one gets play, pause and stop. Rewind and delete are added for either kind. Nothing beyond
     * the header is added until both the cache service and the playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFilePath())) {
                    // Downloads are offered only while downloadsEnabled is true and the cache
                    // status is not already queued, downloading, downloaded or playing.
                    if (downloadsEnabled && isDownloadable(getCurrentFilePath())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentFilePath())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered only when the file is in none of the active or cached
                    // states below; for example, a file with status PAUSED gets no Stream entry.
                    boolean streamable = false;
                    String filePath = getCurrentFilePath();
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(filePath);
                        streamable = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING
                                && status != CacheItem.CacheStatus.PAUSED;
                    }
                    if (streamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackPlaying is false whenever audioService is null, so
                    // audioService.isPlaying is reached only with a bound service.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Stop also appears while paused, so a paused episode can be stopped outright.
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {                            
                        // With no bound service, isCurrentTrackPlaying is false and the first
                        // operand is true, so Play is added without calling the service.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind only makes sense once the bar has moved; at position 0 it is left out.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any downloaded file, remote or not.
                if (cacheService.isDownloaded(getCurrentFilePath())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Skips an id that is already in the menu, so the branches above can each try to add Pause or
     * Stop without creating duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * Handles the ids added by onCreateContextMenu; any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 11:
                // With the cache service bound the download starts directly; otherwise the same
                // request goes out as a start intent carrying the URI and the autoplay flag. The
                // third downloadFile argument matches the AUTOPLAY extra in the fallback branch.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFilePath(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFilePath(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilePath());
                }
                break;
            // 14 always streams regardless of preference, while 15 uses the play mode read from
            // preferences in onStart.
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerMode);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                // Stop is sent as an intent only when the service is on this playlist, so another
                // screen's playback is not stopped.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                if (isPlayingThisPlaylist()) {
                    // Rewinds the service and zeroes the stored progress of the playlist's current
                    // item; the visible bar is reset only when the shown episode is the one
                    // playing, since otherwise it shows a different file's position.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFilePath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the blink task so it no longer touches the time label once the activity is gone.
        blinker.stop();
        super.onDestroy();                
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart read this intent's TRACK_INDEX
            // rather than the original one.
            setIntent(intent);
            // The playlist is swapped only when the manager has one; a missing TRACK_INDEX (-1)
            // keeps the episode already shown.
            Playlist p = Podcast25723_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Same download path as context item 12: direct call when bound, start intent
            // otherwise, never autoplaying.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFilePath(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case R.id.rewind:
                // Mirrors context item 18: the service is rewound only when it is on this
                // playlist.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFilePath());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the track the playlist marks as current, or explains with a toast that
                // there is no playlist or no current track.
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" with each part optional. For example, a
                // title T, artist A, no album and a parseable date D give "T (A, D') uri", where
                // D' is the abbreviated formatted date; with none of the three the result is "T
                // uri". Without a playlist the activity title is shared, and with no item at
                // trackIndex the text stays empty.
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        text = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showDate = date != null && date.length() > 0;
                        if (showArtist || showAlbum || showDate) {
                            text += " (";
                            if (showArtist) {
                                text += artist;
                                if (showAlbum) {
                                    text += ", " + album;
                                }
                                if (showDate) {
                                    // A date that DateParser cannot parse is left out instead of
                                    // being shared in raw form.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showAlbum) {
                                text += album;
                                if (showDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            text += ")";
                        }
                        text += " " + item2.uri;

                    }
                } else {
                    text = title;
                }
                // Plain-text ACTION_SEND; the text is wrapped in the listening_to format string
                // before sending.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(sendIntent);
                return true;
            case R.id.stop:
                // As with the context menu, stop is only sent for this playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences; a changed default play mode is read again in the
                // next onStart.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items whose visibility is toggled later by onPrepareOptionsMenu,
        // updateMenuItems and updateGotoTrackItem.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is dropped from the menu entirely when sharing is off.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows only when the service plays this same playlist and its
        // current index is a real track different from the shown one; for example, a current index
        // of 4 with trackIndex 2 shows it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());                
                int playerIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(visible && playerIndex != -1 && playerIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download is visible for a remote file that isn't downloaded and is in a downloadable
        // state; cancel for one that is queued or downloading; delete for any downloaded file.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible = item != null && item.isRemote() && !cacheService.isDownloaded(filePath);
            if (downloadItem != null) {
                downloadItem.setVisible(visible && isDownloadable(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isQueued(filePath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(filePath));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads and shows the episode, reads the play mode, binds both services, registers the
     * receivers and refreshes the player UI. Each step is guarded so that onStart following onStop
     * redoes the work, while a repeated start without a stop does nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();        

        // The playlist survives stop/start, so it is only fetched from the manager when this
        // instance has none.
        if (playlist == null) {
            playlist = Podcast25723_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A saved or already shown index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is asynchronous; the requested flag stops a second bind before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The player type 2 sent here is the same value the receiver and the connection
            // callback test for before treating playback as this screen's.
            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);            
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way with its own pair of flags.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track and error.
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
        // Download progress, cancel and error broadcasts from the file downloader, for the
        // progress bar and status line.
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }
        // Cache broadcasts about download results, status changes and deletions.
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
        // audioService is still null here until the connection callback runs, so this call mostly
        // locates the seek bar; onServiceConnected calls it again once bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved to this screen's cache file before unbinding, either directly or,
        // without a bound service, through a SAVE_CACHE start intent.
        if (cacheService != null) {
            cacheService.saveCache("Podcast25723_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25723_cache.dat");
            startService(intent);
        }

        // Resetting both flags lets the next onStart bind again; the reference is cleared so
        // callbacks arriving later skip service calls.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones and none
        // is registered twice.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so lookups after a restart find the views again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Decides who owns playback once the service arrives. If the service has no tracks it gets
     * this playlist; if it holds the same playlist, this screen adopts the service's object so
     * indexes and state are shared; if it holds another playlist, this screen takes over only when
     * that one is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                boolean playPlaylist = false;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        playPlaylist = true;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        AudioService.PlaybackState state = servicePlaylist.state;
                        // only take over the service when its playlist is not active
                        if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            playPlaylist = true;
                        }
                    }
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        // Marks the service as playing for this kind of screen, matching the
                        // player type checks in the receiver and in the no-playlist branch below.
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu now that goto-track visibility can be computed
                    // from the service.
                    supportInvalidateOptionsMenu();
                    // When the shown episode is the service's paused current item, blinking stops
                    // so the time stays steady.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // Without its own playlist, this screen adopts the service's when it is
                    // non-empty, of player type 2 and belongs to this class by exact owner class
                    // name or by containing the class-name fragment, then shows the service's
                    // current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String playlistClass = getClass().getName();
                        if (playlistClass.equals(servicePlaylist.ownerClassName) || playlistClass.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so later callbacks skip service calls; serviceBindRequested is
            // left as it is.
            serviceBound = false;
            audioService = null;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound is set even when the weak reference has already been cleared, so onStop
            // still unbinds.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Points the shared cache service at this screen's cache file before any status or
                // progress is read.
                cacheService.switchCacheFile("Podcast25723_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Stored progress is shown unless the service is on this exact track,
                        // where refreshPlaybackUi and the ticker use the live position instead;
                        // for example, with the service on track 3 and trackIndex 5, the cached
                        // position of track 5 is shown.
                        boolean showProgress = true;
                        if (audioService != null) {
                            Playlist p = audioService.getPlaylist();
                            showProgress = !playlist.isSamePlaylist(p) || audioService.currentTrackIndex != trackIndex;
                        }
                        if (showProgress) {
                            updateProgressFor(item.uri);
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
     * Receives playback broadcasts. State changes are applied only when they concern the shown
     * episode; position updates are also written to the cache so they survive leaving the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                // Missing extras fall back to player type 0, which is treated as not this screen's
                // playback.
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                AudioItem castItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
                // The state applies only when it comes from player type 2, the playlist's current
                // index is the shown track and the broadcast item is that same item; otherwise the
                // shown episode isn't playing, so its UI goes back to the stopped look.
                if (playerType == 2 && playlist != null && castItem != null
                        && playlist.getCurrentIndex() == trackIndex && castItem.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other string or for null.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Once playing, the goto-track item may need to disappear or appear.
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                // Position updates for other files are ignored; isCurrentFile also rejects the
                // empty path used when nothing is shown.
                if (isCurrentFile(fileName)) {
                    int progress = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null) {
                        // Storing the position keeps the bar correct when the screen later shows
                        // this episode without a live service.
                        cacheService.setProgress(fileName, progress);
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown here
            } else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
                // Follows the service to its new track; an index equal to the shown one causes no
                // redraw.
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                // Shows the error status only while bound; an unbound screen ignores the error.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. Each branch acts only when the file named in the extras is the
     * shown episode, or, for LOADED, when the cache file is this screen's, and then updates the
     * status line, progress bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast25723_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: the progress
                // bar is hidden and the menu refreshed before the status is set.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    // With autoplay the cached file is played at once through a PLAY intent for
                    // trackIndex, and its cache status becomes PLAYING.
                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // -1 stands for "no bound audio service"; then only the status is
                            // written and the stored position is kept.
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        // Goes through startAudioService so the service is bound if it isn't yet.
                        startAudioService(playIntent);
                    } else {
                        // Without autoplay, the status becomes DOWNLOADED, recording the service
                        // position when there is one.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    // The "deleted" message stays for 4.5 seconds; the delayed task then restores
                    // a status from the playback state or, failing that, from the cache, and
                    // refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        long delay = 4500L;            
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFilePath()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFilePath()));
                                }
                                updateMenuItems();
                            }
                        }, delay);
                    }
                    // Shown once, straight away, in addition to the temporary status message.
                    Toast.makeText(Podcast25723_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    // A non-empty error message from the extras is shown in full; otherwise the
                    // generic ERROR status text is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFilePath())) {
                    String s = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
                    if (s != null) {
                        // The STATUS extra must name a CacheStatus constant; valueOf throws for
                        // any other string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(s);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives download progress from the file downloader. It updates the status text and the
     * download progress bar for the shown episode, and hides the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
                    // With a known size the text reads "x of y" and the bar is scaled through
                    // toProgressValue; it stays visible while progress is below total. For
                    // example, a scaled 500 of 1000 keeps it visible, and 1000 of 1000 hides it.
                    // With a total of 0 (unknown size) only the downloaded amount is shown and the
                    // bar is left alone.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = TimeFormatter.toProgressValue(progress);
                        int totalValue = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);

                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu is refreshed so the cancel and download items follow the cache
                    // status.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    // Cancel and error both hide the progress bar so no partial bar is left on
                    // screen.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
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

    // repeating events
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        // Each run flips the current-time label between visible and invisible; the interval is set
        // by RepeatingTask.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkState) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Starts the toggle and makes the label visible at once; it does nothing until setCurrentTime
     * has found the label.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is forced visible after stopping, so it is never left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a playback state to the shown episode. Playing and Stopped show the cache status if
     * one is stored, else PLAYING or STOPPED; Paused shows PAUSED and steadies the time; Preparing
     * shows "buffering" only for a remote file not yet downloaded.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem current = playlist.getItem(trackIndex);
                if (current != null && current.isRemote()
                        && (cacheService == null || !cacheService.isDownloaded(current.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Picks how to play the shown episode. Local files and raw resources are played directly.
     * Remote items need the cache service: a downloaded file is played, STREAM mode streams it,
     * and otherwise a downloadable item is downloaded with autoplay. Each play request starts at
     * the seek bar's current position.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this playlist to the service first, so the TRACK_INDEX in the play intent
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isRawResource()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                    // The bar position is sent as SEEK_TO and also stored in the cache, so
                    // playback resumes where the bar stands.
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPos);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPos);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else {
                    if (!item.isAsset() && item.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(item.uri)) {
                                Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPos);
                                cacheService.setProgress(item.uri, seekPos);
                                // If the service is already streaming this file the status reads
                                // STREAMING, otherwise PLAYING.
                                boolean streaming = audioService != null && (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
                                if (streaming) {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioService(intent);
                            } else if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPos);
                                cacheService.setProgress(item.uri, seekPos);
                                // In stream mode the status reads PLAYING when the service is
                                // playing this file from cache, and STREAMING otherwise.
                                boolean streamed = audioService != null && (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile());
                                if (streamed) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAudioService(intent);
                            } else if (isDownloadable(item.uri)) {
                                String downloadFrom = item.uri;
                                if (downloadFrom != null && downloadFrom.length() > 0) {
                                    // A download needs available storage; without it a toast is
                                    // shown and nothing starts.
                                    boolean externalAvailable = StorageUtils.isStorageAvailable();
                                    if (externalAvailable) {
                                        // The bar position is stored first, so autoplay after the
                                        // download begins at that position.
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        boolean downloading = cacheService.downloadFile(downloadFrom, false, true);
                                        if (!downloading) {
                                            Toast.makeText(Podcast25723_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast25723_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // A remote episode cannot be played without the cache service, even in
                            // stream mode.
                            Toast.makeText(Podcast25723_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pausing is sent only for this playlist's shown track, and the cache status becomes
            // PAUSED before the PAUSE intent goes out.
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (playingThis) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFilePath(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }    

    private boolean isCurrentTrackPlaying() {
        // True only when the service's playlist is this one and its current index is the shown
        // trackIndex.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlayingThisPlaylist() {
        // Weaker than isCurrentTrackPlaying: true for any track of this playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentFile(String file) {
        // An empty or null name never matches, so the "" that getCurrentFilePath returns with no
        // episode shown is never treated as the current file.
        return file != null && file.length() > 0 && file.equals(getCurrentFilePath());
    }

    private boolean isDownloadable(String uri) {
        // False without a cache service; otherwise true for any status other than QUEUED,
        // DOWNLOADING, DOWNLOADED or PLAYING, so a cancelled or failed download can be retried.
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            result = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }
        return result;
    }

    private boolean isQueued(String uri) {
        // True for QUEUED or DOWNLOADING; used to offer cancel.
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            result = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return result;
    }

    /**
     * Writes free text such as "buffering" or an error message into the same status view that
     * setStatusText uses.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY leave the status line blank; every other status shows its display
            // text.
            switch (status) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(status.getDisplayText(this));
                    break;
            }
        }
    }

    /**
     * Does nothing without a cache service, so the status line keeps its last text.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    private void updateProgressFor(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            // A stored progress of 0 leaves the bar as it is instead of resetting it.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * play means "currently playing": the pause button is shown and a tap on the container pauses;
     * otherwise play is shown and a tap plays.
     */
    private void updatePlayPauseButtons(boolean play) {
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
            buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the preference play mode, the same as context menu item 15.
            playTrack(playerMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Pauses only if the service is on the shown track.
            pausePlayback();
        }
    }

    /**
     * Field initializers run at construction, before onCreate attaches these listeners to the
     * buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Recomputes goto-track visibility and invalidates the menu only when it changes, avoiding a
     * menu rebuild on every playback broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean hasItem = gotoTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (hasItem != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache and rebuilds the menu
     * only if one of them actually changed. Here, unlike isQueued, cancel requires DOWNLOADING
     * status; a merely QUEUED file does not show it.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (cacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean allowDownload = item != null && item.isRemote() && !cacheService.isDownloaded(filePath);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enabled = allowDownload && isDownloadable(filePath);
                if (visible != enabled) {
                    downloadItem.setVisible(enabled);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enabled = allowDownload
                        && (cacheService != null && cacheService.getStatus(filePath) == CacheItem.CacheStatus.DOWNLOADING);
                if (visible != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean enabled = cacheService.isDownloaded(filePath);
                if (visible != enabled) {
                    deleteItem.setVisible(enabled);
                    menuChanged = true;
                }
            }
        } else {
            // Without a cache service or playlist, visible items are hidden, and only those count
            // as changes.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazily finds the label; the blinker and startBlinking depend on this field being set here.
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

    /**
     * Despite its name, this refreshes the playback position once a second while the service plays
     * the shown track. It reschedules itself only while isPlaying is true, so after a pause it
     * updates once and stops; with seekBar cleared by onStop, the loop also ends.
     */
    private Runnable downloadTicker = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;

                if (playingThis) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // A second postDelayed from refreshPlaybackUi adds another chain of updates
                    // rather than replacing this one.
                    seekBar.postDelayed(downloadTicker, 1000);
                }
            }
        }
    };

    /**
     * Zeros the bar and shows "0:00"; used when the shown episode is not the one playing or
     * playback has stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the episode at position and makes it the current one. An index with no item leaves
     * trackIndex and the screen unchanged; otherwise it fills title, position, date, description,
     * status, stored progress and duration, then matches buttons and status to the service state.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;
                String trackTitle = item.title;
                String info = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date current = new Date();
                    if (d != null) {
                        // Parsed dates are shown relative to now at minute resolution, e.g. "5
                        // min. ago"; unparseable dates are shown as stored.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), current.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                // the artist row is never filled for podcast episodes
                String artistText = "";

                TextView trackHeading = (TextView) findViewById(R.id.title_text);
                if (trackHeading != null) {
                    trackHeading.setText(trackTitle);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // One-based position: trackIndex 0 in a playlist of 12 is shown as "1" of
                    // "12".
                    String trackPos = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackPos);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView infoText = (TextView) findViewById(R.id.description_text);
                if (infoText != null) {
                    if (info != null) {
                        infoText.setText(info);
                    } else {
                        // An item without a description gets the placeholder text rather than an
                        // empty view.
                        infoText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText2 = (TextView) findViewById(R.id.artist_text);
                // artistText is always empty here, so this branch always hides the artist heading,
                // line and text.
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText2 != null) {
                        artistText2.setText(artistText);
                        artistText2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText2 != null) {
                        artistText2.setVisibility(View.GONE);
                    }
                }

                // Cached status and stored progress are applied first; the service state below may
                // overwrite both.
                updateStatusFor(item.uri);
                updateProgressFor(item.uri);

                // The bar maximum is the duration times 1000, so a duration of 90 gives a maximum
                // of 90000; items with no duration keep the previous maximum and total time.
                if (item.duration > 0) {
                    String total = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(total);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateMenuItems();

                // Repeats onPlaybackStateChanged's handling for the service's current state, so a
                // newly shown episode gets the right buttons and status without waiting for a
                // broadcast.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        String filePath = getCurrentFilePath();
                        setStatusText(resolveCacheStatus(filePath, CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String filePath = getCurrentFilePath();
                        setStatusText(resolveCacheStatus(filePath, CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null && current.isRemote()) {
                                boolean isCached = cacheService != null && cacheService.isDownloaded(current.uri);
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String activityTitle = "Podcast (" + AnalyticsHelper.getActivityName(this, activityId) + ")";
            }
        }
    }

    /**
     * Prefers the cache's status for the file and falls back to defaultValue when it is NONE or no
     * cache service is bound; for example, a DOWNLOADED file shown while playing reads DOWNLOADED,
     * while an uncached one reads PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filePath, CacheItem.CacheStatus defaultValue) {
        CacheItem.CacheStatus st = cacheService != null ? cacheService.getStatus(filePath) : CacheItem.CacheStatus.NONE;
        if (st == CacheItem.CacheStatus.NONE) {
            st = defaultValue;
        }
        return st;
    }

    private void refreshPlaybackUi() {
        // Always looks up the bar again, because onStop cleared the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            // With the service prepared on this track, the bar follows its live duration and
            // position; otherwise it shows the cache's stored position for the episode, or 0.
            if (audioService.isPrepared() && playingThis) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                // The ticker is started only while playing; a paused service gets this single
                // update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(downloadTicker, 1000);
                }
            } else {
                AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && current != null) {
                    int progress = cacheService.getProgress(current.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is set again on each refresh. A drag by the user seeks the service only
            // when it plays this track, but the new position is always stored in the cache, so the
            // next play of this episode starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playingThis = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (playingThis) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFilePath(), progress);
                        }
                    }
                }
            });
            // Shows the pause button only when this exact track is playing.
            updatePlayPauseButtons(playingThis && audioService.isPlaying());
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers reject
     * empty names before comparing.
     */
    private String getCurrentFilePath() {
        // Reads the URI at trackIndex, so the result changes whenever showTrack changes the index.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private int getSeekPosition() {
        // Falls back to 0, meaning the start, when the seek bar can't be found.
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    private void startAudioService(Intent intent) {
        // The service is started before binding so it keeps running after this screen unbinds in
        // onStop; when not yet bound, the bind triggers onServiceConnected, which refreshes the
        // UI.
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, so the UI is refreshed at once instead of waiting for a connection
            // callback.
            refreshPlaybackUi();
        }
    }
}
