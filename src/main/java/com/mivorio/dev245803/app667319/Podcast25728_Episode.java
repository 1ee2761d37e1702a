/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. onStart fetches the playlist from Podcast25728_PlaylistManager,
 * shows the chosen track, binds to AudioService and AudioCacheService and registers three
 * broadcast receivers; onStop saves the cache file and undoes all of that. Commands go out either
 * as direct calls on a bound service or as intents that start the service class. Results come back
 * as broadcasts, which the receivers filter by the shown track's URI before updating the status
 * line, seek bar, buttons and menu items. trackIndex, playlist, audioService and cacheService are
 * the shared state every handler reads, and service calls are guarded because either binding may
 * be absent.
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

public class Podcast25728_Episode extends MivorioActivity {
    /**
     * When false, onCreateContextMenu never offers download or download-and-play, and
     * onPrepareOptionsMenu hides the download, cancel and delete option items.
     */
    private static final boolean downloadsEnabled = false;
    private static final MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Swatch colour taken from the toolbar image; applied as the background of the music controls
     * and the episode header.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from AnalyticsHelper.getActivityId; showTrack passes it to
     * AnalyticsHelper.getActivityName.
     */
    int themeColor = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none yet. It is saved as "Track"
     * across recreation and compared with the service's currentTrackIndex to decide whether live
     * playback belongs to this episode.
     */
    private int trackIndex = -1;

    private boolean showShare = false;

    /**
     * Play mode used by the play button; onStart reloads it from PodcastPreferences. STREAM plays
     * a remote file straight from the network, and any other mode makes playItem download it
     * first.
     */
    private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Cached by onCreateOptionsMenu so refreshDownloadMenu and updateGotoMenu can toggle
	 * visibility later without rebuilding the menu; each stays null until the menu is created.
	 */
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

    // Download support
	private final Handler handler = new Handler();
    private TextView statusText;
    private ProgressBar downloadProgress;
	/**
	 * Colour for icons and texts drawn over the toolbar-coloured areas; keeps this default when no
	 * title colour is given and the theme attribute cannot be resolved.
	 */
	private int tintColor = 0xDFFFFFFF;

    /**
     * Set when the cache connection callback fires, even with a null service; together with
     * cacheBindRequested it keeps onStart from binding twice. onStop clears both.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    /**
     * Null whenever the cache service is unbound; every use checks it first or relies on an
     * earlier check.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    // Music player support
    private boolean audioBound, audioBindRequested;
    /**
     * Null until onServiceConnected resolves the binder's reference, and again after disconnect or
     * onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Phase of the paused-time blink; flipped on each run of blinkTask.
     */
    private boolean blinkOn;
    private ImageButton playButton, pauseButton;
    /**
     * Container of the play and pause buttons; updateControls swaps its click listener so a tap
     * anywhere in it toggles between play and pause.
     */
    private View buttonsView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
	protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColor) {
        // -1 means no swatch was extracted, so the layout backgrounds keep their defaults and only
        // the tint is refreshed.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(titleTextColor);
	}

	private void applyToolbarColor(final int titleTextColor) {
		// Without a title colour, take the text colour of the theme style named by toolbar_theme;
		// an attribute that resolves to 0 leaves tintColor at its previous value.
		if (titleTextColor == -1)
		{
			int toolbarTitleAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTitleAttr != 0)
			{
				Context toolbarTitleTheme = ThemeUtils.resolveStyle(this, toolbarTitleAttr);
				tintColor = ThemeUtils.getTextColor(toolbarTitleTheme);
			}
		}
		else
		{
			tintColor = titleTextColor;
		}

		// SRC_IN keeps each icon's shape and replaces its colour with the tint.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(tintColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25728_activity_title);

		// The buttons are looked up once and reused; each gets a click listener and a context
		// menu, so a long press opens the playback menu built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Looked up only once per instance.
		if (themeColor == -1)
			themeColor = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25728");

		// Recreation restores the shown index; while playlist is still null here, onStart later
		// shows that restored index after fetching the playlist.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Look for track to display in intent
		if (playlist != null && trackIndex == -1)
		{
			// Only reached when a playlist is already set and no track was restored; otherwise
			// onStart reads TRACK_INDEX from the intent.
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25728_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

		// Direct stream control requests to music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme-derived tint right away; onToolbarSwatchReady may later override it
		// with the swatch's title colour.
		applyToolbarColor(-1);
    }

	/**
	 * Used by the play button and, while not playing, by the buttons container; it plays with the
	 * user's default playMode.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playItem(playMode);
		}
	}

	/**
	 * Pauses only if the service is on this exact track; see pausePlayback.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so a menu never lists the same
	 * action twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }
	}

	/**
	 * Context menu ids, kept apart from the option-menu resource ids and dispatched in
	 * onContextItemSelected.
	 */
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_STREAM = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	private static final int CM_DELETE = 19;

	/**
	 * Builds the long-press menu from the shown track and both services. A local, non-remote or
	 * downloaded track gets play, pause and stop according to the service state; a remote track
	 * with no local copy gets stream, cancel, pause and stop, plus the download entries when
	 * enabled. Example: a remote file not downloaded, whose cache status is none of the active or
	 * downloaded states, with nothing playing and the seek bar at zero, yields only Stream.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Handle cases where cache service is unavailable
		if (cacheService == null || playlist == null)
		{
			// Without the cache service or a playlist the menu holds only its title.
			return;
		}

		// Offer download, unless already downloaded
		AudioItem item = playlist.getItem(trackIndex);
		// A null item also lands in this branch, so an index with no item still yields play
		// options rather than download ones.
		if (item == null || !item.isRemote() || cacheService.isDownloaded(getCurrentUri()))
		{
			if (audioService != null)
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
			{
				// Reached only when audioService is null; isCurrentTrackPlaying is then false, so
				// Play is always offered without a bound audio service.
				addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
			}
		}
		else
		{
			// If download enabled, offer download options
			if (downloadsEnabled && isDownloadable(getCurrentUri()))
			{
				addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
			}

			// If download is active, offer cancel option
			if (isDownloading(getCurrentUri()))
			{
				addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Offer stream option
			String uri = getCurrentUri();
			if (cacheService != null)
			{
				// Stream is hidden while the file is already streaming, downloading, downloaded,
				// playing or paused, because a player or a local copy already serves it.
				CacheItem.CacheStatus status = cacheService.getStatus(uri);
				if (status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED)
				{
					addMenuItem(menu, CM_STREAM, R.string.audio_context_menu_stream);
				}
			}

			// Offer pause option
			if (isCurrentTrackPlaying())
			{
				// isCurrentTrackPlaying has already proved audioService non-null.
				if (audioService.isPlaying())
				{
					addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
				}
			}

			// Offer stop option
			if (isCurrentTrackPlaying())
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
				}
			}
		}

		// Offer rewind if not already at 0
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			// Rewind appears whenever the seek bar is past zero, which includes a saved resume
			// position for a track that is not playing.
			addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
		}

		// Offer delete
		if (cacheService.isDownloaded(getCurrentUri()))
		{
			// cacheService is non-null here because the method returned early otherwise.
			addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

        // With showShare false the share entry is removed from the inflated menu; otherwise it is
        // pinned to the toolbar with a share icon.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentMenuItem != null) {
            // Goto-current is offered only when the service holds this same playlist, that
            // playlist has a current track, and it is not the one on screen. Example: current
            // index 4 with index 1 shown makes it visible; with index 4 shown it is hidden.
            if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean validIndex = currentIndex != -1;
				boolean differentTrack = currentIndex != trackIndex;
                gotoCurrentMenuItem.setVisible(samePlaylist && validIndex && differentTrack);
			} else {
                // Without a playlist or service there is no current track to jump to.
                gotoCurrentMenuItem.setVisible(false);
			}
		}

		// If download enabled, offer download options
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			// remote means the track lives on the network and has no local copy yet; only then do
			// download and cancel apply, while delete depends only on a local copy existing.
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remote = (item != null && item.isRemote() && !cacheService.isDownloaded(uri));
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(remote && isDownloadable(uri));
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(remote && isDownloading(uri));
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
		}
		else
		{
			// Downloads disabled or a service or playlist missing: all three entries are hidden.
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.download:
			{
				// A bound cache service is called directly; otherwise the request is sent as an
				// intent that starts AudioCacheService, with AUTOPLAY false so the file is only
				// stored.
				if (cacheService != null)
					cacheService.downloadFile(getCurrentUri(), false, false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				result = true;
				break;
			}
			case R.id.stop:
			{
				// Stop is sent only when the service holds this playlist, so playback started for
				// another playlist is left alone.
				if (isPlayingThisPlaylist())
					startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				result = true;
				break;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps to the playlist's current track; -1 means the playlist has none,
					// reported with a toast.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}
			case R.id.rewind:
			{
				if (isPlayingThisPlaylist())
				{
					// Rewinds the service and clears the saved resume point of the playlist's
					// current track, which may differ from the shown one; the seek bar is reset
					// only when the shown track is the one in the service.
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentTrack = playlist.getCurrentItem();
							if (currentTrack != null)
								cacheService.setProgress(currentTrack.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result = true;
				break;
			}
            case R.id.preferences:
            {
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                result = true;
                break;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri", dropping absent parts and any date
                // DateParser cannot parse. Example: title "Ep 5", artist "A", album "B" and no
                // date give "Ep 5 (A, B) " followed by the item's URI. Without a playlist the
                // activity title is shared instead.
                String link = "";
                String activityTitle = getTitle().toString();
                if (playlist != null)
                {
	                AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null)
	                {
		                link = audioItem.title;
		                String artist = audioItem.artist;
		                String album = audioItem.album;
		                String dateString = audioItem.date;
		                boolean hasArtist = artist != null && artist.length() > 0;
		                boolean hasAlbum = album != null && album.length() > 0;
		                boolean hasDate = dateString != null && dateString.length() > 0;
		                if (hasArtist || hasAlbum || hasDate)
		                {
			                link += " (";
			                if (hasArtist)
			                {
				                link += artist;
				                if (hasAlbum)
					                link += ", " + album;
				                if (hasDate)
				                {
					                Date date = DateParser.parse(dateString);
					                if (date != null)
					                	link += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				                }
			                }
			                else if (hasAlbum)
			                {
				                link += album;
				                if (hasDate)
				                {
					                Date date = DateParser.parse(dateString);
					                if (date != null)
					                	link += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				                }
			                }
			                else if (hasDate)
			                {
				                Date date = DateParser.parse(dateString);
				                if (date != null)
				                	link += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			                }
			                link += ")";
		                }
		                link += " ";
		                link += audioItem.uri;
	                }
                }
                else
                {
	                link = activityTitle;
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The built text is passed as the format argument of the listening_to string
                // resource.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
                startActivity(sharingIntent);
                result = true;
                break;
            }
			case R.id.delete:
			{
				// Deletes the local copy directly when bound, else through a DELETE intent
				// carrying the URI; the DELETED broadcast then updates the screen.
				if (cacheService != null)
					cacheService.deleteFile(getCurrentUri());
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				result = true;
				break;
			}
			default:
				// Ids not handled here go to the base activity.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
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

	/**
	 * Stops the blink task; onStop does not touch it.
	 */
	@Override
	protected void onDestroy() {
		blinkTask.stop();
		super.onDestroy();
	}

    /**
     * Stores trackIndex under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every handled context item reports true, even when a guard skips the action.
		boolean result = true;

		switch (item.getItemId()) {
			case CM_PLAY :
			{
				// Plays with the default playMode, the same as the play button.
				playItem(playMode);
				break;
			}
			case CM_DOWNLOAD_AND_PLAY : {
				// AUTOPLAY true makes the later DOWNLOADED broadcast start playback once the file
				// arrives; see AudioCacheServiceReceiver.
				if (cacheService != null)
					cacheService.downloadFile(getCurrentUri(), false, true);
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			}
			case CM_DOWNLOAD : {
				if (cacheService != null)
					cacheService.downloadFile(getCurrentUri(), false, false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case CM_CANCEL_DOWNLOAD :
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				break;
			}
			case CM_STREAM :
			{
				// Streams regardless of playMode.
				playItem(PlayerType.STREAM);
				break;
			}
			case CM_PAUSE :
			{
				// Pauses only when the service is on the shown track.
				if (isCurrentTrackPlaying())
					pausePlayback();
				break;
			}
			case CM_STOP :
			{
				if (isPlayingThisPlaylist())
					startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				break;
			}
			case CM_REWIND :
			{
				if (isPlayingThisPlaylist())
				{
					// Same rewind steps as the options-menu rewind.
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentTrack = playlist.getCurrentItem();
							if (currentTrack != null)
								cacheService.setProgress(currentTrack.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case CM_DELETE :
			{
				if (cacheService != null)
					cacheService.deleteFile(getCurrentUri());
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}
			default :
				result = super.onContextItemSelected(item);
		}

		return result;
	}

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference.get() may return null, in which case the service is not marked bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // audioBound is set only when the reference resolves, so with a null service
            // startPlayback can still bind again later.
            if (audioService != null) {
                audioBound = true;
                updatePlaybackUi();
                // With our own playlist, reconcile it with the service's: adopt the service's
                // instance when both describe the same playlist, so current index and state are
                // shared; otherwise hand ours over unless the service is preparing, playing or
                // paused on another one. An empty or missing service playlist always takes ours.
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(currentPlaylist))
						{
							playlist = currentPlaylist;
						}
						else if (currentPlaylist.state != AudioService.PlaybackState.Preparing
								&& currentPlaylist.state != AudioService.PlaybackState.Playing
								&& currentPlaylist.state != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							// 2 is the player type this screen puts in every PLAYER_TYPE extra and
							// requires in STATE_CHANGED broadcasts.
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
                    }

					// Menus depend on the service, so goto-current and the download entries are
					// recomputed.
					supportInvalidateOptionsMenu();

					if (audioService != null)
					{
						// If the shown track is the playlist's current one and the service is
						// paused on that same item, the time starts blinking to signal the pause.
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex == trackIndex)
						{
							AudioService.PlaybackState currentState = audioService.state;
							if (currentState == AudioService.PlaybackState.Paused)
							{
								AudioItem preferredItem = playlist.getCurrentItem();
								if (preferredItem != null)
								{
									AudioItem currentItem = audioService.getCurrentItem();
									if (preferredItem.isSameItem(currentItem))
									{
										startBlink();
									}
								}
							}
						}

					}
                } else {
                    // use current playlist and track
					Playlist currentPlaylist = audioService.getPlaylist();
					// Without a playlist, take the service's when it is non-empty, of player type
					// 2 and owned by this class, either by exact owner name or by a name fragment
					// this class name contains, then show its current track.
					if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String className = Podcast25728_Episode.this.getClass().getName();
						if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.classNameFragment))
						{
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the null checks skip the service until a rebind.
            audioBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheConnected is set even when the reference is null, so onStart will not bind
            // again until onStop clears it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            if (cacheService != null)
            {
                // Selects this screen's cache file; the same name is saved in onStop and matched
                // against the LOADED broadcast.
                cacheService.switchCacheFile("Podcast25728_cache.dat");

	            if (playlist != null)
	            {
                	AudioItem item = playlist.getItem(trackIndex);
		            if (item != null)
		            {
			            refreshStatus(item.uri);

						if (audioService != null) {
							Playlist currentPlaylist = audioService.getPlaylist();
							// Restores the saved resume position only when the service is not on
							// this track, so a live position is not overwritten by a stale saved
							// one.
							boolean trackPlaying = playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex;
							if (!trackPlaying) {
								updateSavedProgress(item.uri);
							}
						}
						else
						{
							updateSavedProgress(item.uri);
						}
                	}

		            refreshDownloadMenu();
	            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheService = null;
        }
    };

	// Blinks the current time while playback is paused
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		// Each run flips the view between visible and hidden; RepeatingTask sets the pace.
		@Override
		public void run() {
			if (timeCurrentView != null)
			{
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = blinkOn == false;
			}
		}
	});

	private void startBlink() {
		if (blinkTask != null)
			blinkTask.start();
	}

	/**
	 * Leaves the time visible after stopping so a blink never ends with it hidden.
	 */
	private void stopBlink() {
		if (blinkTask != null && timeCurrentView != null)
		{
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Applies playback broadcasts from AudioService only when they concern the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
                // State applies only for player type 2, when the shown track is the playlist's
                // current one and the broadcast item is that same item. Example: the service
                // playing index 3 while index 1 is shown falls to the else branch, which resets
                // the seek bar and shows the play button.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
					// The state extra must name a PlaybackState constant; valueOf throws for any
					// other string, including null.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					boolean isPlaying = newState == AudioService.PlaybackState.Playing;
					updateControls(isPlaying);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
						stopBlink();
						// getCacheStatus keeps a status the cache knows, such as DOWNLOADED, and
						// falls back to PLAYING when it knows nothing.
						showCacheStatus(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
						stopBlink();
						showCacheStatus(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    }
					else if (newState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering is shown only for a remote file with no local copy, or
							// when the cache service is unbound.
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}
					// Goto-current may need hiding now that this track plays.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoMenu();
					}
                } else {
                    // state is for another playlist/player type - reset seekbar, etc.
					resetSeekBar();
					updateControls(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");

				// Only positions of the shown file move the seek bar and are saved as its resume
				// point.
				if (isCurrentFile(filename))
				{
					int pos = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}

					if (cacheService != null)
						cacheService.setProgress(filename, pos);
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update on this page
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action))
			{
				// -1 arrives when the extra is missing; showTrack ignores an index with no item.
				int index = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
				if (index != trackIndex)
					showTrack(index);
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while bound to the audio service.
                if (audioService != null)
                {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Follows downloads reported by the file downloader, but only for the shown URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Display download progress
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                // The sender's URI must be non-empty and equal to the shown track's; since
                // getCurrentUri yields an empty string when nothing is shown, such a broadcast
                // never matches.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressAmount = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
                    long totalAmount = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);

	                // With a known total, show "x of y" and a progress bar; with a total of 0
	                // (unknown), show only the bytes received so far.
	                if (totalAmount > 0) {
		                setStatusText(TimeFormatter.formatProgress(context, progressAmount, totalAmount,
				                context.getString(R.string.downloading_x_of_y_bytesize)));

		                // Both byte counts go through the same conversion so max and progress stay
		                // in matching units for the int-based ProgressBar.
		                int progressUnits = TimeFormatter.toProgressValue(progressAmount);
		                int totalUnits = TimeFormatter.toProgressValue(totalAmount);
		                if (downloadProgress == null) {
			                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		                }
		                if (downloadProgress != null) {
			                downloadProgress.setMax(totalUnits);
			                downloadProgress.setProgress(progressUnits);
			                // The bar hides itself once progress reaches the total.
			                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
		                }
	                } else {
		                setStatusText(TimeFormatter.formatProgress(context, progressAmount,
				                context.getString(R.string.downloading_x_bytesize)));
	                }

                    refreshDownloadMenu();
                }
	        }
			else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshDownloadMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A supplied error message is preferred over the generic ERROR label.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    if (downloadProgress == null)
                    {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null)
                    {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshDownloadMenu();
                }
            }
        }
    }

    // Check for changes to the cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
            {
                // Refresh download options once this cache file is loaded
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                // Only this screen's cache file matters; loads of other files are ignored.
                if (filename != null && filename.equals("Podcast25728_cache.dat"))
                {
                    refreshDownloadMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    refreshDownloadMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Hide download progress
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                // Broadcasts for other URIs, or with no URI, end here.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
                    return;
                }

                if (downloadProgress == null)
                {
                    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                }
                if (downloadProgress != null)
                {
                    downloadProgress.setVisibility(View.GONE);
                }

                refreshDownloadMenu();

                // AUTOPLAY echoes the flag given when the download was requested: true marks the
                // file PLAYING and starts playback of the shown track, false marks it DOWNLOADED.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                if (autoPlay)
                {
                    // Play file
                    Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    showCacheStatus(CacheItem.CacheStatus.PLAYING);

                    // Set file status to playing
                    saveCacheStatus(fromUri, CacheItem.CacheStatus.PLAYING);

					// The URI check above guarantees trackIndex still points at the file that just
					// arrived.
					playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					startPlayback(playIntent);
                }
                else
                {
                    // Show file status as downloaded
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri())) {
					return;
				}

				// The deleted message stays for 4500 ms, then the status returns to what the
				// services report: playing, paused, or the cache's own status.
				setStatusText(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying())
									showCacheStatus(CacheItem.CacheStatus.PLAYING);
								else if (audioService.isPaused())
									showCacheStatus(CacheItem.CacheStatus.PAUSED);
								else if (cacheService != null)
									showCacheStatus(cacheService.getStatus(getCurrentUri()));
							} else if (cacheService != null)
								showCacheStatus(cacheService.getStatus(getCurrentUri()));
							refreshDownloadMenu();
						}
					}, 4500);
				}
				Toast.makeText(Podcast25728_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					refreshDownloadMenu();
				}
			}
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    refreshDownloadMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    // File status has changed - update status text
                    String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
                    if (statusString != null)
                    {
                        // The status extra must name a CacheStatus constant, or valueOf throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showCacheStatus(status);

                        refreshDownloadMenu();
                    }
                }
            }
        }
    }

    // Store the new status, with the playback position when it is known
    private void saveCacheStatus(String uri, CacheItem.CacheStatus status)
    {
		// Nothing is stored without a URI, a cache service and a playlist. Without an audio
		// service the position stays -1 and only the status is stored, keeping any earlier resume
		// point untouched.
		if (uri != null && cacheService != null && playlist != null) {
			int progress = -1;
			if (audioService != null)
			{
				progress = audioService.getPosition();
			}

			if (progress != -1)
			{
				cacheService.setProgressWithStatus(uri, progress, status);
			}
			else
			{
				cacheService.setStatus(uri, status);
			}
		}
    }

    private void setStatusText(String message)
    {
		if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
		if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    private void showCacheStatus(CacheItem.CacheStatus cacheStatus)
    {
		if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
		if (statusText != null)
        {
			// STOPPED and READY clear the status line instead of showing a label.
			boolean showStatus = cacheStatus != CacheItem.CacheStatus.STOPPED
					&& cacheStatus != CacheItem.CacheStatus.READY;
			if (showStatus)
			{
				statusText.setText(cacheStatus.getDisplayText(this));
			}
			else
			{
				statusText.setText("");
			}
        }
    }

	private boolean isDownloadable(String uri)
	{
		// An unbound cache service counts as not downloadable. Otherwise any status outside
		// queued, downloading, downloaded and playing allows a download, so a paused or streaming
		// file can still be fetched.
		boolean result = false;
		if (cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheItem.CacheStatus.QUEUED
					|| status == CacheItem.CacheStatus.DOWNLOADING
					|| status == CacheItem.CacheStatus.DOWNLOADED
					|| status == CacheItem.CacheStatus.PLAYING)
			{
				result = false;
			}
			else
				result = true;
		}
		return result;
	}

    private boolean isDownloading(String uri)
    {
        boolean result = false;
        if (cacheService != null)
        {
	        CacheItem.CacheStatus status = cacheService.getStatus(uri);
			// Queued counts as downloading here, while the cancel item in refreshDownloadMenu
			// checks DOWNLOADING only.
			if (status == CacheItem.CacheStatus.QUEUED ||
					(status == CacheItem.CacheStatus.DOWNLOADING))
			{
				result = true;
			}
        }
        return result;
    }

    private SeekBar getSeekBar() {
	    // Looks the view up once and caches it; onStop nulls the cache so a later start looks it
	    // up again.
	    return seekBar == null ? seekBar = (SeekBar) findViewById(R.id.seekbar) : seekBar;
    }

    private void setCurrentTime(String time)
    {
		if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
		if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
		if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
		if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    // Update music UI
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
	        // Reschedules itself every 1000 ms only while the service is playing; a pause lets it
	        // run one last time and stop. Positions are written only when the service is on the
	        // shown track of this playlist, but the loop keeps going while anything plays.
	        if (seekBar != null && audioService != null)
	        {
		        boolean audioPlaying = audioService.isPlaying() || audioService.isPaused();
		        if (audioPlaying)
		        {
			        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			        boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;
			        if (sameIndex)
			        {
				        int pos = audioService.getPosition();
				        // A non-positive position shows 0:00.
				        if (pos > 0)
				        {
					        seekBar.setProgress(pos);
					        setCurrentTime(TimeFormatter.formatTime(pos));
				        }
				        else
				        {
					        seekBar.setProgress(0);
					        setCurrentTime("0:00");
				        }
			        }
			        if (audioService.isPlaying())
			        {
				        seekBar.postDelayed(positionUpdater, 1000);
			        }
		        }
	        }
        }
    };

    private void updatePlaybackUi() {
		// Always looks the seek bar up anew, unlike getSeekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;
			// A prepared player on the shown track supplies the live duration and position;
			// otherwise the track's saved resume point from the cache is shown.
			if (audioService.isPrepared() && sameIndex) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int dur = audioService.getDuration();
                if (dur > 0)
                    setTotalTime(TimeFormatter.formatTime(dur));
                else
                    setTotalTime("0:00");

				// Request an update in one second
				if (audioService.isPlaying()) {
					// Starts the once-per-second updates in positionUpdater.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null)
					currentItem = playlist.getItem(trackIndex);
				if (cacheService != null && currentItem != null)
				{
					// Saved resume point for the shown track, in the same units as the seek bar.
					int pos = cacheService.getProgress(currentItem.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on the shown track; the position is
			// always shown and saved, so the next play passes it as SEEK_TO.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
								boolean sameIndex = samePlaylist && audioService.currentTrackIndex == trackIndex;
								if (sameIndex)
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.formatTime(progress));

                                if (cacheService != null)
								    cacheService.setProgress(getCurrentUri(), progress);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			// The pause button shows only when the service plays this very track.
			boolean audioPlaying = audioService.isPlaying();
			boolean playing = audioPlaying && sameIndex;
			updateControls(playing);
		}
	}

	/**
	 * true shows pause, hides play and makes a tap on the container pause; false does the reverse.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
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

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * startService keeps the service running beyond the binding. A bind follows only when not yet
	 * bound, and onServiceConnected then refreshes the UI; otherwise it is refreshed here.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see these extras, takes the
        // manager's current playlist when there is one and shows the requested track.
        if (intent != null)
        {
            setIntent(intent);

            Playlist currentPlaylist = Podcast25728_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

	        int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
			    showTrack(index);
		}
    }

	/**
	 * True when the service holds a playlist equal to ours, whatever track it is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Narrower than isPlayingThisPlaylist: the service must also be on the shown track. It does
	 * not check that audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	// Get URI for current track
	private String getCurrentUri() {
		// Without a playlist or an item at trackIndex the result is an empty string.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	// Check whether the file belongs to the selected track
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	// Handle click when playing to pause audio
	private void pausePlayback() {
        // Pause is sent only for the shown track; the cache status is set to PAUSED first so the
        // stored status matches.
        if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null)
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            startService(new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
	}

	// Ask audio service to play item
	private void playItem(PlayerType playMode) {
        // Nothing happens for an index outside the playlist. A bound service is given this
        // playlist first, so the TRACK_INDEX of the PLAY intent refers to it.
        boolean validIndex = playlist != null && playlist.isValidIndex(trackIndex);
		if (validIndex)
        {
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files and raw resources play directly, resuming from the seek bar
				// position, which is also stored as the track's resume point.
				if (item.isLocalFile() || item.isRawResource())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

					// Pass current seek bar position to enable resume
					int currentPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", currentPosition);
					if (cacheService != null)
						cacheService.setProgress(item.uri, currentPosition);

					showCacheStatus(CacheItem.CacheStatus.PLAYING);

					startPlayback(intent);
				}
				else
				{
					if (!item.isAsset())
					{
						if (item.isRemote())
						{
							// Remote items need the cache service to know whether a local copy
							// exists; without it a toast reports the cache as unavailable.
							if (cacheService != null)
							{
								if (cacheService.isDownloaded(item.uri))
								{
									Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

									// Pass current seek bar position to enable resume
									int currentPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", currentPosition);
									cacheService.setProgress(item.uri, currentPosition);

									// The label follows what the service is already doing with
									// this file: STREAMING if it is streaming it, PLAYING
									// otherwise.
									if (audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri)
											&& audioService.isStreaming())
									{
										showCacheStatus(CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									}

									startPlayback(intent);
								}
								else
								{
									// STREAM plays straight from the network; any other mode
									// downloads first.
									if (playMode == PlayerType.STREAM) {
									// Stream the remote file
									Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);

									// Pass current seek bar position to enable resume
									int currentPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", currentPosition);
									cacheService.setProgress(item.uri, currentPosition);

									if (audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri)
											&& audioService.isPlayingCachedFile())
									{
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									}
									else
									{
										showCacheStatus(CacheItem.CacheStatus.STREAMING);
									}

									startPlayback(intent);
								} else {
									// Download-and-play starts only when the status allows a
									// download and storage is available; the seek position is
									// stored as the resume point before the request.
									boolean downloadable = isDownloadable(item.uri);
									if (downloadable)
									{
										String currentUri = item.uri;
										if (currentUri != null && currentUri.length() > 0) {
											// Otherwise download the file and play it when done
											if (StorageUtils.isStorageAvailable()) {
												int currentPosition = getSeekPosition();
												cacheService.setProgress(item.uri, currentPosition);
												// false means the download did not start, reported
												// by a toast.
												boolean started = cacheService.downloadFile(currentUri, false, true);
												if (!started) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
								}
							}
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_access_cache,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
		}
	}

	// Show the track at the given index
	private void showTrack(int index) {
		// An index without an item changes nothing, so trackIndex keeps its previous value.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;

				// Set title and description
				String title = item.title;
				String description = item.description;
				String since = "";
				// A parsable date is shown relative to now, in minutes or larger units; an
				// unparsable one is shown as given.
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date nowDate = new Date();
					if (pubDate != null)
						since = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						since = item.date;
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}

                String trackString = "";
				TextView trackView = (TextView)findViewById(R.id.track_text);
				// Position label uses 1-based numbering: index 0 in a 12-item playlist passes 1
				// and 12 to the x_of_y string.
				if (trackIndex != -1 && playlist != null)
                {
                    trackString = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
	                if (trackView != null) {
		                trackView.setText(trackString);
		                trackView.setVisibility(View.VISIBLE);
	                }
                }
				else
                {
	                if (trackView != null)
		                trackView.setVisibility(View.GONE);
                }

				final String dateSpan = since;
				TextView dateView = (TextView)findViewById(R.id.date_text);
				// An empty date span hides the date view rather than leaving a blank line.
				if (dateSpan != null && dateSpan.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateSpan);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null)
						dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// A missing description falls back to the no_description string.
					if (description != null)
						descriptionView.setText(description);
					else
						descriptionView.setText(getString(R.string.no_description));
				}

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				final String artistText = "";
				if (artistText.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artistText);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Status and resume point come from the cache first; the service state below may
				// then override them.
				refreshStatus(item.uri);
				updateSavedProgress(item.uri);
				// A zero or negative duration leaves the total time and seek bar max as they were.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					// Seek bar units match the service position. For example, a duration of
					// 90 gives a max of 90000.
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Show goto current item option when relevant
				updateGotoMenu();

				refreshDownloadMenu();

				// Update playback UI for new track
				if (audioService != null) {
					// Mirrors the STATE_CHANGED handling so a newly shown track matches the
					// service state right away.
					updateControls(audioService.isPlaying());
					AudioService.PlaybackState currentState = audioService.getState();
					if (currentState == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
						stopBlink();
						showCacheStatus(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (currentState == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (currentState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						showCacheStatus(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (currentState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem preferredItem = playlist.getItem(trackIndex);
							if (preferredItem != null && preferredItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(preferredItem.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}
				}

				new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, themeColor)).append(")");
			}
		}
	}

	/**
	 * NONE, or no cache service, yields the caller's default. Example: a file the cache does not
	 * know gives PLAYING when called with PLAYING.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus result = cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
		return result == CacheItem.CacheStatus.NONE ? defaultStatus : result;
	}

	private void updateSavedProgress(String filename) {
		if (cacheService != null) {
			// Only a positive saved position moves the seek bar; 0 leaves it where it is.
			int savedProgress = cacheService.getProgress(filename);
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);
					setCurrentTime(TimeFormatter.formatTime(savedProgress));
				}
			}
		}
	}

	private void refreshStatus(String filename) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(filename));
		}
	}

	private int getSeekPosition() {
		// 0 when the seek bar is missing, so playback then starts from the beginning.
		int result = 0;
		if (getSeekBar() != null)
			result = seekBar.getProgress();
		return result;
	}

	private void refreshDownloadMenu() {
		// Recomputes the download, cancel and delete items and invalidates the options menu only
		// when some visibility actually changed, so frequent progress broadcasts do not rebuild it
		// each time.
		boolean needsInvalidate = false;

		if (cacheService == null || playlist == null) {
			if (downloadMenuItem != null) {
				if (downloadMenuItem.isVisible()) {
					needsInvalidate = true;
					downloadMenuItem.setVisible(false);
				}
			}
			if (cancelDownloadMenuItem != null) {
				if (cancelDownloadMenuItem.isVisible()) {
					needsInvalidate = true;
					cancelDownloadMenuItem.setVisible(false);
				}
			}
			if (deleteMenuItem != null) {
				if (deleteMenuItem.isVisible()) {
					needsInvalidate = true;
					deleteMenuItem.setVisible(false);
				}
			}
		} else {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remote = (item != null && item.isRemote() && !cacheService.isDownloaded(uri));

			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean newVisible = remote && isDownloadable(uri);
				if (visible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				// Cancel shows only while DOWNLOADING, not while QUEUED.
				boolean newVisible = remote && cacheService != null
						&& cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean newVisible = cacheService.isDownloaded(getCurrentUri());
				if (visible != newVisible) {
					deleteMenuItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

    private void updateGotoMenu() {
        if (gotoCurrentMenuItem != null) {
            boolean currentVisible = gotoCurrentMenuItem.isVisible();
            // Visible when a track is shown, the service holds this playlist and the playlist's
            // current track is a different one.
            boolean newVisible = audioService != null && trackIndex != -1
					&& isPlayingThisPlaylist()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (currentVisible != newVisible)
            {
                gotoCurrentMenuItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    
    @Override
    protected void onStart() {
        super.onStart();

		// The manager's playlist is fetched only when none is set, so one reconciled with the
		// service in onServiceConnected is kept.
		if (playlist == null) {
			playlist = Podcast25728_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// If track index already set, show track
			if (trackIndex != -1) {
				// A restored or earlier index takes priority over the intent's TRACK_INDEX.
				showTrack(trackIndex);
			} else
            {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
	                // Check for track index and show if valid
                    if (index != -1)
                        showTrack(index);
                }
            }
		}

        // Re-read on each start so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!audioBound && !audioBindRequested) {
            // The request flag prevents a second bind while the first is pending; the START intent
            // carries PLAYER_TYPE 2.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio broadcasts
        if (audioReceiver == null) {
            // Receivers are registered once per start and unregistered in onStop, so broadcasts
            // arrive only between those calls.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        // Register for download broadcasts
        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, intentFilter);
        }

        // Register for cache broadcasts
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, intentFilter);
        }

        // Set UI to either playback or not playback based on state
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save cache file
        if (cacheService != null)
        {
            // Saves this screen's cache file; without a bound service the save is requested
            // through an intent instead.
            cacheService.saveCache("Podcast25728_cache.dat");
        }
        else
        {
            Intent saveIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25728_cache.dat");
            startService(saveIntent);
        }

        // Unbind from audio service
        if (audioBound) {
            // Only established bindings are undone; flags and references are reset so the next
            // onStart binds afresh.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from cache service
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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

		// Views cached by the lazy lookups are dropped so the next start finds them again.
		statusText = null;
		seekBar = null;
    }
}
