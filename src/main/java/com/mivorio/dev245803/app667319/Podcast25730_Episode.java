/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, delete or share it. onStart binds an audio service that plays a Playlist and a
 * cache service that keeps downloads, per-uri status and saved positions; onStop saves the cache
 * and undoes the binds and receivers. Three broadcast receivers feed playback, download and cache
 * events back, dropping those not about the track at trackIndex. trackIndex and playlist are the
 * shared state: loadTrack sets and redraws the track, while syncPlaybackUi and applyPlaybackState
 * match the controls to the service.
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

public class Podcast25730_Episode extends MivorioActivity
{
	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Gates the download entries of the context menu and the download, cancel and delete options
	 * items; while it is false onPrepareOptionsMenu hides all three options items.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Background colour from the last toolbar swatch, applied to the controls and header by
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means the analytics id has not been looked up yet; onCreate fills it once and loadTrack
	 * passes it to AnalyticsHelper.
	 */
	int analyticsId = -1;
	/**
	 * Tint for the play and pause icons and colour for the time, status, track and date texts;
	 * applyToolbarColor replaces it from the theme or the given colour.
	 */
	private int iconColor = -536870913;
	/**
	 * Playlist this screen shows, possibly null; the audio connection may swap it for the
	 * service's own instance when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * The four menu references stay null until onCreateOptionsMenu fills them, so every method
	 * that changes their visibility checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The views from here down are looked up lazily on first use and kept; onStop clears
	 * statusText and seekBar so they are looked up again after a restart.
	 */
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Bound is set by onServiceConnected; binding is set just before bindService so that onStart
	 * does not bind a second time while a connection is still pending. onStop resets both
	 * together.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Index into playlist of the shown track, -1 when none is loaded; it is saved under the
	 * "Track" key and changed only by loadTrack and onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When false onCreateOptionsMenu removes the share item; when true it is pinned to the toolbar
	 * with an icon.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button and the context menu play entry; onStart reloads it from
	 * PodcastPreferences on each start, and only STREAM changes which branch startPlayback takes.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so the delayed runnable posted after a delete runs on the thread
	 * that built the activity.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Both service references come from the binder's serviceReference and are set back to null on
	 * disconnect and in onStop, so every use checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private SeekBar seekBar;
	/**
	 * Flipped on each blinker run and decides whether the next run shows or hides the current-time
	 * text.
	 */
	private boolean blinkVisible;

	/**
	 * One instance of each listener is reused; updateControlButtons swaps which one the whole
	 * buttons area calls.
	 */
	private Podcast25730_Episode.PlayClickListener playClickListener = new PlayClickListener();
	private Podcast25730_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * A null receiver field means it is not registered; onStart registers only when null and
	 * onStop unregisters and nulls it, so registrations stay paired.
	 */
	private Podcast25730_Episode.AudioServiceReceiver audioServiceReceiver;
	private Podcast25730_Episode.FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast25730_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
	private ProgressBar downloadProgress;

	/**
	 * On connect, decides whether the service takes this screen's playlist or this screen adopts
	 * the service's, then updates the seek bar, buttons and menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			if (audioService != null) {
				audioServiceBound = true;
				syncPlaybackUi();

					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						// A service with no playlist, or an empty one, is simply handed this
						// screen's list.
						if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
							audioService.setPlaylist(playlist);
							// The value 2 is the same player type put in every PLAY intent and
							// required of STATE_CHANGED broadcasts by AudioServiceReceiver.
							audioService.playerType = 2;

						} else if (!playlist.isSamePlaylist(servicePlaylist)) {

							// Only take over the service when it is not busy with another playlist
							if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
								(servicePlaylist.state != AudioService.PlaybackState.Playing) &&
								(servicePlaylist.state != AudioService.PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}

						} else {
							// Same playlist: adopt the service's instance so getCurrentIndex and
							// state read what the service is actually doing.
							playlist = servicePlaylist;
						}

						// Invalidating makes onPrepareOptionsMenu recompute the
						// go-to-current-track item against the playlist just chosen.
						supportInvalidateOptionsMenu();

						// When the service is paused on the track this screen shows, the time text
						// is left visible and still instead of blinking.
						if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
							AudioItem item = playlist.getCurrentItem();
							if ((item != null) && (item.isSameItem(audioService.getCurrentItem()))) {
								stopBlinking();
							}
						}

					} else {
						// Onscreen playlist is no longer present, but underlying service might be
						// still working with a valid one, which the user might want to resume.
						Playlist servicePlayList = audioService.getPlaylist();

						// With no screen playlist, the service's list is adopted only if it is
						// non-empty, of player type 2 and owned by this class: its ownerClassName
						// equals this class name, or the class name contains its
						// classNameFragment.
						if ((servicePlayList != null) && (servicePlayList.size() > 0) &&
							(audioService.getPlayerType() == 2)) {
							String className = Podcast25730_Episode.this.getClass().getName();
							String playlistName = servicePlayList.ownerClassName;
							String playlistNamePart = servicePlayList.classNameFragment;

							if (className.equals(playlistName) || className.contains(playlistNamePart)) {
								playlist = servicePlayList;
								// Loads whichever track the service is positioned on, so the
								// screen reopens on the episode the service holds.
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

		// Only the bound flag and the reference are cleared here; the binding flag is reset in
		// onStop.
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, points the cache service at this screen's cache file and shows the cached
	 * status, saved position and download menu items for the current track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Marked bound before the null check, so onStop unbinds even when the reference came
			// back null.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The same file name is saved in onStop and matched in the LOADED cache broadcast.
				audioCacheService.switchCacheFile("Podcast25730_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// The saved position is restored only when the player is not on this exact
						// playlist and index; otherwise the seek bar follows the live position
						// reported by the player.
						boolean playerBusyWithThisItem = false;
						if (audioService != null) {
							Playlist playbackList = audioService.getPlaylist();

							if (playlist.isSamePlaylist(playbackList) &&
								(audioService.currentTrackIndex == trackIndex)) {
								playerBusyWithThisItem = true;
							}
						}

						if (!playerBusyWithThisItem) {
							restoreCachedPosition(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run flips the current-time text between visible and invisible, so repeated runs make it
	 * blink; startBlinking and stopBlinking control the task, and stopBlinking leaves the text
	 * visible.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() 
	{
		public final void run()
		{
			if (currentTimeText != null) {

				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}});

	/**
	 * Looks the seek bar up once and keeps it in the field; callers then read the field seekBar
	 * directly after a non-null result.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * Moves the seek bar and time text to the player's position and reposts itself every 1000 ms
	 * while the service is playing, so the chain ends on its own once playback pauses or stops.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		public final void run() {

			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean isThisPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isThisTrack = isThisPlaylist && (audioService.currentTrackIndex == trackIndex);

						// Positions are applied only when the service plays this playlist at this
						// screen's index, so another episode's position never shows here.
						if (isThisTrack) {
							int seekPosition = audioService.getPosition();

							// A position of zero or less is shown as 0 with the text "0:00".
							if (seekPosition > 0) {
								seekBar.setProgress(seekPosition);
								setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		}};

	/**
	 * The cache service's status wins unless it is NONE or the service is unbound; for example, a
	 * DOWNLOADED item with fallback PLAYING shows DOWNLOADED, and an unknown uri shows the
	 * fallback.
	 */
	private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallbackState)
	{
		CacheItem.CacheStatus state;

		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		} else {
			state = CacheItem.CacheStatus.NONE;
		}

		if (state == CacheItem.CacheStatus.NONE) {
			state = fallbackState;
		}

		return state;
	}

	/**
	 * Sets iconColor and applies it to the play and pause icons and to the five header and control
	 * texts; if the theme attribute does not resolve, iconTheme is 0 and the previous iconColor is
	 * kept.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		// -1 means no color given: take it from the toolbar theme
		if (toolbarColor == -1) {
			int iconTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (iconTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, iconTheme));
			}
		} else {
			iconColor = toolbarColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(iconColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(iconColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(iconColor);
		}
	}

	/**
	 * startService comes first, so the service is started and not only bound; if already bound no
	 * onServiceConnected call will follow, so the UI is synced right away instead.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		startService(serviceIntent);

		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * Picks how to play the track at trackIndex: local or raw items play directly, assets are
	 * skipped, and remote items need the cache service, playing the downloaded copy, streaming in
	 * STREAM mode, or otherwise downloading first with autoplay.
	 */
	private void startPlayback(PlayerType playbackMode)
	{
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {

			if (audioService != null) {
				// The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
				// extra refers to an index in this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem playItem = playlist.getItem(trackIndex);

			if (playItem != null) {

				if (playItem.isRawResource() || playItem.isLocalFile()) {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					// The start position is whatever the seek bar holds, either restored from the
					// cache or dragged by the user, and it is also saved as the item's progress.
					int lastPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", lastPosition);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playItem.uri, lastPosition);
					}
					showCacheState(CacheItem.CacheStatus.PLAYING);

					startAudioService(intent);

				} else if (!playItem.isAsset()) {
					if (playItem.isRemote()) {

						if (audioCacheService != null) {

							if (audioCacheService.isDownloaded(playItem.uri)) {
								// Already downloaded: play the local copy
								Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
								int lastPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", lastPosition);

								audioCacheService.setProgress(playItem.uri, lastPosition);

								// If the service is already streaming this very file, the status
								// says STREAMING rather than PLAYING.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									showCacheState(CacheItem.CacheStatus.STREAMING);
								} else {
									showCacheState(CacheItem.CacheStatus.PLAYING);
								}

								startAudioService(intent);

							} else if (playbackMode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
								int lastPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", lastPosition);

								audioCacheService.setProgress(playItem.uri, lastPosition);

								// Mirror of the check above: if the service is already playing the
								// cached copy of this file, the status says PLAYING.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
									showCacheState(CacheItem.CacheStatus.PLAYING);
								} else {
									showCacheState(CacheItem.CacheStatus.STREAMING);
								}

								startAudioService(intent);

							} else if (isDownloadable(playItem.uri)) {
								// Download first, playback starts when it is done
								String remoteUri = playItem.uri;

								if ((remoteUri != null) && (remoteUri.length() > 0)) {
									if (StorageUtils.isStorageAvailable()) {
										audioCacheService.setProgress(playItem.uri, getSeekPosition());

										// The third argument matches the AUTOPLAY extra used by
										// the intent fallbacks (true for download-and-play), and
										// the DOWNLOADED handler in AudioCacheServiceReceiver
										// starts playback when it sees autoplay set.
										if (!audioCacheService.downloadFile(remoteUri, false, true)) {
											Toast icon = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
											icon.show();
										}

									} else {
										Toast icon = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
										icon.show();
									}
								}
							}

						} else {
							// A remote item cannot be played or downloaded without the cache
							// service, so the user is told instead.
							Toast icon = Toast.makeText(Podcast25730_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
							icon.show();
						}
					}
				}
			}
		}
	}

	/**
	 * With showPause true the pause button is visible, play is gone, and a tap anywhere on the
	 * buttons area pauses; with false it is the reverse.
	 */
	private void updateControlButtons(boolean showPause)
	{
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
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updateControlButtonsOff()
	{
		updateControlButtons(false);
	}

	/**
	 * STOPPED and READY blank the status text; every other status shows its display text.
	 */
	private void showCacheState(CacheItem.CacheStatus state)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if ((state == CacheItem.CacheStatus.STOPPED) || (state == CacheItem.CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDisplayText(this));
			}
		}
	}

	private void setStatusMessage(String status)
	{
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void refreshCacheStatus(String uri)
	{
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheState = audioCacheService.getStatus(uri);
			showCacheState(cacheState);
		}
	}

	/**
	 * Maps a playback state to buttons, blinking and status text; loadTrack repeats the same
	 * mapping for the service's current state, so the two must change together.
	 */
	private void applyPlaybackState(AudioService.PlaybackState newState)
	{
		updateControlButtons(newState == AudioService.PlaybackState.Playing);

		if (newState == AudioService.PlaybackState.Playing) {
			syncPlaybackUi();
			startBlinking();

			CacheItem.CacheStatus state = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			showCacheState(state);

		} else if (newState == AudioService.PlaybackState.Paused) {
			stopBlinking();

			CacheItem.CacheStatus state = CacheItem.CacheStatus.PAUSED;
			showCacheState(state);

		} else if (newState == AudioService.PlaybackState.Stopped) {
			// A stop resets the bar to 0 and starts blinking, showing the cache status or STOPPED.
			resetSeekBar();

			startBlinking();

			CacheItem.CacheStatus state = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			showCacheState(state);

		} else if (newState == AudioService.PlaybackState.Preparing) {
			startBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					// The buffering message is shown only for remote items not yet downloaded,
					// since a downloaded copy plays from local storage.
					if (item.isRemote()) {
						boolean isDownloaded = false;

						if (audioCacheService != null) {
							isDownloaded = audioCacheService.isDownloaded(item.uri);
						}

						if (!isDownloaded) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Always looks the seek bar up again; when the service is prepared on this track it shows live
	 * position and duration, otherwise the cached progress. It also reinstalls the drag listener
	 * and sets the buttons.
	 */
	private void syncPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			boolean isThisPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isThisTrack = isThisPlaylist && (audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && isThisTrack) {
				// The bar's maximum is the service duration, the same scale as getPosition, so
				// progress and position can be copied across unchanged.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();

				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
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
					// Starts the seekUpdater chain, which keeps reposting itself only while
					// playback continues.
					seekBar.postDelayed(seekUpdater, 1000);
				}

			} else {
				AudioItem playItem = null;

				if (playlist != null) {
					playItem = playlist.getItem(trackIndex);
				}

				// Off this track, the bar shows the progress saved in the cache, so the next play
				// resumes from it through getSeekPosition.
				if ((audioCacheService != null) && (playItem != null)) {
					int seekPosition = audioCacheService.getProgress(playItem.uri);

					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

				} else {
					seekBar.setProgress(0);
				}
			}
			
			// Only user drags act: the player seeks if it is on this track, and the position is
			// always shown and saved as the item's progress, even when another track plays.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isThisPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
							boolean isThisTrack = isThisPlaylist && (audioService.currentTrackIndex == trackIndex);

							if (isThisTrack) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}
				
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				public final void onStopTrackingTouch(SeekBar seekBar) {
				}});

			// The pause button is shown only when the service is playing this screen's track.
			boolean updateButtons = audioService.isPlaying() && isThisTrack;
			updateControlButtons(updateButtons);
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTimeText.
	 */
	private void startBlinking()
	{
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null) {
			blinker.stop();
		}

		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
	 * rejects empty names, so broadcast uri checks then match nothing.
	 */
	private String getCurrentUri()
	{
		String uri = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}

		return uri;
	}

	/**
	 * Puts the bar back to 0 and shows "0:00"; the cached progress is left untouched.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	/**
	 * The bar hides itself once progress reaches max; for example 50 of 100 is visible and 100 of
	 * 100 is gone.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int position = 0;

		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the bar where it was.
	 */
	private void restoreCachedPosition(String uri)
	{
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);

			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
		}
	}

	/**
	 * False when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		boolean queuedOrDownloading = false;

		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			queuedOrDownloading = (cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
		}
			
		return queuedOrDownloading;
	}

	/**
	 * False when the cache service is unbound, so no download starts and the download menu entries
	 * stay hidden then.
	 */
	private boolean isDownloadable(String uri)
	{
		boolean downloadable = false;

		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			downloadable = (cacheStatus != CacheItem.CacheStatus.QUEUED) &&
						   (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
						   (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
						   (cacheStatus != CacheItem.CacheStatus.PLAYING);
		}
			
		return downloadable;
	}

	/**
	 * Acts only when the service is on this playlist at this index; the cache status is set to
	 * PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null) {
			if (playlist != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isThisTrack = isThisPlaylist && (audioService.currentTrackIndex == trackIndex);

				if (isThisTrack) {
					if (audioCacheService != null) {
						audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
					}

					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Null and empty names never match, so broadcasts without a file name are ignored.
	 */
	private boolean isCurrentFile(String filename)
	{
		return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri())));
	}

	/**
	 * Stricter than isServicePlaylistActive: the service must also be on this screen's index.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null) &&
			   (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
			   (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only when one of
	 * them changes, so frequent progress broadcasts do not rebuild it each time;
	 * onPrepareOptionsMenu then recomputes them and also requires downloadsEnabled.
	 */
	private void updateDownloadMenuItems()
	{
		boolean uiChanged = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem use = playlist.getItem(trackIndex);
			boolean fileCanDownload = (use != null) && use.isRemote();
			boolean fileIsDownloaded = audioCacheService.isDownloaded(uri);
			boolean downloadVisible = fileCanDownload && !fileIsDownloaded;

			if (downloadItem != null) {
				boolean download = (downloadItem.isVisible());
				boolean display = downloadVisible && isDownloadable(uri);

				if (download != display) {
					downloadItem.setVisible(display);
					uiChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean cancelDownload = (cancelDownloadItem.isVisible());
				boolean display = downloadVisible && (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

				if (cancelDownload != display) {
					cancelDownloadItem.setVisible(display);
					uiChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean delete = deleteItem.isVisible();
				boolean display = audioCacheService.isDownloaded(getCurrentUri());

				if (delete != display) {
					deleteItem.setVisible(display);
					uiChanged = true;
				}
			}

		} else {
			// Without the cache service or a playlist, nothing about the download can be known, so
			// all three items are hidden.
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				uiChanged = true;
			}

			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				uiChanged = true;
			}

			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				uiChanged = true;
			}
		}

		if (uiChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Adds the item only when the menu does not already hold that id, so no id appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId)
	{
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	/**
	 * Does nothing when there is no playlist or no item at position, so trackIndex then keeps its
	 * old value; otherwise sets trackIndex and redraws text, cached status and position, duration,
	 * menus and controls.
	 */
	private void loadTrack(int position)
	{
		if (playlist != null) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				trackIndex = position;
				String title = item.title;
				String description = item.description;
				String date = "";

				String itemDate = item.date;
				if ((itemDate != null) && (itemDate.length() > 0)) {
					Date ddate = DateParser.parse(itemDate);
					Date now = new Date();
					// A parsed date is shown as an abbreviated span relative to now with minute
					// resolution; a date the parser rejects is shown as the raw string.
					date = (ddate != null) ? DateUtils.getRelativeTimeSpanString(ddate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : itemDate;
				}
				
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				
				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The count is one-based; index 0 in a 12-item playlist passes 1 and 12 to the
					// x_of_y string.
					String sCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					
					if (textView != null) {
						textView.setText(sCount);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				
				textView = (TextView)findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				int artistLen = "".length();
				
				if (artistLen > 0) {
					
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The cached status and saved position are applied before the service state below,
				// which may override both.
				refreshCacheStatus(item.uri);
				restoreCachedPosition(item.uri);

				// A duration of 0 or less leaves the total time and bar maximum as they were;
				// otherwise the maximum is duration times 1000, for example 1800 gives 1800000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateDownloadMenuItems();

				if (audioService != null) {
					updateControlButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();

					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlinking();

						CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
						showCacheState(cacheState);

					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();

						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.PAUSED;
						showCacheState(cacheState);

					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();

						CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
						showCacheState(cacheState);

					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);

							if (playItem != null) {
								if (playItem.isRemote()) {
									boolean isDownloaded = false;

									if (audioCacheService != null) {
										isDownloaded = audioCacheService.isDownloaded(playItem.uri);
									}

									if (!isDownloaded) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				
				new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Order matters: pick the playlist, load the track, read the play mode, bind both services,
	 * register receivers, then sync. The track comes from the intent's TRACK_INDEX only when no
	 * track is loaded yet.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null) {
			playlist = Podcast25730_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast25730_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);

			} else {
				Intent i = getIntent();

				if (i != null) {
					int selectedTrack = i.getIntExtra("TRACK_INDEX", -1);

					if (selectedTrack != -1) {
						loadTrack(selectedTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The binding flag stops a second bind while the first connection is still pending; the
		// START action and player type go with the bind intent.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent start = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
			start.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent start = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(start, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The three receivers listen for the audio service's state, position, track and error
		// broadcasts, the file downloader's progress and end states, and the cache service's
		// status changes.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast25730_Episode.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast25730_Episode.FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new Podcast25730_Episode.AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Until onServiceConnected has run, audioService is null and this call only looks the seek
		// bar up again; the connection callback syncs the rest.
		syncPlaybackUi();
	}

	/**
	 * Saves the cache, then unbinds both services and unregisters all receivers; when the cache
	 * service is unbound the save is requested through an intent carrying the file name.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast25730_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25730_cache.dat");
			startService(intent);
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		// Cached views are dropped so the next start looks them up afresh.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A swatch of -1 leaves the backgrounds alone, but the icon colour is still applied; an icon
	 * colour of -1 makes applyToolbarColor take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPixel, int toolbarIconColor)
	{
		if (swatchPixel != -1) {
			toolbarColor = swatchPixel;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(toolbarIconColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Wires the play and pause listeners, registers the buttons for the long-press menu, looks up
	 * the analytics id, and restores trackIndex from saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25730_activity_title);

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		if (analyticsId == -1) {
			analyticsId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25730");
		}

		if (savedInstanceState != null) {
			// A restored index other than -1 is also what onStart loads, since onStart reads the
			// intent only while trackIndex is -1.
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				int startPosition = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast25730_PlaylistManager.getCurrentPlaylist();
				loadTrack(startPosition);
			}
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Theme colours are applied until onToolbarSwatchReady delivers a swatch.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the long-press menu only when the cache service and a playlist exist; ids 11 to 19
	 * are handled in onContextItemSelected. Remote, undownloaded tracks get download, cancel,
	 * stream, pause and stop; others get play, pause and stop.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean fileIsDownloadable = (item != null) && item.isRemote();
				boolean fileNotDownloaded = fileIsDownloadable && !audioCacheService.isDownloaded(getCurrentUri());

				if (fileIsDownloadable && fileNotDownloaded) {
					if (downloadsEnabled && isDownloadable(getCurrentUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					boolean streamable = false;

					if (audioCacheService != null) {
						CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentUri());
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						streamable = (cacheStatus != CacheItem.CacheStatus.STREAMING) &&
									 (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
									 (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
									 (cacheStatus != CacheItem.CacheStatus.PLAYING) &&
									 (cacheStatus != CacheItem.CacheStatus.PAUSED);
					}

					if (streamable) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}

				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}

				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only when the bar shows a position past 0.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isDownloaded(getCurrentUri())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Carries out the long-press choices; download and delete fall back to intents for the cache
	 * service when it is unbound, while cancel needs the bound service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;

			case 12:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;

			case 11:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
					startService(intent);
				}
				handled = true;
				break;

			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				handled = true;
				break;

			case 15:
				startPlayback(playMode);
				handled = true;
				break;

			case 14:
				startPlayback(PlayerType.STREAM);
				handled = true;
				break;

			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				handled = true;
				break;

			case 17:
				// Stop needs only the service to hold this playlist, not this screen's index, so
				// it stops whichever track of the list is playing.
				if (isServicePlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				handled = true;
				break;

			case 18:
				// The player seeks to 0 and the progress saved for the playlist's current item is
				// cleared; the visible bar is reset only when that item is the one this screen
				// shows.
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);
					
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if ((getSeekBar() != null) && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Keeps the menu item references so later code can change their visibility without searching
	 * the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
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
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handles the options menu; download, rewind, delete and stop repeat the matching context menu
	 * actions.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUri(), false, false);
				} else {
					Intent download = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(download);
				}
				handled = true;
				break;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;

			case R.id.rewind:
				if (isServicePlaylistActive()) {
					audioService.seekTo(0);
					
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if ((getSeekBar() != null) && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					Intent delete = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					startService(delete);
				}
				handled = true;
				break;

			case R.id.share:
				// Builds "title (artist, album, date) uri" from whichever parts exist; for example
				// title "Ep 5" with artist "A" and a parseable date gives "Ep 5 (A, <date>) " plus
				// the uri. Without a playlist the activity title is shared.
				String sharedText = "";

				String musicText = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						String subTitle = " (";
						boolean hasArtist = false;
						boolean hasAlbum = false;
						boolean hasDate = false;

						if ((artist != null) && (artist.length() > 0)) {
							hasArtist = true;
						}

						if ((album != null) && (album.length() > 0)) {
							hasAlbum = true;
						}

						if ((date != null) && (date.length() > 0)) {
							hasDate = true;
						}

						if (hasArtist || hasAlbum || hasDate) {
							if (hasArtist) {
								subTitle += artist;

								if (hasAlbum) {
									subTitle += ", " + album;
								}

								if (hasDate) {
									final Date dateValue = DateParser.parse(date);

									if (dateValue != null) {
										subTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								subTitle += album;

								if (hasDate) {
									final Date dateValue = DateParser.parse(date);

									if (dateValue != null) {
										subTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								final Date dateValue = DateParser.parse(date);

								if (dateValue != null) {
									subTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							subTitle += ")";
							title += subTitle;
						}

						title += " ";
						sharedText = title + audioItem.uri;
					}
				} else {
					sharedText = musicText;
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
				startActivity(share);

				handled = true;
				break;

			case R.id.stop:
				if (isServicePlaylistActive()) {
					Intent stop = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stop);
				}
				handled = true;
				break;

			// Jumps to the track the playlist marks current, or explains with a toast why it
			// cannot.
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackNumber = playlist.getCurrentIndex();

					if (trackNumber != -1) {
						loadTrack(trackNumber);
					} else {
						Toast icon = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						icon.show();
					}
				} else {
					Toast icon = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					icon.show();
				}
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * The go-to item shows only when the service holds this playlist and its current index is set
	 * and differs from trackIndex; download items need downloadsEnabled as well as the cache
	 * service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackNumber = playlist.getCurrentIndex();
				boolean showGoToCurrentTrackMenuItem = sameList && (trackNumber != -1) && (trackNumber != trackIndex);

				gotoTrackItem.setVisible(showGoToCurrentTrackMenuItem);

			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem use = playlist.getItem(trackIndex);
			boolean fileCanDownload = (use != null) && use.isRemote();
			boolean fileIsDownloaded = fileCanDownload && audioCacheService.isDownloaded(uri);
			boolean downloadVisible = fileCanDownload && !fileIsDownloaded;

			if (downloadItem != null) 	{
				boolean display = downloadVisible && isDownloadable(uri);
				downloadItem.setVisible(display);
			}

			if (cancelDownloadItem != null) {
				boolean display = downloadVisible && isQueuedOrDownloading(uri);
				cancelDownloadItem.setVisible(display);
			}

			if (deleteItem != null) {
				boolean display = audioCacheService.isDownloaded(getCurrentUri());
				deleteItem.setVisible(display);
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
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blinker so it does not keep running after the activity is gone.
		stopBlinking();

		super.onDestroy();
	}

	/**
	 * A new intent reuses this instance: the playlist is replaced only when the manager has one,
	 * and a TRACK_INDEX other than -1 is loaded.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast25730_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
		
			int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (selectedTrack != -1) {
				loadTrack(selectedTrack);
			}
		}
	}

	/**
	 * Applies audio service broadcasts to this screen; each branch first checks that the event
	 * concerns the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");

				// A state is applied only for player type 2 when the playlist's current index is
				// trackIndex and the broadcast item matches it; any other state means this track
				// is not playing, so the bar resets, play shows and the time blinks.
				if ((playerType == 2) && (playlist != null) && (item != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					item.isSameItem(playlist.getCurrentItem())) {

					// The STATE extra must be the exact name of a PlaybackState constant for
					// valueOf to accept it.
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updateControlButtonsOff();
					startBlinking();
				}

			} else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");

				// Positions for other files are ignored; matching ones move the bar and are saved
				// as the item's progress so a later play resumes there.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPosition);
					}
				}

			} else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackNumber = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);

				// The screen follows the service to the new track unless it already shows that
				// index.
				if (newTrackNumber != trackIndex) {
					loadTrack(newTrackNumber);
				}

			} else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showCacheState(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the current uri only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);

					// With a known total the status shows "x of y" and the progress bar; with
					// total 0 only the bytes so far are shown and the bar is left as it was.
					if (totalBytes > 0) {
						String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progress);

						// ProgressBar takes ints, so both byte counts pass through the same
						// conversion to keep their ratio comparable.
						int progressInts = TimeFormatter.toProgressValue(progressBytes);
						int totalInts = TimeFormatter.toProgressValue(totalBytes);

						setDownloadProgress(progressInts, totalInts);

					} else {
						String progress = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progress);
					}

					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.CANCELLED;
					showCacheState(cacheState);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.ERROR;
						showCacheState(cacheState);
					}

					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Follows cache service events for the current uri: finished downloads, deletes,
	 * cancellations, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");

				if ((fileName != null) && fileName.equals("Podcast25730_cache.dat")) {
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);

					// With autoplay the finished download is played straight away; without it the
					// item is marked DOWNLOADED.
					if (autoPlay) {
						Intent play = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.PLAYING;
						showCacheState(cacheState);
						// Records the new status in the cache together with the player's position
						// when the audio service is bound.
						updateCacheProgress(fromUrl, CacheItem.CacheStatus.PLAYING);
						play.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
						play.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
						startAudioService(play);

					} else {
						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.DOWNLOADED;
						showCacheState(cacheState);
						updateCacheProgress(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
					}
				}

			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms, then the real player or cache status
					// and the menu items replace it.
					if (handler != null) {
						// Show the "deleted" status briefly, then the real state again
						handler.postDelayed(new Runnable()
						{
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheState(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheState(audioCacheService.getStatus(getCurrentUri()));
								}

								updateDownloadMenuItems();
							}}, 4500);
					}

					Toast icon = Toast.makeText(Podcast25730_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					icon.show();
				}

			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.CANCELLED;
					showCacheState(cacheState);
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				
				if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.ERROR;
						showCacheState(cacheState);
					}

					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				
				if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentUri())) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");

					if (state != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant for
						// valueOf to accept it.
						CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.valueOf(state);
						showCacheState(cacheState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Stores status and position together when the audio service is bound; otherwise position is
	 * -1 and only the status is stored. Does nothing without a uri, cache service or playlist.
	 */
	private void updateCacheProgress(String uri, CacheItem.CacheStatus cacheStatus)
	{
		if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
			int position;

			if (audioService != null) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}

			if (position != -1) {
				audioCacheService.setProgressWithStatus(uri, position, cacheStatus);
			} else {
				audioCacheService.setStatus(uri, cacheStatus);
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist, whatever index it is on.
	 */
	private boolean isServicePlaylistActive()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Shows the go-to item when the service is on this playlist but at another index; for example
	 * service on 3 and screen on 5 shows it, and both on 5 hides it. The menu is invalidated only
	 * on change.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null) {
			boolean displayed = gotoTrackItem.isVisible();
			boolean display = (audioService != null) && (trackIndex != -1) &&  isServicePlaylistActive() &&
							  !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));

			if (displayed != display) {
				gotoTrackItem.setVisible(display);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Tapping play starts the track in the preferred playMode.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{

		public final void onClick(View v)
		{
			startPlayback(playMode);
		}
	}

	/**
	 * Tapping pause pauses only when the service is on this screen's track.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{

		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
}
