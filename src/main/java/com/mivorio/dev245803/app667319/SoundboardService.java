/*
 * Soundboard audio service that turns eight intent actions into AudioService operations and leaves
 * most lifecycle hooks empty. onStartCommand dispatches on the exact action string, and a null
 * intent or an unknown action does nothing. The service asks not to be restarted if it is killed.
 * A play request while already playing first seeks to 0 when the controls allow it, so the sound
 * starts over. onPrepared sets state to Playing, labels the notification, then starts playback;
 * five getters expose the play, pause, stop, skip and rewind strings.
 */
package com.mivorio.dev245803.app667319;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Matching uses equals, so senders must use these exact strings.
     */
    private final String ACTION_PLAY = "com.mivorio.dev245803.app667319.soundboard.action.PLAY";
    private final String ACTION_PAUSE = "com.mivorio.dev245803.app667319.soundboard.action.PAUSE";
    private final String ACTION_STOP = "com.mivorio.dev245803.app667319.soundboard.action.STOP";
    private final String ACTION_SKIP = "com.mivorio.dev245803.app667319.soundboard.action.SKIP";
    private final String ACTION_REWIND = "com.mivorio.dev245803.app667319.soundboard.action.REWIND";
    private final String ACTION_URL = "com.mivorio.dev245803.app667319.soundboard.action.URL";
    private final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev245803.app667319.soundboard.action.PAUSE_IF_PLAYING";
    private final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev245803.app667319.soundboard.action.PLAY_IF_PAUSED";

    @Override
    protected final void onSourceChanged(String url) { }

    @Override
    protected final void onMetadata(String metadata, long duration) { }

    @Override
    final void play(Intent intent) {
        // Seeks only when state is Playing, controls exist and SEEK_TO is supported; otherwise
        // play goes straight to the superclass.
        if (state == PlaybackState.Playing && controls != null && controls.isSupported(PlayerControls.PlayerAction.SEEK_TO)) {
            controls.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final void restoreState() {
        // Sets loadState to Restored at most once, and only when statusFlags exists and reports
        // flag 3; nothing else is restored here.
        if (loadState != LoadState.Restored && statusFlags != null && statusFlags.hasFlag(3)) {
            loadState = LoadState.Restored;
        }
    }

    @Override
    public IBinder onBind(Intent i)	{

        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        String playing = getString (R.string.audio_notification_playing);
        // If the title is Bell and the label reads playing, the notification shows "Bell
        // (playing)".
        updateNotification(getTitle() + " (" + playing + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is skipped, and the method still returns START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
    }

    @Override
    public final String getPlayAction()	{
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getNextAction()	{
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final int getStreamType() {
        return 1;
    }

    @Override
    final int getSoundType() {
        return 2;
    }

    /**
     * These hooks are empty, so these playback events trigger no extra work in this service.
     */
    @Override
    protected final void onPlaybackStarted() { }

    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onPlaybackCompleted() { }

    @Override
    protected final void onReset() { }
}
