/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, a status
 * line and menu actions to download, cancel, delete, stream, stop and rewind. onStart binds to
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop saves the
 * cache, unbinds the services and unregisters the receivers. The shared state is trackIndex, the
 * episode on screen, which only showTrack changes. Most actions first check whether the audio
 * service holds the same playlist with its currentTrackIndex on that episode. Commands go to a
 * bound service directly when one is connected, and otherwise go out as startService intents.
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

// podcast activity class
public class Podcast25732_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate looks it up by activity name. showTrack passes it to
	 * AnalyticsHelper.getActivityName.
	 */
	int podcastResId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before any is shown. Only showTrack sets
	 * it, and only when the playlist has an item there. onSaveInstanceState saves it under
	 * "Track".
	 */
	private int						trackIndex	= -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean					showShareAction	= false;

	/**
	 * Can be swapped for the service's own Playlist object when both describe the same list.
	 * Playlist changes made on either side then show on both.
	 */
	private Playlist						playlist;
	private static final MivorioActivity.NavigationHelper	parentResolver	= new MivorioActivity.NavigationHelper();
	/**
	 * Static and false here. It gates the download entries in the context menu and in
	 * onPrepareOptionsMenu, but updateMenuItems does not read it.
	 */
	private static boolean					downloadsEnabled = false;

	/**
	 * The pause button and, while audio plays, the buttons container use this listener.
	 * pausePlayback ignores the click unless the service is on this episode.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays with the mode read from preferences in onStart, not with a mode fixed at click time.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
		}
	}

	/**
	 * Found lazily and set back to null in onStop. Code that calls getSeekBar() then uses the
	 * field directly, so the field is valid only after that call.
	 */
	private SeekBar seekBar;
	private View					buttonsView;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private int						toolbarColor;
	private TextView				timeCurrent;
	private TextView				timeTotal;
	private MenuItem				gotoCurrentItem;
	private TextView				statusText;
	private ProgressBar				downloadProgress;
	private MenuItem				deleteItem;
	private MenuItem				downloadItem;
	private MenuItem				cancelDownloadItem;

	/**
	 * Overwritten in onStart from PodcastPreferences. It is the mode passed by the play button and
	 * the context menu's Play item.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * The bound flags become true in onServiceConnected. The requested flags become true as soon
	 * as bindService is called, which keeps onStart from binding a second time before the
	 * connection arrives. onStop clears both only for a service that was bound.
	 */
	private boolean	audioBound;
	private boolean	cacheBound;
	private boolean	audioBindRequested;
	private boolean	cacheBindRequested;

	/**
	 * Only used for the delayed status refresh after a cached file is deleted.
	 */
	private final Handler	handler	= new Handler();

	private AudioService	audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;

	private AudioCacheService	cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Starting value, replaced by the theme's toolbar text color or by the swatch text color in
	 * applyToolbarColor.
	 */
	private int				toolbarIconColor = 0xdfffffff;

	/**
	 * Item ids for the context menu. addContextMenuItem adds each id at most once per menu.
	 */
	private static final int	CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int	CONTEXT_MENU_DOWNLOAD = 12;
	private static final int	CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int	CONTEXT_MENU_STREAM = 14;
	private static final int							CONTEXT_MENU_PLAY			= 15;
	private static final int							CONTEXT_MENU_PAUSE			= 16;
	private static final int							CONTEXT_MENU_STOP			= 17;
	private static final int							CONTEXT_MENU_REWIND			= 18;
	private static final int	CONTEXT_MENU_DELETE = 19;

	private final PlayClickListener					playClickListener			= new PlayClickListener();
	private final PauseClickListener				pauseClickListener			= new PauseClickListener();

	/**
	 * Receives the AudioService binding requested in onStart or startPlaybackService.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. audioBound is set only when that
			// reference still yields a service.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				// This runs before the playlists are reconciled, so the seek bar is first synced
				// against the playlist this screen already holds.
				syncPlaybackUi();

				// Reconciles the screen's playlist with the service's. An empty service playlist
				// takes this one. A service playlist with the same content replaces this one, so
				// both share one object. A different service playlist is replaced only when it is
				// not preparing, playing or paused, so audio already running from another list
				// keeps going.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing &&
							servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Asks for onPrepareOptionsMenu to run again, so the go-to-current-track item
					// reflects the playlist that was just chosen.
					supportInvalidateOptionsMenu();

					// If the service is paused on the track shown here, startBlinking()
					// starts the blink timer so the elapsed time flashes, as it does after a
					// Paused broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// With no playlist of its own, the screen takes the service's playlist. It
					// does so only when the player type is 2 and that playlist names this activity
					// class, either exactly or by classNameFragment contained in the class name.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null &&
							servicePlaylist.size() > 0 &&
							audioService.getPlayerType() == 2) {
						// Example: if the activity class name contains the service playlist's
						// classNameFragment, the screen adopts that playlist and shows its current
						// index.
						final String cn = getClass().getName();
						if (cn.equals(servicePlaylist.ownerClassName) || 
								cn.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}	
			}
		}
	};

	/**
	 * Looks the view up only while the cached field is null, for example after onStop has cleared
	 * it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
	
		return seekBar;
	}

	/**
	 * Wires the play, pause and container views, restores the saved index, loads the banner and
	 * applies the theme colors. When playlist is still null here, trackIndex keeps the restored
	 * value and onStart shows the episode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25732_activity_title);

		// hook up event handler for play button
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

		// Resolved once by the fully qualified podcast activity name. The id is only used to build
		// the analytics name in showTrack.
		if (podcastResId == -1) {
			podcastResId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25732");
		}

		// onSaveInstanceState always writes "Track", so a restored bundle carries the index that
		// was on screen, which may be -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Only reached when a playlist is already present and no index was restored. The index
		// then comes from the launching intent's TRACK_INDEX extra, and the playlist is refreshed
		// from the playlist manager.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25732_PlaylistManager.getCurrentPlaylist();
				showTrack(requestedTrack);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyToolbarColor to read the icon and text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * -1 means "use the theme". As an ARGB int, -1 is also opaque white, so passing white as a
	 * color has the same effect as passing -1. The chosen color tints the play and pause icons and
	 * the time, status, track and date texts.
	 */
	private void applyToolbarColor(int headerBackgroundColor) {
		if (headerBackgroundColor == -1) {
			// get colors from theme
			int toolbarTheme = ThemeUtils.resolveAttr(this,	R.attr.toolbar_theme);
			// resolveAttr returns 0 when the theme sets no toolbar theme. The earlier
			// toolbarIconColor is then kept.
			if (toolbarTheme != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		} else {
			toolbarIconColor = headerBackgroundColor;
		}

		// Apply the toolbar color
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Callback with colors taken from the toolbar swatch. The background reaches the controls bar
	 * and the episode header only when it is not -1. The text color always goes to
	 * applyToolbarColor, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int textColor) {

		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}

			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the toolbar color
		applyToolbarColor(textColor);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Built again each time the menu opens. It offers different items for a remote episode that is
	 * not yet downloaded than for one that is local or cached. It adds nothing beyond the title
	 * until the cache service is connected and a playlist exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				// Remote and not cached. Downloads are offered only when downloads are enabled and
				// the file is not already queued, downloading, downloaded or playing.
				if (item != null &&
						item.isRemote() &&
						!cacheService.isDownloaded(getCurrentFileUri())) {
					if (downloadsEnabled && canDownload(getCurrentFileUri())) {
						addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addContextMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					String fileUri = getCurrentFileUri();
					CacheItem.CacheStatus status;
					// Streaming is offered for any cache status outside the five listed, for
					// example NONE or QUEUED.
					boolean canStream = false; 

					if (cacheService != null) {
						status = cacheService.getStatus(fileUri);
						canStream = status != CacheItem.CacheStatus.STREAMING &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING &&
								status != CacheItem.CacheStatus.PAUSED;
					}

					if (canStream) {
						addContextMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}

					// isCurrentTrackActive is false whenever audioService is null, so the
					// isPlaying call after the && only runs on a connected service.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered only when the seek bar is past zero. It reads the field
				// directly, which is null between onStop and the next lookup.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addContextMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				// cacheService was checked non-null on entry to this block and nothing here
				// reassigns it.
				if (cacheService.isDownloaded(getCurrentFileUri())) {
					addContextMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Skips ids that are already present, so a menu already holding an id keeps a single entry.
	 * All items use group 0 and order 0, so they stay in the order added.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int resourceId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resourceId);
		}
	}

	/**
	 * Runs the chosen context action, preferring direct calls on the bound cache service and
	 * falling back to intents that start AudioCacheService. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent; 

		switch(item.getItemId()) {
		case CONTEXT_MENU_STREAM:
			playTrack(PlayerType.STREAM);
			break;

		// The third argument to downloadFile is true here and false for a plain download, matching
		// the AUTOPLAY extra the fallback intent carries.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFileUri(), false, true);
			} else {
				intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;

		case CONTEXT_MENU_DOWNLOAD:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFileUri(), false, false);
			} else {
				intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		// Cancel has no intent fallback. Without a bound cache service the selection does nothing.
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			break;

		case CONTEXT_MENU_PLAY:
			playTrack(playMode);
			break;

		case CONTEXT_MENU_PAUSE:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;

		// Stop is always sent as an intent to AudioService. It is sent only when the service holds
		// this playlist.
		case CONTEXT_MENU_STOP:
			if (isPlaylistPlaying()) {
				startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;

		// Rewinds the service to 0 and resets the saved progress of the playlist's current item.
		// The on-screen seek bar is zeroed only when the service is on the episode shown here.
		case CONTEXT_MENU_REWIND:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						cacheService.setProgress(item1.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case CONTEXT_MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * True only when the service holds an equal playlist and its currentTrackIndex is the index on
	 * screen. Each later check in this file that the service is on this episode uses the same
	 * test.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * QUEUED or DOWNLOADING counts, and is the condition for offering Cancel. Without a cache
	 * service the answer is false.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		boolean result = false;

		if (cacheService != null) {
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);

			if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
					cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Null or empty URIs never match, even when getCurrentFileUri also returns the empty string.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * An empty string stands for "no playlist" or no item at the index; callers pass it on to the
	 * cache service as a URI.
	 */
	private String getCurrentFileUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Does nothing unless the index on screen is valid. It first hands the playlist to a connected
	 * service, then picks by source. Local and raw items always play. Remote items play when
	 * cached, are streamed in STREAM mode, and otherwise start a download that plays when done.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isRawResource()) {
					Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

					// Playback starts from the seek bar's position, so an episode resumes where
					// the bar was left or dragged. The same position is written to the cache as
					// its progress.
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}

					setStatusLabel(CacheItem.CacheStatus.PLAYING);
					// Starts the service and binds to it if no connection exists yet.
					startPlaybackService(serviceIntent);
				} else if (item.isAsset()) {

				} else if (item.isRemote()) {
					// Every remote path needs the cache service to check for a local copy. Without
					// it the user only sees a toast.
					if (cacheService != null) {
						if (cacheService.isDownloaded(item.uri)) {
							Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);

							// The label shows STREAMING when the service is already streaming this
							// same file, and PLAYING otherwise.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatusLabel(CacheItem.CacheStatus.STREAMING);
							} else {
								setStatusLabel(CacheItem.CacheStatus.PLAYING);
							}

							startPlaybackService(serviceIntent);
						} else {
							// Not cached. STREAM mode sends PLAY with the same extras. The label
							// shows PLAYING only if the service is already playing this file from
							// a cached copy.
							if (playerType == PlayerType.STREAM) {
								// try streaming instead
								Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);

								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
									setStatusLabel(CacheItem.CacheStatus.PLAYING);
								} else {
									setStatusLabel(CacheItem.CacheStatus.STREAMING);
								}

								startPlaybackService(serviceIntent);
							} else if (canDownload(item.uri)) {
								// start download and play
								String fileToUse = item.uri;

								if (fileToUse != null && fileToUse.length() > 0) {
									if (StorageUtils.isStorageAvailable()) {
										cacheService.setProgress(item.uri, getSeekPosition());
										if (!cacheService.downloadFile(fileToUse, false, true)) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The service is started before binding, so it runs as a started service and not only while
	 * this screen is bound. An existing binding only needs the UI resynced.
	 */
	private void startPlaybackService(Intent serviceIntent) {
		startService(serviceIntent);

		if (!audioBound) {
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	// Whether the audio service is playing the current playlist
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Pause playback of the current playlist if there is one
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex) {
			// The cache entry is marked PAUSED before the PAUSE intent goes out, so the cache
			// status changes without waiting for the service.
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFileUri(),
						CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Phase of the blink: when true the next tick shows the elapsed time, and when false it hides
	 * it.
	 */
	private boolean	blinkOn;

	/**
	 * Toggles the elapsed-time view on each tick; startBlinking() starts it and
	 * stopBlinking() stops it and leaves the view visible.
	 */
	private final RepeatingTask	blinkTimer	= new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				// Flips the phase. Starting from false, the first tick hides the time and sets
				// true, and the second tick shows it again.
				blinkOn = !blinkOn ? true : false;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time from the service once per second. It reschedules
	 * itself only while the service is playing, so a pause or a lost connection ends the loop.
	 * syncPlaybackUi starts it.
	 */
	private Runnable				progressTicker				= new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isSameTrack = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				if (isSameTrack) {
					// Positions of 0 or below are shown as "0:00" with the bar at its start.
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Inflates the options menu and keeps the items whose visibility later depends on cache and
	 * playback state. Those references are read by onPrepareOptionsMenu, updateMenuItems and
	 * updateGotoCurrentTrackItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,
			menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written on every save, so onCreate can read "Track" without checking that it exists.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist from the manager when none is held and shows either the saved index or
	 * the intent's TRACK_INDEX. It then reads the play mode, binds both services once and
	 * registers the receivers. Binding here pairs with the unbinding in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast25732_PlaylistManager.getCurrentPlaylist();
		}
			
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The requested flag blocks a second bind while the first connection is still pending.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so a start and stop cycle registers it once.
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

		// Bindings finish asynchronously, so audioService is typically still null here and this
		// call only looks up the seek bar again. The connection callbacks sync the UI once the
		// services arrive.
		syncPlaybackUi();
	}

	/**
	 * Handles the toolbar actions. Download, cancel, delete, stop and rewind behave as their
	 * context-menu counterparts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent; 

		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent1 = new Intent(this, PodcastPreferences.class); 
			startActivity(intent1);
			break;

		// Builds "title (author, album, date) uri", leaving out empty parts. Example with title T,
		// author A, no album and a parsable date D: "T (A, D) uri". With only an album B: "T (B)
		// uri". An unparsable date is dropped. Without a playlist the activity title is shared
		// instead.
		case R.id.share:
	        // Creating the intent for sharing
	        String strShareText = "";
	        String activityTitle = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					strShareText = currentItem.title;

					String author = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;

					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					if (hasAuthor || hasAlbum || hasDate) {
						strShareText += " (";

						if (hasAuthor) {
							strShareText += author;
							
							if (hasAlbum) {
								strShareText += ", " + album;
							}

							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									strShareText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							strShareText += album;

							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									strShareText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

						} else if (hasDate) {
							Date pubDate = DateParser.parse(date);
							if (pubDate != null) {
								strShareText += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						strShareText += ")";
					}
					
					strShareText += " ";
					strShareText += currentItem.uri;
				}
			} else {
				strShareText = activityTitle;
			}

	        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        sharingIntent.setType("text/plain");
	        // The text is placed into the listening_to string resource before an ACTION_SEND
	        // chooser gets it as plain text.
	        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, strShareText));
	        startActivity(sharingIntent);
			break;

		case R.id.stop:
			if (isPlaylistPlaying()) {
				startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;

		case R.id.download:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFileUri(), false, false);
			} else {
				intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			break;

		// Jumps to the playlist's current index, which may differ from the episode on screen. -1
		// means the playlist has no current track.
		case R.id.goto_current_track:
			// Display the current track if there is one.
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						cacheService.setProgress(item1.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

	/**
	 * Saves the cache to this podcast's file while the cache service may still be bound, then
	 * unbinds both services and unregisters all three receivers. Without a bound cache service the
	 * save goes out as an intent.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast25732_cache.dat");
		} else {
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25732_cache.dat");
			startService(cacheIntent);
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

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so later lookups find the views again instead of using references kept from
		// before the stop.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * setIntent makes later getIntent calls see this intent. The playlist is replaced only when
	 * the manager has one, and the episode changes only when TRACK_INDEX is present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast25732_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stops the blink timer so it does not keep toggling the time view after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Visible when the service holds this playlist and its current index differs from the episode
	 * on screen. Example: showing index 3 while index 5 plays makes it visible. The menu is
	 * invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentItem != null) {
			boolean oldValue = gotoCurrentItem.isVisible();
			boolean newValue = audioService != null && trackIndex != -1 &&
					isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);

			if (oldValue != newValue) {
				gotoCurrentItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes item visibility each time the menu is prepared. Here Cancel appears for QUEUED or
	 * DOWNLOADING, while updateMenuItems shows it only for DOWNLOADING. Here downloadsEnabled also
	 * gates all three cache items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean hasCurrentTrack = currentTrackIndex != -1;
				gotoCurrentItem.setVisible(isSamePlaylist && hasCurrentTrack && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String fileUri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean streamable = item != null && item.isRemote() &&
					!cacheService.isDownloaded(fileUri);

			if (downloadItem != null) {
				downloadItem.setVisible(streamable && canDownload(fileUri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(fileUri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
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
	 * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so a streaming or paused file can still be downloaded.
	 */
	private boolean canDownload(String fileUri) {
		boolean canDownload = false;
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
			canDownload = status != CacheItem.CacheStatus.QUEUED &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING;
		}

		return canDownload;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 0 when the seek bar view cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Matches the download, cancel and delete items to the cache state of the episode on screen.
	 * It does not check downloadsEnabled. The menu is invalidated once at the end, and only when
	 * at least one item's visibility changed.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;
		
		if (cacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);

			// Only remote files with no local copy count as candidates for download or cancel.
			boolean streamable = item != null && item.isRemote() &&
					!cacheService.isDownloaded(fileUri);

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean visible = streamable && canDownload(fileUri);
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean visible = streamable && (cacheService != null &&
						cacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING);
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = cacheService.isDownloaded(getCurrentFileUri());				
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
					menuChanged = true;
				}
			}
		} else {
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
	 * Fills the screen for the item at the given index and makes it the episode on screen. An
	 * index with no item leaves both the screen and trackIndex unchanged. It refreshes cache
	 * status, saved position, duration, menus and play state, in that order.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex; 

				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";

				// A parsable date is shown relative to now at minute resolution with abbreviated
				// units. An unparsable one is shown as the raw string.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date parsedDate = DateParser.parse(audioItem.date);
					Date currentDate = new Date();
					date = parsedDate != null ?
							DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
									currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() :
								audioItem.date;
				}

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				tv = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Counts from one: index 2 in a 10-item playlist reads as 3 of 10.
					String strTrackText = getString(R.string.x_of_y,	this.trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(strTrackText);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = null;
				tv = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (tv != null) {
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = null;
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					if (description != null) {
						tv.setText(description);
					} else {
						tv.setText(getString(R.string.no_description));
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

				// The cache status label and the saved position are applied first. The
				// playback-state branch below can then replace both with the service's live
				// values.
				refreshCacheStatus(audioItem.uri);
				restoreSavedPosition(audioItem.uri);

				// Example: a duration of 90 gives the seek bar a maximum of 90000. With no
				// positive duration the maximum from the previous episode stays.
				if (audioItem.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				updateGotoCurrentTrackItem();
				updateMenuItems();

				// Follows the service's overall state without checking which episode it is on, so
				// a paused service makes this episode's time blink as well.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						stopBlinking();
						setStatusLabel(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusLabel(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusLabel(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						// While preparing, "buffering" is shown only for remote files with no
						// cached copy. A cached file keeps its earlier label.
						stopBlinking();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(this.trackIndex);
							if (currentAudioItem != null && currentAudioItem.isRemote() &&
									(cacheService == null || !cacheService.isDownloaded(currentAudioItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				StringBuilder strTrackAnalyticsName = new StringBuilder("Podcast (");
				strTrackAnalyticsName.append(AnalyticsHelper.getActivityName(this, podcastResId));
				strTrackAnalyticsName.append(")");
			}
		}
	}

	/**
	 * Looks the total-time view up on first use and caches it.
	 */
	private void setTotalTimeText(String newText) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(newText);
		}
	}

	/**
	 * Reacts to cache service broadcasts. Every branch except LOADED acts only when the
	 * broadcast's file URI equals the episode on screen, and each ends by refreshing the menu
	 * items. LOADED is instead matched on this podcast's cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				if (filename != null && filename.equals("Podcast25732_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();

						// AUTOPLAY means the download was started as download-and-play, so
						// playback begins at once. The PLAY intent carries no SEEK_TO extra.
						if (intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false)) {
							// start playback
							Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							setStatusLabel(CacheItem.CacheStatus.PLAYING);

							if (fileUri != null && cacheService != null && playlist != null) {
								// -1 marks "no audio service". The status is then stored without a
								// position, and otherwise the service's current position is stored
								// with it.
								int seekTo = -1;
								if (audioService != null) {
									seekTo = audioService.getPosition();
								}
								if (seekTo != -1) {
									cacheService.setProgressWithStatus(fileUri, seekTo, CacheItem.CacheStatus.PLAYING);
								} else {
									cacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
								}
							}

							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

							startPlaybackService(serviceIntent);
						} else {
							// A plain download only updates the label and the cache entry, storing
							// the service position the same way as above.
							setStatusLabel(CacheItem.CacheStatus.DOWNLOADED);
							// update cache file
							if (fileUri != null && cacheService != null && playlist != null) {
								int seekTo = -1; 
								if (audioService != null) {
									seekTo = audioService.getPosition();
								}
								if (seekTo != -1) {
									cacheService.setProgressWithStatus(fileUri, seekTo, CacheItem.CacheStatus.DOWNLOADED);
								} else {
									cacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						setStatusLabel(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusLabel(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows "deleted" at once, then 4.5 seconds later puts back a label from the
				// playback state. Playing or paused wins, and otherwise the file's cache status is
				// used. The menu is refreshed at that point too.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusLabel(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusLabel(CacheItem.CacheStatus.PAUSED);
										} else if (cacheService != null) {
											setStatusLabel(cacheService.getStatus(getCurrentFileUri()));
										}
									} else if (cacheService != null) {
										setStatusLabel(cacheService.getStatus(getCurrentFileUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast25732_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();						
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file under the FILE extra rather than FROM_URI. The
				// status string must be the exact name of a CacheStatus constant, because valueOf
				// throws IllegalArgumentException for any other string.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
						if (statusString != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							setStatusLabel(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the episode on screen. Broadcasts about
	 * other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						long bytesTransferred = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y", and both byte counts pass
						// through the same toProgressValue conversion to drive the bar. The bar
						// hides once progress reaches the total. With an unknown total, only the
						// transferred size is shown.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatProgress(context, bytesTransferred, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormatter.toProgressValue(bytesTransferred);
							int total = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusText(TimeFormatter.formatProgress(context, bytesTransferred, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						setStatusLabel(CacheItem.CacheStatus.CANCELLED);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusLabel(CacheItem.CacheStatus.ERROR);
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
	}

	/**
	 * Mirrors the audio service's state on screen. State changes apply only when they concern the
	 * episode shown here. Position updates are also stored as cache progress, and track changes
	 * switch the episode on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");

				// Applies only when the broadcast comes from player type 2, the playlist's current
				// index is the episode on screen, and the broadcast item matches that current
				// item. Any other state change resets this screen to "not playing", for example
				// when the service moves to another episode.
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameItem(playlist.getCurrentItem())) {
					// Get the current state of the playback engine
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						stopBlinking();
						setStatusLabel(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusLabel(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusLabel(resolveCacheStatus(getCurrentFileUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if (currentAudioItem != null && currentAudioItem.isRemote() &&
									(cacheService == null || !cacheService.isDownloaded(currentAudioItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// The go-to-current-track item is refreshed only when playback begins.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if (cacheService != null) {
						cacheService.setProgress(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now-playing text is not shown on this screen
			} else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast25732_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusLabel(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the label. Any other status shows its display text, so status must
	 * not be null here.
	 */
	private void setStatusLabel(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED ||
					status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Unlike the audio connection, cacheBound becomes true even when the service reference is
	 * empty, so onStop still unbinds.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// Points the cache service at this podcast's cache file, the same name that onStop
				// saves to.
				cacheService.switchCacheFile("Podcast25732_cache.dat");

				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null) {
						refreshCacheStatus(currentAudioItem.uri);

						// The saved position is restored only when the service is not on this
						// episode, so the live position from the service is not overwritten with
						// older stored progress.
						if (audioService != null) {
							boolean serviceIsPlayingTrack =
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex;
							if (serviceIsPlayingTrack) {
								;
							} else {
								restoreSavedPosition(currentAudioItem.uri);
							}
						} else {
							restoreSavedPosition(currentAudioItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}
	};

	/**
	 * Does nothing until the cache service is connected, leaving the previous label in place.
	 */
	private void refreshCacheStatus(String fileUri) {
		if (cacheService != null) {
			setStatusLabel(cacheService.getStatus(fileUri));
		}
	}

	/**
	 * Prefers the cache status over the default, and falls back only on NONE or with no cache
	 * service. Example: a DOWNLOADED file that starts playing keeps its DOWNLOADED label instead
	 * of PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUri,
			CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus result = cacheService != null ? cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
		return result == CacheItem.CacheStatus.NONE ? defaultStatus : result;
	}

	/**
	 * Only positive stored positions are applied, so a 0 leaves the seek bar wherever it already
	 * is.
	 */
	private void restoreSavedPosition(String fileUri) {
		if (cacheService != null) {
			int savedSeconds = cacheService.getProgress(fileUri);
			if (savedSeconds > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedSeconds);
				setCurrentTimeText(TimeFormatter.formatTime(savedSeconds));
			}
		}
	}

	/**
	 * Stops the blink and forces the time visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The timer toggles the elapsed time until stopBlinking or onDestroy stops it.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Exactly one of play and pause is visible. The container's click listener matches the visible
	 * button, so tapping anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean audioIsPlaying) {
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
			buttonsView.setOnClickListener(audioIsPlaying ?
					pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(audioIsPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(audioIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTimeText(String newText) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(newText);
		}
	}

	/**
	 * Zeroes the seek bar and time text, looking the seek bar up again if it was cleared.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again before syncing, and does nothing more until the audio
	 * service is connected. If the service is prepared on this episode, the bar takes the
	 * service's duration and position and the ticker starts. Otherwise the bar shows this
	 * episode's stored progress.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean sameTrackIsPlaying =
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;

				if (audioService.isPrepared() && sameTrackIsPlaying) {
					// The maximum comes from the service's duration here, replacing the value
					// showTrack derived from the item's metadata.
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

					// Starts the once-per-second refresh only while audio is actually playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					// The service is not on this episode, so the stored progress is shown. With no
					// cache service or no item, the bar is zeroed but the time text is left as it
					// was.
					AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
					if (cacheService != null && audioItem != null) {
						int savedSeconds = cacheService.getProgress(audioItem.uri);
						if (savedSeconds > 0) {
							seekBar.setProgress(savedSeconds);
							setCurrentTimeText(TimeFormatter.formatTime(savedSeconds));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// A new listener is installed on each sync and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act. They seek the service when it is on this episode,
						// and always store the position as the episode's progress, so a later Play
						// on an idle episode starts from where the bar was dragged.
						if (fromUser && audioService != null) {
							boolean sameTrackIsPlaying =
									playlist != null &&
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex;

							if (sameTrackIsPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (cacheService != null) {
								cacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				});

				// The pause button shows only when the service is playing and is on this episode.
				boolean isPlaying = audioService.isPlaying() && sameTrackIsPlaying;
				updatePlayPauseButtons(isPlaying);
			}
		}
	}
}
