/*
 * Runs audio playback as an Android service around one MediaPlayer at a time. onStartCommand
 * dispatches the transport actions carried by start intents, while bound clients call play, seekTo
 * and the other methods directly through ServiceBinder. Loading a track goes from playTrack to
 * prepare to setSource, then to prepareAsync. onPrepared then calls startPlayback, which sets the
 * status flags, creates the controls, applies any pending seek and starts the player. Every state
 * change is mirrored into the shared Playlist object and broadcast within this package, along with
 * track, position and error updates.
 */
package com.mivorio.dev245803.app667319;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it with a MediaPlayer. It keeps that very
 * Playlist object, moves its cursor and writes its state, and tells the screens what happens
 * through broadcasts. A started service for the audio.action intents, bound for everything else.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped means the player has been
     * released or was never created.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Whether the position ordered before preparing has been applied to the new player. */
    enum LoadState { Pending, Restored }

    /**
     * Set once the player is prepared. getPosition, getDuration and pause only touch the player
     * while this flag is set.
     */
    static final int FLAG_PREPARED = 1;
    /** The track has a duration to seek in (not a live stream). */
    static final int FLAG_SEEKABLE = 2;

    /** What the player now holds. */
    static final class StatusFlags {
        private int flags;

        void set(int flag, boolean on) {
            // Sets or clears the given bits; a mask of several flags changes them all at once, as
            // release does.
            flags = on ? flags | flag : flags & ~flag;
        }

        /** True when every bit of flag is set. */
        boolean hasFlag(int flag) {
            return (flags & flag) == flag;
        }
    }

    /** The actions the prepared player allows; present from the first start until a reset. */
    final class PlayerControls {
        enum PlayerAction { SEEK_TO }

        boolean isSupported(PlayerAction action) {
            // Seeking is the only action, and it is refused while FLAG_SEEKABLE is clear, such as
            // for a live stream or a track with no known duration.
            return action == PlayerAction.SEEK_TO && statusFlags.hasFlag(FLAG_SEEKABLE);
        }

        void seekTo(int msec) {
            player.seekTo(msec);
            // Broadcasts the new position at once instead of waiting for the next periodic tick.
            sendPosition();
        }
    }

    private static final String PREFIX = "com.mivorio.dev245803.app667319.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Change this through setPlaybackState, which also copies it to the playlist and broadcasts
     * it.
     */
    public PlaybackState state = PlaybackState.Stopped;
    /** The screens' player kind; the episode screens act only on type 2, the playlist player. */
    public int playerType;
    /**
     * -1 means no playlist track, as for a URL played by playUrl.
     */
    public int currentTrackIndex = -1;
    PlayerControls controls;
    /**
     * prepare sets this to Pending and restoreState sets it back to Restored, so a queued seek is
     * applied at most once per load.
     */
    LoadState loadState = LoadState.Restored;
    final StatusFlags statusFlags = new StatusFlags();

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * Milliseconds to jump to once prepared. prepare clamps a negative request to 0, and 0 means
     * start at the beginning without seeking.
     */
    private int seekOnPrepare;
    private boolean cacheEnabled;
    private boolean streaming;
    private boolean cachedFile;
    private RepeatingTask positionTask;
    private AudioCacheService cacheService;

    /** The cache service the screens start; reached to play a downloaded copy. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder carries the service reference; any other binder leaves
            // cacheService null, so cached copies are not used.
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        positionTask = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                sendPosition();
            }
        });
        // Position broadcasts run only between onPlaybackStarted and onPlaybackStopped; both pause
        // and release stop them.
        positionTask.interval = 1000;
        // Flag 0 binds without creating AudioCacheService, so the connection completes only once
        // something else starts that service. Until then remote tracks stream.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
        // Notification channels exist from API 26 on, and on those versions the foreground
        // notification needs its channel created first.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // stop releases the player and clears the foreground notification before the cache
        // connection is dropped.
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pauseIfPlaying();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the system does not restart the service just to resume
        // playback.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's own playlist object. The track now playing keeps its index when the new
     * list holds it at its cursor; a list the service leaves is marked stopped.
     */
    public void setPlaylist(Playlist playlist) {
        // The old list object is told that it no longer plays, because setPlaybackState will only
        // update the new one.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.state = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // Matches by value, so a reloaded list holding an equal item at its cursor keeps the
            // current playback state. Otherwise the new list shows Stopped while the service's own
            // state is left as it was.
            final boolean holdsCurrent = currentItem.isSameItem(playlist.getCurrentItem());
            if (holdsCurrent) {
                currentTrackIndex = playlist.getCurrentIndex();
            }
            playlist.state = holdsCurrent ? state : PlaybackState.Stopped;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a downloaded copy in the audio cache plays in place of the remote file. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return statusFlags.hasFlag(FLAG_PREPARED);
    }

    /** Now playing a remote URL. */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    /** Now playing the audio cache's downloaded copy of a remote file. */
    public boolean isPlayingCachedFile() {
        return isActive() && cachedFile;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, its address when it has none. */
    public String getTitle() {
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public String getNowPlayingText() {
        return isActive() ? getTitle() : getString(R.string.no_track);
    }

    /** Milliseconds into the track, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Jumps in the current track; while it prepares, the jump waits for it. */
    public void seekTo(int msec) {
        if (state == PlaybackState.Preparing) {
            seekOnPrepare = msec;
        } else if (controls != null && controls.isSupported(PlayerControls.PlayerAction.SEEK_TO)) {
            controls.seekTo(msec);
        }
    }

    /**
     * TRACK_INDEX (the current one when absent) of the playlist from SEEK_TO. The track already
     * loaded resumes, or goes on playing, at SEEK_TO when given.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // An absent TRACK_INDEX falls back to the current index, so a bare PLAY resumes or
        // continues what was loaded.
        final int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", currentTrackIndex);
        final int seek = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // The track counts as loaded only when something is active at the same index and that
        // index still holds the same item. An index of -1 covers a URL played outside the
        // playlist.
        final boolean loaded = state != PlaybackState.Stopped && index == currentTrackIndex
                && (index == -1 || playlist != null && currentItem.isSameItem(playlist.getItem(index)));
        if (!loaded) {
            playTrack(index, seek);
        } else if (state == PlaybackState.Preparing) {
            if (seek >= 0) {
                seekOnPrepare = seek;
            }
        } else {
            if (seek >= 0) {
                seekTo(seek);
            }
            // When the player is already playing, only the seek is applied and the state broadcast
            // is not repeated.
            if (!player.isPlaying()) {
                setPlaybackState(PlaybackState.Playing);
                startPlayback();
            }
        }
    }

    /** Resumes the loaded track only when it is paused. */
    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            // Index -1 marks the URL as outside the playlist, so a later play without TRACK_INDEX
            // treats it as loaded.
            currentTrackIndex = -1;
            prepare(new AudioItem(url, url, "", AudioItem.Type.REMOTE), 0);
        }
    }

    private void playTrack(int index, int seek) {
        // If setCurrentIndex refuses the index, the playlist decides what counts as out of range,
        // and playback stops with an error broadcast.
        if (playlist == null || !playlist.setCurrentIndex(index)) {
            sendError(getString(R.string.error_no_current_selection));
            stop();
            return;
        }
        currentTrackIndex = index;
        // TRACK_CHANGED goes out before loading starts, so screens update even if preparing then
        // fails.
        final Intent changed = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        changed.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        send(changed);
        prepare(playlist.getItem(index), seek);
    }

    private void prepare(AudioItem item, int seek) {
        // Only one MediaPlayer exists at a time: release frees the previous one, stops position
        // updates and clears the flags and controls.
        release();
        currentItem = item;
        // A negative seek, such as the -1 default for SEEK_TO, becomes 0, which restoreState
        // treats as no seek.
        seekOnPrepare = Math.max(seek, 0);
        loadState = LoadState.Pending;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(getSoundType())
                .setLegacyStreamType(getStreamType()).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The state becomes Preparing only after the source is accepted. A failing source goes
            // straight to fail, which broadcasts an error and stops.
            onSourceChanged(setSource(item));
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Gives the player the item's audio and answers where it comes from. */
    private String setSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Asset URIs are relative to the playlist's folder. With no playlist or an empty
            // folder, the URI itself is the asset path.
            final String folder = playlist != null ? playlist.folder : null;
            final String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns,
            // so try-with-resources closes it here.
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                // The AssetFileDescriptor overload needs API 24. Older versions pass the raw
                // descriptor with the asset's offset and length inside the APK.
                if (Build.VERSION.SDK_INT >= 24) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            return path;
        }
        if (item.isRawResource()) {
            final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + item.uri);
            player.setDataSource(this, uri);
            return uri.toString();
        }
        String source = item.uri;
        if (item.isRemote()) {
            // The cached copy is used only when caching is enabled, the cache service is bound,
            // the track is not a live stream and the index marks it downloaded. isFile then
            // rechecks the path.
            final String path = cacheEnabled && cacheService != null && !item.isLiveStream()
                    && cacheService.isDownloaded(item.uri) ? cacheService.getPath(item.uri) : null;
            cachedFile = path != null && new File(path).isFile();
            // For remote items, streaming and cachedFile are opposites; for other kinds both stay
            // false, as left by release.
            streaming = !cachedFile;
            if (cachedFile) {
                source = path;
            }
        }
        player.setDataSource(source);
        return source;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        startPlayback();
    }

    /** Starts the prepared player, first at the position ordered before it was ready. */
    void startPlayback() {
        statusFlags.set(FLAG_PREPARED, true);
        // A live stream, or a track reporting no positive duration, is not seekable, so seekTo
        // ignores it and any queued seek is dropped.
        statusFlags.set(FLAG_SEEKABLE, player.getDuration() > 0 && !currentItem.isLiveStream());
        // controls survives pause and resume; only release clears it.
        if (controls == null) {
            controls = new PlayerControls();
        }
        // The pending seek is applied before start, so playback does not begin at 0 and then jump.
        restoreState();
        player.start();
        // The duration is in ms, and onMetadata turns it into elapsed-time text; for example
        // 125000 ms shows as 02:05.
        onMetadata(getTitle(), player.getDuration());
        onPlaybackStarted();
    }

    void restoreState() {
        // A queued seek is applied only once per load: after a pause, resuming through
        // startPlayback finds Restored and does not seek back.
        if (loadState != LoadState.Restored && seekOnPrepare > 0 && statusFlags.hasFlag(FLAG_SEEKABLE)) {
            player.seekTo(seekOnPrepare);
        }
        loadState = LoadState.Restored;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        sendError(getString(R.string.audio_error_unable_to_play, getTitle()));
        stop();
    }

    /** Pauses now; with toggle, a paused track resumes instead. */
    void pause(boolean toggle) {
        // Resuming goes through startPlayback, which sets the flags again and restarts position
        // updates and the foreground notification.
        if (toggle && state == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            startPlayback();
        } else if (isPrepared()) {
            player.pause();
            onPlaybackStopped();
            setPlaybackState(PlaybackState.Paused);
            // false keeps the notification shown but takes the service out of the foreground.
            stopForeground(false);
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void stop() {
        release();
        // true also removes the playback notification.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onReset();
    }

    /** The next track: the playlist's order and repeat mode decide which, if any. */
    void skip() {
        if (playlist != null) {
            // Moves the playlist's cursor back to the track the service plays before asking for
            // the next one, so the step starts from what is heard.
            playlist.setCurrentIndex(currentTrackIndex);
            if (playlist.next(Playlist.NextReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
    }

    void previous() {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrackIndex);
            if (playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // Goes through seekTo, so while preparing it only sets the queued position to 0, which
        // restoreState skips.
        seekTo(0);
    }

    private void release() {
        onPlaybackStopped();
        if (player != null) {
            player.release();
            player = null;
        }
        controls = null;
        statusFlags.set(FLAG_PREPARED | FLAG_SEEKABLE, false);
        // Cleared so that getPosition and getDuration return -1 and isStreaming and
        // isPlayingCachedFile report false from here on.
        streaming = cachedFile = false;
    }

    /**
     * Together with getSoundType, this is an overridable hook that prepare uses to build the
     * player's AudioAttributes.
     */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** The AudioAttributes content type. */
    int getSoundType() {
        return AudioAttributes.CONTENT_TYPE_SPEECH;
    }

    void setPlaybackState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        final Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        // The state goes out by enum name; receivers also get the player type and the current item
        // to filter on.
        changed.putExtra(PREFIX + "extra.STATE", state.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        changed.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        send(changed);
    }

    /** Shows text in the playback notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        // Each call posts under the same notification id, so the text replaces the old one instead
        // of adding a notification.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.audio_notification_playing))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /** A new source is loading: the now playing text follows it. */
    protected void onSourceChanged(String url) {
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    /** The started track's title and duration (ms) go into the notification. */
    protected void onMetadata(String metadata, long duration) {
        // Without a positive duration, as for a live stream, only the title is shown.
        updateNotification(duration > 0 ? metadata + " (" + DateUtils.formatElapsedTime(duration / 1000) + ")" : metadata);
    }

    protected void onPlaybackStarted() {
        positionTask.start();
    }

    protected void onPlaybackStopped() {
        positionTask.stop();
    }

    /** ONE_TRACK plays the track again; otherwise the next one, if the playlist has one, or stop. */
    protected void onPlaybackCompleted() {
        // ONE_TRACK replays only a playlist track; a URL played with index -1 falls through to the
        // next branches.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK && currentTrackIndex != -1) {
            playTrack(currentTrackIndex, 0);
        } else if (playlist != null && playlist.setCurrentIndex(currentTrackIndex) && playlist.next(Playlist.NextReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    /** Nothing plays now: the now playing text goes back to "no track". */
    protected void onReset() {
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private void sendPosition() {
        // Nothing is sent before preparation, so the periodic task stays silent while a track
        // loads.
        if (isPrepared()) {
            final Intent position = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            position.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
            position.putExtra(PREFIX + "extra.FILE", currentItem.uri);
            send(position);
        }
    }

    private void sendError(String message) {
        final Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
