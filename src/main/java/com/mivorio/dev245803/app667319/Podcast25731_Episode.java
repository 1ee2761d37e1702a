/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services. onStart takes the playlist from Podcast25731_PlaylistManager, binds
 * AudioService and AudioCacheService, and registers three broadcast receivers; onStop saves the
 * cache file, unbinds and unregisters them. Taps on the play and pause buttons and choices in the
 * context and options menus become intents or direct calls on those services. The receivers and
 * the two ServiceConnection callbacks feed service state back into the seek bar, time labels,
 * status line and menu visibility. trackIndex is the episode this screen shows, which can differ
 * from the track the service is playing.
 */
package com.mivorio.dev245803.app667319;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Activity for Podcast25731_Episode
//
//////////////////////////////////////////////////////////////////////////////////////////////////
public class Podcast25731_Episode extends MivorioActivity
{
    /**
     * Name of the cache database this screen works against: cacheConnection switches the cache
     * service to it, onStop saves it under this name, and the LOADED branch of the cache receiver
     * reacts only when the broadcast's FILENAME extra equals it.
     */
    private static final String CACHE_FILENAME = "Podcast25731_cache.dat";

    // --- UI ---
    private TextView statusText;
    /**
     * Looked up lazily by getSeekBar and resetProgress, looked up again on every syncPlaybackUi,
     * and cleared in onStop so the next start finds the view anew. Its unit is milliseconds:
     * loadTrack sets the max to duration * 1000 and syncPlaybackUi sets it to the service's
     * duration.
     */
    private SeekBar seekBar;
    /**
     * The current-time label is also the view that blinkTimer flashes, so startBlink only starts
     * the timer once this field has been found.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Read by each blinkTimer tick to pick the visibility for that tick and then flipped, so
     * successive ticks alternate between VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar swatch color, applied as the background of the music controls and the episode
     * header in onToolbarSwatchReady.
     */
    private int swatchColor;
    
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the options menu is
     * first built; updateGotoItem, updateMenuItems and onPrepareOptionsMenu skip any that are
     * still null.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Found lazily by the receivers; it is shown while a download reports progress and hidden when
     * the file arrives, the download is cancelled or it fails.
     */
    private ProgressBar downloadProgress;

    /**
     * Color for the play and pause icons and the text labels; applyColors replaces it with the
     * toolbar theme's text color or with the title color that onToolbarSwatchReady passes in.
     */
    private int tintColor = -536870913;

    /**
     * Stays -1 until onCreate resolves it through AnalyticsHelper; loadTrack passes it back to
     * AnalyticsHelper to look up the activity name.
     */
    int podcastId = -1;

    // --- Playback ---
    private int trackIndex = -1;    // Index of track that corresponds to this activity instance
    /**
     * Read only in onCreateOptionsMenu; while false the share item is removed from the menu.
     */
    private boolean showShare = false;
    /**
     * Default play mode, refreshed from PodcastPreferences in every onStart and passed to
     * playTrack by the play button and the plain Play context item. playTrack compares it only
     * with STREAM; for an uncached remote episode any other value takes the download-then-play
     * path.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This may be swapped for the service's instance when the two are isSamePlaylist.
     */
    private Playlist playlist;    // Reference to internal playlist

    // --- Services ---
    private AudioService audioService;
    /**
     * Set by cacheConnection and null before binding, after a disconnect and after onStop; most
     * callers check it and, for delete, download and save, fall back to sending an intent to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCache;
    /**
     * audioBound turns true only when the connection yields a non-null service; audioBindRequested
     * blocks a second bind from onStart or startAudioIntent while one is pending, and onStop
     * resets both after unbinding.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * cacheBound is set on every cache connection, even if the service reference comes back null;
     * cacheBindRequested keeps onStart from binding twice, and onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so each is registered at most once per start.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // --- Timers ---
    private final Handler handler = new Handler();
    /**
     * Flashes the current-time label. startBlink runs it for the playing, stopped and preparing
     * states; stopBlink halts it and leaves the label visible, as done when paused.
     */
    private final RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is found lazily by setCurrentTime, so a tick does nothing until that
            // lookup has happened.
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                
                blinkVisible = !blinkVisible;
            }
        }
    });

    // --- Events ---
    private final PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single listener instances let updatePlayPauseButtons swap the container's click handler
     * between play and pause without creating new objects.
     */
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    // --- Helpers ---
    private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();

    //--------------------------------------------------------------------------------------------
    private static boolean downloadEnabled = false;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    //------------------------------------------------------------
    private SeekBar getSeekBar()
    {
        // Returns null when the layout has no seek bar; callers test the result and then use the
        // field directly.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    //------------------------------------------------------------
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultStatus)
    {
        // Returns the cache's own status for the file unless the cache is unbound or reports NONE,
        // in which case defaultStatus is used. For example, while playing, a file the cache marks
        // DOWNLOADED shows DOWNLOADED, and a file with no entry shows PLAYING.
        CacheItem.CacheStatus status = (audioCache != null) ? audioCache.getStatus(filename) : CacheItem.CacheStatus.NONE;

        if (status == CacheItem.CacheStatus.NONE)
        {
            return defaultStatus;
        }

        return status;
    }

    //------------------------------------------------------------
    private static void addContextItem(ContextMenu menu, int itemId, int titleResId)
    {
        // The item is added only when its id is absent, so the same entry never appears twice in
        // one menu; all items share group 0 and order 0.
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    //------------------------------------------------------------
    private void applyColors(int tintColor1)
    {
        // An argument of -1 means use the toolbar theme: the toolbar_theme attribute is resolved
        // and its text color taken; if the attribute resolves to 0, tintColor keeps its previous
        // value. Any other argument becomes the tint directly. onCreate passes -1 and
        // onToolbarSwatchReady passes the title text color.
        boolean custom = (tintColor1 == -1);

        if (custom)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeResId));
            }
        }
        else
        {
            tintColor = tintColor1;
        }

        // Tint controls
        ImageView img;

        // Each view is looked up afresh and skipped if absent; SRC_IN paints the icon in the tint
        // while keeping the icon's own shape and alpha.
        img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        // The current time, status, total time, track and date labels all take the same tint; the
        // title and description are left unchanged.
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }
    }

    //------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    //------------------------------------------------------------
    private void setStatusText(CacheItem.CacheStatus status)
    {
        // STOPPED and READY blank the status line, since there is nothing to report; any other
        // status shows its display text. statusText is cleared in onStop, hence the lookup here.
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    //------------------------------------------------------------
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible, and the shared buttons container acts as a
        // toggle: while playing a tap on it pauses, otherwise it plays. The three views are found
        // lazily and each is skipped if missing.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    //------------------------------------------------------------
    private void startAudioIntent(Intent pipe)
    {
        // The command goes out through startService every time so the service acts on it even
        // while a bind is still pending. The first call binds; once bound no new connection
        // callback will arrive, so the UI is synced right away instead.
        startService(pipe);

        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(pipe, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlaybackUi();
        }
    }

    //------------------------------------------------------------
    private void playTrack(PlayerType type)
    {
        // Nothing happens without a playlist or when the playlist refuses trackIndex as its
        // current index; on success the playlist's current entry becomes this screen's track.
        if (playlist == null || !playlist.setCurrentIndex(trackIndex))
            return;

        // When bound, the service is given this playlist with player type 2 and caching on before
        // the PLAY intent arrives; 2 is the same PLAYER_TYPE value every intent here sends and the
        // state receiver expects.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        // No item at trackIndex means nothing to play, even though the playlist accepted the
        // index.
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files and assets go straight to the service, skipping the cache, the streamable
        // test and the download mode. Their seek position is still stored under item.uri.
        if (item.isLocalFile() || item.isAsset())
        {
            // Played directly, without the cache
            Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // TRACK_INDEX picks the entry in the playlist the service holds, and SEEK_TO resumes
            // from wherever the seek bar stands.
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            // The position is in milliseconds, because the seek bar max is duration * 1000.
            // For example, 90 seconds in sends 90000.
            int position = getSeekPosition();
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);

            // The position is stored in the cache under the item's uri, so reopening this episode
            // restores the seek bar through showCachedProgress.
            if (audioCache != null)
                audioCache.setProgress(item.uri, position);

            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioIntent(pipe);
            return;
        }

        // Only remote items go on past this point; any other kind of item ends here without
        // playing.
        if (item.isAsset() || !item.isRemote())
            return;

        // Remote playback needs the cache to decide between the stored copy, streaming and
        // downloading, so without it the user only gets a toast.
        if (audioCache == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // Remote cases are tried in order: a downloaded copy plays from the cache; otherwise
        // STREAM mode streams; otherwise the file is downloaded with autoplay, but only when it is
        // not already queued, downloading, downloaded or playing.
        if (audioCache.isDownloaded(item.uri))
        {
            // Play the downloaded copy
            Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);
            audioCache.setProgress(item.uri, position);

            // The label follows what the service is doing now: if it is still streaming this same
            // file the status reads STREAMING, otherwise PLAYING.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                setStatusText(CacheItem.CacheStatus.STREAMING);
            else
                setStatusText(CacheItem.CacheStatus.PLAYING);

            startAudioIntent(pipe);
        }
        else if (type == PlayerType.STREAM)
        {
            Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);
            audioCache.setProgress(item.uri, position);

            // Mirror of the downloaded case: if the service is already playing a cached copy of
            // this file the label reads PLAYING, otherwise STREAMING.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
                setStatusText(CacheItem.CacheStatus.PLAYING);
            else
                setStatusText(CacheItem.CacheStatus.STREAMING);

            startAudioIntent(pipe);
        }
        else if (isDownloadable(item.uri))
        {
            // Download first, then play
            String url = item.uri;

            if (url != null && url.length() > 0)
            {
                if (StorageUtils.isStorageAvailable())
                {
                    // The seek position is recorded before the download starts, so the cache keeps
                    // it while the file arrives; the third argument true matches the autoplay flag
                    // that the download-and-play menu item uses.
                    audioCache.setProgress(item.uri, getSeekPosition());

                    // A false result means the cache did not start the download, and the user is
                    // told so.
                    if (!audioCache.downloadFile(url, false, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //------------------------------------------------------------
    private boolean isDownloadable(String file)
    {
        // Returns false when the cache is unbound. Otherwise any status except QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable, so NONE, STREAMING,
        // CANCELLED and ERROR all allow a new download.
        if (audioCache == null)
            return false;

        CacheItem.CacheStatus status = audioCache.getStatus(file);

        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    //------------------------------------------------------------
    private void loadTrack(int index)
    {
        // Fills the screen for playlist entry index and makes it trackIndex; an index with no item
        // leaves everything, trackIndex included, unchanged.
        if (playlist == null)
            return;

        AudioItem audio = playlist.getItem(index);
        if (audio == null)
            return;

        trackIndex = index;

        String title = audio.title;
        String description = audio.description;
        String date = "";

        // A parsed date is shown relative to now at minute resolution with abbreviated units and
        // months, so a date three hours back reads as a span rather than a calendar date; an
        // unparseable date is shown raw, and an empty one hides the date row.
        if (audio.date != null && audio.date.length() > 0)
        {
            Date pub = DateParser.parse(audio.date);
            Date now = new Date();

            if (pub != null)
            {
                date = DateUtils.getRelativeTimeSpanString(pub.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = audio.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);

        if (textView != null)
            textView.setText(title);

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // The position is shown one-based: trackIndex 0 in a playlist of 12 gives the
            // arguments 1 and 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (textView != null)
            {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (textView != null)
            {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null)
        {
            // A null description shows the no_description text instead of an empty area.
            if (description != null)
                textView.setText(description);
            else
                textView.setText(getString(R.string.no_description));
        }

        // Additional info
        TextView heading;
        View separator;
        TextView sectionText;

        String artist = "";

        // The artist heading, its separator line and its text are shown or hidden together,
        // depending on whether artist is non-empty.
        heading = (TextView) findViewById(R.id.artist_heading);
        separator = findViewById(R.id.artist_line);
        sectionText = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);

            if (separator != null)
                separator.setVisibility(View.VISIBLE);

            if (sectionText != null)
            {
                sectionText.setText(artist);
                sectionText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);

            if (separator != null)
                separator.setVisibility(View.GONE);

            if (sectionText != null)
                sectionText.setVisibility(View.GONE);
        }

        // Update download status
        refreshCacheState(audio.uri);
        // Both cache lookups do nothing while the cache is unbound; cacheConnection runs the same
        // status and position refresh once the cache connects.
        showCachedProgress(audio.uri);

        // Show total time if available
        if (audio.duration > 0)
        {
            // audio.duration is in seconds while the seek bar works in milliseconds: a duration of
            // 1800 sets the max to 1800000.
            String duration = TimeFormatter.formatDuration(audio.duration);

            setTotalTime(duration);

            if (getSeekBar() != null)
                seekBar.setMax(audio.duration * 1000);
        }

        // Goto and download menu items depend on trackIndex, so they are recomputed for the newly
        // shown track.
        updateGotoItem();
        updateMenuItems();

        // The service's current state is applied just as AudioServiceReceiver applies a
        // STATE_CHANGED broadcast, so opening a track mid-playback shows the right buttons, blink
        // and status.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing)
            {
                syncPlaybackUi();
                startBlink();

                setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();

                setStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();

                setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // While preparing, buffering is shown only for a remote item without a downloaded
                // copy, because a cached file plays from local storage.
                startBlink();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote())
                    {
                        boolean cached = (audioCache != null && audioCache.isDownloaded(item.uri));

                        if (!cached)
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String podcast = AnalyticsHelper.getActivityName(this, podcastId);
        StringBuilder builder = new StringBuilder();

        builder.append("Podcast");
        builder.append(" (");
        builder.append(podcast);
        builder.append(")");
    }

    //------------------------------------------------------------
    private boolean isCurrentTrackActive()
    {
        // True only when the service holds the same playlist and its current index is this
        // screen's track; pause and stop decisions use this stricter test.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    //------------------------------------------------------------
    private boolean isPlaylistPlaying()
    {
        // Weaker test than isCurrentTrackActive: the service holds the same playlist, whatever
        // track it is on. Stop and rewind rely on it.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //------------------------------------------------------------
    private void updateGotoItem()
    {
        // The goto item is shown when the service holds this playlist and the playlist's current
        // index differs from trackIndex, letting the user jump to the playing episode. Its current
        // visibility is compared with the computed one so the menu is invalidated only on a
        // change.
        if (gotoItem != null)
        {
            boolean hidden = gotoItem.isVisible();
            boolean visible = (audioService != null &&
                               trackIndex != -1 &&
                               isPlaylistPlaying() &&
                               (playlist == null || playlist.getCurrentIndex() != trackIndex));

            if (hidden != visible)
            {
                gotoItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    //------------------------------------------------------------
    private void updateMenuItems()
    {
        // Download is shown for a remote, not yet downloaded, downloadable file; cancel while the
        // file is DOWNLOADING; delete whenever a downloaded copy exists. Without a cache or
        // playlist all three are hidden. The menu is invalidated once, only if some visibility
        // actually changed.
        boolean invalidate = false;

        if (audioCache != null && playlist != null)
        {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean streamable = (item != null && item.isRemote());
            boolean online = (streamable && !audioCache.isDownloaded(file));

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean show = (online && isDownloadable(file));

                if (visible != show)
                {
                    downloadItem.setVisible(show);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = (online && (audioCache != null && audioCache.getStatus(file)==CacheItem.CacheStatus.DOWNLOADING));

                if (visible != show)
                {
                    cancelDownloadItem.setVisible(show);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean show = audioCache.isDownloaded(getCurrentFile());

                if (visible != show)
                {
                    deleteItem.setVisible(show);
                    invalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    //------------------------------------------------------------
    private boolean isQueuedOrDownloading(String path)
    {
        // Returns false while the cache is unbound; used to decide when a cancel option makes
        // sense.
        if (audioCache == null)
            return false;

        CacheItem.CacheStatus status = audioCache.getStatus(path);

        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    //------------------------------------------------------------
    private boolean isCurrentFile(String file)
    {
        // null and empty names never match, so broadcasts without a file name are ignored even
        // when no track is loaded.
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    //------------------------------------------------------------
    private int getSeekPosition()
    {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        int pos = 0;

        if (getSeekBar() != null)
            pos = seekBar.getProgress();

        return pos;
    }

    //------------------------------------------------------------
    private void resetProgress()
    {
        // Puts the seek bar and label back at zero, used when the service stops or another track
        // takes over.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    //------------------------------------------------------------
    private void setTotalTime(String time)
    {
        // The label is found lazily and skipped if the layout lacks it.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    //------------------------------------------------------------
    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    //------------------------------------------------------------
    private void stopBlink()
    {
        // The label is forced visible after stopping, so it never freezes in the hidden half of a
        // blink.
        if (blinkTimer != null)
            blinkTimer.stop();

        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    //------------------------------------------------------------
    private void startBlink()
    {
        // Blinking starts only if the current-time label has already been found; otherwise this
        // call does nothing.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    //------------------------------------------------------------
    private String getCurrentFile()
    {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        if (playlist != null)
        {
            // The returned uri is the key for every cache lookup and every broadcast match in this
            // class.
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
                return item.uri;
        }

        return "";
    }

    //------------------------------------------------------------
    private void refreshCacheState(String file)
    {
        // Shows the cache's status for the file; nothing happens while the cache is unbound.
        if (audioCache != null)
            setStatusText(audioCache.getStatus(file));
    }

    //------------------------------------------------------------
    private void showCachedProgress(String file)
    {
        if (audioCache != null)
        {
            // Only a positive stored position is applied, so a zero or missing one leaves the seek
            // bar and label as they were.
            int position = audioCache.getProgress(file);

            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    //------------------------------------------------------------
    private void setStatusMessage(String message)
    {
        // Free text for buffering, error and download progress messages; the next setStatusText
        // call overwrites it.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    //------------------------------------------------------------
    private void syncPlaybackUi()
    {
        // Returns early when there is no seek bar or no bound service; it is called from onStart,
        // startAudioIntent, the audio connection, loadTrack and Playing broadcasts.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // Live values belong to this screen only when the service holds the same playlist and sits
        // on this track.
        boolean isCurrentRequest = (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);

        // A prepared player on this very track supplies the live duration and position; otherwise
        // the seek bar shows the position stored in the cache for the episode.
        if (audioService.isPrepared() && isCurrentRequest)
        {
            // [1] Seekbar
            seekBar.setMax(audioService.getDuration());
            // Positions are milliseconds; zero or less shows the bar at its start with 0:00.
            int position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // [2] Timers
            int duration = audioService.getDuration();
            // A duration of zero or less shows 0:00 rather than formatting a value the player has
            // not reported.
            if (duration > 0)
            {
                setTotalTime(TimeFormatter.formatTime(duration));
            }
            else
            {
                setTotalTime("0:00");
            }

            // Continue
            if (audioService.isPlaying())
            {
                // Starts the once-a-second refresh; seekRunnable reposts itself while the service
                // keeps playing.
                seekBar.postDelayed(seekRunnable, 1000);
            }
        }
        else
        {
            // Update seekbar based on current cache value
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if (audioCache != null && item != null)
            {
                int position = audioCache.getProgress(item.uri);

                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                // With no cache or item only the bar is reset; the time label keeps its text.
                seekBar.setProgress(0);
            }
        }

        // Capture events from user
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Only drags by the user are handled, so progress set from the service does not echo
            // back as a seek. When the service is on this track it seeks there; either way the
            // label and the cache take the new position, so a later play starts from it via
            // SEEK_TO. Nothing happens while the service is unbound.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser || audioService == null)
                    return;

                boolean isCurrentRequest = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex);

                if (isCurrentRequest)
                    audioService.seekTo(progress);

                setCurrentTime(TimeFormatter.formatTime(progress));

                if (audioCache != null)
                    audioCache.setProgress(getCurrentFile(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // [3] PLAY BUTTONS
        boolean isPlaying = audioService.isPlaying() && isCurrentRequest;
        // Pause is shown only when the service is playing this very track; playback of another
        // episode leaves the play button here.
        updatePlayPauseButtons(isPlaying);
    }

    //------------------------------------------------------------
    private Runnable seekRunnable = new Runnable()
    {
        // Runs once a second while the service plays and refreshes the bar only when the service
        // is on this track; a paused service gets one refresh and no repost, which ends the loop.
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentRequest = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.currentTrackIndex == trackIndex));

                if (isCurrentRequest)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reposting only while playing lets the loop stop on its own after a pause or
                // stop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    //------------------------------------------------------------
    private void pausePlayback()
    {
        // Pausing applies only when the service plays this track: the cache entry is marked PAUSED
        // first and then the PAUSE intent goes to the service. For any other track the call does
        // nothing.
        if (audioService != null && playlist != null)
        {
            boolean isCurrentRequest = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex);

            if (isCurrentRequest)
            {
                if (audioCache != null)
                    audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

                Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pipe);
            }
        }
    }

    //------------------------------------------------------------
    // Events
    //------------------------------------------------------------
// =============================================================
// Inner Classes
// =============================================================

    //////////////////////////////////////////////////////////////////////
    //
    // Play click listener
    //
    //////////////////////////////////////////////////////////////////////
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // A tap on play uses the default play mode from preferences.
            playTrack(playerType);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Pause click listener
    //
    //////////////////////////////////////////////////////////////////////
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Pausing has no effect unless the service is playing this screen's track.
            pausePlayback();
        }
    }

    // =============================================================
    // AudioServiceReceiver Class
    // =============================================================

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Receiver (listen to messages from service)
//
////////////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles playback broadcasts from AudioService and updates only this screen's views
            // and cache entries.
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action))
            {
                // The screen follows the service to its new track, and reloads only when the index
                // differs from the one shown.
                int newIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);

                if (newIndex != trackIndex)
                {
                    loadTrack(newIndex);
                }
            }
            else if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                AudioItem audio = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");

                // The state is applied only for player type 2 when the playlist's current index is
                // this track and the broadcast item is the playlist's current item. Any other
                // broadcast, such as one for another track, puts this screen in idle form: zero
                // progress, play button, blinking time.
                if (playerType == 2 && playlist != null && audio != null &&
                   (playlist.getCurrentIndex() == trackIndex) && audio.isSameItem(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // valueOf throws for anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        syncPlaybackUi();
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();

                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isRemote())
                            {
                                boolean cached = (audioCache != null && audioCache.isDownloaded(item.uri));

                                if (!cached)
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // A Playing state can move the playlist's current index, so the goto item is
                    // recomputed.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                    if (playbackState == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
            else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED carries a millisecond position; it updates the seek bar, the
                // label and the stored cache position only when the FILE extra is this screen's
                // file.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");

                if (isCurrentFile(filename))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCache != null)
                        audioCache.setProgress(filename, seekPosition);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // AudioCacheServiceReceiver
    //
    //////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles cache broadcasts, each keyed by the file's uri and acted on only for the
            // file this screen shows.
            String action = intent.getAction();
            String dbFilename = "";

            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
            {
                dbFilename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");

                // A cache file finishing loading makes download and delete states known, so the
                // menu is recomputed only for this podcast's cache file.
                if (dbFilename != null && dbFilename.equals(CACHE_FILENAME))
                    updateMenuItems();

            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download starting for this file changes which download menu items apply.
                String stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file already in the cache are handled alike: the
                // progress bar hides and the menu is recomputed.
                String stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                {
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();

                    // With AUTOPLAY set, the status reads PLAYING, the cache entry records the
                    // service's position with PLAYING when bound, and a PLAY intent for trackIndex
                    // is sent without a SEEK_TO extra.
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false))
                    {
                        Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheItem.CacheStatus.PLAYING);

                        if (stream != null)
                        {
                            // -1 stands for an unbound service and makes the cache set only the
                            // status, without a position.
                            int position = (audioService != null) ? audioService.getPosition() : -1;

                            if (audioCache != null && playlist != null)
                            {
                                if (position != -1)
                                    audioCache.setProgressWithStatus(stream, position, CacheItem.CacheStatus.PLAYING);
                                else
                                    audioCache.setStatus(stream, CacheItem.CacheStatus.PLAYING);
                            }
                        }

                        pipe.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
                        pipe.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        startAudioIntent(pipe);
                    }
                    else
                    {
                        // Without autoplay the file is just marked DOWNLOADED, with the service's
                        // position stored as well when bound.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (stream != null)
                        {
                            int position = (audioService != null) ? audioService.getPosition() : -1;

                            if (audioCache != null && playlist != null)
                            {
                                if (position != -1)
                                    audioCache.setProgressWithStatus(stream, position, CacheItem.CacheStatus.DOWNLOADED);
                                else
                                    audioCache.setStatus(stream, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
            {
                // Only a delete of this screen's file is reported, by status message and toast.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((fileName != null && fileName.length() > 0))
                {
                    if (fileName.equals(getCurrentFile()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Show delete status for a few seconds then turn off
                        if (handler != null)
                        {
                            // After 4500 ms the status returns to PLAYING or PAUSED from the
                            // service, otherwise to the cache's status, and the menu is recomputed
                            // so the delete item goes away.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    boolean done = false;

                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                            done = true;
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                            done = true;
                                        }
                                    }

                                    if (!done && audioCache != null)
                                        setStatusText(audioCache.getStatus(getCurrentFile()));

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast25731_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled cache download of this file shows CANCELLED and restores the
                // download menu item.
                String stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
            {
                String stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message text; otherwise
                    // the generic ERROR status appears.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries a file and a status name; the name must match a
                // CacheStatus constant for valueOf.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");

                if (filename != null && filename.length() > 0)
                {
                    if (filename.equals(getCurrentFile()))
                    {
                        String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");

                        if (statusString != null)
                        {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    //------------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service comes from serviceReference.get().
            // When that yields null, audioBound stays false and nothing else here runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService != null)
            {
                // audioBound becomes true only with a live service reference, so a failed lookup
                // leaves startAudioIntent free to bind again.
                audioBound = true;

                syncPlaybackUi(); // Progress, labels, Play/Pause

                // ------------------------------------------------------------
                // CASE 1 - playlist already known
                // ------------------------------------------------------------
                if (playlist != null)
                {
                    // This reconciles this page's playlist with the one the service holds. An
                    // empty or missing service playlist takes ours. A playlist that isSamePlaylist ours
                    // replaces our reference. A different one is replaced only when the service is
                    // not preparing, playing or paused, so another playlist's playback is not cut
                    // off.
                    Playlist internal = audioService.getPlaylist();

                    if (internal == null || (internal.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(internal))
                    {
                        // Just replace reference
                        playlist = internal;
                    }
                    else if (internal.state != AudioService.PlaybackState.Preparing &&
                            internal.state != AudioService.PlaybackState.Playing &&
                            internal.state != AudioService.PlaybackState.Paused)
                    {
                        // Take over only when the service is not loading/playing/paused
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Goto and download items depend on the service now being bound, so the
                    // options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on the very item this screen shows, the time
                    // label stops blinking and stays still.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null)
                            {
                                boolean matches = item.isSameItem(audioService.getCurrentItem());

                                if (matches)
                                {
                                    stopBlink();
                                }
                            }
                        }
                    }
                }

                // ------------------------------------------------------------
                // CASE 2 - adopt the service's playlist
                // ------------------------------------------------------------
                else
                {
                    // With no playlist of its own, this screen looks at the service's playlist
                    // only when it is non-empty and the service reports player type 2.
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null && currentPlaylist.size() > 0)
                    {
                        if (audioService.getPlayerType() == 2)
                        {
                            // Despite its name, this holds the fully qualified class name. The
                            // service's playlist is adopted only when it was created by this
                            // activity, matched by the exact ownerClassName or by a name containing
                            // classNameFragment.
                            String currentPackageName = Podcast25731_Episode.this.getClass().getName();

                            if (currentPackageName.equals(currentPlaylist.ownerClassName) || currentPackageName.contains(currentPlaylist.classNameFragment))
                            {
                                playlist = currentPlaylist;

                                // The adopted playlist's current entry becomes the shown track.
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the reference and bound flag are cleared here; unbinding happens in onStop.
            audioBound = false;
            audioService = null;
        }
    };

    //------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cacheBound is set even if the reference is null, so onStop still unbinds this
            // connection.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            if (audioCache != null)
            {
                // The cache is switched to this podcast's file before any status or position
                // lookup, so later queries read this podcast's entries.
                audioCache.switchCacheFile(CACHE_FILENAME);

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        refreshCacheState(item.uri);

                        boolean isCurrent = false;

                        if (audioService != null)
                        {
                            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        }

                        // The stored position is shown only when the service is not on this track;
                        // otherwise syncPlaybackUi shows the live one.
                        if (!isCurrent)
                            showCachedProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCache = null;
        }
    };

    // =============================================================
    // Code
    // =============================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views, listeners, context menus, analytics id and colors are set up here; playlist and
        // service wiring wait for onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25731_activity_title);

        // Play
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or their container opens the playback and download context
            // menu.
            registerForContextMenu(playButton);
        }

        // Pause
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Analytics
        if (podcastId == -1)
        {
            String packageName = "com.mivorio.dev245803.app667319.Podcast25731";
            // The id is resolved once, while podcastId still holds -1.
            podcastId = AnalyticsHelper.getActivityId(this, packageName);
        }

        if (savedInstanceState != null)
        {
            // The saved index is shown here only if a playlist is already set; otherwise onStart
            // shows it after it takes the playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // Retrieve extras
        if (playlist != null && this.trackIndex == -1)
        {
            // With a playlist and no track chosen yet, the manager's current playlist replaces
            // ours and the TRACK_INDEX extra picks the track.
            Intent pipe = getIntent();

            if (pipe != null)
            {
                int trackIndex = pipe.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25731_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout by AdManager.
        AdManager.loadBanner(this, contentAdLayout);

        // Audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Colors
        applyColors(-1);
    }

    //------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Menu contents depend on the track: remote and not downloaded gets download, cancel,
        // stream, pause and stop choices; downloaded or local gets play, pause and stop; rewind
        // and delete are added in every case that passes the cache and playlist check.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache or a playlist the menu shows only its header.
            if (audioCache == null || playlist == null)
                return;

            AudioItem audio = playlist.getItem(trackIndex);

            boolean streamed = (audio != null && audio.isRemote());

            // Download choices appear only when downloads are enabled and the file is
            // downloadable; cancel appears while the file is queued or downloading.
            if (streamed && !audioCache.isDownloaded(getCurrentFile()))
            {
                if (downloadEnabled)
                {
                    if (isDownloadable(getCurrentFile()))
                    {
                        addContextItem(menu, CONTEXTMENU_CACHE_NOW_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addContextItem(menu, CONTEXTMENU_CACHE_NOW, R.string.audio_context_menu_download);
                    }
                }

                // Allow cancelling
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addContextItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Play
                boolean enabled = (audioCache != null);

                if (audioCache != null)
                {
                    CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFile());

                    // Stream is left out while the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.PAUSED)
                    {
                        enabled = false;
                    }
                }

                // Streaming?
                if (enabled)
                {
                    addContextItem(menu, CONTEXTMENU_PLAY_STREAMING, R.string.audio_context_menu_stream);
                }

                // Pause
                if ((isCurrentTrackActive() && audioService.isPlaying()))
                {
                    addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Stop
                if ((isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())))
                {
                    addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null)
            {
                // Play is offered unless the service is already playing this track.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addContextItem(menu, CONTEXTMENU_PLAY_CACHED, R.string.audio_context_menu_play);
                }

                // Pause
                if ((isCurrentTrackActive() && audioService.isPlaying()))
                {
                    addContextItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Stop
                if ((isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())))
                {
                    addContextItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // With no service, isCurrentTrackActive is false, so the condition short-circuits
                // before audioService is touched and Play is always offered.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addContextItem(menu, CONTEXTMENU_PLAY_CACHED, R.string.audio_context_menu_play);
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                // Rewind is offered only after the seek bar has moved past zero.
                addContextItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCache.isDownloaded(getCurrentFile()))
            {
                // Delete appears whenever a downloaded copy of this file exists.
                addContextItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    //------------------------------------------------------------
    final private static int CONTEXTMENU_PLAY_CACHED = 15;
    /**
     * The context item ids run from 11 to 19 and are all distinct; onContextItemSelected passes
     * any other id to the superclass.
     */
    final private static int CONTEXTMENU_PAUSE = 16;
    final private static int CONTEXTMENU_STOP = 17;
    final private static int CONTEXTMENU_REWIND = 18;
    final private static int CONTEXTMENU_DELETE = 19;
    final private static int CONTEXTMENU_CACHE_NOW = 12;
    final private static int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    final private static int CONTEXTMENU_CACHE_NOW_AND_PLAY = 11;
    final private static int CONTEXTMENU_PLAY_STREAMING = 14;

    //------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case CONTEXTMENU_PLAY_CACHED:
                // Plain Play uses the default mode, while the streaming item forces STREAM.
                playTrack(playerType);
                break;
            case CONTEXTMENU_PLAY_STREAMING:
                playTrack(PlayerType.STREAM);
                break;
            case CONTEXTMENU_PAUSE:
                // Pause applies only while the service is on this track.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                break;
            case CONTEXTMENU_STOP:
                // Stop is sent whenever the service holds this playlist, whatever track it plays.
                if (isPlaylistPlaying())
                {
                    Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(pipe);
                }
                break;
            case CONTEXTMENU_REWIND:
                // Rewind seeks the service to 0 and clears the stored position of the playlist's
                // current item, which is the playing one and may differ from the shown track; the
                // seek bar is reset only when the shown track is the active one.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item1 = playlist.getCurrentItem();

                        if (item1 != null)
                            audioCache.setProgress(item1.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case CONTEXTMENU_DELETE:
                // A bound cache deletes directly; otherwise a DELETE intent carries the file in
                // FROM_URI.
                if (audioCache != null)
                {
                    audioCache.deleteFile(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case CONTEXTMENU_CANCEL_DOWNLOAD:
                // Cancel needs the bound cache and is ignored otherwise.
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFile());
                break;
            case CONTEXTMENU_CACHE_NOW:
                // Download without autoplay: direct call when bound, otherwise a DOWNLOAD intent
                // with AUTOPLAY false.
                if (audioCache != null)
                {
                    audioCache.downloadFile(getCurrentFile(), false, false);
                }
                else
                {
                    Intent pipe = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    pipe.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
                    pipe.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(pipe);
                }
                break;
            case CONTEXTMENU_CACHE_NOW_AND_PLAY:
                if (audioCache != null)
                {
                    // Same as plain download but with autoplay, so the cache receiver starts
                    // playback when the file arrives.
                    audioCache.downloadFile(getCurrentFile(), false, true);
                }
                else
                {
                    Intent pipe = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    pipe.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
                    pipe.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                    startService(pipe);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so visibility can change later without looking them up in each menu
        // pass.
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        boolean showShare1 = showShare;

        // With sharing on, the share item always sits in the action bar with the share icon;
        // otherwise it is removed.
        if (showShare1)
        {
            MenuItem shareItem1 = menu.findItem(R.id.share);

            if (shareItem1 != null)
            {
                shareItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem1 != null)
                {
                    shareItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The inflater is passed on to the superclass along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    //------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // Stopping the timer keeps ticks from touching the label after the screen goes away.
        stopBlink();

        super.onDestroy();
    }

    //------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Stop is sent only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(pipe);
                }
                return true;
            case R.id.share:
                // The message is the title, then in parentheses artist, album and formatted date
                // as present, then the url. For example title Ep 5, artist Host and album Show
                // give "Ep 5 (Host, Show) url"; with none of the three it is "Ep 5 url".
                String message = "";
                String episodeTitle = getTitle().toString();

                if (playlist != null)
                {
                    String title = "";
                    String description = "";
                    String subtitle = "";
                    AudioItem item1 = playlist.getItem(trackIndex);

                    if (item1 != null)
                    {
                        String url = item1.uri;

                        title = item1.title;

                        subtitle = item1.artist;
                        String extraInfo = item1.album;
                        String pubDate = item1.date;

                        boolean hasSubtitle = (subtitle != null) && subtitle.length() > 0;
                        boolean hasExtraInfo = (extraInfo != null) && extraInfo.length() > 0;
                        boolean hasPubDate = (pubDate != null) && pubDate.length() > 0;

                        if (hasSubtitle || hasExtraInfo || hasPubDate)
                        {
                            StringBuilder builder = new StringBuilder();

                            builder.append(title);
                            builder.append(" (");

                            if (hasSubtitle)
                            {
                                builder.append(subtitle);

                                if (hasExtraInfo)
                                    builder.append(", ").append(extraInfo);

                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);

                                    if (date != null)
                                        builder.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            else if (hasExtraInfo)
                            {
                                builder.append(extraInfo);

                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);

                                    if (date != null)
                                        builder.append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            else if (hasPubDate)
                            {
                                Date date = DateParser.parse(pubDate);

                                if (date != null)
                                    builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }

                            builder.append(")");

                            description = builder.toString();

                            builder = new StringBuilder();
                            builder.append(description);
                            builder.append(" ");
                            builder.append(url);

                            message = builder.toString();
                        }
                        else
                        {
                            StringBuilder builder = new StringBuilder();

                            builder.append(title);
                            builder.append(" ");
                            builder.append(url);

                            message = builder.toString();
                        }
                    }
                }
                else
                {
                    // Without a playlist the window title is shared instead.
                    message = episodeTitle;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The message is wrapped in the listening_to string and sent as plain text to any
                // app that accepts ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(sendIntent);

                return true;
            case R.id.preferences:
                startActivity(new Intent(Podcast25731_Episode.this, PodcastPreferences.class));
                return true;
            case R.id.download:
                // Same download without autoplay as the context menu item.
                if (audioCache != null)
                {
                    audioCache.downloadFile(getCurrentFile(), false, false);
                }
                else
                {
                    Intent pipe = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    pipe.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
                    pipe.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(pipe);
                }
                return true;
            case R.id.cancel_download:
                // Cancel is ignored while the cache is unbound.
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFile());
                return true;
            case R.id.rewind:
                // Same rewind as the context menu item.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item1 = playlist.getCurrentItem();

                        if (item1 != null)
                            audioCache.setProgress(item1.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current entry; -1 means there is none and a toast says
                // so.
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.delete:
                // Same delete as the context menu item.
                if (audioCache != null)
                {
                    audioCache.deleteFile(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The goto item is shown when the service holds this playlist and its current index is set
        // and differs from trackIndex.
        if (gotoItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                gotoItem.setVisible(matches && index != -1 && index != trackIndex);
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }

        // Download items appear only when downloads are enabled; unlike updateMenuItems, cancel is
        // also shown while the file is QUEUED.
        if (downloadEnabled && audioCache != null && playlist != null)
        {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean streamed = (item != null && item.isRemote());
            boolean online = (streamed && !audioCache.isDownloaded(file));

            if (downloadItem != null)
                downloadItem.setVisible(online && isDownloadable(file));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(online && isQueuedOrDownloading(file));

            if (deleteItem != null)
                deleteItem.setVisible(audioCache.isDownloaded(getCurrentFile()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    //------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key to restore the shown track.
        outState.putInt("Track", trackIndex);
    }

    //------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent)
    {
        // The manager's current playlist replaces ours when it has one, and a TRACK_INDEX other
        // than -1 loads that track.
        if (intent != null)
        {
            // Update the intent
            setIntent(intent);

            // Update the current track
            Playlist current = Podcast25731_PlaylistManager.getCurrentPlaylist();
            if (current != null)
            {
                playlist = current; // Update class
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
    }

    //------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        // Retrieve from singleton
        if (playlist == null)
        {
            // The playlist is taken from the manager only if this screen has none yet.
            playlist = Podcast25731_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A remembered trackIndex wins over the intent's extra, so a screen that already
            // showed an episode keeps it across restarts.
            if (trackIndex != -1)
            {
                // Display selected track
                loadTrack(trackIndex);
            }
            else
            {
                Intent current = getIntent();

                if (current != null)
                {
                    int index = current.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1)
                    {
                        // Display the track passed in the intent
                        loadTrack(index);
                    }
                }
            }
        }

        // The play mode is re-read on each start, so a change made in preferences applies when the
        // user comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding happens once per start cycle; the request flag blocks repeats until onStop
        // clears it.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent pipe = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

            bindService(pipe, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent pipe = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(pipe, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Playback broadcasts this screen listens to, all with the default category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null)
        {
            // Download progress, completion, cancel and error broadcasts, handled by
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            // Cache broadcasts for completion, status changes, existing copies, deletes, cancels
            // and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // Returns early until the audio service connects; the connection callback syncs the UI
        // again.
        syncPlaybackUi();
    }

    //------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        // Cache
        if (audioCache != null)
        {
            // Statuses and positions are saved first, directly when bound, otherwise through a
            // SAVE_CACHE intent naming this cache file.
            audioCache.saveCache(CACHE_FILENAME);
        }
        else
        {
            Intent pipe = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            pipe.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", CACHE_FILENAME);
            startService(pipe);
        }

        // Tear down connections
        if (audioBound)
        {
            // Only bound services are unbound, and the flags are cleared so the next onStart binds
            // again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the next use look them up again.
        statusText = null;
        seekBar = null;
    }

    //------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent is reachable is decided by the shared helper with the key material.
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        // -1 means no swatch, and the backgrounds are left alone; the labels are tinted with
        // titleTextColor in every case, and a title color of -1 falls back to the toolbar theme
        // color.
        if (rgb != -1)
        {
            swatchColor = rgb;

            LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);


            if (frame != null)
            {
                frame.setBackgroundColor(swatchColor);
            }

            frame = (LinearLayout) findViewById(R.id.episode_header);

            if (frame != null)
                frame.setBackgroundColor(swatchColor);
        }

        applyColors(titleTextColor);
    }

    //--------------------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        // ----------------------------------------------------------  
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles FileDownloader broadcasts, acting only when FROM_URI names this screen's
            // file.
            String action = intent.getAction();
            String stream = "";

            if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                {
                    // With a known total the status shows bytes done of total and the progress
                    // bar; a total of zero shows only the bytes received.
                    long totalBytes = 0;
                    long progressBytes = 0;

                    progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);

                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null)
                        {
                            // Max and progress both go through toProgressValue to fit the int
                            // range of ProgressBar. The bar hides once the scaled progress reaches
                            // the scaled total.
                            downloadProgress.setMax(TimeFormatter.toProgressValue(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.toProgressValue(progressBytes));
                            downloadProgress.setVisibility(TimeFormatter.toProgressValue(progressBytes) < TimeFormatter.toProgressValue(totalBytes) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menus are recomputed on every progress update, so cancel stays in step with
                    // the download.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download shows CANCELLED, hides the bar and restores the download
                // item.
                stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                {
                    // Display cancelled state
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action))
            {
                stream = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if ((stream != null && stream.length() > 0) && stream.equals(getCurrentFile()))
                {
                    // A non-empty message is shown inside error_message, otherwise the generic
                    // ERROR status; the bar is hidden in both cases.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();
                }
            }
        }
    }
}
