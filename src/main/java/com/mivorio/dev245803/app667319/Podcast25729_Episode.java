/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. Playback runs in AudioService, and download state, saved
 * positions and statuses live in AudioCacheService. Both services are bound in onStart and
 * released in onStop, and either may still be null when a handler runs, so most paths fall back to
 * a service intent or do nothing. Three broadcast receivers, registered for the same started
 * period, feed state, position and download events back into the seek bar, time labels, status
 * line and menus. showTrack renders a track and then syncs the controls with the service. Player
 * type 2 is sent with every play and start request and is checked on state broadcasts.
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

public class Podcast25729_Episode extends MivorioActivity
{
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Analytics id, looked up once in onCreate; -1 means it has not been looked up yet.
	 */
	int activityId = -1;
	/**
	 * Phase of the blink, read by blinkTimer before it is flipped. It starts false, so the first
	 * tick hides the current time and the second shows it again.
	 */
	private boolean blinkVisible;
	/**
	 * Index of the displayed track in playlist, or -1 when nothing is shown yet. It can differ
	 * from the playlist's current index, which follows what the service plays; most checks compare
	 * the two.
	 */
	private int currentTrackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Action of the play button; each onStart replaces it with the value from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private int toolbarSwatchColor;
	private int toolbarIconColor = 0xDFFFFFFF;
	/**
	 * cacheServiceBound is set on connection, and cacheBindRequested is set when bindService is
	 * called, so onStart does not bind twice while a connection is pending. onStop clears both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Static gate for the download, cancel and delete items of the options menu and for the
	 * download entries of the context menu; while it is false those items stay hidden.
	 */
	private static boolean downloadsAvailable = false;
	private static MivorioActivity.NavigationHelper parentNavigator = new MivorioActivity.NavigationHelper();
	/**
	 * serviceBound follows the audio connection. serviceBindRequested, like cacheBindRequested,
	 * blocks a second bindService from onStart or startAudioService until onStop resets it.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	/**
	 * Receivers live from onStart to onStop. A null field means not registered, which keeps
	 * registration and unregistration paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Main-thread handler, used only for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * The listeners are kept as fields so setPlayPauseVisible can swap the same instances onto the
	 * buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Toggles the current time text to make it blink.
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is looked up lazily by setCurrentTime, so ticks that come before that
			// lookup do nothing.
			if (currentTimeText != null)
			{
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles this screen's playlist with the one the service already holds once the binding
	 * arrives. With a playlist here, an empty service playlist takes ours, and an equal one
	 * replaces ours so both share one instance. A different one is replaced only when it is not
	 * Preparing, Playing or Paused, so playback started elsewhere is not cut off. Without a
	 * playlist here, the screen adopts the service's playlist only if it was set with player type
	 * 2 and its owner class name matches this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name,
									   final IBinder service)
		{
			// The binder holds a reference to the service. If that yields null, the connection is
			// not marked bound and nothing else runs.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService != null)
			{
				serviceBound = true;
				// Runs before the playlist reconciliation below, so the seek bar reflects the
				// service state at the moment of binding.
				refreshPlaybackUi();
				if (playlist != null)
				{
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist == null || newPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(newPlaylist))
					{
						playlist = newPlaylist;
					}
					else
					{
						if (newPlaylist.state != AudioService.PlaybackState.Preparing &&
							newPlaylist.state != AudioService.PlaybackState.Playing &&
							newPlaylist.state != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Menu items such as go-to-current depend on whether the two playlists now
					// match.
					supportInvalidateOptionsMenu();
					// Blinking resumes only when the displayed track is the playlist's current
					// one, the service is paused, and the service's item is that same track. For
					// example, viewing index 3 while index 3 is paused starts the blink, while
					// viewing index 4 does not.
					if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem track = playlist.getCurrentItem();
							if (track != null && track.isSameItem(
								audioService.getCurrentItem()))
							{
								startBlink();
							}
						}
					}
				}
				else
				{
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2)
					{
						String episodeClass = getClass().getName();
						// Matches either the exact class name stored with the playlist or a
						// fragment of it contained in this class's name.
						if (episodeClass.equals(newPlaylist.ownerClassName) ||
							episodeClass.contains(newPlaylist.classNameFragment))
						{
							playlist = newPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Runs only when the service goes away without an unbind; the ordinary unbind in
			// onStop clears the same fields itself.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connection, points the cache service at this screen's cache file and then fills in the
	 * displayed track's status, saved position and download menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name,
									   final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// Set even when the reference is null, unlike the audio connection, so onStop still
			// unbinds.
			cacheServiceBound = true;
			if (audioCacheService != null)
			{
				// Must run before the status and progress lookups below so they read this screen's
				// cache file.
				audioCacheService.switchCacheFile("Podcast25729_cache.dat");

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrackIndex);
					if (track != null)
					{
						updateStatusFor(track.uri);
						// Saved progress is restored only when the service is not on this track;
						// otherwise refreshPlaybackUi and the position broadcasts show the live
						// position.
						boolean active = audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == currentTrackIndex);
						if (!active)
						{
							restoreProgress(track.uri);
						}
					}
					updateOptionsMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			playTrack(playMode);
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			pausePlayback();
		}
	}

	/**
	 * True when the service plays this screen's playlist and is on the displayed track.
	 * isPlaylistActive below drops the second condition.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == currentTrackIndex;
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the displayed track is the one the service is on, so a screen showing
	 * another track cannot pause playback. The cache entry is marked PAUSED before the PAUSE
	 * action is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == currentTrackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(
					getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}
			// The pause goes to the service as a PAUSE intent rather than as a call through the
			// binding.
			startService(new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class));
		}
	}

	/*
	 * Shows the playback progress and controls for the current track.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean playlistActive = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrackActive = playlistActive &&
				audioService.currentTrackIndex == currentTrackIndex;
			// There are two cases. If the service is unprepared or on another track, the bar shows
			// the position saved in the cache for the displayed track. Otherwise it shows the live
			// duration and position.
			if (!audioService.isPrepared() || !currentTrackActive)
			{
				AudioItem currentTrack = null;
				if (playlist != null)
				{
					currentTrack = playlist.getItem(currentTrackIndex);
				}
				if (audioCacheService != null && currentTrack != null)
				{
					// A saved position of 0 or less shows as 0:00. A saved 75000 sets the bar to
					// 75000 and the label to that value formatted.
					int playPosition = audioCacheService.getProgress(currentTrack.uri);
					if (playPosition > 0)
					{
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormatter.formatTime(playPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without the cache or a track, only the bar is reset and the current time
					// label keeps its text.
					seekBar.setProgress(0);
				}
			}
			else
			{
				// Max is set before progress so that a position beyond the old max is not clamped.
				seekBar.setMax(audioService.getDuration());
				int playPosition = audioService.getPosition();
				if (playPosition > 0)
				{
					seekBar.setProgress(playPosition);
					setCurrentTime(TimeFormatter.formatTime(playPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Starts the once-a-second progressUpdater loop, which keeps rescheduling
					// itself while the service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			// Each refresh installs a new listener, which replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(final SeekBar seekBar,
					final int progress, final boolean fromUser)
				{
					// Only user drags count, so the setProgress calls made by this class do not
					// feed back into seeks.
					if (fromUser && audioService != null)
					{
						boolean playlistActive = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrackActive = playlistActive &&
							audioService.currentTrackIndex == currentTrackIndex;
						if (currentTrackActive)
						{
							// Seeks the service only when the displayed track is the one playing.
							// For any other track the drag just records a start position in the
							// cache, which playTrack later sends as SEEK_TO.
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar)
				{
				}
			});
			// The pause button shows only when the service is playing this very track.
			setPlayPauseVisible(audioService.isPlaying() && currentTrackActive);
		}
	}

	/**
	 * setTotalTime, setCurrentTime, setStatusText and setStatusMessage each look up their view on
	 * first use and skip silently when the layout lacks it.
	 */
	private void setTotalTime(final String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(final String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setStatusText(final CacheItem.CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY show an empty status line; every other status shows its display
			// text.
			if (cacheStatus != CacheItem.CacheStatus.STOPPED &&
					cacheStatus != CacheItem.CacheStatus.READY)
				statusText.setText(cacheStatus.getDisplayText(this));
			else
				statusText.setText("");
		}
	}

	private void setStatusMessage(final String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * No-op while the cache service is unbound; the cache connection callback calls it again once
	 * bound.
	 */
	private void updateStatusFor(final String fileUri)
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(fileUri));
		}
	}

	/**
	 * Leaves the bar untouched when the saved position is 0 or less.
	 */
	private void restoreProgress(final String fileUri)
	{
		if (audioCacheService != null)
		{
			int playPosition = audioCacheService.getProgress(fileUri);
			if (playPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(playPosition);
				setCurrentTime(TimeFormatter.formatTime(playPosition));
			}
		}
	}

	/**
	 * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at the index. isCurrentFile
	 * never matches an empty string.
	 */
	private String getCurrentFileUri()
	{
		String fileUri;
		if (playlist != null && playlist.getItem(currentTrackIndex) != null)
		{
			fileUri = playlist.getItem(currentTrackIndex).uri;
		}
		else
		{
			fileUri = "";
		}
		return fileUri;
	}

	/**
	 * Plays the current track, from the cache, by streaming or after downloading it,
	 * depending on the track and the given play mode.
	 */
	private void playTrack(final PlayerType playerType)
	{
		// setCurrentIndex must accept the displayed index before anything happens. The playlist
		// handed to the service then carries this track as current, and caching is enabled for it.
		if (playlist != null && playlist.setCurrentIndex(currentTrackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem track = playlist.getItem(currentTrackIndex);
			if (track != null)
			{
				// Decision order: local files and assets play directly. Remote tracks that are not
				// live play from the cache if downloaded, stream when the mode is STREAM, or else
				// start a download. Live streams and other non-remote tracks get no action here.
				if (!track.isLocalFile() && !track.isAsset())
				{
					if (!track.isLiveStream() && track.isRemote())
					{
						if (audioCacheService != null)
						{
							// For a downloaded file the status says STREAMING only when the
							// service is already streaming this same file; otherwise it says
							// PLAYING.
							if (audioCacheService.isDownloaded(track.uri))
							{
								Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
								// The bar position is sent as SEEK_TO and also saved in the cache,
								// so a later restoreProgress shows the same point.
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(track.uri, seekPosition);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isStreaming())
									setStatusText(CacheItem.CacheStatus.STREAMING);
								else
									setStatusText(CacheItem.CacheStatus.PLAYING);
								startAudioService(intent);
							}
							else if (playerType == PlayerType.STREAM)
							{
								// Streaming path: the status shows PLAYING only if the service is
								// already playing the cached copy of this file, otherwise
								// STREAMING.
								Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(track.uri, seekPosition);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingCachedFile())
									setStatusText(CacheItem.CacheStatus.PLAYING);
								else
									setStatusText(CacheItem.CacheStatus.STREAMING);
								startAudioService(intent);
							}
							else if (canStartDownload(track.uri))
							{
								// Download path, taken when the mode is not STREAM and
								// canStartDownload allows it. The seek position is saved first,
								// and the third argument true matches what the Download & Play
								// context item passes.
								String fileUri = track.uri;
								if (fileUri != null && fileUri.length() > 0)
								{
									// Storage is checked before the download is requested. Either
									// failure is reported only with a toast.
									if (StorageUtils.isStorageAvailable())
									{
										audioCacheService.setProgress(track.uri, getSeekPosition());
										if (!audioCacheService.downloadFile(fileUri, false, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
						{
							// Without the bound cache service, no remote track can be played from
							// this screen.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local and asset tracks skip the cache decisions, but the seek position is
					// still saved when the cache is bound.
					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(track.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Null or empty never matches, so a broadcast without a file, or a screen with no current uri,
	 * cannot match.
	 */
	private boolean isCurrentFile(final String fileUri)
	{
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * true hides play, shows pause and makes a tap on the buttons container pause; false does the
	 * reverse.
	 */
	private void setPlayPauseVisible(final boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts the service with the intent, then binds if needed. Because the bind callback
	 * refreshes the UI, the direct refresh runs only when already bound.
	 */
	private void startAudioService(final Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Saves the index of the displayed track.
	 *
	 * @param outState A Bundle in which to place any state information we
	 *                 wish to save.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate and used by onStart to show the same track again.
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The go-to item is visible only when the service plays this playlist and its current
		// index is a real track other than the displayed one. With the service on 2, a screen on 5
		// shows the item and a screen on 2 hides it.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int lastTrackIndex = playlist.getCurrentIndex();
				boolean visible = playlistActive &&
					lastTrackIndex != -1 &&
					lastTrackIndex != currentTrackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Download shows when the track is remote, not downloaded and not already being fetched.
		// Cancel shows when remote, not downloaded and QUEUED or DOWNLOADING. Delete shows when
		// remote and downloaded.
		if (downloadsAvailable && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem track = playlist.getItem(currentTrackIndex);
			boolean isOnline = track != null && track.isRemote();
			boolean downloadedTrack = isOnline && audioCacheService.isDownloaded(fileUri);
			if (downloadItem != null)
				downloadItem.setVisible(isOnline && !downloadedTrack && canStartDownload(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isOnline && !downloadedTrack && isDownloadPending(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(isOnline && downloadedTrack);
		}
		else
		{
			// Without downloads enabled, the cache service or a playlist, all three items are
			// hidden.
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the same three items as onPrepareOptionsMenu, but directly, and invalidates the menu
	 * only when a visibility really changed, so frequent progress broadcasts do not rebuild it
	 * each time. Here the cancel item needs the status DOWNLOADING; QUEUED alone does not show it.
	 */
	private void updateOptionsMenu()
	{
		boolean refreshMenu = false;
		if (audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem track = playlist.getItem(currentTrackIndex);
			boolean isOnline = track != null && track.isRemote();
			boolean downloadedTrack = isOnline && audioCacheService.isDownloaded(fileUri);
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean show = isOnline && !downloadedTrack && canStartDownload(fileUri);
				if (visible != show)
				{
					refreshMenu = true;
					downloadItem.setVisible(show);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = isOnline && !downloadedTrack &&
						audioCacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != show)
				{
					refreshMenu = true;
					cancelDownloadItem.setVisible(show);
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean show = isOnline && downloadedTrack;
				if (visible != show)
				{
					refreshMenu = true;
					deleteItem.setVisible(show);
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				refreshMenu = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				refreshMenu = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				refreshMenu = true;
				deleteItem.setVisible(false);
			}
		}
		if (refreshMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * False while the cache is unbound; otherwise true unless the file is queued, downloading,
	 * downloaded or playing.
	 */
	private boolean canStartDownload(String fileUri)
	{
		boolean canDownload = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
			boolean isDownloading = status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING ||
					status == CacheItem.CacheStatus.DOWNLOADED ||
					status == CacheItem.CacheStatus.PLAYING;
			if (!isDownloading)
				canDownload = true;
		}
		return canDownload;
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache is unbound.
	 */
	private boolean isDownloadPending(String fileUri)
	{
		boolean pending = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
			if (status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING)
				pending = true;
		}
		return pending;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so their visibility can change later without rebuilding the menu.
		// findItem returns null when the menu resource lacks an item, and every use checks for
		// that.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is off, the share item is removed from the menu.
		if (shareEnabled)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null)
			{
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null)
				{
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean implemented = true;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}
			case R.id.stop:
			{
				// Stop is sent only when the service holds this playlist, whatever track it is on.
				if (isPlaylistActive())
				{
					startService(new Intent(
						"com.mivorio.dev245803.app667319.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
				}
				break;
			}
			case R.id.share:
			{
				// The share text is the title, then in parentheses the artist, album and formatted
				// date that are present, separated by commas, then the uri. Title Ep 5, artist
				// Host, no album and a parsable date give Ep 5 (Host, formatted date) uri. A date
				// that fails to parse is left out. Without a playlist the activity title is
				// shared.
				String shareText = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrackIndex);
					if (track != null)
					{
						String trackTitle = track.title;
						String trackArtist = track.artist;
						String trackAlbum = track.album;
						String trackPublishDate = track.date;

						boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
						boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
						boolean hasPubDate = trackPublishDate != null && trackPublishDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate)
						{
							trackTitle += " (";
							if (hasArtist)
							{
								trackTitle += trackArtist;
								if (hasAlbum)
								{
									trackTitle += ", " + trackAlbum;
								}
								if (hasPubDate)
								{
									Date pubDate = DateParser.parse(trackPublishDate);
									if (pubDate != null)
									{
										String dateStr = DateUtils.formatDateTime(this,
											pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
										trackTitle += ", " + dateStr;
									}
								}
							}
							else if (hasAlbum)
							{
								trackTitle += trackAlbum;
								if (hasPubDate)
								{
									Date pubDate = DateParser.parse(trackPublishDate);
									if (pubDate != null)
									{
										String dateStr = DateUtils.formatDateTime(this,
											pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
										trackTitle += ", " + dateStr;
									}
								}
							}
							else if (hasPubDate)
							{
								Date pubDate = DateParser.parse(trackPublishDate);
								if (pubDate != null)
								{
									String dateStr = DateUtils.formatDateTime(this,
											pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
									trackTitle += dateStr;
								}
							}
							trackTitle += ")";
						}
						shareText = trackTitle;
						shareText += " " + track.uri;
					}
				}
				else
				{
					shareText = activityTitle;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is inserted into the listening_to string resource.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				break;
			}
			case R.id.download:
			{
				// With the cache bound, the download is requested directly; otherwise a DOWNLOAD
				// intent with AUTOPLAY false starts the cache service.
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps to the track the playlist marks as current; -1 means none and only
					// shows a toast.
					int lastTrackIndex = playlist.getCurrentIndex();
					if (lastTrackIndex != -1)
					{
						showTrack(lastTrackIndex);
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
				break;
			}
			case R.id.rewind:
			{
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item. The seek bar is reset only when the displayed track is that item.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case R.id.delete:
			{
				// Delete uses the same bound-or-intent fallback as download.
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}

				break;
			}
			default:
				implemented = super.onOptionsItemSelected(item);
				break;
		}

		return implemented;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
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
	protected void onDestroy()
	{
		// Stops the blink timer before the activity goes away.
		blinkTimer.stop();
		super.onDestroy();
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

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentNavigator.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25729_activity_title);

		// Play, pause and the buttons container each get a long-press context menu; play and pause
		// also get their tap listeners.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if (activityId == -1)
		{
			activityId = AnalyticsHelper.getActivityId(this,
					"com.mivorio.dev245803.app667319.Podcast25729");
		}

		// Restores the displayed index; onStart loads the playlist and shows this index.
		if (savedInstanceState != null)
		{
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
				if (currentTrackIndex != -1)
					showTrack(currentTrackIndex);
		}
		if (playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25729_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Set up ads.
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor take the icon color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without the cache service or a playlist, the menu has only its header.
			if (audioCacheService != null && playlist != null)
			{
				AudioItem track = playlist.getItem(currentTrackIndex);
				boolean isOnline = track != null && track.isRemote();
				boolean downloadedTrack = isOnline && audioCacheService.isDownloaded(getCurrentFileUri());
				// For a remote track that is not downloaded, download, cancel, stream, pause and
				// stop are offered as status and playback allow. Otherwise play, pause and stop
				// depend only on the service.
				if (isOnline && !downloadedTrack)
				{
					if (downloadsAvailable && canStartDownload(getCurrentFileUri()))
					{
						// addMenuItemIfAbsent keeps an id from being added twice when the menu is
						// built more than once.
						addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloadPending(getCurrentFileUri()))
					{
						addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = status != CacheItem.CacheStatus.STREAMING &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING &&
								status != CacheItem.CacheStatus.PAUSED;
					}
					if (canStream)
					{
						addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() &&
						(audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					if (audioService != null)
					{
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
						if (isCurrentTrackActive() && audioService.isPlaying())
						{
							addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() &&
							(audioService.isPlaying() || audioService.isPaused()))
						{
							addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// With the service unbound, isCurrentTrackActive is false, so Play is
						// always added and isPlaying is never reached.
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered whenever the bar is past 0, whether or not that track plays.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isDownloaded(getCurrentFileUri()))
				{
					addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		boolean processed = true;

		// Ids 11 to 19 match the entries added in onCreateContextMenu. 11 and 12 differ only in
		// autoplay, and 16 to 19 repeat the options menu's checks.
		switch (menuItem.getItemId())
		{
			case 11: // Download & Play
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUri(), false, true);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				break;
			}
			case 12: // Download
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			case 13: // Cancel download
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			}
			case 14: // Stream
			{
				// Stream forces STREAM mode whatever the preference says; Play uses the preferred
				// mode.
				playTrack(PlayerType.STREAM);
				break;
			}
			case 15: // Play
			{
				playTrack(playMode);
				break;
			}
			case 16: // Pause
			{
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				break;
			}
			case 17: // Stop
			{
				if (isPlaylistActive())
				{
					startService(new Intent(
						"com.mivorio.dev245803.app667319.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
				}
				break;
			}
			case 18: // Rewind
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							audioCacheService.setProgress(track.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case 19: // Delete
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;
			}
			default:
				processed = super.onContextItemSelected(menuItem);
				break;
		}

		return processed;
	}

	/**
	 * Adds the item only if the menu has no item with that id yet.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId, final int titleResId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			menu.add(0, itemId, 0, titleResId);
		}
	}

	// Starts blinking the current time.
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	// Stops blinking and leaves the current time visible.
	private void stopBlink()
	{
		// Needs currentTimeText to have been looked up. It then stops the timer and leaves the
		// label visible, whatever the blink phase was.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist comes from the playlist manager. The displayed index comes from saved
		// state, or else from the TRACK_INDEX extra of the launching intent.
		if (playlist == null)
		{
			playlist = Podcast25729_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (currentTrackIndex != -1)
				showTrack(currentTrackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		// Read on each start, so a changed preference applies when the user returns to this
		// screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent with player type 2 is passed only to bindService, not to startService;
		// playback starts the service in startAudioService.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if not already registered, and onStop unregisters and
		// nulls it, so there is one registration per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}

		// Runs now with whatever is bound; the connection callbacks refresh again once the
		// services arrive.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the cache file before unbinding. When the service is not bound, a SAVE_CACHE
		// intent with the same file name is sent instead.
		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast25729_cache.dat");
		}
		else
		{
			Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME",
					"Podcast25729_cache.dat");
			startService(saveCacheIntent);
		}
		// The flags are reset together with the unbind so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so they are looked up again, and so progressUpdater, which checks seekBar, stops
		// at its next tick.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Colors the controls bar and the episode header with the swatch color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int newToolbarIconColor)
	{
		// -1 means there is no swatch color, so the backgrounds keep their colors and only the
		// icon color is applied.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(newToolbarIconColor);
	}

	private void applyToolbarColor(final int iconColor)
	{
		// If the resolved theme is 0, the previous icon color is kept, starting from the field
		// default.
		if (iconColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		}
		else
			toolbarIconColor = iconColor;

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			// SRC_IN tints the icons fully with the chosen color while keeping their shape.
			playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarIconColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(toolbarIconColor);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarIconColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(toolbarIconColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Broadcast receiver for intents broadcast by AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
				// Acts only on player type 2 events whose item is the playlist's current item, and
				// only when that item is the displayed track. Any other event resets progress,
				// shows play and stops the blink.
				if (playerType == 2 && playlist != null && audioItem != null &&
					playlist.getCurrentIndex() == currentTrackIndex &&
					audioItem.isSameItem(playlist.getCurrentItem()))
				{
					// The state extra must name a PlaybackState constant; Enum.valueOf throws for
					// null or an unknown name.
					AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlink();
						// The cache status takes precedence; NONE falls back to PLAYING.
						setStatusText(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(currentTrackIndex);
							// Buffering is shown only for a remote track that is not downloaded,
							// or when the cache cannot tell.
							if (track != null && track.isRemote() &&
									(audioCacheService == null ||
											!audioCacheService.isDownloaded(track.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// After the state handling, a Playing event also refreshes the go-to-current
					// item.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					setPlayPauseVisible(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				// Only positions for the displayed file move the bar. Each one is also saved, so
				// it survives a restart.
				if (isCurrentFile(fileUri))
				{
					int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(fileUri, position);
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
				// showTrack ignores an index with no item, so -1 leaves the screen as it is.
				if (trackIndex != currentTrackIndex)
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for intents broadcast by the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					// Bytes so far and the total; a total of 0 or less means the size is unknown.
					long progress = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
					long fileSize = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
					// With a known size, show "x of y" and a bar. Both values go through
					// toProgressValue so max and progress share one scale. The bar hides once
					// progress reaches the total.
					if (fileSize > 0)
					{
						String formattedProgressText = TimeFormatter.formatProgress(
								context, progress, fileSize,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(formattedProgressText);

						int progressBytes = TimeFormatter.toProgressValue(progress);
						int totalBytes = TimeFormatter.toProgressValue(fileSize);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalBytes);
							downloadProgress.setProgress(progressBytes);
							downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With an unknown size, only the bytes so far are shown and the bar is
						// left as is.
						String formattedProgressText = TimeFormatter.formatProgress(
								context, progress,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(formattedProgressText);
					}
					// The download state may have changed, so the menu items are rechecked;
					// updateOptionsMenu invalidates only on a change.
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					// Cancellation and errors both hide the progress bar.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					String error = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside error_message;
					// otherwise the ERROR status text is shown.
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Broadcast receiver for intents broadcast by AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				// Reacts only to the load of this screen's cache file.
				if (filename != null && filename.equals(
					"Podcast25729_cache.dat"))
					updateOptionsMenu();
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE share one path: hide the bar, recheck the menu,
				// then either play or mark the file DOWNLOADED.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateOptionsMenu();
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheStatus.PLAYING);
						if (audioCacheService != null && playlist != null)
						{
							// -1 means no position because the service is not bound; then only the
							// status is stored and the saved progress is kept.
							int playPosition = -1;
							if (audioService != null)
								playPosition = audioService.getPosition();
							if (playPosition != -1)
								audioCacheService.setProgressWithStatus(
										fileUri, playPosition, CacheItem.CacheStatus.PLAYING);
							else
								audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
						}
						// No SEEK_TO is sent here, unlike in playTrack.
						playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null)
						{
							int playPosition = -1;
							if (audioService != null)
								playPosition = audioService.getPosition();
							if (playPosition != -1)
								audioCacheService.setProgressWithStatus(
										fileUri, playPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					// The deleted message stays for 4500 ms. Then the status line is rebuilt:
					// PLAYING or PAUSED from the service if it is bound and in that state,
					// otherwise the cache status of the displayed file.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheStatus.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(
											getCurrentFileUri()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(
											getCurrentFileUri()));
								}
								updateOptionsMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast25729_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					// Mirrors the downloader's cancel, but does not touch the progress bar.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					String error = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 &&
						fileUri.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
					if (statusString != null)
					{
						// The STATUS extra must name a CacheStatus constant; valueOf throws
						// otherwise.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Returns the cache status of the given file, or the default status if the cache has none.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String currentFileUri,
			CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus cacheStatus;
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(currentFileUri);
		else
			cacheStatus = CacheItem.CacheStatus.NONE;
		if (cacheStatus == CacheItem.CacheStatus.NONE)
			cacheStatus = defaultStatus;
		return cacheStatus;
	}

	/**
	 * Lazy lookup for readers that may run after onStop cleared the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent replaces the stored one so that getIntent in onStart sees it. The
		// playlist is replaced only when the manager has one; the local variable shadows the
		// field.
		if (intent != null)
		{
			setIntent(intent);

			Playlist playlist = Podcast25729_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Displays a track.
	 *
	 * @param trackIndex The index of the track in the playlist to display.
	 */
	private void showTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			// An index with no item, such as -1 or one past the end, leaves the displayed track
			// and every view unchanged.
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				currentTrackIndex = trackIndex;
				String title = track.title;
				String description = track.description;
				String pubDate = track.date;

				String dateStr;
				// A parsable date shows as a relative span with minute resolution and abbreviated
				// units. One that fails to parse is shown as given, and an empty one hides the
				// date view.
				if (pubDate != null && pubDate.length() > 0)
				{
					Date date = DateParser.parse(pubDate);
					Date today = new Date();
					if (date != null)
					{
						dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(),
								today.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateStr = pubDate;
					}
				}
				else
				{
					dateStr = "";
				}

				TextView itemTitle = (TextView)findViewById(R.id.title_text);
				if (itemTitle != null)
					itemTitle.setText(title);

				TextView trackIndexText = (TextView)findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null)
				{
					// Shown one-based: index 0 of a 12-track playlist passes 1 and 12 to the
					// x_of_y string.
					String indexTrackFormat = getString(R.string.x_of_y,
							(currentTrackIndex + 1), playlist.size());
					if (trackIndexText != null)
					{
						trackIndexText.setText(indexTrackFormat);
						trackIndexText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackIndexText != null)
					trackIndexText.setVisibility(View.GONE);

				TextView pubDateText = (TextView)findViewById(R.id.date_text);
				if (dateStr != null && dateStr.length() > 0)
				{
					if (pubDateText != null)
					{
						pubDateText.setText(dateStr);
						pubDateText.setVisibility(View.VISIBLE);
					}
				}
				else if (pubDateText != null)
					pubDateText.setVisibility(View.GONE);

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					// A null description shows the no_description text.
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Status and saved position come from the cache first; the playback sync further
				// down may replace them.
				updateStatusFor(track.uri);
				restoreProgress(track.uri);

				// The track duration is multiplied by 1000 for the bar's max, so 90 gives 90000. A
				// duration of 0 or less leaves the total label and the max unchanged.
				if (track.duration > 0)
				{
					setTotalTime(TimeFormatter.formatDuration(track.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
						seekBar.setMax(track.duration * 1000);
				}

				// Both menu updates invalidate only if a visibility changed.
				updateGotoTrackItem();
				updateOptionsMenu();

				// Syncs play/pause, blink and status with the service's overall state, using the
				// same branches as the STATE_CHANGED broadcast.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(currentTrackIndex);
							if (trackItem != null && trackItem.isRemote() &&
									(audioCacheService == null ||
										!audioCacheService.isDownloaded(trackItem.uri)))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				StringBuilder analyticsStr = new StringBuilder();
				analyticsStr.append("Podcast (");
				analyticsStr.append(AnalyticsHelper.getActivityName(this, activityId));
				analyticsStr.append(")");
			}
		}
	}

	/**
	 * Visible when the service plays this playlist and its current index differs from the
	 * displayed one; the menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean correctVisibility = audioService != null &&
				currentTrackIndex != -1 &&
				isPlaylistActive() &&
				!(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
			if (visible != correctVisibility)
			{
				gotoCurrentTrackItem.setVisible(correctVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Polls the service once a second while it plays. A pause or stop ends the loop, since the
	 * task is not posted again, and refreshPlaybackUi restarts it. Positions are written only when
	 * the displayed track is the one playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean playlistActive = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrackActive = playlistActive &&
						audioService.currentTrackIndex == currentTrackIndex;
				if (currentTrackActive)
				{
					int currPosition = audioService.getPosition();
					if (currPosition > 0)
					{
						seekBar.setProgress(currPosition);
						setCurrentTime(TimeFormatter.formatTime(currPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Looks up the bar if needed, so a stop event after onStop cleared the views still resets it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
}
