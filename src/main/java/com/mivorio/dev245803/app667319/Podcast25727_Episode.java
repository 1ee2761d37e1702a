/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line and download, cancel and delete commands. The activity binds to an audio playback
 * service and an audio cache service. It registers three broadcast receivers, and each of them
 * acts only when a broadcast names the current track's URI. trackIndex picks the item in playlist:
 * loadTrack fills the views from that item, and syncPlaybackUi makes the seek bar and buttons
 * match the service's state. Per-episode progress and cache status are kept through the cache
 * service under one fixed cache file, which is saved in onStop. Playback starts by sending the
 * audio service an Intent that carries the track index, player type 2 and a start offset taken
 * from the seek bar.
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

import com.mivorio.dev245803.app667319.MivorioActivity.NavigationHelper;
import com.mivorio.dev245803.app667319.AudioService.PlaybackState;
import com.mivorio.dev245803.app667319.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Overrides the MivorioActivity hooks for toolbar, analytics and parent navigation. It owns the
 * bindings to both services, and it owns receivers that are registered in onStart and released in
 * onStop.
 */
public class Podcast25727_Episode extends MivorioActivity {

	/**
	 * -1 means the analytics id has not been looked up yet. onCreate resolves it only while it
	 * still holds that value.
	 */
	int analyticsId = -1;
	/**
	 * Null until onStart, onNewIntent or a service connection supplies it. onServiceConnected may
	 * swap it for the service's own instance so that both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded. The value is written to the instance state and reused by
	 * onStart. While it is -1, getItem finds nothing and getCurrentUri returns "".
	 */
	private int trackIndex = -1;
	/**
	 * Changed only when onToolbarSwatchReady receives a background colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Reacts to cache-service broadcasts. Apart from LOADED, each branch compares the broadcast
	 * URI with getCurrentUri(), so events for other episodes change nothing. The actions are
	 * tested in an else-if chain, so at most one branch runs per broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each test below calls equals on the constant string, so a null action matches no
			// branch and the broadcast is ignored.
			String action = intent.getAction();
			
			// Cache file loaded
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
	    		String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
	    		// LOADED is matched on this activity's cache file name, not on an episode URI,
	    		// because it reports that the whole cache file has been read.
	    		if (filename != null && filename.equals(CACHE_FILE)) {
	    			updateMenuItems();
	    		}
	    	} else
	    	
	    	// File has started to download
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			updateMenuItems();
	    		}
	    	} else
	    	
	    	// File downloaded
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)
	    			|| "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			// The progress bar is looked up lazily and kept in the field. If the layout
	    			// has no such view, the field stays null and the bar is skipped.
	    			if (downloadProgress == null) {
		        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		        	}
		        	if (downloadProgress != null) {
		        		downloadProgress.setVisibility(View.GONE);
		        	}
	
		        	updateMenuItems();
		        	
		        	// Start playing?
		        	boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
		        	if (autoPlay) {
						// The PLAY intent is built first, but it is sent only at the end through
						// startAndBind. By then the status has already been stored.
						Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						showStatus(CacheStatus.PLAYING);
			    		// Store the playing status in the local cache
			    		if (fromUri != null && audioCacheService != null && playlist != null) {
			    			// -1 stands for no known position. If the playback service is not
			    			// bound, or it reports -1, only the status is written, and any
			    			// progress saved earlier is kept.
			    			int progress = -1;
			    			if (audioService != null)
			    				progress = audioService.getPosition();
			    			if (progress != -1)
			    				audioCacheService.setProgressWithStatus(fromUri, progress, CacheStatus.PLAYING);
			    			else
			    				audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
			    		}
						// The service receives the track index within the playlist plus player
						// type 2. The other handlers in this class use that player type to
						// recognise playback from this screen.
						i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE_PLAYLIST);
						startAndBind(i);
			    	} else {
			    		// Same bookkeeping as the autoplay branch, except that DOWNLOADED is
			    		// stored instead of PLAYING.
			    		showStatus(CacheStatus.DOWNLOADED);
		    			// Store the downloaded status in the local cache
			    		if (fromUri != null && audioCacheService != null && playlist != null) {
			    			int progress = -1;
			    			if (audioService != null)
			    				progress = audioService.getPosition();
			    			if (progress != -1)
			    				audioCacheService.setProgressWithStatus(fromUri, progress, CacheStatus.DOWNLOADED);
			    			else
			    				audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
			    		}
			    		
		    		}
	    		}
	    	} else
	    	
	    	// File downloaded has been deleted
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			// This "deleted" text is temporary. The runnable posted below replaces it
	    			// after 4500 ms.
	    			setStatusText(context.getString(R.string.status_deleted));
	    			if (handler != null) {
	    				// The runnable works out the status again when it fires, not when the
	    				// broadcast arrives. If playback state or the loaded track changed in the
	    				// meantime, the restored text matches the new situation. Without a
	    				// playback service it falls back to the cached status of whatever track is
	    				// current at that moment.
	    				handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
		    						if (audioService.isPlaying()) {
		    							// Restore status text
		    							showStatus(CacheStatus.PLAYING);
		    						} else
		    						if (audioService.isPaused()) {
		    							// Restore status text
		    							showStatus(CacheStatus.PAUSED);
		    						} else {
		    							// Restore status text
		    							if (audioCacheService != null) {
		    								showStatus(audioCacheService.getStatus(getCurrentUri()));
		    							}
		    						}
		    					} else {
		    						// Restore status text
		    						if (audioCacheService != null) {
		    							showStatus(audioCacheService.getStatus(getCurrentUri()));
		    						}
		    					}
		    					updateMenuItems();
							}
						}, 4500);
	    			}			
		        	// The toast appears right away, while the status line keeps its temporary text
		        	// until the delayed restore runs.
		        	Toast.makeText(Podcast25727_Episode.this, context.getString(R.string.downloaded_file_deleted),
		        			Toast.LENGTH_LONG).show();
	    		}
	    	} else
	    	
	    	// File download has been cancelled
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			// Set status to cancelled
	    			showStatus(CacheStatus.CANCELLED);
	    			
		        	updateMenuItems();
	    		}
	    	} else
	    	
	    	// Download error
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			// A non-empty message is shown through the error_message format string. A null
	    			// or empty message falls back to the generic ERROR status text.
	    			String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
	    			if (errorMessage != null && errorMessage.length() > 0) {
	    				setStatusText(context.getString(R.string.error_message, errorMessage));
	    			} else {
	    				// Set status to error
	    				showStatus(CacheStatus.ERROR);
	    			}
	    			
		        	updateMenuItems();
	    		}
	    	} else
	    	
	    	// Cache status changed
	    	if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		// STATUS_CHANGE carries its URI in the FILE extra, not in FROM_URI as the other
	    		// cache broadcasts do.
	    		String uri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
	    		// Is it for the current audio item?
	    		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
	    			String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
	    			if (statusString != null) {
	    				// Enum.valueOf throws IllegalArgumentException for any string that is not
	    				// a CacheStatus constant name, so the sender must send exact enum names.
	    				CacheStatus status = CacheStatus.valueOf(statusString);
	    				showStatus(status);
	    				
			        	updateMenuItems();
	    			}
	    		}
	    		
	    	}
	    }
	}
	/**
	 * Non-null only while the cache service is connected. onStop and onServiceDisconnected clear
	 * it, so every use checks for null first.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * When the cache connection is made, this selects the activity's cache file and then shows the
	 * current track's saved status and, when appropriate, its saved progress.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. If get() yields null, cacheBound is
			// still set, but none of the cache-dependent setup below runs.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The cache file is switched before any lookup, because the status and progress
				// reads below are made against the selected cache file.
				audioCacheService.switchCacheFile(CACHE_FILE);
			
				if (playlist != null) {
	
					// Get track
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Show status
						refreshStatus(item.uri);
						
						// Check if the playing file is for this item
						boolean alreadyPlaying = false;
						if (audioService != null) {
				    		Playlist servicePlaylist = audioService.getPlaylist();
				    		// A track counts as already playing when the service uses the same
				    		// playlist and sits on this index. In that case the saved progress is
				    		// not restored, so the live position from the service is not
				    		// overwritten by an older stored value.
				    		alreadyPlaying = playlist.isSamePlaylist(servicePlaylist)
				    				&& audioService.currentTrackIndex == trackIndex;
				    	}
						// If the audio service is not playing the file
						if (!alreadyPlaying) {
							// Restore saved progress for the audio item
							restoreProgress(item.uri);
						}
					}
					
					// Menu visibility depends on the cache service, so it is recomputed now that
					// the service is available.
					updateMenuItems();
				}
            }
		}
		
	};
	
	/**
	 * Set in onCreateOptionsMenu. It stays null until the menu has been created, which is why each
	 * later use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Lazily cached download progress bar. It is shared by both receivers and hidden when a
	 * download ends, is cancelled or fails.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * Handles byte-level download progress, cancellation and errors from the file downloader. Like
	 * the cache receiver, it ignores events whose FROM_URI is not the current track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			// Both byte counts default to 0 when the extra is missing. A total of 0 is
	    			// treated as an unknown size and takes the else branch below.
	    			long progress = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
	    			long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
	    			
	    			if (totalBytes > 0) {
	    				setStatusText(TimeFormatter.formatProgress(context, progress, totalBytes,
	    					context.getString(R.string.downloading_x_of_y_bytesize)));
	    				
	    				// Progress and total go through the same conversion, so the bar's maximum
	    				// and its progress stay on one scale even though ProgressBar takes ints.
	    				int itemProgress = TimeFormatter.toProgressValue(progress);
	    				int itemTotal = TimeFormatter.toProgressValue(totalBytes);
	    				
	    				if (downloadProgress == null) {
	    	        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    	        	}
	    				if (downloadProgress != null) {
		    				downloadProgress.setMax(itemTotal);
		    				downloadProgress.setProgress(itemProgress);
		    				// The bar stays visible while the converted progress is below the
		    				// converted total. Once they are equal, it hides.
		    				downloadProgress.setVisibility(itemProgress < itemTotal ? View.VISIBLE : View.GONE);
	    				}
	    			} else {
	    				// When the size is unknown, only the number of bytes received so far is
	    				// shown, and the progress bar is left unchanged.
	    				setStatusText(TimeFormatter.formatProgress(context, progress,
	        					context.getString(R.string.downloading_x_bytesize)));
	    			}
	    			
		        	updateMenuItems();
	    		}
	    	} else
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			// Set status to cancelled
	    			showStatus(CacheStatus.CANCELLED);

	    			if (downloadProgress == null) {
	    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    			}
	    			if (downloadProgress != null) {
	    				downloadProgress.setVisibility(View.GONE);
	    			}

		        	updateMenuItems();
	    		}
	    	} else
	    	
	    	// Download error
	    	if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
	    		// Is it for the current audio item?
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
	    			String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
	    			if (errorMessage != null && errorMessage.length() > 0) {
	    				setStatusText(context.getString(R.string.error_message, errorMessage));
	    			} else {
	    				// Set status to error
	    				showStatus(CacheStatus.ERROR);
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
	 * Created and registered in onStart, and unregistered and cleared in onStop. The null test in
	 * onStart therefore registers it once per start.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Name of this screen's cache file. It is passed to switchCacheFile and saveCache, and
	 * compared in the LOADED broadcast.
	 */
	private static final String CACHE_FILE = "Podcast25727_cache.dat";
	
	/* Player type passed to the audio service for playlist playback */
	private static final int AUDIO_PLAYER_TYPE_PLAYLIST = 2;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * True while the playback service connection is live. onServiceConnected sets it only when the
	 * binder yields a service.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart and startAndBind do not bind twice before
	 * the connection callback arrives. onStop resets it.
	 */
	private boolean serviceBindRequested;
	private boolean cacheBound;
	/**
	 * Same guard for the cache service binding, also reset in onStop.
	 */
	private boolean cacheBindRequested;
	/**
	 * Tint used for the buttons and texts until a theme text colour or a toolbar swatch colour
	 * replaces it.
	 */
	private int iconColor = 0xDFFFFFFF;
	
	/**
	 * Intent extra key that holds the episode index to open.
	 */
	static final String ARG_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex.
	 */
	static final String STATE_TRACK_INDEX = "Track";
	/**
	 * Static, so every instance shares it. While it is false, the options menu hides the download
	 * items and the context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Read from preferences in each onStart. For a remote episode that is not yet downloaded,
	 * STREAM means play straight away, and any other mode means download first and then play.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Navigation helper
	private static NavigationHelper navigationHelper = new NavigationHelper();
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigation helper, passing "material" along with this activity.
		return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast25727_activity_title);
		
		if (playButton == null) {
			// The play button, pause button and button bar are looked up once. Each is registered
			// for the context menu, so a long press on any of them opens the playback options
			// built in onCreateContextMenu.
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
            analyticsId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25727");
        }

		// Restore the saved track
		if (savedInstanceState != null) {
			// The restored index is kept even when nothing can be loaded here. onStart later calls
			// loadTrack with it, because trackIndex is no longer -1.
			trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
	    	// Get the starting track index from the Activity's Intent
	        Intent intent = getIntent();
	        if (intent != null) {
				int index = intent.getIntExtra(ARG_TRACK_INDEX, -1);
				// The playlist comes from Podcast25727_PlaylistManager, and the index from the
				// launching Intent, with -1 when the extra is missing.
				playlist = Podcast25727_PlaylistManager.getPlaylist();
				loadTrack(index);
	        }
		}
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Place ads if enabled
		AdManager.loadBanner(this, adLayout);
					
		// Make the volume control default to music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyToolbarColor to take the text colour from the toolbar theme instead of from
		// a swatch.
		applyToolbarColor(-1);
	}
	
	/**
	 * Picks the tint and applies it. -1 means resolve the colour from the toolbar theme, and any
	 * other value is used as the colour itself. Because -1 is also the int value of opaque white,
	 * an opaque white swatch colour takes the theme path too.
	 */
	private void applyToolbarColor(int swatchBodyTextColor) {
		if (swatchBodyTextColor == -1) {
			// Get the toolbar theme color
			int popupTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// 0 means the theme attribute did not resolve, so iconColor keeps its previous value.
			if (popupTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, popupTheme));
			}
		} else {
			iconColor = swatchBodyTextColor;
		}

		// These locals shadow the button fields and re-run findViewById. The fields themselves are
		// left untouched.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's shape and replaces its colours with iconColor.
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(iconColor);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(iconColor);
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
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The playerType field is read at click time, so a preference change picked up in
			// onStart applies to the next click.
			startPlayback(playerType);
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Shows exactly one of play or pause. It also points the whole button bar's click listener at
	 * the opposite action: pause while playing, play otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/* Receives the audio service broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// If the audio service changes state
        	if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
	    		String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
	    		// The default of 0 never equals 2, so a broadcast without a player type never
	    		// counts as this page's track.
	    		int fromPlayerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
	    		AudioItem fromItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
        		
	    		// Check if the current track is playing
	    		boolean sameTrack = fromPlayerType == AUDIO_PLAYER_TYPE_PLAYLIST
	    				&& playlist != null && fromItem != null
	    				&& playlist.getCurrentIndex() == trackIndex
	    				&& fromItem.isSameItem(playlist.getCurrentItem());
	    		
	    		if (sameTrack) {
		    		// Enum.valueOf throws NullPointerException for a null state and
		    		// IllegalArgumentException for an unknown name. The STATE extra must therefore
		    		// be a PlaybackState constant name.
		    		PlaybackState playbackState = PlaybackState.valueOf(state);
		    		updatePlayButtons(playbackState == PlaybackState.Playing);
		    		
		    		if (playbackState == PlaybackState.Playing) {
		    			// Re-syncing while playing refreshes the duration and position and
		    			// schedules progressUpdater again.
		    			syncPlaybackUi();
		    			
		    			// Show the current time steadily
			    		stopBlink();
						// A status stored in the cache, such as STREAMING or DOWNLOADED, wins.
						// PLAYING is shown only when the cache holds NONE.
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
		    		} else
			    	if (playbackState == PlaybackState.Paused) {
			    		// Blink the current time
			    		startBlink();
			    		
			    		// Update status text
						showStatus(CacheStatus.PAUSED);
			    	} else
			    	if (playbackState == PlaybackState.Stopped) {
			    		// Reset seek bar progress and current time
						resetSeekBar();

			    		// Show the current time steadily
			    		stopBlink();
			    		
			    		// Update status text
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			    	} else
			    	if (playbackState == PlaybackState.Preparing) {
			    		// Preparing shows "buffering" only for a remote item that is not stored on
			    		// the device. Otherwise the status text is left as it was.
			    		stopBlink();
			    		
			    		// Update status text
			        	if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// If the item may be playing remotely
								if (item.isRemote()) {
									// If the item is not stored on the device
									if (audioCacheService == null
											|| !audioCacheService.isDownloaded(item.uri)) {
										// Set status to buffering
										setStatusText(getString(R.string.buffering));
									}
								}
							}
		    			}
			    	}
		    		
		    		if (playbackState == PlaybackState.Playing) {
			        	// Once a track plays, the goto menu item may need to appear or hide,
			        	// depending on whether the playing track is this page's track.
			        	updateGotoMenu();
		        	}
	    		} else {
	    			// Playback of some other track or player: this page shows a reset bar, the
	    			// play button and a steady time display.
	    			resetSeekBar();
		    		updatePlayButtons(false);
		    		
		    		// Show the current time steadily
		    		stopBlink();
	    		}
        		
        	} else
        	if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
        		// Positions are matched by the FILE extra through isCurrentFile, which rejects
        		// null and empty values.
        		String uri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
        		if (isCurrentFile(uri)) {
        			// Refresh the seek bar and position
		    		int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
		    		SeekBar seekBar = getSeekBar();

		    		if (seekBar != null) {
		    			// The position is used directly as seek bar progress, in the same unit as
		    			// the bar's maximum.
		    			seekBar.setProgress(position);
		    			setCurrentTime(TimeFormatter.formatTime(position));
		    		}
					
		    		// Save the new position
		    		if (audioCacheService != null) {
		    			// Every position broadcast for this file is also stored, so reopening the
		    			// episode restores the latest position.
		    			audioCacheService.setProgress(uri, position);
		    		}
        		}
        	} else
        	if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// Now playing text is not shown on this screen
        	} else
        	if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
        		// -1 when the extra is missing. loadTrack ignores an index that has no item, so
        		// the page stays as it is.
        		int currentIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
        		if (currentIndex != trackIndex) {
        			// The page follows the service to its new track only when that track differs
        			// from the one already shown.
        			loadTrack(currentIndex);
        		}
        	} else
		    if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
		    	// Errors are not filtered by URI. Any playback error shows ERROR here, but only
		    	// while the service is bound.
		    	if (audioService != null) {
		    		showStatus(CacheStatus.ERROR);
		    	}
		    }
	    }
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	/* UI element for showing playback progress */
    private SeekBar seekBar;
    /**
     * Looks the seek bar up lazily. onStop clears the field, so after a restart it is found again
     * in the current layout.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	/* Toggles the visibility of the current time to make it blink */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * The phase of the blink, flipped on every tick that finds the current-time view.
	 */
	private boolean blinkOn;
	
	/* Stops the blinking and shows the current time */
	private void stopBlink() {
		// The view is forced visible after stopping, because a blink might otherwise stop in its
		// invisible phase and leave the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/* Starts blinking the current time */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}
	
	/* Updates the status text */
	private void showStatus(CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				String statusText = status.getDisplayText(this);
				statusTextView.setText(statusText);
			}
		}
	}

	/* Returns the saved status (cache), or the default value if none is known */
	private CacheStatus resolveStatus(String uri, CacheStatus defaultValue) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		
		if (status == CacheStatus.NONE) {
			status = defaultValue;
		}
		return status;
	}
	
	/**
	 * Shows the raw cached status, including NONE. Without a cache service it leaves the status
	 * text unchanged.
	 */
	private void refreshStatus(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			showStatus(status);
		}
	}
	
	/* Whether this page corresponds to the current track of the service */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	
	/* Returns whether the service is currently using this list */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    /**
     * Bound to the looper of the thread that creates the activity. It is used only to delay the
     * status restore after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar from the service once per second and reposts itself through the seek
     * bar only while the service is playing. Pausing, unbinding, or the onStop clearing of seekBar
     * ends the cycle. A position of 0 or below is drawn as 0 and "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				boolean serviceBusy = audioService.isPlaying() || audioService.isPaused();
				if (serviceBusy) {
					// Is this the same list we just played?
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean alreadyPlaying = isSamePlaylist
							&& audioService.currentTrackIndex == trackIndex;
					
					if (alreadyPlaying) {
						int position = audioService.getPosition();
						// Positions of 0 or less are drawn as a reset bar, not passed to the time
						// formatter.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						// Schedule the next visual refresh
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/* Loads the specified track from the currently selected playlist. */
	private void loadTrack(final int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		
		trackIndex = index;
				
		String heading = item.title;
		String description = item.description;

		// Format timestamp if it looks parsable
		String pubDate = "";
		if (item.date != null && item.date.length() > 0) {
			// An unparseable date falls back to showing the raw string from the feed.
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				// The date is shown relative to now with minute resolution and abbreviated units
				// and months. A missing date leaves pubDate empty, which hides the date view
				// below.
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDate = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(heading);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		int trackIndex = this.trackIndex;
		if (trackIndex != -1 && playlist != null) {
			// The display number is 1-based. For example, index 0 in a 12-item playlist is passed
			// as 1 and 12 to the x_of_y format.
			String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackStr);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);

		if (pubDate != null && pubDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(pubDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descText = (TextView) findViewById(R.id.description_text);
		if (descText != null) {
			// A null description shows the no_description text. An empty description is shown as
			// it is.
			if (description != null) {
				descText.setText(description);
			} else {
				descText.setText(getString(R.string.no_description));
			}
		}

		// Set artist if valid
		TextView artistHeadingText = 
				(TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artistName = "";
		if (artistName.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Show status
		refreshStatus(item.uri);
		
		// Set saved progress for the audio item
		restoreProgress(item.uri);
		
		// Set total time
		if (item.duration > 0) {
    		setTotalTime(TimeFormatter.formatDuration(item.duration));
    		
    		// Set duration
    		SeekBar seekBar = getSeekBar();
    		if (seekBar != null) {
	    		seekBar.setMax(item.duration * 1000);
    		}
    	}
		
		// The goto item depends on the new trackIndex, so it is re-evaluated after the index
		// changes.
		updateGotoMenu();
        
		updateMenuItems();
		
        // Update play/pause button and blinking indicator
        if (audioService != null) {
    		// The buttons follow whether the service plays anything at all. When the state is
    		// Playing, syncPlaybackUi below corrects them to this track.
    		updatePlayButtons(audioService.isPlaying());
        	
        	PlaybackState state = audioService.getState();
        	// This block mirrors the state handling in AudioServiceReceiver, so a freshly loaded
        	// track shows the same status and blink state that a broadcast would have produced.
        	if (state == PlaybackState.Playing) {
	    		syncPlaybackUi();
	    		// Show the current time steadily
	    		stopBlink();
				CacheStatus status = resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
				showStatus(status);
        	} else
	    	if (state == PlaybackState.Paused) {
	    		// Blink the current time
	    		startBlink();
	    		// Update status text
				showStatus(CacheStatus.PAUSED);
	    	} else
	    	if (state == PlaybackState.Stopped) {
	    		// Reset seek bar progress and current time
	    		resetSeekBar();

	    		// Show the current time steadily
	    		stopBlink();
	    		
	    		// Update status text
				CacheStatus status = resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
				showStatus(status);
	    	} else
	    	if (state == PlaybackState.Preparing) {
	    		stopBlink();
	    		
	    		// Update status text
	        	if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// If the item may be playing remotely
						if (currentItem.isRemote()) {
							// If the item is not stored on the device
							if (audioCacheService == null
									|| !audioCacheService.isDownloaded(currentItem.uri)) {
								// Set status to buffering
								setStatusText(getString(R.string.buffering));
							}
						}
					}
    			}
	    	}
        	
        }
        
        new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, analyticsId)).append(")");
		
	}

	/**
	 * Adds the item only when its id is not already in the menu, so repeated calls never create
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int itemId,
			int stringId) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}
	
	/**
	 * Puts the bar at 0 and the label at "0:00". It does not touch any progress saved in the
	 * cache.
	 */
	private void resetSeekBar() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Returns "" without a playlist or a loaded track. The non-empty checks in the receivers then
	 * reject every broadcast.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Does nothing unless the service is on this playlist and this track. PAUSED is stored before
	 * the PAUSE intent is sent, so the cache already holds it when the service reacts.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null
				|| !playlist.isSamePlaylist(audioService.getPlaylist())
				|| audioService.currentTrackIndex != trackIndex) {
			return;
		}
		
		// Save status
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
		}
		
		Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(),
				AudioService.class);
		startService(i);
	}
	
	/**
	 * Runs when the menu is invalidated. The goto item shows only when the service uses this
	 * playlist and the playlist's current index is a real track other than this page's.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Update GOTO menu
        if (gotoCurrentTrackItem != null) {
	        if (playlist != null && audioService != null) {
		        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		        int playingTrackIndex = playlist.getCurrentIndex();
		        boolean showGotoCurrentTrackItem = isSamePlaylist
		        		&& playingTrackIndex != -1
		        		&& playingTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(showGotoCurrentTrackItem);
	        } else {
	        	gotoCurrentTrackItem.setVisible(false);
	        }
        }
        
        // Update download menu
        if (downloadEnabled && audioCacheService != null && playlist != null) {
        	String uri = getCurrentUri();
        	AudioItem currentItem = playlist.getItem(trackIndex);
        	
        	// This local shadows the canDownload method. It means the item is remote and not yet
        	// on the device.
        	boolean canDownload = (currentItem != null && currentItem.isRemote()
	        		&& !audioCacheService.isDownloaded(uri));
        	
        	// Download
        	if (downloadItem != null) {
        		// Both conditions must hold. For example, a remote, not-downloaded item whose
        		// cached status is QUEUED hides Download, because the method rejects QUEUED.
        		boolean showDownload = canDownload && canDownload(uri);
        		downloadItem.setVisible(showDownload);
        	}
        	
        	// Cancel download
        	if (cancelDownloadItem != null) {
        		// Cancel is offered while the file is queued or downloading, and only for a remote
        		// item that is not downloaded.
        		boolean showCancelDownload = canDownload
        				&& isQueuedOrDownloading(uri);
        		cancelDownloadItem.setVisible(showCancelDownload);
        	}
        	
        	// Delete
        	if (deleteItem != null) {
        		// Delete depends only on whether the file is downloaded, not on whether the item
        		// is remote.
        		boolean showDelete = audioCacheService.isDownloaded(getCurrentUri());
        		deleteItem.setVisible(showDelete);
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

	/* Whether the specified file uri is the current file uri */
	private boolean isCurrentFile(String uri) {
		if (uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only QUEUED and DOWNLOADING count. With no cache service bound it returns false.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}
	
	/* Restores drawing of the saved position */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress =
        			audioCacheService.getProgress(uri);
        	
        	if (progress > 0) {
        		SeekBar seekBar = getSeekBar();
        		
        		if (seekBar != null) {
		    		seekBar.setProgress(progress);
		    		setCurrentTime(TimeFormatter.formatTime(progress));
	        	}
        	}
		}
	}
    
    /* Whether the file is not already queued, downloading, downloaded or playing */
    private boolean canDownload(String uri) {
        if (audioCacheService != null) {
        	CacheStatus status = audioCacheService.getStatus(uri);
        	
        	if (status != CacheStatus.QUEUED
        			&& status != CacheStatus.DOWNLOADING
        			&& status != CacheStatus.DOWNLOADED
        			&& status != CacheStatus.PLAYING) {
        		return true;
        	}
        	
        }
        return false;
    }
    
    /**
     * Chooses a playback path for the current track. Local files and raw resources play directly.
     * A remote, non-live item plays from the device when downloaded, streams when the mode is
     * STREAM, and otherwise downloads with autoplay. A non-local item that is live or not remote
     * reaches none of these branches and starts nothing.
     */
    private void startPlayback(PlayerType playerType) {
		// An invalid index stops here, before the service's playlist is touched.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		if (audioService != null) {
	        // The service is given this playlist before the PLAY intent, so the TRACK_INDEX in
	        // that intent refers to this list.
	        audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE_PLAYLIST;
			audioService.setCacheEnabled(true);
		}
    	
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item == null) {
			return;
		}
		
		// Remote item
		if (!item.isLocalFile() && !item.isRawResource()) {
			if (!item.isLiveStream() && item.isRemote()) {
				if (audioCacheService != null) {
					String uri = item.uri;
					// If the file has been downloaded...
					if (audioCacheService.isDownloaded(uri)) {
		    			// Play locally
		    			Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
		    					getApplicationContext(), AudioService.class);
		    			i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
				    	i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE_PLAYLIST);
				    	
				    	// Set progress to start playback at
				    	int progress = getSeekPosition();
				    	i.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
				    	
				    	// Save into cache
				    	audioCacheService.setProgress(item.uri, progress);
				    	
				    	// Set status text
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							// STREAMING is kept if the service is already streaming this very
							// file. Otherwise the local copy is reported as PLAYING.
							showStatus(CacheStatus.STREAMING);
				        } else {
				        	showStatus(CacheStatus.PLAYING);
				        }
	
		    			startAndBind(i);
		    		} else {
			    		if (playerType == PlayerType.STREAM) {
			    			// Stream only
			    			Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
			    					getApplicationContext(), AudioService.class);
			    			i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					    	i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE_PLAYLIST);
			    			
			    			// Set progress to start playback at
					    	int progress = getSeekPosition();
					    	i.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
					    	
					    	// Save into cache
					    	audioCacheService.setProgress(item.uri, progress);
					    	
					    	// Set status text
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingCachedFile()) {
								// The service may already be playing a cached copy of this file,
								// so the status reflects that copy rather than a stream.
								showStatus(CacheStatus.PLAYING);
					        } else {
					        	showStatus(CacheStatus.STREAMING);
					        }
			    			
			    			startAndBind(i);
			    		} else {
			    			// Download and play when the download is complete
			    			if (canDownload(item.uri)) {
				    			final String fromUri = item.uri;
				    			if (fromUri != null && fromUri.length() > 0) {
				    				if (StorageUtils.isStorageAvailable()) {
				    					// Save pending progress
				    					audioCacheService.setProgress(item.uri, getSeekPosition());
				    					// The third argument follows the same pattern as the
				    					// AUTOPLAY extra in the intent fallbacks of
				    					// onContextItemSelected: true here, just like Download and
				    					// Play. A false return shows the unable-to-start toast.
				    					boolean started = audioCacheService.downloadFile(fromUri, false, true);

				    					if (!started) {
				    			    		// Display error to user
				    			    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				    			    	}
				    				} else {
					    				// Display error to user
					    				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					    			}
				    			}
			    			}
			    		}
		    		}
				} else {
			    	// Display error to user
			    	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			    }
			}
    	} else {
    		// Play directly from the device
    		Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
    				getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
	    	i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE_PLAYLIST);
			
			// Set progress to start playback at
	    	int progress = getSeekPosition();
	    	i.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
	    	
	    	// Save into cache
	    	if (audioCacheService != null) {
	    		audioCacheService.setProgress(item.uri, progress);
	    	}
	    	
	    	// Set status text
			showStatus(CacheStatus.PLAYING);
			
			startAndBind(i);
    	}
    }
    
    /**
     * startService keeps the service running after this activity unbinds. When already bound, no
     * connection callback will come, so the UI is synced here instead.
     */
    private void startAndBind(Intent i) {
		startService(i);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}
    
	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		return seekBar != null ? seekBar.getProgress() : 0;
	}

    /**
     * When the playback service connects, this reconciles which playlist both sides use and then
     * syncs the UI.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
        	
            if (audioService != null) {
	            serviceBound = true;
            
	        	// Sync UI actions
	        	syncPlaybackUi();
	            
	            if (playlist != null) {
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	// A service with a non-empty playlist that is not this one keeps its list
	            	// while it is preparing, playing or paused. Otherwise this playlist replaces
	            	// it. When both are the same playlist, the service's instance is adopted so
	            	// both refer to one object.
	            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	            		// If the playlist used to set up the service is different to the current playlist
	            		if (!playlist.isSamePlaylist(servicePlaylist)) {
	            			if (servicePlaylist.state == PlaybackState.Preparing
			        				|| servicePlaylist.state == PlaybackState.Playing
			        				|| servicePlaylist.state == PlaybackState.Paused) {
			        			// Leave the existing playlist alone
			        		} else {
			        			audioService.setPlaylist(playlist);
			        			audioService.playerType = AUDIO_PLAYER_TYPE_PLAYLIST;
			        		}
	            		} else {
	            			// Make sure to always reference the same playlist in both
	            			playlist = servicePlaylist;
	            		}
	            	} else {
	        			// Set the playlist
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = AUDIO_PLAYER_TYPE_PLAYLIST;
	        		}
	        		
	        		// The options menu is rebuilt now that the service is known, so
	        		// onPrepareOptionsMenu can evaluate the goto and download items.
	        		supportInvalidateOptionsMenu();

	            	// If the currently playing track is the current item and it is paused
	        		if (audioService != null
		            		&& playlist.getCurrentIndex() == trackIndex
		            		&& audioService.state == PlaybackState.Paused) {
		        		// Make sure that the same item that should be being played is actually being played
		        		AudioItem listItem = playlist.getCurrentItem();
		        		// Blinking starts only if the service's current item really is this
		        		// playlist's current item, so a paused, unrelated item does not blink this
		        		// page.
		        		if (listItem != null && listItem.isSameItem(audioService.getCurrentItem())) {
		        			startBlink();
		        		}
		        	}
	        		
	        	} else {
	            	// With no playlist of its own, the activity adopts the service's list only
	            	// when it is a playlist player owned by this activity's class, by exact name
	            	// or by containing the stored class name fragment. It then shows that list's
	            	// current track.
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	if (servicePlaylist != null && servicePlaylist.size() > 0
	            			&& audioService.getPlayerType() == AUDIO_PLAYER_TYPE_PLAYLIST) {
	            		String activityClassName = getClass().getName();
	            		if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
					        int currentIndex = playlist.getCurrentIndex();
					        loadTrack(currentIndex);
	            		}
	            	}
	            }
        	} 
            
        }
 
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
            audioService = null;
        }
    };
    
    private AudioService audioService;

    /* Ensures that the UI matches the service playback state */
    private void syncPlaybackUi() {
    	// Assigned directly rather than through getSeekBar, so each call picks up the view of the
    	// current layout.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
    		// Is this the same list we just played?
    		boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean alreadyPlaying = isSamePlaylist
    				&& audioService.currentTrackIndex == trackIndex;
    		
    		if (!audioService.isPrepared() || !alreadyPlaying) {
    			// Restore saved progress for the audio item
    			AudioItem currentItem = null;
    			if (playlist != null) {
	            	currentItem = playlist.getItem(trackIndex);
    			}
    			if (audioCacheService != null && currentItem != null) {
					int progress =
							audioCacheService.getProgress(currentItem.uri);
					
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
			    	} else {
			    		seekBar.setProgress(0);
				    	setCurrentTime("0:00");
			    	}
				} else {
					// With no cache service or no item, only the bar is reset. The time label
					// keeps its text.
					seekBar.setProgress(0);
				}
    		} else {
    			// Set duration
    			int duration = audioService.getDuration();
    			// The service's duration replaces the max set in loadTrack. loadTrack sets it as
    			// duration * 1000, so bar positions are milliseconds, the same unit as
    			// getPosition().
    			seekBar.setMax(duration);
    			
	    		// Refresh the seek bar and position
	    		int position = audioService.getPosition();
	    		// A position of 0 or below is shown as a reset bar and "0:00", not formatted.
	    		if (position > 0) {
	    			seekBar.setProgress(position);
	    			setCurrentTime(TimeFormatter.formatTime(position));
	    		} else {
	    			seekBar.setProgress(0);
		    		setCurrentTime("0:00");
	    		}
	    		
	    		// Update the total time
    			int time = audioService.getDuration();
    			if (time > 0) {
    				setTotalTime(TimeFormatter.formatTime(time));
    			} else {
    				setTotalTime("0:00");
    			}
				
				// Schedule the next visual refresh
	    		if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
	    		}
    		}
    		
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user are handled. The many setProgress calls in this class
					// do not seek the service or overwrite the saved progress.
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			    		boolean alreadyPlaying = isSamePlaylist
			    				&& audioService.currentTrackIndex == trackIndex;
			    		
						// While another track plays, dragging only moves this page's bar and saves
						// the value. startPlayback later uses it as SEEK_TO.
						if (alreadyPlaying) {
							// Set current position in file
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						// Save progress
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
    		
    		// Pause shows only when the service is playing this page's track. Playback of any
    		// other track shows play.
    		boolean isPlaying = audioService.isPlaying() && alreadyPlaying;
	        updatePlayButtons(isPlaying);
    	}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add options if we have a cache service
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			boolean canDownload = (currentItem != null && currentItem.isRemote()
	        		&& !audioCacheService.isDownloaded(getCurrentUri()));
			// The local canDownload means remote and not downloaded. The canDownload method call
			// additionally requires a status that is not queued, downloading, downloaded or
			// playing.
			if (canDownload) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
		    		// Download and play
		    		addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);	
	    		
		    		// Download
		    		addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);	
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
		    		// Cancel download
		    		addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);	
	    		}
				
				String uri = getCurrentUri();
				// Show stream when not already streaming or playing or paused or downloading or downloaded
				CacheStatus status;
    			if (audioCacheService != null) {
    				status = audioCacheService.getStatus(uri);
    				// Stream is offered unless the cached status already shows the file streaming,
    				// downloading, downloaded, playing or paused.
    				if (status != CacheStatus.STREAMING
    						&& status != CacheStatus.DOWNLOADING
    						&& status != CacheStatus.DOWNLOADED
    						&& status != CacheStatus.PLAYING
    						&& status != CacheStatus.PAUSED) {
    		    		// Stream
    		    		addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
    				}
    			}

				// isCurrentTrackPlaying() is true only with a bound service, so the isPlaying call
				// after && cannot run on a null service.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
		    		// Pause
		    		addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
	    		}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
		    		// Stop
		    		addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
	    		}
			} else {
				if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
			    		// Play
			    		addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
		    		}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
			    		// Pause
			    		addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
		    		}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
			    		// Stop
			    		addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
		    		}
				} else {
					// Here audioService is null, so isCurrentTrackPlaying() is false, the negation
					// short-circuits the ||, and Play is always added without touching the
					// service.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
			    		// Play
			    		addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
		    		}
				}
			}
			// Rewind needs a bar position above 0, such as a restored position of 12000.
			if (seekBar != null && seekBar.getProgress() > 0) {
	    		// Rewind
	    		addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
    		}
			
	    	// Delete shows whenever the file is on the device, independent of the branches above.
	    	if (audioCacheService.isDownloaded(getCurrentUri())) {
	    		// Delete media file
	    		addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);	
    		}
		}
	}
	
	/* Context menu item ids */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Handles context menu commands.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PLAY:
				startPlayback(playerType);
	    		return true;
	    	case MENU_DOWNLOAD_AND_PLAY:
	    		if (audioCacheService != null) {
	    			// The true third argument pairs with AUTOPLAY true in the intent fallback
	    			// below. The DOWNLOADED broadcast then starts playback.
	    			audioCacheService.downloadFile(getCurrentUri(), false, true);
	    		} else {
	    			Intent i = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
	    					getApplicationContext(), AudioCacheService.class);
	    			i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
	    	    	i.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
	    	    	startService(i);
	    		}
	    		return true;
	    	case MENU_STREAM:
	    		// Forces streaming regardless of the saved play mode.
	    		startPlayback(PlayerType.STREAM);
	    		return true;
	    	case MENU_DOWNLOAD:
	    		if (audioCacheService != null) {
	    			audioCacheService.downloadFile(getCurrentUri(), false, false);
	    		} else {
	    			Intent i = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
	    					getApplicationContext(), AudioCacheService.class);
	    			i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
	    	    	i.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
	    	    	startService(i);
	    		}
	    		return true;
	    	case MENU_DELETE:
	    		if (audioCacheService != null) {
	    			audioCacheService.deleteFile(getCurrentUri());
	    		} else {
	    			Intent i = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null,
	    					getApplicationContext(), AudioCacheService.class);
	    			i.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
	    			startService(i);
	    		}
	    		return true;
	    	case MENU_CANCEL_DOWNLOAD:
	    		if (audioCacheService != null) {
	    			audioCacheService.cancelDownload(getCurrentUri());
	    		}
	    		return true;
	    	case MENU_PAUSE:
	    		if (isCurrentTrackPlaying()) {
	    			pausePlayback();
	    		}
	    		return true;
	    	case MENU_STOP:
	    		if (isPlayingThisPlaylist()) {
		    		Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null,
		    				getApplicationContext(), AudioService.class);
					startService(i);
	    		}
	    		return true;
	    	case MENU_REWIND:
	    		if (isPlayingThisPlaylist()) {
		    		// Rewinds whatever track the service is on within this playlist. The saved
		    		// progress of the playlist's current item is reset, while this page's bar
		    		// resets only if it shows that same track.
		    		audioService.seekTo(0);
		    		
		    		// Reset the saved progress of the current track
		    		if (audioCacheService != null) {
		    			if (playlist != null) {
		    				AudioItem currentTrack = playlist.getCurrentItem();
		    				if (currentTrack != null) {
		    					audioCacheService.setProgress(currentTrack.uri, 0);
		    				}
		    			}
		    		}
		    		
			        if (getSeekBar() != null && isCurrentTrackPlaying()) {
			        	seekBar.setProgress(0);
			        	setCurrentTime("0:00");
			        }
	    		}
		    	return true;
	    	default:
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast25727_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra(ARG_TRACK_INDEX, -1);
			if (index != -1) loadTrack(index);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back, and onStart then reloads the track.
		outState.putInt(STATE_TRACK_INDEX, trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			// Get the current playlist selection
			playlist = Podcast25727_PlaylistManager.getPlaylist();

	    	playlist = Podcast25727_PlaylistManager.getPlaylist();
	    }
		
		// Load the correct track if it has changed
		if (playlist != null) {
			// A track already chosen, restored or loaded earlier takes priority over the index in
			// the launching intent.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra(ARG_TRACK_INDEX, -1);
					if (index != -1) loadTrack(index);
				}
			}
		}
		
		// Reading the mode on every start lets a change made in the preferences screen apply when
		// the user returns here.
		playerType = PodcastPreferences.getDefaultPlayMode(
				Podcast25727_Episode.this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null,
					getApplicationContext(), AudioService.class);
	    	// The player type lets the service know that playlist playback from this screen is
	    	// binding.
	    	intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE_PLAYLIST);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        
        // Binding to the cache service triggers cacheServiceConnection, which switches to
        // CACHE_FILE and restores status and progress.
        if (!cacheBound && !cacheBindRequested) {
        	cacheBindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null,
        			getApplicationContext(), AudioCacheService.class);
	        bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Listen for audio state changes
        if (audioServiceReceiver == null) {
		    // These five actions are the ones AudioServiceReceiver handles. The default category
		    // is added to the filter as well.
		    IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
		    audioIntentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
		    audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, audioIntentFilter);
		    }
        }
        
        // Listen for file download changes
        if (fileDownloaderReceiver == null) {
	        // Download progress, cancel and error events from the file downloader reach
	        // FileDownloaderReceiver through this filter.
	        IntentFilter downloaderIntentFilter = new IntentFilter(
	        		"com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
	        downloaderIntentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
	        downloaderIntentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
	        downloaderIntentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
	        downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
		    if (fileDownloaderReceiver != null) {
		    	registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
		    }
        }
	    
        // Listen for audio cache changes
        if (audioCacheServiceReceiver == null) {
		    // Cache events that this filter lets through reach AudioCacheServiceReceiver, which
		    // updates the status line and the menu items.
		    IntentFilter cacheServiceIntentFilter = new IntentFilter(
		    		"com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
		    cacheServiceIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
		    cacheServiceIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
		    cacheServiceIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
		    cacheServiceIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
		    cacheServiceIntentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
		    cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheServiceReceiver != null) {
		    	registerReceiver(audioCacheServiceReceiver, cacheServiceIntentFilter);
		    }
        }
        
        syncPlaybackUi();
	}
	
	/**
	 * Saves the cache while the service is still bound, then unbinds both services and unregisters
	 * all receivers. The flags and fields are cleared so that the next onStart starts from a clean
	 * state.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current status
		if (audioCacheService != null) {
			// The save must come before the unbinding below, which sets audioCacheService to null.
			// When the service is already unbound, a SAVE_CACHE intent naming the file is sent
			// instead.
			audioCacheService.saveCache(CACHE_FILE);
		} else {
			Intent i = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", CACHE_FILE);
			startService(i);
		}
		
	    if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Both flags are reset, so onStart binds again after the activity returns.
			serviceBindRequested = false;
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
	    
	    // Cached views are cleared so the next start looks them up again. This also stops
	    // progressUpdater, which needs seekBar to be non-null.
	    statusTextView = null;
    	seekBar = null;
	}
	
	/* Shows the goto track menu item when the service plays another track of this playlist */
    private void updateGotoMenu() {
    	if (gotoCurrentTrackItem != null) {
	    	boolean oldIsVisible = gotoCurrentTrackItem.isVisible();
	    	
	    	boolean isVisible = audioService != null && trackIndex != -1
	    			&& isPlayingThisPlaylist()
	    			&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
	    	
	    	if (oldIsVisible != isVisible) {
	    		gotoCurrentTrackItem.setVisible(isVisible);
	    		supportInvalidateOptionsMenu();
	    	}
    	}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	// These references let onPrepareOptionsMenu, updateMenuItems and updateGotoMenu toggle the
    	// items later without searching the menu again.
    	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
	    	// Bind share action bar item
	    	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
	        		// Show on the action bar
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        } else {
        	// With sharing off, the share item is removed from the menu entirely rather than
        	// hidden.
        	menu.removeItem(R.id.share);
        }
    	
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	/**
	 * Handles options menu commands.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent settingsActivity = new Intent(this, PodcastPreferences.class);
			startActivity(settingsActivity);
			return true;
		case R.id.share:
			// Show share popup
			String title = getTitle().toString();
			String uri = "";
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					uri = track.title + "";
					String author = track.artist;
					String album = track.album;
					String pubdate = track.date;
					boolean showAuthorInShareText = author != null && author.length() > 0;
					boolean showAlbumInShareText = album != null && album.length() > 0;
					boolean showPubDateInShareText = pubdate != null && pubdate.length() > 0;
					if (showAuthorInShareText || showAlbumInShareText || showPubDateInShareText) {
						uri += " (";
						if (showAuthorInShareText) {
							uri += author;
							if (showAlbumInShareText) {
								uri += ", " + album;
							}
							if (showPubDateInShareText) {
								Date date = DateParser.parse(pubdate);
								if (date != null) {
									uri += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (showAlbumInShareText) {
							uri += album;
							if (showPubDateInShareText) {
								Date date = DateParser.parse(pubdate);
								if (date != null) {
									uri += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} 
						} else if (showPubDateInShareText) {
							Date date = DateParser.parse(pubdate);
							if (date != null) {
								uri += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						uri += ")";
					}
					uri += " " + track.uri;
				}
			} else {
				// Without a playlist, only the window title is shared.
				uri = title;
			}
        	Intent i = new Intent(Intent.ACTION_SEND);
        	i.setType("text/plain");
        	// The assembled text is placed into the listening_to string and sent as plain text to
        	// any app that handles ACTION_SEND.
        	i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, uri));
        	startActivity(i);
			return true;
		case R.id.stop:
    		// Stop the current player
    		if (isPlayingThisPlaylist()) {
	    		Intent stopIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null,
	    				getApplicationContext(), AudioService.class);
				startService(stopIntent);
    		}
			return true;
		case R.id.download:
			// Download the selected item
			if (audioCacheService != null) {
    			audioCacheService.downloadFile(getCurrentUri(), false, false);
    		} else {
    			Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
    					getApplicationContext(), AudioCacheService.class);
    			downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
    	    	downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
    	    	startService(downloadIntent);
    		}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
    			audioCacheService.cancelDownload(getCurrentUri());
    		}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
		        // Jumps to the playlist's own current index. -1 means no track is current and
		        // shows a toast instead.
		        int playingTrackIndex = playlist.getCurrentIndex();
		        if (playingTrackIndex != -1) {
			        loadTrack(playingTrackIndex);
		        } else {
		        	// Display message
		        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        }
			} else {
				// Display error
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.rewind:
			if (isPlayingThisPlaylist()) {
	    		audioService.seekTo(0);
	    		
	    		// Reset the saved progress of the current track
	    		if (audioCacheService != null) {
	    			if (playlist != null) {
	    				AudioItem currentTrack = playlist.getCurrentItem();
	    				if (currentTrack != null) {
	    					audioCacheService.setProgress(currentTrack.uri, 0);
	    				}
	    			}
	    		}
	    		
		        if (getSeekBar() != null && isCurrentTrackPlaying()) {
		        	seekBar.setProgress(0);
		        	setCurrentTime("0:00");
		        }
    		}
	    	return true;
		case R.id.delete:
			if (audioCacheService != null) {
    			audioCacheService.deleteFile(getCurrentUri());
    		} else {
    			Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null,
    					getApplicationContext(), AudioCacheService.class);
    			deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
    			startService(deleteIntent);
    		}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Keeps the download, cancel and delete items in step with the cache state, and invalidates
	 * the menu once, only if a visibility changed. Unlike onPrepareOptionsMenu, it ignores
	 * downloadEnabled, and Cancel shows only for DOWNLOADING, not QUEUED.
	 */
	private void updateMenuItems() {
		boolean showMenuOptions = audioCacheService != null && playlist != null;
		boolean redrawActionBar = false;
		if (showMenuOptions) {
        	String uri = getCurrentUri();
        	AudioItem currentItem = playlist.getItem(trackIndex);

        	boolean canDownload = (currentItem != null && currentItem.isRemote()
	        		&& !audioCacheService.isDownloaded(uri));
        	
        	// Download
        	if (downloadItem != null) {
	        	boolean oldIsVisible = downloadItem.isVisible();
	        	
	        	boolean isVisible = canDownload && canDownload(uri);
	        	
	        	if (oldIsVisible != isVisible) {
	        		downloadItem.setVisible(isVisible);
	        		redrawActionBar = true;
	        	}
        	}
        	
        	// Cancel
        	if (cancelDownloadItem != null) {
        		boolean oldIsVisible = cancelDownloadItem.isVisible();
        		
        		boolean isVisible = canDownload
        				&& audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
        		
        		if (oldIsVisible != isVisible) {
        			cancelDownloadItem.setVisible(isVisible);
        			redrawActionBar = true;
        		}
        	}
        	
        	// Delete
        	if (deleteItem != null) {
        		boolean oldIsVisible = deleteItem.isVisible();
        		
        		// Delete follows the download state alone, matching the rule in
        		// onPrepareOptionsMenu.
        		boolean isVisible = audioCacheService.isDownloaded(getCurrentUri());
        		
        		if (oldIsVisible != isVisible) {
        			deleteItem.setVisible(isVisible);
        			redrawActionBar = true;
        		}
        	}
        	
		} else {
			// Without a cache service or playlist, all three items are hidden. A redraw is
			// requested only for items that were visible.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				redrawActionBar = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				redrawActionBar = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				redrawActionBar = true;
			}
		}
		if (redrawActionBar) {
        	supportInvalidateOptionsMenu();
		}
	}
	
    @Override
    protected void setContentView() {
    	// Supplies the episode layout to the base activity. All the findViewById lookups in this
    	// class expect ids from that layout.
    	setContentView(R.layout.audio_episode_main);
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int swatchBodyTextColor) {
		// -1 means no background colour was found, so the controls and header keep their
		// backgrounds, but the text colour is still applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchBodyTextColor);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the blink task before teardown, so it no longer toggles the time view of a
		// destroyed activity.
		blinkTimer.stop();
		super.onDestroy();
	}
	
}
