/*
 * Shows one episode of a playlist and drives its playback through a bound AudioService and its
 * download and cache state through a bound AudioCacheService. onStart loads the playlist, binds
 * both services and registers three broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them again. Each receiver compares the URI in a broadcast with getCurrentPath, so
 * only events for the shown episode change the status text, seek bar, progress bar or menu items.
 * The playlist and trackIndex are the shared state: showTrack sets them, and playTrack uses them
 * to play, stream or download the item. Seek positions are stored through the cache service, which
 * lets an episode resume where it was left.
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

public class Podcast25722_Episode extends MivorioActivity {
    /**
     * Starts at -1 and is filled once in onCreate from AnalyticsHelper.getActivityId; showTrack
     * later passes it to AnalyticsHelper.getActivityName.
     */
    int themeColor = -1;

	/**
	 * Index of the shown episode in playlist, or -1 while none is shown. Only showTrack assigns an
	 * index that has an item. It is saved under the "Track" key and compared with
	 * audioService.currentTrackIndex to tell whether the service is playing this episode.
	 */
	private int trackIndex = -1;
	
	/**
	 * onCreateOptionsMenu removes the share item unless this is true.
	 */
	private boolean showShareAction = false;

	/**
	 * These view references are looked up lazily with findViewById. onStop clears statusText and
	 * seekBar, so later code has to look them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private View buttonsView;

	/**
	 * Set in onCreateOptionsMenu and null until the menu has been inflated, which is why every
	 * updater checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Replaced in onStart by the stored preference. It is passed to playTrack by the Play button
	 * and by context item 15, while context item 14 always passes STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Comes either from Podcast25722_PlaylistManager or from the audio service when its connection
	 * adopts the service's playlist instance.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The binding flags are set before bindService so that a second onStart cannot bind again
	 * while a connection is still pending. The bound flags are set in onServiceConnected, and
	 * onStop clears both kinds after unbinding.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Holds the last valid swatch passed to onToolbarSwatchReady.
	 */
	private int swatchColor;
	/**
	 * Toggled on each blinkTimer tick to switch the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Gates the download, cancel and delete options menu items in onPrepareOptionsMenu and context
	 * items 11 and 12.
	 */
	private static boolean downloadsEnabled = false;
    
    /**
     * Static, so one helper is shared by every instance. isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    
    /**
     * Created with the activity, so it posts to the thread that built it. The DELETED branch uses
     * it for the delayed status restore.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for the controls and time labels. applyToolbarColor keeps it when the theme's
     * toolbar_theme attribute resolves to 0.
     */
    private int tintColor = 0xDFFFFFFF;

	/**
	 * Kept as fields so updatePlayControls can switch the buttons area between these same two
	 * instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25722_activity_title);

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
            // Long presses on the play button, pause button or buttons area open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Checked against -1 so that only the first onCreate of an instance asks AnalyticsHelper.
		if(themeColor == -1) {
			themeColor = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25722");
		}

		// Restores the index saved by onSaveInstanceState. When the playlist is still missing
		// here, onStart shows this index once it has fetched the playlist.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if(intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25722_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		// Loads a banner into the contentAdLayout container of the episode layout.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Lets the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyToolbarColor(-1);
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// A saved or already-shown trackIndex wins over the launching intent's TRACK_INDEX. For
		// example, if the intent asked for 3 and a TRACK_CHANGED broadcast later moved the screen
		// to 5, a stop and restart shows 5 again.
		if(playlist == null) {
			playlist = Podcast25722_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null) {
			if(trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if(intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if(index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		// Read on every start, so a change made on the preferences screen takes effect when the
		// user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// PLAYER_TYPE 2 is the same value the receivers check and that playTrack writes into
		// audioService.playerType, which marks playback as belonging to this kind of screen.
		if(!audioBound && !audioBinding) {
			audioBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache connection switches the service to this screen's cache file as soon as it
		// connects.
		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field back to null, so every start registers it once and every stop removes it once.
		if(audioServiceReceiver == null) {
	        IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
	        stateChangedFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        stateChangedFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
	        stateChangedFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
	        stateChangedFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
	        stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if(audioServiceReceiver != null) {
		        registerReceiver(audioServiceReceiver, stateChangedFilter);
		    }
		}
		
		if(fileDownloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, downloadFilter);
		}
		
		if(audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, cacheFilter);
		}
		
		// While audioService is still null this only refreshes the seek bar reference.
		// audioServiceConnection calls it again once the service is bound.
		updateSeekBar();
		
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();

        //Save the cache
		if(audioCacheService != null) {
			audioCacheService.saveCache("Podcast25722_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, 
									getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25722_cache.dat");
			startService(intent);	
		}

		// Clearing both flags and the reference lets the next onStart bind afresh.
		if(audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Nulling seekBar also stops positionUpdater, which returns without posting itself again
		// when seekBar is null.
		statusText = null;
		seekBar = null;
	}
	/**
	 * Empty when there is no playlist or no item at trackIndex. Receivers reject empty incoming
	 * URIs before comparing, so nothing matches then.
	 */
	private String getCurrentPath() {
		AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
		return (item != null ? item.uri : "");
	}
	
	/**
	 * Handles cache service broadcasts. Every handled branch first checks that the broadcast's URI
	 * is non-empty and equals getCurrentPath, so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				
				if(cacheName != null && cacheName.equals("Podcast25722_cache.dat")) {
					updateMenuItems();
				}

			} else if("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
					
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						updateMenuItems();
					}
				}
				
			} else if("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) || 
							"com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Once the file is available locally, the progress bar is hidden and the menu
				// refreshed. The AUTOPLAY extra then decides whether playback starts or the
				// episode is only marked downloaded.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						if(downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						
						if(downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						
						updateMenuItems();
						
						// Context item 11 sends AUTOPLAY true in its DOWNLOAD intent when the
						// cache service is not bound, and the options menu download sends false.
						boolean autoPlay = intent.getBooleanExtra(
								"com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
						
						if(autoPlay) {
	    					Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, 
									getApplicationContext(), AudioService.class);

							showStatus(CacheStatus.PLAYING);

							// -1 means no position is known. For example, if the bound service
							// reports 42000, setProgressWithStatus(uri, 42000, PLAYING) stores
							// both values. Without an audio service only the status is stored.
							int position = -1;

							if(fromUri != null && audioCacheService != null && playlist != null) {
								if(audioService != null)
									position = audioService.getPosition();
								
								if(position != -1) {
									audioCacheService.setProgressWithStatus(fromUri, position, 
												CacheStatus.PLAYING);
								} else {
									audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
								}
							}

							playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
							// The PLAY intent carries this episode's index and player type 2, so
							// the service plays the file that has just been cached.
							startAndBind(playIntent);
							
						} else {
							showStatus(CacheStatus.DOWNLOADED);

							int position = -1;

							if(fromUri != null && audioCacheService != null && playlist != null) {
								if(audioService != null)
									position = audioService.getPosition();

								if(position != -1) {
									audioCacheService.setProgressWithStatus(fromUri, position,
												CacheStatus.DOWNLOADED);
								} else {
									audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows the deleted text at once, and four and a half seconds later restores the
				// normal status from the playback state or the cache status.
				String fromUri = 
					intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						setStatusText(context.getString(R.string.status_deleted));
						
						if(handler != null) {
							// The runnable calls getCurrentPath when it runs, so if the user has
							// moved to another episode by then, that episode's status is shown.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(audioService != null) {
										if(audioService.isPlaying()) {
											showStatus(CacheStatus.PLAYING);
										} else if(audioService.isPaused()) {
											showStatus(CacheStatus.PAUSED);
										} else if(audioCacheService != null) {
											CacheStatus status = 
												audioCacheService.getStatus(getCurrentPath());
											
											showStatus(status);
										}
									} else if(audioCacheService != null) {
										CacheStatus status = 
											audioCacheService.getStatus(getCurrentPath());
										
										showStatus(status);
									}

									updateMenuItems();
								}
							}, 4500L);
						}
						
						Toast t = Toast.makeText(Podcast25722_Episode.this, 
								context.getString(R.string.downloaded_file_deleted), 
								Toast.LENGTH_LONG);
						
						t.show();
					}
				}
			} else if("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
			
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
					
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						// A non-empty ERROR_MESSAGE is shown inside the error_message string.
						// Without one, the generic ERROR status text is used.
						String errorMessage = 
							intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
				
						if(errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showStatus(CacheStatus.ERROR);
						}
					
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries its URI in the FILE extra rather than FROM_URI. A status
				// name that does not match a CacheStatus constant is ignored.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");

				if(fileUri != null && fileUri.length() > 0) {
					if(fileUri.equals(getCurrentPath())) {
						String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
						CacheStatus status = parseCacheStatus(statusString);
						
						if(status != null) {
							showStatus(status);
							updateMenuItems();
						}
					} 
				}
			} 
		}
	}
	
	/**
	 * Turns downloader broadcasts into status text and the download progress bar for the shown
	 * episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						// Both byte counts default to 0. A total of 0 means the size is unknown,
						// and the else branch then shows only the bytes received so far.
						long progress = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
						
						if(totalBytes > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progress,
											totalBytes, 
											context.getString(R.string.downloading_x_of_y_bytesize)));	
							
							// Max and progress pass through the same TimeFormatter.toProgressValue, so
							// they stay comparable on the int-based ProgressBar.
							int currentProgress = TimeFormatter.toProgressValue(progress);
							int totalSize = TimeFormatter.toProgressValue(totalBytes);
							
							if(downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							
							if(downloadProgress != null) {
								downloadProgress.setMax(totalSize);
								downloadProgress.setProgress(currentProgress);
								
								// The bar stays visible while the download is under way and is
								// hidden once the progress reaches the total. For example, 5 MB of
								// 10 MB keeps it shown, and 10 of 10 hides it.
								if(currentProgress < totalSize) {
									downloadProgress.setVisibility(View.VISIBLE);
								} else {
									downloadProgress.setVisibility(View.GONE);
								}
							}
						} else {
							setStatusText(TimeFormatter.formatProgress(context, progress, 
									context.getString(R.string.downloading_x_bytesize)));
						}
						
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						showStatus(CacheStatus.CANCELLED);
						
						if(downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						
						if(downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			} else if("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentPath())) {
						String errorMessage = 
											intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
									
						if(errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showStatus(CacheStatus.ERROR);
						}
						
						if(downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							
						if(downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			} 
		}
	}

	/**
	 * Mirrors the audio service's state on this screen, but only when the broadcast concerns the
	 * episode shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				// Defaults to 0, so a broadcast without a player type counts as belonging to
				// another player and resets the controls.
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
								
				AudioItem currentItem = 
								intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");

				// parsePlaybackState gives null for a missing or unknown state name, and such
				// broadcasts are dropped.
				PlaybackState state = parsePlaybackState(newState);

				if(state == null) {
					return;
				}

				// The playlist's current index must equal trackIndex and its current item must
				// match the broadcast's item. Because the connection may adopt the service's own
				// playlist instance, getCurrentIndex here can follow the service.
				if(playerType == 2 && playlist != null && currentItem != null) {
					if(playlist.getCurrentIndex() == trackIndex && 
							currentItem.isSameItem(playlist.getCurrentItem())) {
						
						updatePlayControls(state == PlaybackState.Playing);
						
						if(state == PlaybackState.Playing) {
							updateSeekBar();
							stopBlink();
							// getCacheStatus prefers the cache's status. For example, a cached
							// file that is playing shows DOWNLOADED, and PLAYING appears only when
							// the cache reports NONE.
							showStatus(getCacheStatus(getCurrentPath(), CacheStatus.PLAYING));

						} else if(state == PlaybackState.Paused) {
							startBlink();
							showStatus(CacheStatus.PAUSED);
							
						} else if(state == PlaybackState.Stopped) {
							resetProgress();
							stopBlink();
							showStatus(getCacheStatus(getCurrentPath(), CacheStatus.STOPPED));

						} else if(state == PlaybackState.Preparing) {
							// The buffering text appears only for remote items that are not
							// downloaded, since a cached file plays without buffering.
							stopBlink();
							
							if(playlist != null) {
								AudioItem item = playlist.getItem(trackIndex);
								
								if(item != null && item.isRemote()) {
									if(audioCacheService == null || 
											!audioCacheService.isDownloaded(item.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
						
						if(state == PlaybackState.Playing) {
							updateGotoMenuItem();
						}
					} else {
						// Another episode or another player is active, so this screen shows a
						// stopped state.
						resetProgress();
						updatePlayControls(false);
						stopBlink();
					}
				} else {
					resetProgress();
					updatePlayControls(false);
					stopBlink();
				}
			} else if("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
				// This action carries the file URI in FILE. The position updates the seek bar and
				// is stored so that playback can resume there later.
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				
				if(isCurrentFile(fileName)) {
					int position = 
						intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);

					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					}

					if(audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the episode screen shows no now-playing text
			} else if("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track. showTrack ignores an index whose item is
				// null, which leaves trackIndex unchanged.
				int newTrackIndex = 
					intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
				
				if(newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
				// The error status is shown only while this screen is bound to the service.
				if(audioService != null) {
					
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * valueOf needs the exact constant name, and anything else, including null, yields null
	 * instead of an exception.
	 */
	private static PlaybackState parsePlaybackState(String name) {
		if(name == null)
			return null;

		try {
			return PlaybackState.valueOf(name);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Same rule as parsePlaybackState, applied to CacheStatus names from STATUS_CHANGE broadcasts.
	 */
	private static CacheStatus parseCacheStatus(String name) {
		if(name == null)
			return null;

		try {
			return CacheStatus.valueOf(name);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * Returns false when no cache service is bound. Otherwise it returns true for any status
	 * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and PAUSED all
	 * allow a download.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;

		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			
			if((status == CacheStatus.QUEUED) || 
						(status == CacheStatus.DOWNLOADING) || 
								(status == CacheStatus.DOWNLOADED) || 
										(status == CacheStatus.PLAYING)) {
				result = false;
			} else {
				result = true;
			}
		}
		
		return(result);
	}
	
	/**
	 * Returns true only for QUEUED or DOWNLOADING, and false when no cache service is bound.
	 * Cancel items depend on it.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;

		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			
			if((status == CacheStatus.QUEUED) || 
						(status == CacheStatus.DOWNLOADING)) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return(result);
	}

	/**
	 * A stored position of 0 or less leaves the seek bar and time label as they are.
	 */
	private void restoreProgress(String uri) {
		if(audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);
									
			if(position > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.formatTime(position));
				}
			}
		}
	}

	private SeekBar getSeekBar() {
		if(seekBar == null) 
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return(seekBar);
	}

	/**
	 * Connects this screen to the audio service and reconciles playlists. When this screen has its
	 * own playlist and the service holds the same playlist, the service's instance is adopted so
	 * both share the current index. When the service is busy with another playlist, that playlist
	 * is left alone, and otherwise the service receives this screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference can yield null, and in that case the service is not marked
			// bound and nothing else happens.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				
			if(audioService != null) {
				audioBound = true;
	
				updateSeekBar();
	
				if(playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();

					if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
						if(playlist.isSamePlaylist(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
						} else if(audioServicePlaylist.state == PlaybackState.Preparing || 
										audioServicePlaylist.state == PlaybackState.Playing || 
											audioServicePlaylist.state == PlaybackState.Paused) {
							// leave the playlist the service is busy with
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
										
					// Makes onPrepareOptionsMenu recompute the go-to-current-track item now that
					// the service's playlist is known.
					supportInvalidateOptionsMenu();
													
					// Restarts the time blink when the service is paused on the very episode shown
					// here.
					if(audioService != null && 
							playlist.getCurrentIndex() == trackIndex && 
							audioService.state == PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
													
						if(currentItem != null && 
								currentItem.isSameItem(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				} else {
					// Without its own playlist, the screen adopts the service's playlist only when
					// the service was started as player type 2. The playlist's owner class name
					// must also equal this class name, or this class name must contain the stored
					// fragment, and then the service's current track is shown.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					
					if(audioServicePlaylist != null && audioServicePlaylist.size() > 0 && 
							audioService.getPlayerType() == 2) {
						
						String fromClassName = getClass().getName();
						String className = audioServicePlaylist.ownerClassName;
						String classNameFragment = audioServicePlaylist.classNameFragment;

						if(fromClassName.equals(className) || 
										fromClassName.contains(classNameFragment)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						} 
					}
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Switches the service to this screen's cache file, then shows the shown episode's cache
	 * status and saved position and refreshes the menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = 
					(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			cacheBound = true;

			if(audioCacheService != null) {
				audioCacheService.switchCacheFile("Podcast25722_cache.dat");

				if(playlist != null) { 
					AudioItem item = playlist.getItem(trackIndex);
					
					if(item != null) {
						updateStatusFor(item.uri);
					
						if(audioService != null) {
							// When the service is already on this episode, updateSeekBar shows the
							// live position, so the stored position is restored only for other
							// cases.
							boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && 
									audioService.currentTrackIndex == trackIndex);

							if(!isSamePlaylist) {
								restoreProgress(item.uri);
							}
						} else {
							restoreProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Falls back to def when no cache service is bound or the cache reports NONE. For example, def
	 * PLAYING with a cached DOWNLOADED status gives DOWNLOADED.
	 */
	private CacheStatus getCacheStatus(String uri, CacheStatus def) {
		CacheStatus status = 
				(audioCacheService != null ? audioCacheService.getStatus(uri) : 
					CacheStatus.NONE);

		if(status == CacheStatus.NONE) {
			status = def;
		}
		
		return(status);
	}

	/**
	 * The started service keeps running on its own. Binding happens only if it is not already
	 * bound, and an existing binding just refreshes the seek bar.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if(!audioBound) {
			audioBinding = true;
    			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
		
	/**
	 * Requires a valid trackIndex. Local files and raw resources play directly. Remote items need
	 * the cache service: they play from the cache when downloaded, stream when the mode is STREAM,
	 * and otherwise start a download if isDownloadable allows it and storage is available.
	 */
	private void playTrack(PlayerType playerType) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				// Hands this screen's playlist to the service and enables caching before the PLAY
				// intent arrives.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
					
			if(item != null) {
				if(item.isLocalFile() || item.isRawResource()) {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, 
							getApplicationContext(), AudioService.class);

					intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

					// The seek bar position becomes SEEK_TO and is stored as progress, so playback
					// starts where the bar was left. showTrack sets the bar's maximum to the
					// duration in milliseconds.
					int position = getSeekPosition();
					
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);
					
					if(audioCacheService != null)
						audioCacheService.setProgress(item.uri, position);
					showStatus(CacheStatus.PLAYING);

					startAndBind(intent);		
					
				} else if(!item.isAsset() && item.isRemote()) {
					if(audioCacheService != null) {
						if(audioCacheService.isDownloaded(item.uri)) {
							Intent intent = 
								new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, 
										getApplicationContext(), AudioService.class);

							intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
												
							int position = getSeekPosition();
												
							intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);

							audioCacheService.setProgress(item.uri, position);
												
							// A cached file still being streamed by the service shows STREAMING
							// rather than PLAYING.
							if(audioService != null && 
										isCurrentFile(audioService.getCurrentItem().uri) && 
										audioService.isStreaming()) {
								showStatus(CacheStatus.STREAMING);
							} else {
								showStatus(CacheStatus.PLAYING);
							}
												
							startAndBind(intent);
						} else {
							if(playerType == PlayerType.STREAM) {
								Intent intent = 
									new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, 
											getApplicationContext(), AudioService.class);

								intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
													
								int position = getSeekPosition();
												
								intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);

								audioCacheService.setProgress(item.uri, position);
													
								// If the service is already playing the cached copy of this file,
								// PLAYING is shown even in stream mode.
								if(audioService != null && 
										isCurrentFile(audioService.getCurrentItem().uri) && 
										audioService.isPlayingCachedFile()) {
									showStatus(CacheStatus.PLAYING);
								} else {
									showStatus(CacheStatus.STREAMING);
								}
													
								startAndBind(intent);
													
							} else if(isDownloadable(item.uri)) {
								String uri = item.uri;
									
								if(uri != null && uri.length() > 0) {
									if(StorageUtils.isStorageAvailable()) {
										// The current bar position is stored before the download
										// starts. downloadFile returning false produces the
										// unable-to-start toast.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										boolean started = audioCacheService.downloadFile(uri, false, true);
										
										if(!started) {
											Toast t = Toast.makeText(Podcast25722_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
											t.show();
										}
									} else {
										Toast t = Toast.makeText(Podcast25722_Episode.this, 
												R.string.error_external_storage_not_available, 
												Toast.LENGTH_LONG);

										t.show();
									}
								}
							}
						}
					} else {
						Toast t = Toast.makeText(Podcast25722_Episode.this,R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
						t.show();
					}				
				}
			}
		}
	}
	
	/**
	 * Acts only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
						audioService.currentTrackIndex == trackIndex) {
			
			if(audioCacheService != null) {
				audioCacheService.setStatus(getCurrentPath(), CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
			
			startService(pauseIntent);
		}
	}
	
	private void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);
	
		setTimeCurrent("0:00");
	}

	/**
	 * Shows the pause button while playing and the play button otherwise. The whole buttons area
	 * gets the matching listener, so tapping it toggles playback.
	 */
	private void updatePlayControls(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Unlike isPlaylistActive, this also requires the service's current track to be the shown one.
	 */
	private boolean isPlayingThisTrack() {
		return(audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && 
											audioService.currentTrackIndex == trackIndex);
	}
	
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Always refreshes the seekBar reference. When the service is not prepared or is on another
	 * track, the bar shows the stored cache progress. Otherwise it takes the service's duration
	 * and live position and starts the one-second ticker.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if(seekBar != null && audioService != null) {
			boolean isSamePlaylistAndTrack = (playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
									audioService.currentTrackIndex == trackIndex);

			if(!audioService.isPrepared() || !isSamePlaylistAndTrack) {
				AudioItem item = null;
				
				if(playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if(audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);

					if(position > 0) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				} else {
					// Without a cache service or an item, only the bar is reset and the time label
					// keeps its text.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

			} else {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
					
				if(position > 0) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}

				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				
				int total = audioService.getDuration();

				if(total > 0) {
					setTimeTotal(TimeFormatter.formatTime(total));
				} else {
					setTimeTotal("0:00");
				}

				// The ticker is posted on the seek bar view and reposts itself while playback
				// continues.
				if(audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
		
			// The controls show playing only when the service plays this exact track.
			updatePlayControls(audioService.isPlaying() && isSamePlaylistAndTrack);
		}
	}
	
	/**
	 * Refreshes the position once per second while the service plays this track. When the service
	 * is paused, it refreshes once and stops. It also stops when seekBar is null or the service is
	 * gone.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar != null) {
				if(audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isSamePlaylistAndTrack = ((playlist != null && 
								playlist.isSamePlaylist(audioService.getPlaylist()) && 
											audioService.currentTrackIndex == trackIndex));

					if(isSamePlaylistAndTrack) {
						int position = audioService.getPosition();
						
						if(position > 0) {
							seekBar.setProgress(position);
							setTimeCurrent(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setTimeCurrent("0:00");
						}
					}
					
					if(audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Reacts only to user drags. The service seeks only when it is on this track, but the position
	 * is always stored, so dragging to 90000 while another episode plays makes the next Play send
	 * SEEK_TO 90000.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = 
	new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
			if(fromUser && audioService != null) {
				boolean isSamePlaylistAndTrack = ((playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist()) && 
										audioService.currentTrackIndex == trackIndex));

				if(isSamePlaylistAndTrack) {
					audioService.seekTo(position);
				}
				
				setTimeCurrent(TimeFormatter.formatTime(position));
				if(audioCacheService != null) {
					audioCacheService.setProgress(getCurrentPath(), position);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	};
	
	private TextView getTimeCurrent() {
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		
		return(timeCurrentView);
	}
	
	private void setTimeCurrent(String text) {
		TextView timeCurrent = getTimeCurrent();
		
		if(timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	private TextView getTimeTotal() {
		if(timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		
		return(timeTotalView);
	}
	
	private void setTimeTotal(String text) {
		TextView timeTotal = getTimeTotal();
		
		if(timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int result = 0;
		
		if(getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		
		return(result);
	}

	// blinks the current time while playback is paused
	private RepeatingTask blinkTimer = 
			new RepeatingTask(new Runnable() {
		// Does nothing until timeCurrentView has been looked up, because it uses the field
		// directly.
		@Override
		public void run() {
			if(timeCurrentView != null) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private void startBlink() {
		if(blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * Making the view visible again keeps the time from staying hidden if the blink stops halfway.
	 */
	private void stopBlink() {
		if(blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setStatusText(String text) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if(statusText != null)
			statusText.setText(text);
	}
	
	private void updateStatusFor(String uri) {
		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			
			showStatus(status);
		}
	}
	
	/**
	 * STOPPED and READY clear the text. Every other status shows its display text.
	 */
	private void showStatus(CacheStatus status) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
			
		if(statusText != null) {
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(Podcast25722_Episode.this));
			}
		}
	}
	
	/**
	 * Changes only the items whose visibility differs from what is computed and invalidates the
	 * menu once if any changed. Without a cache service or playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
	
		if(audioCacheService != null && playlist != null) {
			String uri = getCurrentPath();
			AudioItem item = playlist.getItem(trackIndex);

			// In this sense "remote" means a remote item that has not been downloaded yet.
			boolean isRemote = 
				(item != null && item.isRemote() && 
				!audioCacheService.isDownloaded(uri));

			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				
				boolean show =
					(isRemote && isDownloadable(uri));
				
				if(visible != show) {
					downloadItem.setVisible(show);
					needInvalidate = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
					
				boolean show = (isRemote && 
					(audioCacheService != null && 
						audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING));

				if(visible != show) {
					cancelDownloadItem.setVisible(show);
					needInvalidate = true;
				}
			}

		
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = (isRemote && audioCacheService.isDownloaded(getCurrentPath()));

				if(visible != show) {
					deleteItem.setVisible(show);
					needInvalidate = true;
				}
			}

			if(needInvalidate)
				supportInvalidateOptionsMenu();
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
			
			if(needInvalidate)
				supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * An index whose item is null leaves the screen and trackIndex unchanged. Otherwise it fills
	 * the title, position, date, description and artist views, the cache status, the saved
	 * position and the duration, and then syncs the controls with the service's state.
	 */
	private void showTrack(int newTrackIndex) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
	
			if(item != null) {
				trackIndex = newTrackIndex;

				String title = item.title;
				String description = item.description;
				// episodes show no artist
				String artist = "";
				
				String dateString = "";

				// A parsable date becomes a relative span with minute granularity. A date that
				// does not parse is shown as the raw string.
				if(item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date); 
					Date now = new Date();
					
					if(date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(), 
									DateUtils.MINUTE_IN_MILLIS, 
										DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if(titleView != null)
					titleView.setText(title);
				
				TextView trackView = (TextView) findViewById(R.id.track_text);

				if(trackIndex == -1 || playlist == null) {
					if(trackView != null)
						trackView.setVisibility(View.GONE);
				} else {
					// The shown position is 1-based, so trackIndex 0 in a 12-item playlist is
					// formatted with 1 and 12.
					String trackString = getString(R.string.x_of_y, 
							trackIndex + 1, playlist.size());
					if(trackView != null) {
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if(dateString != null && dateString.length() > 0) {
					if(dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionView = 
						(TextView) findViewById(R.id.description_text);
				
				if(descriptionView != null) {
					// A null description shows the no_description string instead.
					if(description != null)
						descriptionView.setText(description);
					else
						descriptionView.setText(getString(R.string.no_description));
				}

				TextView artistHeadingView = 
						(TextView) findViewById(R.id.artist_heading);

				View artistLineView = findViewById(R.id.artist_line);

				TextView artistView = 
						(TextView) findViewById(R.id.artist_text);

				// artist is the empty string here, so the else branch hides the artist heading,
				// line and text.
				if(artist != null && artist.length() > 0) {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if(artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if(artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if(artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				} 
				
				updateStatusFor(item.uri);
				
				restoreProgress(item.uri);

				// The duration is in seconds and the bar works in milliseconds, so 1800 seconds
				// gives a maximum of 1800000.
				if(item.duration > 0) {
					int secondsTotal = item.duration;
					
					setTimeTotal(TimeFormatter.formatDuration(secondsTotal));
					
					if(getSeekBar() != null) {
						seekBar.setMax(secondsTotal * 1000);
					} 
				}

				updateGotoMenuItem();
				updateMenuItems();
				
				// Applies the same state rules as AudioServiceReceiver, so a freshly shown episode
				// matches the service right away.
				if(audioService != null) {
					updatePlayControls(audioService.isPlaying());

					PlaybackState state = audioService.getState();
					if(state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						showStatus(getCacheStatus(getCurrentPath(), CacheStatus.PLAYING));
					} else if(state == PlaybackState.Paused) {
						startBlink();
						showStatus(CacheStatus.PAUSED);
					} else if(state == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						showStatus(getCacheStatus(getCurrentPath(), CacheStatus.STOPPED));

					} else if(state == PlaybackState.Preparing) {
						stopBlink();
						
						if(playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);

							if(currentItem != null && currentItem.isRemote()) {
								if(audioCacheService == null || 
										!audioCacheService.isDownloaded(currentItem.uri)) {
										setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			    
			    StringBuilder trackKey = new StringBuilder("Podcast (");
				trackKey.append(AnalyticsHelper.getActivityName(this, themeColor));
				trackKey.append(")");
			}
		}
	}
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);  
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
    /**
     * Shows the go-to item when the service holds this playlist and the playlist's current index
     * differs from the shown one. For example, current index 4 with index 2 shown makes it
     * visible.
     */
    private void updateGotoMenuItem() {
    	if(gotoTrackItem != null) {
        	boolean visible = gotoTrackItem.isVisible();
    		boolean show = (audioService != null && trackIndex != -1 && isPlaylistActive() && 
    						!(playlist != null && playlist.getCurrentIndex() == trackIndex));
    		
    		if(visible != show) {
    			gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
    		}
    	}
    }
	
    /**
     * Keeps references to the inflated items so that updateMenuItems and updateGotoMenuItem can
     * toggle them later.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    if(showShareAction) {
	    	MenuItem shareItem = menu.findItem(R.id.share);

	    	if(shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    		if(shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Returns false for null or empty paths, so an empty FILE extra never matches.
	 */
	private boolean isCurrentFile(String path) {
		return(path != null && path.length() > 0 && path.equals(getCurrentPath()));
	}
	
	@Override
	protected boolean isParentReachable() {
	        return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Returns the class names listed in the activity_000_classes array resource.
	 */
	@Override public String[] getParentClassNamesArray() {
	        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
	        return true;
	}	

	/**
	 * The "Track" key must match the one onCreate reads back.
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
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the blink task before the activity is torn down.
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Reuses this instance for a new launch. It takes the manager's current playlist when there is
	 * one and shows TRACK_INDEX only when the extra is present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);

			Playlist playlistFromManager = 
					Podcast25722_PlaylistManager.getCurrentPlaylist();

			if(playlistFromManager != null) {
				playlist = playlistFromManager;
			}

			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if(newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}
	
	/**
	 * A swatch of -1 leaves the backgrounds unchanged. The toolbar color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int selectedColor) {
		if(swatch != -1) {
			swatchColor = swatch;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			
			if(musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
			
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			
			if(headerLayout != null) {
				headerLayout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(selectedColor);
	}
	
	/**
	 * -1 takes the text color of the theme's toolbar_theme style. Any other value is used as the
	 * tint directly, and the tint is applied to the play and pause icons and the status, time,
	 * track and date labels.
	 */
	private void applyToolbarColor(int selectedColor) {
		if(selectedColor == -1) {

			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			if(toolbarTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		} else {
			tintColor = selectedColor;
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		
		if(playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		
		if(pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}
		
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		
		if(statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if(trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if(dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return("Podcast Episode");
	}
        
    /**
     * The go-to item needs an active playlist and a current index that is neither -1 nor the shown
     * index. The download items are shown only when downloadsEnabled is set and a cache service
     * and playlist exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if(gotoTrackItem != null) {
    		if(playlist != null && audioService != null) {
    			boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			
	    	    gotoTrackItem.setVisible(isPlaylistActive && 
					currentIndex != -1 && currentIndex != trackIndex);
    		} else {
	    		gotoTrackItem.setVisible(false);
	    	}
		}

		if(downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentPath();
			AudioItem item = playlist.getItem(trackIndex);

			boolean isRemote = 
				(item != null && item.isRemote() && 
				!audioCacheService.isDownloaded(uri));

			if(downloadItem != null) {
				downloadItem.setVisible(isRemote && isDownloadable(uri));
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(uri));
			}

			if(deleteItem != null) {
				deleteItem.setVisible(isRemote && audioCacheService.isDownloaded(getCurrentPath()));
			}

		} else {
			if(downloadItem != null)
				downloadItem.setVisible(false);

			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if(deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	
    	switch(item.getItemId()) {
	    	case (R.id.preferences):
	    	{
	    		Intent prefIntent = new Intent(this, PodcastPreferences.class);
	    		startActivity(prefIntent);
	    		result = true;
	    		break;
	   		}
	    	
	    	case (R.id.share):
	    	{
	    		// The share text is the title, optional details in parentheses, and the URI. For
	    		// example, title "Ep", artist "A", album "Alb" and a parsable date give "Ep (A,
	    		// Alb, date) uri" inside listening_to. With a playlist but no item at trackIndex,
	    		// the title stays empty.
	    		String title = "";
	    		
	    		String pageTitle = getTitle().toString();
	    		
	    		if(playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			
	    			if(audioItem != null) {
	    				String itemTitle = audioItem.title;
	    				String itemArtist = audioItem.artist;
	    				String itemDescription = audioItem.album;
	    				String itemPubDate = audioItem.date;
	    				
	    				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
	    				boolean hasDescription = (itemDescription != null && itemDescription.length() > 0);
	    				boolean hasPubDate = (itemPubDate != null && itemPubDate.length() > 0);
	    				boolean needParens = (hasArtist || hasDescription || hasPubDate);
	    				
	    				String titleString = itemTitle;
	    				
	    				if(needParens) {
	    					titleString += " (";
	    					
	    					if(hasArtist) {
	    						titleString += itemArtist;
	    						
	    						if(hasDescription) {
	    							titleString += ", " + itemDescription;
	    						}
	    						
	    						if(hasPubDate) {
	    							Date date = DateParser.parse(itemPubDate); 
	    							
	    							if(date != null) {
	    								titleString += ", " + DateUtils.formatDateTime(this, date.getTime(), 
			    		    					                    		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    							}
	    						}
	    					} else if(hasDescription) {
	    						titleString += itemDescription;
	    						
	    						if(hasPubDate) {
	    							Date date = DateParser.parse(itemPubDate); 
	    							
	    							if(date != null) {
	    								titleString += ", " + DateUtils.formatDateTime(this, date.getTime(), 
			    		    					                    		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    							}
	    						}
	    					} else if(hasPubDate) {
	    						Date date = DateParser.parse(itemPubDate); 
								
								if(date != null) {
									titleString += DateUtils.formatDateTime(this, date.getTime(), 
				    		                    		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
	    					}

	    					titleString += ")";
	    				}
	    				
	    				titleString += " ";
	    				titleString += audioItem.uri;
	    				
	    				title = titleString;
	    			}
	    		} else {
	    			title = pageTitle;
	    		}
	    		
    			Intent sendIntent = new Intent();
    			sendIntent.setAction(Intent.ACTION_SEND);
    			sendIntent.setType("text/plain");
    			String messageText = getString(R.string.listening_to, title);
    			sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
    			startActivity(sendIntent);
	    		
	    		result = true;
	    		break;
	   		}
	    	
	    	// The stop intent is sent only when the service holds this screen's playlist.
	    	case (R.id.stop):
				if(isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, 
							getApplicationContext(), AudioService.class);
								
					startService(stopIntent);		
				}
	    		
	    		result = true;
	    		break;
	   		
	    	case (R.id.download):
	    	{
				if(audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentPath(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentPath());
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				
	    		result = true;
	    		break;
	   		}
	    	
	    	case(R.id.cancel_download):
	    	{
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentPath());
				}
				
	    		result = true;
	    		break;
	    	}
	   		
	    	case (R.id.goto_current_track):
	    		if(playlist != null) {
	    			int currentIndex = playlist.getCurrentIndex();
			
	    			if(currentIndex != -1) {
	    				showTrack(currentIndex);
					} else {
						Toast t = Toast.makeText(Podcast25722_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG);
						t.show();
	    			}
				} else {
					Toast t = Toast.makeText(Podcast25722_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					t.show();
				}
				
	    		result = true;
	    		break;
	   		
	    	// Rewinds the service and clears the stored progress of the playlist's current item.
	    	// The bar resets only when this exact track is the one playing.
	    	case(R.id.rewind):
				if(isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
					
						if(currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
						
					if(getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
	    		
	    		result = true;
	    		break;
	    		
	    	case (R.id.delete):
				if(audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentPath());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentPath());
					startService(deleteIntent);
				}
					
	    		result = true;
	    		break;
	    		
	    	default:
	    		result = super.onOptionsItemSelected(item);
    	}
    	
    	return(result);
    }
    
    // Context menu item ids: 11 download and play, 12 download, 13 cancel download,
    // 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the context menu from the episode's state. Local or downloaded items get play,
		// pause and stop entries. Remote items that are not downloaded get download, cancel,
		// stream, pause and stop entries, and both kinds can add rewind and delete.
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				boolean isRemote = 
					(item != null && item.isRemote() && 
						!audioCacheService.isDownloaded(getCurrentPath()));

				if(!isRemote) {
					if(audioService != null) {
						if(!isPlayingThisTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						} 
					
						if(isPlayingThisTrack()) { 
							if(audioService.isPlaying()) {
								addMenuItem(menu, 16, R.string.audio_context_menu_pause);
							} 
							
							if(audioService.isPlaying() || audioService.isPaused()) {
								addMenuItem(menu, 17, R.string.audio_context_menu_stop);
							}
						}
					} else {
						// With no audio service, isPlayingThisTrack is false, so the condition is
						// decided before audioService is touched and Play is added.
						if(!isPlayingThisTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						} 
					}
				} else {
					if(downloadsEnabled && isDownloadable(getCurrentPath())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					
					if(isQueuedOrDownloading(getCurrentPath())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					String uriString = getCurrentPath();
					CacheStatus status = 
						(audioCacheService != null ? audioCacheService.getStatus(uriString) : 
							CacheStatus.NONE);
					
					// Stream is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					if(status != CacheStatus.STREAMING && 
							status != CacheStatus.DOWNLOADING && 
									status != CacheStatus.DOWNLOADED && 
											status != CacheStatus.PLAYING && 
													status != CacheStatus.PAUSED) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					} 
					
					if(isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					} 
					
					if(isPlayingThisTrack() && 
										(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} 
				
				
				// Rewind appears only once the bar has moved past 0.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				if(audioCacheService.isDownloaded(getCurrentPath())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * Adds an item only when its id is not present yet, so an id is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}
	
	/**
	 * Handles the context ids listed above the menu builder, using the same service calls as the
	 * matching options menu items.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean result = false;
		
		switch (item.getItemId()) {
			// Downloads and then plays. Without a bound cache service, the DOWNLOAD intent carries
			// AUTOPLAY true, which the DOWNLOADED handler reads to start playback.
			case 11:
			{
				if(audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentPath(), false, true);
				} else {
					Intent playDownloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
					playDownloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentPath());
					playDownloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
					startService(playDownloadIntent);
				}
				
				result = true;
				break;
			}
			case 12:
			{
				if(audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentPath(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentPath());
					downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				
				result = true;
				break;
			}
			case 13:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentPath());
				}
						
				result = true;
				break;

			case 14:
				playTrack(PlayerType.STREAM);
				result = true;
				break;

			case 15:
				playTrack(playMode);
				result = true;
				break;

			case 16:
				if(isPlayingThisTrack()) {
					pausePlayback();
				}
				
				result = true;
				break;

			case 17:
				if(isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, 
							getApplicationContext(), AudioService.class);

					startService(stopIntent);
				}
				
				result = true;
				break;
			
			case 18:
			if(isPlaylistActive()) {
				audioService.seekTo(0);
				if(audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					
					if(audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
						
				if(getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
				
			result = true;
			break;
				
			case 19:
				if(audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentPath());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentPath());
					startService(deleteIntent);
				}
				
				result = true;
				break;
				
			default:
				result = super.onContextItemSelected(item);
		}
		
		return(result);
	}
}
