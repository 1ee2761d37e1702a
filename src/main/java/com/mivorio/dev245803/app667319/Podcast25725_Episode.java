/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, rewind,
 * stop, download, cancel and delete it. In onStart the activity binds to an audio playback service
 * and an audio cache service and registers three broadcast receivers; onStop saves the cache file,
 * unbinds and unregisters them all. Until a binding arrives, most actions fall back to starting
 * the service with an action intent. loadTrack sets currentTrackIndex and fills the header,
 * progress and status from the item, the cache and the player state. Most other methods compare
 * this playlist and currentTrackIndex with the service's own to decide whether the shown episode
 * is the one loaded in the player. Player, cache and downloader broadcasts, mostly filtered by the
 * shown episode's URI, drive the seek bar, buttons, status text and menu visibility.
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

public class Podcast25725_Episode extends MivorioActivity {

	/**
	 * Stays -1 until onCreate looks up the activity id once; onCreate skips the lookup when it is
	 * already set.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before any track is loaded. Only
	 * loadTrack assigns it, and only after the item at that index exists. It is saved under
	 * "Track" and compared with the service's and the playlist's current index to tell whether
	 * this episode is the one playing.
	 */
	private int currentTrackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static, so one value holds for every instance; while false the download, cancel and delete
	 * menu items stay hidden and the context menu offers no download entries.
	 */
	private static boolean downloadEnabled = false; 
  
	/**
	 * Live service references taken from the binder in the connection callbacks; null while
	 * unbound and reset to null in onStop, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Shared playlist from Podcast25725_PlaylistManager, or the service's own list object once it
	 * is recognised as the same list; while null, loadTrack does nothing and the screen shows no
	 * episode.
	 */
	private Playlist playlist;
	/**
	 * Replaced in onStart by the preferred play mode; the play button and context item 15 pass it
	 * to playEpisode, while context item 14 always streams.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * audioBound turns true only when onServiceConnected receives a live service.
     * audioBindRequested stops onStart from issuing a second bindService while one is pending.
     * onStop clears both after unbinding.
     */
    private boolean audioBound;
	private boolean audioBindRequested;
	
	/**
	 * Same bound and requested pair as above, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * View references are looked up lazily on first use; onStop clears seekBar and statusText so
	 * they are looked up again after the activity restarts.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Visibility the blinker applies on its next run; it flips after each run, so the time text
	 * alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;

	// Toggles the current time text on and off while playback is not running
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}    			
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Tint for the play and pause icons and the control texts; applyToolbarColor replaces it with
	 * either the toolbar color or the theme's toolbar text color.
	 */
	private int iconColor = -536870913;
	private int swatchColor;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu has been created, so every
	 * visibility update checks them for null.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * activity; the DELETED handler uses it for a delayed status refresh.
	 */
	private final Handler handler = new Handler();
    
	private static NavigationHelper parentChecker = new NavigationHelper();
    
    @Override
	protected boolean isParentReachable() {
		// Delegates with the fixed key "material"; the helper is shared across instances because
		// it is static.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than being listed
        // in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled(){
    	return true;
    }
    
    @Override
    protected boolean isDetailActivity(){
    	return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
 
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
    
    @Override
	protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
    	// A swatch of -1 means none was found: the controls and header keep their background and
    	// only the toolbar color is applied.
    	if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
            	controlsLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
            	headerLayout.setBackgroundColor(swatchColor);
            }
        }
    	applyToolbarColor(toolbarColor);
    }
    
	private void applyToolbarColor(int color) {
    	// -1 asks for the theme's toolbar text color; if the toolbar_theme attribute resolves to
    	// 0, iconColor keeps its previous value. SRC_IN then keeps each icon's shape and replaces
    	// its pixels with iconColor.
    	if (color == -1) {
    		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
            	iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, styleId));
            }
        }
    	else {
    		iconColor = color;
    	}    	
    	ImageView play = (ImageView) findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pause = (ImageView) findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView time_current = (TextView) findViewById(R.id.time_current);
    	if (time_current != null) {
    		time_current.setTextColor(iconColor);
    	}
    	
    	TextView status_text = (TextView) findViewById(R.id.status_text);
    	if (status_text != null) {
    		status_text.setTextColor(iconColor);
    	}
    	
    	TextView time_total = (TextView) findViewById(R.id.time_total);
    	if (time_total != null) {
    		time_total.setTextColor(iconColor);
    	}
    	
    	TextView track_text = (TextView) findViewById(R.id.track_text);
    	if (track_text != null) {
    		track_text.setTextColor(iconColor);
    	}
    	
    	TextView date_text = (TextView) findViewById(R.id.date_text);
    	if (date_text != null) {
    		date_text.setTextColor(iconColor);
    	}
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Everything below runs before onStart, where the playlist is fetched and the bindings are
        // made.
        setToolbarTitle(R.string.Podcast25725_activity_title);
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	// Long-pressing the play button, the pause button or the buttons row opens the context
        	// menu built in onCreateContextMenu.
        	playButton.setOnClickListener(new PlayClickListener());
        	registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(new PauseClickListener());
        	registerForContextMenu(pauseButton);
        }
        
        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null) registerForContextMenu(buttonsLayout);
        
        if (podcastId == -1) {
			podcastId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25725");
		}
        
        if (savedInstanceState != null) {
        	// Restores the index written by onSaveInstanceState; onStart then reloads that track
        	// once it has fetched the playlist.
        	currentTrackIndex = savedInstanceState.getInt("Track");
        	
        	if (playlist != null) {
        		if (currentTrackIndex != -1) loadTrack(currentTrackIndex);
        	}
        }
        
        if (playlist != null) {
        	
        	if (currentTrackIndex == -1) {
        	
	        	Intent i = getIntent();
				if (i != null) {
					int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast25725_PlaylistManager.getPlaylist();
					loadTrack(trackIndex);
				}
        	}
        }
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Sends the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Applies the theme colors right away, before any palette swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
        
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replaces the stored intent so a later getIntent in onStart reads the new
			// TRACK_INDEX. The old playlist is kept when the manager returns null. An index of -1
			// leaves the current track on screen.
			setIntent(intent);
			Playlist newPlaylist = Podcast25725_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These references let updateDownloadMenuItems and updateGotoItemVisibility change
		// visibility later, outside the menu callbacks.
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The goto item shows only when the service holds this playlist, that list has a current
		// index, and the index differs from the one on screen. For example, the list playing index
		// 3 while index 5 is shown makes it visible; showing 3 hides it.
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(isCurrentList && currentIndex != -1 && currentIndex != currentTrackIndex);
			}
			else {
				gotoTrackMenuItem.setVisible(false);
			}
		}
		
		// Download needs a remote item that is not downloaded and whose status is not queued,
		// downloading, downloaded or playing. Cancel needs the same remote, not-downloaded item
		// with a queued or downloading status. Delete needs a downloaded file. Without the cache
		// service, playlist or downloadEnabled, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(isDownloadable && isDownloadable(currentFile));
			}
			if (cancelDownloadMenuItem != null) {				
				cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
			}
		}
		else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.share:
			// Builds "title (artist, album, date)" and leaves out missing parts, then appends the
			// episode URI. For example, an empty artist with album "Show" and no date gives "Ep
			// (Show)". A date that DateParser cannot parse is left out. With a playlist but no
			// item at the index, shareText stays empty; without a playlist, the activity title is
			// shared.
			String shareText = "";
        	String msgText = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					String title = currentItem.title;
					String artist = currentItem.artist;		
					String album = currentItem.album;
					String pubDate = currentItem.date;
					
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;
					
					if (hasArtist || hasAlbum || hasDate) {
						msgText = title + " (";
						
				        if (hasArtist) {
				        	msgText += artist;
				        	if (hasAlbum) {
				        		msgText += ", " + album;
				        	}
				        	if (hasDate) {
				        		Date date = DateParser.parse(pubDate);
				        		if (date != null) {
				        			msgText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
				        	}
				        }
				        else if (hasAlbum) {
				        	msgText += album;
				        	if (hasDate) {
				        		Date date = DateParser.parse(pubDate);
				        		if (date != null) {
				        			msgText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
				        	}
				        }
				        else if (hasDate) {
			        		Date date = DateParser.parse(pubDate);
			        		if (date != null) {
			        			msgText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        		}
				        }
				        
				        msgText += ")";
				        title = msgText;
				        
					}
										
			        shareText = title + " " + currentItem.uri;
				}
			}
			else {
				shareText = msgText;
			}
                
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The listening_to string wraps the text built above before it goes to the chooser as
			// plain text.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			
			startActivity(sharingIntent);
			
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// The playlist's current index is the playing item once onServiceConnected has
				// adopted the service's list object; -1 means nothing is current.
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			
			break;
		case R.id.rewind:
			// Only when the service holds this playlist. The cached progress reset targets the
			// playlist's current (playing) item, while the seek bar resets only if that item is
			// the one on screen.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
			
		case R.id.stop:
			if (isPlaylistPlaying()) {
				// Stop goes to the service as a STOP action intent rather than through the bound
				// reference.
				Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;
			
		case R.id.download:
			if (audioCacheService != null) {
				// With no binding the request travels as a DOWNLOAD intent with AUTOPLAY false, so
				// the DOWNLOADED broadcast only updates the status and does not start playback.
				audioCacheService.downloadFile(getCurrentFile(), false, false);
			}
			else {
				Intent download = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
				download.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
		        
				startService(download);
			}
			break;
			
		case R.id.cancel_download:
			if (audioCacheService != null) {
				// Cancel has no intent fallback, so it does nothing while the cache service is
				// unbound.
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
			
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			}
			else {
				Intent delete = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
				startService(delete);
			}
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    
    	if (playlist == null) {
    		// Fetches the playlist only when none is held. It then reloads the saved index, which
    		// repopulates the views after a restart, or falls back to the TRACK_INDEX extra of the
    		// launch intent.
    		playlist = Podcast25725_PlaylistManager.getPlaylist();
    	}
    	if (playlist != null) {
    		if (currentTrackIndex != -1) {
        		loadTrack(currentTrackIndex);
        	}
    		else {
    			Intent i = getIntent();
    			if (i != null) {
    				int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
    				if (trackIndex != -1) loadTrack(trackIndex);
    			}
    		}
    	}
    	
    	playerMode = PodcastPreferences.getDefaultPlayMode(Podcast25725_Episode.this);
 			
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this class assigns to audioService.playerType and
			// checks in broadcasts and onServiceConnected.
			serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
      
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);      
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}        
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so each start and stop pair registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");              
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
   
			audioServiceReceiver = new AudioServiceReceiver();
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

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);       
			}
		}
		
		// Does nothing until audioService is set; onServiceConnected calls it again once the
		// binding is live.
		updateSeekBar();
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
	protected void onStop() {
		super.onStop();
			    
		if (audioCacheService != null) {
    		// The cache is saved under the fixed file name before unbinding, through the bound
    		// service or a SAVE_CACHE intent when the binding never came up.
    		audioCacheService.saveCache("Podcast25725_cache.dat"); 		
    	}
    	else {
    		Intent i = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
        	i.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25725_cache.dat");
        	startService(i);			    	
    	}
    	
		if (audioBound) {
			// Clearing both flags lets the next onStart bind again; the references are nulled so
			// that callbacks running after this point treat both services as absent.
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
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
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
    	}
		
		// Dropping these views makes progressUpdater stop rescheduling itself, because it checks
		// seekBar for null, and makes later calls look the views up again.
		statusText = null;
		seekBar = null;
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Read back in onCreate from the bundle under the same "Track" key.
    	savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();      
	}
	
    @Override
    protected void onDestroy() {
    	// Stops the repeating toggle of the current time text before the activity is torn down.
    	stopBlinking();
    	super.onDestroy();   
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName name, IBinder binder) {
    		// The binder must be this app's ServiceBinder; if its reference yields null, the
    		// activity stays unbound.
    		ServiceBinder serviceBinder = (ServiceBinder) binder;
    		audioService = (AudioService) serviceBinder.serviceReference.get();    
    		if (audioService != null) {
    			audioBound = true;
    			updateSeekBar();
    			if (playlist != null) {
    				Playlist servicePlaylist = audioService.getPlaylist();
    				// Reconciles the two playlists. An empty service list receives this one. An
    				// equal list makes this screen adopt the service's object so both share
    				// current index and state. A different list replaces the service's list only
    				// when nothing is preparing, playing or paused; otherwise the service keeps
    				// playing its own list.
    				if (servicePlaylist == null || servicePlaylist.size() == 0) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
    				}
    				else if (playlist.isSamePlaylist(servicePlaylist)) {
    					playlist = servicePlaylist;
					}
    				else if (servicePlaylist.state != PlaybackState.Preparing && 
							servicePlaylist.state != PlaybackState.Playing &&
							servicePlaylist.state != PlaybackState.Paused) {    					
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 2;
    				}

    				supportInvalidateOptionsMenu();    				
    				// When the paused item in the service is the one shown, the time text is left
    				// steady instead of blinking.
    				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == PlaybackState.Paused) {
    					AudioItem currentItem = playlist.getCurrentItem();
    					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
    						stopBlinking();
    					}
					}		
    			}
    			else {
    				// Without its own playlist, the screen adopts the service's list only for
    				// player type 2 and when this class's name equals the owner name or contains
    				// the stored fragment; it then shows the service's current item.
    				Playlist currentPlaylist = audioService.getPlaylist();
        			if (currentPlaylist != null && currentPlaylist.size() > 0) {
        				if (audioService.getPlayerType() == 2) {
        					String className = Podcast25725_Episode.this.getClass().getName();
		    				if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.classNameFragment)) {
		    					playlist = currentPlaylist;
		    					loadTrack(playlist.getCurrentIndex());
		    				}
        				}
    				}
        		}
    		}
    	}

    	public void onServiceDisconnected(ComponentName name) {
    		// Only the bound flag and reference are cleared here; audioBindRequested stays as it
    		// was.
    		audioBound = false;
    		audioService = null;
    	}
    };
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    	super.onCreateContextMenu(menu, v, menuInfo);
      
    	if (menu != null) {
    		// Items are added only when both the cache service and the playlist exist; otherwise
    		// the menu shows only its header. Ids 11 to 19 match the cases in
    		// onContextItemSelected.
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
        
    		if (audioCacheService != null && playlist != null) {
    			AudioItem currentItem = playlist.getItem(currentTrackIndex);
    			// First branch: the item plays without downloading, because it is missing, not
    			// remote, or already downloaded. Play, pause and stop depend on whether this exact
    			// track is loaded in the service and whether it is playing or paused.
    			if (currentItem == null || !currentItem.isRemote() || audioCacheService.isDownloaded(this.getCurrentFile())) {
    				if (audioService != null) {
    					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
    						addMenuItem(menu, 15, R.string.audio_context_menu_play);
    					}
    					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
    						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    					}
    			    	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) { 
    			    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    			    	}
    				}
    				else {
    					if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
    						addMenuItem(menu, 15, R.string.audio_context_menu_play);
    					}
    				}
    			}
    			else {
    				// Second branch: a remote item that is not downloaded, where download options
    				// and cancel depend on the cache status.
    				if (downloadEnabled && isDownloadable(getCurrentFile())) {
	    				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);        
	    				addMenuItem(menu, 12, R.string.audio_context_menu_download);       		
	    			}
	    			if (isQueuedOrDownloading(getCurrentFile())) {
	    				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    			}
	    			
	    			String currentFile = getCurrentFile();
	    			
	    			// Streaming is offered unless the status is streaming, downloading,
	    			// downloaded, playing or paused. This list differs from isDownloadable, which
	    			// also excludes QUEUED but allows STREAMING and PAUSED.
	    			boolean isDownloadable = false;	    			
	    			if (audioCacheService != null) {
	    				CacheStatus status = audioCacheService.getStatus(currentFile);
	    				isDownloadable = status != CacheStatus.STREAMING &&
	    				status != CacheStatus.DOWNLOADING &&
	    				status != CacheStatus.DOWNLOADED && 
	    				status != CacheStatus.PLAYING && 
	    				status != CacheStatus.PAUSED;
	    			}
	    			if (isDownloadable) {
	    				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	    			}
	    			
	    			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    			}
			    	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) { 
			    		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			    	}
    			}
    			// Rewind appears only after some progress, and delete appears only for a
    			// downloaded file, in either branch.
    			if (seekBar != null && seekBar.getProgress() > 0) {
    				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    			}
    			if (audioCacheService.isDownloaded(getCurrentFile())) {
    				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    			}
    		}
    	}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
        
    	switch (item.getItemId()) {
    	
    	case 11: // download and play
    		if (audioCacheService != null) {
    			// Autoplay true makes the DOWNLOADED or ALREADY_IN_CACHE broadcast start playback
    			// of the current track once the file is cached.
    			audioCacheService.downloadFile(getCurrentFile(), false, true);
    		}
    		else {
    			Intent download = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			download.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
    			download.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
        
    			startService(download);
    		}
    		break;

    	case 12: // download
    		if (audioCacheService != null) {
    			audioCacheService.downloadFile(getCurrentFile(), false, false);
    		}
    		else {
    			Intent download = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			download.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
    			download.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
        
    			startService(download);
    		}
    		break;
    	
    	case 13: // cancel download
    		if (audioCacheService != null) {
    			audioCacheService.cancelDownload(getCurrentFile());
    		}
    		break;
    		
    	case 15: // play
    		// Play uses the preferred mode, while item 14 below forces streaming even when the
    		// preference is to download first.
    		playEpisode(playerMode);
    		break;

    	case 16: // pause
    		if (isCurrentTrackPlaying()) {
    			pausePlayback();
    		}
    		break;

    	case 17: // stop
    		if (isPlaylistPlaying()) {
	    		Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(i);
    		}
    		break;

    	case 14: // stream
    		playEpisode(PlayerType.STREAM);
    		break;        

    	case 18: // rewind
    		if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                	AudioItem currentItem = playlist.getCurrentItem();
                	if (currentItem != null) {
                		audioCacheService.setProgress(currentItem.uri, 0);
                	}
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
    		}
    		break;
    	
    	case 19: // delete
    		if (audioCacheService != null) {
    			audioCacheService.deleteFile(getCurrentFile());
    		}
    		else {
    			Intent delete = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    			delete.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFile());
    			startService(delete);
    		}
    		break;
        	
    	default:
    		handled = super.onContextItemSelected(item);
    	}

    	return handled;
    }
 	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playEpisode(playerMode);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
	    // Returns the cache's status for the file, or the fallback when the cache is unbound or
	    // reports NONE. For example, the Playing state with a cache status of DOWNLOADED shows
	    // DOWNLOADED, while NONE shows PLAYING.
	    CacheStatus status = CacheStatus.NONE;
	    if (audioCacheService != null) {
	        status = audioCacheService.getStatus(file);
	    }
	    if (status == CacheStatus.NONE) {
	        status = fallback;
	    }
	    return status;
	}
	
	private void resetProgress() {
        // Zeroes both the bar and the time text; the total time and the bar maximum are left as
        // they were.
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
	
    private void updateSeekBar() {
    	// Looks the bar up on every call. While the service has prepared this exact track, the bar
    	// mirrors the service's duration and position; otherwise it shows the cached progress for
    	// the item, or zero.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);    
    	if (seekBar != null && audioService != null) {   
    		boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean isCurrentTrack = isCurrentList && audioService.currentTrackIndex == currentTrackIndex;
    		if (audioService.isPrepared() && isCurrentTrack) {
    			
    			seekBar.setMax(audioService.getDuration());
    			int currentPosition = audioService.getPosition();
    			if (currentPosition > 0) {	
    				seekBar.setProgress(currentPosition);
    				setCurrentTime(TimeFormatter.formatTime(currentPosition));
    			}
    			else {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    			int duration = audioService.getDuration();
    			if (duration > 0) {
    				setTotalTime(TimeFormatter.formatTime(duration));
    			}
    			else {
    				setTotalTime("0:00");
    			}
              
    			if (audioService.isPlaying()) {
    				// Starts the once-per-second refresh chain; progressUpdater reposts itself
    				// only while the service reports playing.
    				seekBar.postDelayed(progressUpdater, 1000);
    			}
    		}
    		else {
    			AudioItem audioItem = null;
    			if (playlist != null) {
    				audioItem = playlist.getItem(currentTrackIndex);
    			}
    			if (audioCacheService != null && audioItem != null) {
    				int seekPosition = audioCacheService.getProgress(audioItem.uri);
    				if (seekPosition > 0) {	
    					seekBar.setProgress(seekPosition);
    					setCurrentTime(TimeFormatter.formatTime(seekPosition));
    				}
    				else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    			}
    			else {
    				// Without a cache binding or an item, only the bar resets and the time text
    				// keeps its last value.
    				seekBar.setProgress(0);
    			}
    		}

    		// A new listener is installed on every call. User drags seek the service only when
    		// this track is loaded. The position is always stored as cached progress, so
    		// playEpisode later resumes there through SEEK_TO.
    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				if (fromUser && audioService != null) {
    					boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    		    		boolean isCurrentTrack = isCurrentList && audioService.currentTrackIndex == currentTrackIndex;
    		    		if (isCurrentTrack) {
    		    			audioService.seekTo(progress);
    		    		}
                    
    		    		setCurrentTime(TimeFormatter.formatTime(progress));
    		    		
    		    		if (audioCacheService != null) {
    		    			audioCacheService.setProgress(getCurrentFile(), progress);
    		    		}
    		    	}
    		    }        
    		    public void onStartTrackingTouch(SeekBar seekBar) { }
    		    public void onStopTrackingTouch(SeekBar seekBar) { }
    		});

    		// The pause button shows only when the service is playing this exact track.
    		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);

    	}
    }
    
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName name, IBinder binder) {
    		ServiceBinder serviceBinder = (ServiceBinder) binder;
    		// Marks the cache as bound even if the reference is null; the status, progress and
    		// menu work below runs only with a live service.
    		audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();    
    		cacheBound = true;
    		if (audioCacheService != null) {
    			// Points the service at this podcast's cache file, the same name that onStop saves
    			// to.
    			audioCacheService.switchCacheFile("Podcast25725_cache.dat");
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(currentTrackIndex);
    				if (audioItem != null) {
    					updateCacheStatus(audioItem.uri);
    					if (audioService != null) {
    						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
    						// Cached progress is restored only when the player is not on this
    						// track; for the loaded track, updateSeekBar shows the live position
    						// instead.
    						if (!isCurrentTrack) {    							
    							restoreCachedProgress(audioItem.uri);
    						}
    					}
    					else {
    						restoreCachedProgress(audioItem.uri);
    					}
    				}
    				updateDownloadMenuItems();
    			}
    		}
    	}

    	public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
    		audioCacheService = null; 
    	}
    };
    
	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}	
	
	private void setTotalTime(String timeText) {
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
	
	private void restoreCachedProgress(String item) {
		// A stored position of 0 or less leaves the bar unchanged rather than resetting it.
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(item);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}
	
	private void setStatusMessage(String statusMessage) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue. It updates only when the service holds this
        // playlist at the shown index, and stops rescheduling once the service is not playing or
        // after onStop clears seekBar or the service.
        public void run() {
        	if (seekBar != null && audioService != null) {
            	if (audioService.isPlaying() || audioService.isPaused()) {
            		boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            		boolean isCurrentTrack = isCurrentList && audioService.currentTrackIndex == currentTrackIndex;
            		if (isCurrentTrack) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatTime(currentPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }            			
            		}
            		if (audioService.isPlaying()) {
            			seekBar.postDelayed(progressUpdater, 1000);
            		}
            	}
            }
        }    
    };
    
    private void startBlinking() {	
    	// Starts only when the time text has already been looked up; the text is forced visible so
    	// each blink cycle starts from a shown state.
    	if (blinker != null) {
    		if (currentTimeText != null) {
    			blinker.start();
    			currentTimeText.setVisibility(View.VISIBLE);
    		}
    	}
    }

    private void stopBlinking() {
    	// Leaves the time text visible whatever phase the toggle was in when it stopped.
    	if (blinker != null) {
    		blinker.stop();
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    private void updatePlayPauseButtons(boolean playing) {
    	if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
    	// The whole buttons row also acts as a toggle, pausing while playing and playing
    	// otherwise.
    	if (buttonsLayout != null) {
    		buttonsLayout.setOnClickListener(playing ? new PauseClickListener() : new PlayClickListener());
    	}    	
    	if (playButton != null) {
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
    
    private void updateDownloadProgress(int progress, int total) {
    	if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	if (downloadProgress != null) {
    		downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            // The bar hides once progress reaches the total. For example, 50 of 100 stays visible
            // and 100 of 100 is hidden.
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
    	}
    }
    
    private void hideDownloadProgress() {
    	if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }
    
    private void updateDownloadMenuItems() {
    	// Uses the same rules as onPrepareOptionsMenu, except that cancel needs a DOWNLOADING
    	// status and QUEUED is not enough. The menu is invalidated only when some visibility
    	// actually changed.
    	boolean invalidate = false;
    	
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
			if (downloadMenuItem != null) {
				boolean visibleValue = isDownloadable && isDownloadable(currentFile);
				if (downloadMenuItem.isVisible() != visibleValue) {
					downloadMenuItem.setVisible(visibleValue);
					invalidate = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean visibleValue = isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
				if (cancelDownloadMenuItem.isVisible() != visibleValue) {
					cancelDownloadMenuItem.setVisible(visibleValue);
					invalidate = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean visibleValue = audioCacheService.isDownloaded(getCurrentFile());
				if (deleteMenuItem.isVisible() != visibleValue) {
					deleteMenuItem.setVisible(visibleValue);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				invalidate = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
    }
    
    private void updateCacheStatus(String item) {
    	if (audioCacheService != null) {
    		CacheStatus status = audioCacheService.getStatus(item);
    		updateStatusText(status);
    	}
    }
    
    private void updateStatusText(CacheStatus status) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {			
    		String statusMessage;
    		// STOPPED and READY clear the status line; every other status shows its display text.
    		if (status == CacheStatus.STOPPED ||
    			status == CacheStatus.READY) {
    			statusMessage = "";
    		}
    		else {
    			statusMessage = status.getDisplayText(this);
    		}
    		
    		statusText.setText(statusMessage);    		
    	}  	
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			// A state change applies only for player type 2 when the shown index is the playlist's
			// current index and the broadcast item matches that current item. Any other state
			// change, including one for another track, shows this screen as idle with a play
			// button, zero progress and a blinking time.
			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
      
				String stateString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && 
						currentItem != null && playlist.getCurrentIndex() == currentTrackIndex &&
						currentItem != null && currentItem.isSameItem(playlist.getCurrentItem())) {
					// valueOf throws if the STATE extra is missing or is not a PlaybackState
					// constant name.
					applyPlaybackState(PlaybackState.valueOf(stateString));
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates for the shown file move the bar and are also written to the
            	// cache, so the position survives the screen being closed.
            	String item = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
            	if (isCurrentFile(item)) {
            		int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);            	
	            	if (getSeekBar() != null) {
	            		seekBar.setProgress(position);
	            		setCurrentTime(TimeFormatter.formatTime(position));
	            	}
	            	if (audioCacheService != null) {
	            		audioCacheService.setProgress(item, position);
	            	}
            	}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
				// A TRACK_CHANGED broadcast for a different index switches the screen to that
				// episode; a missing extra arrives as -1.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
				if (trackIndex != currentTrackIndex) {
					loadTrack(trackIndex);
				}
			}
       		else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
       			if (audioService != null) {
       				updateStatusText(CacheStatus.ERROR);
       			}
       		}
		}
	}

	private void applyPlaybackState(PlaybackState state) {
		// Playing, Stopped and Preparing start the time blink, and Paused stops it. The buffering
		// message is shown only for a remote item that is not yet downloaded.
		updatePlayPauseButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			stopBlinking();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			startBlinking();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null && currentItem.isRemote() && !(audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}					
			} 
		}
	}
	
	private void updateGotoItemVisibility() {
		if (gotoTrackMenuItem != null) {
			boolean visible = gotoTrackMenuItem.isVisible();
			// Visible when a track is shown, the service holds this playlist, and the playlist's
			// current index differs from the shown one. For example, playing index 2 while index 4
			// is shown makes it visible.
			boolean visibleValue = audioService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
			if (visible != visibleValue) {
	        	gotoTrackMenuItem.setVisible(visibleValue);
	        	supportInvalidateOptionsMenu();
			}
		} 
	}
	
	private String getCurrentFile() {
		// Returns "" without a playlist or a loaded item. isCurrentFile rejects empty names, so
		// broadcasts then never match.
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	private boolean isCurrentTrackPlaying() {
		// True only when the service holds this playlist and its loaded index is the one on
		// screen; isPlaylistPlaying below checks only the playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
	}
	
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	
	private boolean isQueuedOrDownloading(String file) {
		// False while the cache service is unbound, whatever the file's real state.
		boolean isRunning = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(file);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				isRunning = true;
			}
		}
		return isRunning;
	}
	
	private boolean isDownloadable(String file) {
		// False while unbound. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING counts, so NONE, ERROR or CANCELLED allow a new download.
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(file);
			downloadable = status != CacheStatus.QUEUED &&
			status != CacheStatus.DOWNLOADING &&
			status != CacheStatus.DOWNLOADED && 
			status != CacheStatus.PLAYING;
		}
		return downloadable;
	}
		
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Every branch except LOADED ignores broadcasts whose FROM_URI or FILE is empty or
    		// differs from the shown episode's URI, so events for other episodes leave this screen
    		// unchanged.
    		String action = intent.getAction();
    		if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
    			if (filename != null && filename.equals("Podcast25725_cache.dat")) {
    				updateDownloadMenuItems();
    			}
    		}           
    		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
    			if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
    				updateDownloadMenuItems();
    			}
    		}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
    			if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
    				hideDownloadProgress();
    				updateDownloadMenuItems();
        			// With autoplay, the cache entry is marked PLAYING together with the current
        			// position before a PLAY intent for the shown index starts the player; without
        			// it, the entry is marked DOWNLOADED.
        			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);            			
        			if (autoPlay) {
        				Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        				updateStatusText(CacheStatus.PLAYING);
        				setCacheProgressStatus(fromFile, CacheStatus.PLAYING);
        				i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
        				i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                
        				startAudioService(i);
        			}
        			else {
        				updateStatusText(CacheStatus.DOWNLOADED);
        				setCacheProgressStatus(fromFile, CacheStatus.DOWNLOADED);
        			}
    			}
			}
    		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
    			if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
    				setStatusMessage(context.getString(R.string.status_deleted));
    				if (handler != null) {
        				// After 4.5 seconds the "deleted" message is replaced by the player state,
        				// or by the cache status when the player is idle or unbound, and the menu
        				// items are refreshed.
        				handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);            
									}
									else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);            
									}
									else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								}
								else if (audioCacheService != null) {
									updateStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}            					
        				}, 4500);
    				}
    				Toast.makeText(Podcast25725_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		}
    		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
    			if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
    				updateStatusText(CacheStatus.CANCELLED);
    				updateDownloadMenuItems();
    			}
    		}
    		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
    			if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
    				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
    				if (errorMessage != null && errorMessage.length() > 0) {
    					setStatusMessage(context.getString(R.string.error_message, errorMessage));
    				}
    				else {
    					updateStatusText(CacheStatus.ERROR);
    				}
    				updateDownloadMenuItems();    				
    			}
    		}
    		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
					if (statusString != null) {
						// valueOf throws if the STATUS extra is not a CacheStatus constant name.
						CacheStatus status = CacheStatus.valueOf(statusString);
						updateStatusText(status);
						updateDownloadMenuItems();
					}
				}
    		}
    	}
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {    
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();         
			// With a known total, the status shows "x of y" and the progress bar moves, using
			// values converted by TimeFormatter.toProgressValue for the int-based ProgressBar. A
			// total of 0 shows only the bytes received so far and leaves the bar untouched.
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					}
					else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}				
			else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
    }

	private void startAudioService(Intent i) {
		// Starting the service first keeps it running past an unbind. The same intent is then
		// bound if no binding exists, and onServiceConnected refreshes the bar; when already
		// bound, the bar refreshes now.
		startService(i);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	private void setCacheProgressStatus(String file, CacheStatus status) {
		if (file != null && audioCacheService != null && playlist != null) {
			// -1 stands for no position while the player is unbound, and then only the status is
			// stored.
			int position = -1;
			if (audioService != null) {
				position = audioService.getPosition();
			}
			if (position != -1) {
				audioCacheService.setProgressWithStatus(file, position, status);
			}
			else {
				audioCacheService.setStatus(file, status);
			}
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// Skips an id that is already in the menu, so each entry appears at most once.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}
	
	private void playEpisode(PlayerType mode) {
		// The bound service is handed this playlist before any PLAY intent, so TRACK_INDEX refers
		// to this list. Local files and raw resources play directly. A remote item plays when
		// downloaded or in stream mode, and is otherwise queued for download with autoplay.
		// SEEK_TO is the seek bar's progress.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			Intent i;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);				
			}
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isRawResource()) {
					i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
					i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					int progress = getCurrentProgress();
					i.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, progress);
					}
						
					updateStatusText(CacheStatus.PLAYING);
					   
					startAudioService(i);
				}
				else if (!audioItem.isAsset() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);                  
							i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
							i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
							int progress = getCurrentProgress();
							i.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
							audioCacheService.setProgress(audioItem.uri, progress);
                  
							// The status reads STREAMING when the service is already streaming
							// this same file, and PLAYING otherwise.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								updateStatusText(CacheStatus.STREAMING);
							}
							else {
								updateStatusText(CacheStatus.PLAYING);
							}
                  
							startAudioService(i);
						}
						else if (mode == PlayerType.STREAM) {
							i = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);                  
							i.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", currentTrackIndex);
							i.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
							int progress = getCurrentProgress();
							i.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
							audioCacheService.setProgress(audioItem.uri, progress);
                  
							// Streaming shows PLAYING when the service is already playing this
							// file from the cache, and STREAMING otherwise.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
								updateStatusText(CacheStatus.PLAYING);
							}
							else {
								updateStatusText(CacheStatus.STREAMING);
							}
							startAudioService(i);
						}
						else if (isDownloadable(audioItem.uri)) {
							String url = audioItem.uri;
							if (url != null && url.length() > 0) {
								// A download starts only with storage available; the current bar
								// position is saved first, so playback after the autoplay download
								// resumes from it.
								if (StorageUtils.isStorageAvailable()) {
									audioCacheService.setProgress(audioItem.uri, getCurrentProgress());
									   
									boolean success = audioCacheService.downloadFile(url, false, true);
									if (!success) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
			                     } 
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
    
	private int getCurrentProgress() {
		// 0 when the seek bar is not in the layout, so playback starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			// Pauses only when the service has this exact track loaded. The cache entry is marked
			// PAUSED before the PAUSE intent is sent.
			boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
			if (isCurrentList) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				Intent i = new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}
	
    private void loadTrack(int index) {
        
        int trackIndex = index;
        // With no playlist or no item at the index, nothing on screen changes and
        // currentTrackIndex keeps its old value.
        if (playlist == null) {
        	return;
        }
        
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
			return;
		}
        currentTrackIndex = trackIndex;
        
        String trackName = audioItem.title;
        String summary = audioItem.description;
        String relativeDateString = "";
        String pubDate = audioItem.date;
        if (pubDate != null && pubDate.length() > 0) {
        	// A parseable date becomes a relative span measured from now in minute steps; an
        	// unparseable one is shown as the raw string.
        	Date date = DateParser.parse(pubDate);
        	Date now = new Date();
        	if (date != null) {
        		relativeDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();		
        	}
        	else {
        		relativeDateString = pubDate;
        	}
        }
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
			titleTextView.setText(trackName);
		}
        
        TextView trackTextView = (TextView) findViewById(R.id.track_text); 
        
        if (currentTrackIndex != -1 && playlist != null) {
        	// The index is shown 1-based against the list size; index 0 of a 12-item list is
        	// passed as 1 and 12.
        	String trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
        	
        	if (trackTextView != null) {
        		trackTextView.setText(trackText);
        		trackTextView.setVisibility(View.VISIBLE);
        	}
		}
        else {
        	if (trackTextView != null) {
        		trackTextView.setVisibility(View.GONE);
        	}
        }
        
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (relativeDateString != null && relativeDateString.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(relativeDateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
        else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
        
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
			if (summary != null) { 
				descriptionTextView.setText(summary);
			}
			else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}
        
        TextView artistHeaderTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
        	if (artistHeaderTextView != null) artistHeaderTextView.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
        else {
        	if (artistHeaderTextView != null) artistHeaderTextView.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }
        
        // Status and cached progress come from the cache first; the live player state below can
        // then override both.
        updateCacheStatus(audioItem.uri);
        restoreCachedProgress(audioItem.uri);

		int seconds = audioItem.duration;
		// The duration is in seconds and the bar maximum in milliseconds, so 90 seconds gives a
		// maximum of 90000; a duration of 0 leaves both unchanged.
		if (seconds > 0) {
			setTotalTime(TimeFormatter.formatDuration(seconds));
			if (getSeekBar() != null) {
				seekBar.setMax(seconds * 1000);
			}
		}
		updateGotoItemVisibility();
		updateDownloadMenuItems();

		// Syncs the buttons, bar, blink and status with the service's state, in the same way as
		// applyPlaybackState.
		if (audioService != null) {	
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
			}
			else if (state == PlaybackState.Paused) {
				stopBlinking();
				updateStatusText(CacheStatus.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
			}
			else if (state == PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null && currentItem.isRemote() && !(audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}					
				} 
			}
		}
        
        StringBuilder url = new StringBuilder("Podcast (");
		url.append(AnalyticsHelper.getActivityName(this, podcastId)).append(")");
	}

	private boolean isCurrentFile(String file) {
		// Empty or null names never match, so broadcasts are ignored while no episode is loaded.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
}
