/*
 * Shows a podcast's episode list and controls playback through a bound audio service and a bound
 * download cache service, sending them commands as intents. The playlist is either built at once
 * from resource arrays or, when those need expanding, loaded from a saved JSON file or expanded by
 * the playlist manager service; the result comes back as a broadcast and then reaches the list
 * adapter and the audio service. onStart binds both services and registers four receivers, and
 * onStop undoes each step, so the two must stay paired. Row context menus drive downloads,
 * playback and setting a track as a system sound. Setting a sound passes through a write-settings
 * step and a storage-permission step, with the pending choice held in fields between the steps.
 * Another menu entry opens a track-info dialog that is filled by background metadata fetches.
 */
package com.mivorio.dev245803.app667319;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast25729 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	/**
	 * Shared by every instance because it is static; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Gates the Download and Download-and-play entries of the row context menu; being static, one
	 * value serves every instance.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * The cache service is switched to this file when it connects, and a LOADED broadcast only
	 * triggers a rescan when its filename matches this value.
	 */
	private final String CACHE_FILENAME = "Podcast25729_cache.dat";
	/**
	 * savePlaylist uses this constant, while loadPlaylist and expandPlaylist pass the same name as
	 * a literal, so a rename has to change all three.
	 */
	private final String PLAYLIST_FILENAME = "Podcast25729_playlist.json";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner once it finds the item. It is saved with the instance
	 * state.
	 */
	private boolean refreshPending;

	/**
	 * True when the track resource arrays need expanding by the playlist manager; onCreate, onStop
	 * and onRestart choose their load and save paths from it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the Refresh menu item in the menu; it is set when the playlist is expandable and is
	 * saved across recreation.
	 */
	private boolean needsRefresh;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCache;
	private CacheSnapshot cacheSnapshot;
	private boolean serviceBound;
	/**
	 * Set when a bind to the audio service has been asked for but has not connected yet, so a
	 * second bind is not started; onStop resets it.
	 */
	private boolean serviceStartRequested;
	private boolean cacheBound;
	/**
	 * Does the same job for the cache service bind that serviceStartRequested does for the audio
	 * service.
	 */
	private boolean cacheBindRequested;
	private CacheCleanupTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Hold the context-menu group (1, 2 or 3) and the row index across the permission round trips
	 * of the set-as-sound flow; -1 in both means nothing is pending.
	 */
	private int pendingGroup;
	private int pendingItemIndex;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private int sentinelHigh;
	private int sentinelLow;
	/**
	 * When true, whichever runs first, the audio service connection or refreshList, starts track 0
	 * and clears the flag; onCreate sets it to false.
	 */
	private boolean reloadOnResume;
	private PlayerType playerType;
	private Toast toast;
	/**
	 * -1 means not fetched yet; onCreate replaces it with the theme colour from AnalyticsHelper.
	 */
	int themeColor;
	private int toolbarColor;
	private String statusText;

	private boolean shareMenuEnabled;
	private boolean shareEnabled;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;

	/**
	 * Visibility to apply on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation;


	/**
	 * Connects to the audio service. If the service has no playlist or an empty one, it is given
	 * this one. If it already holds the same playlist, the activity adopts the service's object,
	 * so the rows show the index and state that are really playing. A different playlist in the
	 * service is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds a reference to the service; if that reference yields null, the
			// playlist hand-off below is skipped, but the bound flag is still set.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null))
			{
				Playlist ajplaylist = audioService.getPlaylist();
				if (ajplaylist == null || ajplaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else
				{
					if (playlist.isSamePlaylist(ajplaylist))
					{
						// Replacing the local object with the service's object means later index
						// changes made by the service show up directly in this list.
						playlist = ajplaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(ajplaylist);
					}
				}

				// Each connection starts a cache pass so that row statuses match the service's
				// current track.
				cacheTask = new CacheCleanupTask();
				if (cacheTask != null)
				{
					cacheTask.execute();
				}
				// Handles a pending reloadOnResume that refreshList could not handle because the
				// service was not bound yet.
				if (reloadOnResume)
				{
					playItem(0);
					reloadOnResume = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can decide again whether Go to
			// current track is visible, now that the service is known.
			supportInvalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connects to the download cache service. It selects this activity's cache file, re-enables
	 * caching when the service plays this playlist, gives the cache to the adapter and starts a
	 * cleanup pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Has to come before any status query so that lookups use this activity's cache file
			// and not another screen's.
			audioCache.switchCacheFile(CACHE_FILENAME);
			if ((audioService != null) && (playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist())))
			{
				audioService.setCacheEnabled(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCache);
			cacheTask = new CacheCleanupTask();
			if (cacheTask != null)
			{
				cacheTask.execute();
			}
		}

		// The adapter is given a null cache so the rows stop reading statuses from a service that
		// is gone.
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, using blinkVisible to
	 * decide which to apply.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the time label. It posts itself again after
	 * 1000 ms only while the service reports playing, so it stops by itself and has to be posted
	 * again to resume.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is still handed to the seek bar, but the label shows 0:00
					// instead of formatting -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The -1 values in themeColor, pendingGroup, pendingItemIndex and displayRotation mean not set
	 * yet, and the other methods test for them.
	 */
	public Podcast25729()
	{
		themeColor = -1;
		pendingGroup = -1;
		pendingItemIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		sentinelLow = sentinelHigh = -536870913;
		serviceBound = serviceStartRequested = false;

		ringtoneEnabled = notificationEnabled = alarmEnabled = shareEnabled = shareMenuEnabled = false;
		blinkVisible = false;
		retainingInstance = false;
		displayRotation = -1;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The class names of possible parent screens come from a string-array resource.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop need a bound service; prev and
	 * next fall back to moving the local playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over before the play intent, so the track index in
					// the intent refers to this list; without a playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}

			else if (id == R.id.pause)
			{
				// Pause and stop only send an action to the service, so they do nothing before the
				// service binds.
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			else if (id == R.id.prev)
			{
				// When the service plays this playlist, it moves to the previous track. Otherwise
				// only the local current index moves and the rows are redrawn, and playback is not
				// touched.
				if (isCurrentPlaylistActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next)
			{
				// Mirrors prev, with the local move marked as a manual next.
				if (isCurrentPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.NextReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{

				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
					String newMode = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
					String newMode = getString(R.string.audio_shuffle_is_off);
				}
			}

			else if (id == R.id.indicator_repeat)
			{

				// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, with a toast each time. A missing playlist or mode counts as OFF, so the
				// first tap turns on ONE_TRACK.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	/**
	 * Opens the episode screen for the tapped row and ignores negative positions. The playlist
	 * goes through the manager's static holder, not the intent, and the launch is routed through
	 * an interstitial ad callback that starts the intent.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast25729_Episode.class);
			// CLEAR_TOP brings back an episode screen already in the task instead of stacking a
			// second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast25729_PlaylistManager.setCurrentPlaylist(playlist);
			AdLaunchCallback callback = new AdLaunchCallback(this, intent);
			AdManager.showInterstitial(this, callback);
		}
	}

	/**
	 * Builds the row's context menu. The group id of each entry names the action and the item id
	 * carries the row position, which onContextItemSelected reads back. Groups: 11 download and
	 * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
	 * delete, 4 share.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without a bound cache no playback or download entries are added; only Share can
			// appear.
			if (audioCache != null)
			{
				// A remote item that is not a local file and is not downloaded gets the download
				// and stream branch; every other item gets the play branch.
				if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCache.isDownloaded(item.uri)))
				{
					if (downloadsEnabled)
					{
						String uri = item.uri;
						boolean canDownload = false;
						if (audioCache != null)
						{
							CacheItem.CacheStatus status = audioCache.getStatus(uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; Download and play is also withheld while the
							// item is streaming.
							if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
								canDownload = true;
						}
						if (canDownload)
						{
							if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String itemUri = item.uri;
					boolean downloading = false;
					if (audioCache != null)
					{
						CacheItem.CacheStatus status = audioCache.getStatus(itemUri);
						if (status == CacheItem.CacheStatus.DOWNLOADING)
							downloading = true;
					}
					if (downloading)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					itemUri = item.uri;
					boolean streamable = false;
					if (audioCache != null)
					{
						CacheItem.CacheStatus status = audioCache.getStatus(itemUri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						if ((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
							streamable = true;
					}
					if (streamable)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// The row counts as current only when the service holds this same playlist and
					// this row is its current index.
					boolean isCurrent = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
					if ((isCurrent) && (audioService.isPlaying()))
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					// Stop and rewind apply to the current row while it plays or is paused, with
					// rewind only past position 0. For any other row, rewind appears when the
					// cache has stored progress above 0.
					if ((isCurrent) && ((audioService.isPlaying()) || (audioService.isPaused())))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCache.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrent = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
					// This branch reads the state stored on the playlist, not the service. For
					// example, a current row in state Playing gets Pause and Stop but not Play.
					AudioService.PlaybackState playbackState = playlist.state;
					if ((!isCurrent) || (playbackState != AudioService.PlaybackState.Playing))
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					if (isCurrent)
					{
						if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCache.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is only offered for files the cache reports as downloaded.
					if ((item != null) && (audioCache.isDownloaded(item.uri)))
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Runs the chosen row action. The group selects the action and the item id is the row index.
	 * An item id of -1 and any unlisted group go to the superclass; every listed group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			switch (item.getGroupId())
			{
				default :
					return super.onContextItemSelected(item);
				// Downloads with autoplay through the bound cache, or sends the same request as a
				// DOWNLOAD intent when the cache is unbound. Live streams are skipped. Playback
				// starts later, when AudioCacheServiceReceiver gets DOWNLOADED or ALREADY_IN_CACHE
				// with AUTOPLAY set.
				case 11:
					if (playlist != null)
					{
						AudioItem ajitem = playlist.getItem(id);
						if ((ajitem != null) && (ajitem.isRemote()) && (!ajitem.type.isLiveStream()))
						{
							if (audioCache != null)
							{
								audioCache.downloadFile(ajitem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", ajitem.uri);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 14:
					playItem(id);
					break;
				case 15:
					playItem(id);
					break;
				// Same as group 11, but the download does not autoplay.
				case 12:
					if (playlist != null)
					{
						AudioItem ajitem = playlist.getItem(id);

						if ((ajitem != null) && (ajitem.isRemote()) && (!ajitem.type.isLiveStream()))
						{
							if (audioCache != null)
							{
								audioCache.downloadFile(ajitem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", ajitem.uri);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancel needs a bound cache; there is no intent fallback.
				case 13:
					if ((playlist != null) && (audioCache != null))
					{
						AudioItem ajitem = playlist.getItem(id);
						if (ajitem != null)
						{
							audioCache.cancelDownload(ajitem.uri);
						}
					}
					break;
				// Pause and stop only act when the chosen row is the service's current track, so a
				// stale menu for another row does nothing.
				case 16:
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// On the current track, rewind seeks the service to 0 and clears the stored
				// progress. On any other row it only clears the stored progress. The rows are
				// redrawn when either happened.
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
						boolean changed = false;
						if (isCurrent)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (audioCache != null)
							{
								audioCache.setProgress(playlist.getUri(id), 0);
							}
							changed = true;
						}
						else if (audioCache != null)
						{
							audioCache.setProgress(playlist.getUri(id), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem ajitem = playlist.getItem(id);
						if (ajitem != null)
						{
							if (audioCache != null)
							{
								audioCache.deleteFile(ajitem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", ajitem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Groups 1, 2 and 3 set the row as ringtone, notification sound or alarm sound,
				// each gated by its own flag. With write-settings access the flow goes on to the
				// storage check; without it the user is asked first.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(1, id);
						else
							requestWriteSettings(1, id);
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							final AudioItem ajitem = playlist.getItem(id);
							if (ajitem != null)
							{
								String msg = describeItem(ajitem);
								if (msg.length() == 0)
									msg = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Stores the item as pendingItem and shows dialog 3; onPrepareDialog for that
				// dialog starts the info fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem ajitem = playlist.getItem(id);
						if (ajitem != null)
						{
							ajitem.type.isLiveStream();
							pendingItem = ajitem;
							showDialog(3);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(2, id);
						else
							requestWriteSettings(2, id);
					}
					break;
				case 3:
					if (alarmEnabled)
						if (canWriteSettings())
							saveWithPermission(3, id);
						else
							requestWriteSettings(3, id);
					break;
			}
		}
		else
			return super.onContextItemSelected(item);
		return true;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the result is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Takes the order from the local playlist first, then from the service, and otherwise uses
	 * SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder shuffleMode = null;
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.playbackOrder;
			else if (audioService != null)
				shuffleMode = audioService.getPlaybackOrder();
			else
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * private preferences file, and shows the message. One Toast is reused, so quick taps replace
	 * its text instead of queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes before returning, so the stored mode is on disk when the toast
				// appears.
				editor.commit();
			}
		}
		if ((repeatMessage != null) && (repeatMessage.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(repeatMessage);
				toast.show();
			}
		}
	}

	/**
	 * Records the pending choice and asks for write-settings access. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult checks.
	 * Cancel or dismissing the dialog clears the pending values.
	 */
	private void requestWriteSettings(int group, int index)
	{
		pendingGroup = group;
		pendingItemIndex = index;
		showDecisionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingGroup = (-1);
						pendingItemIndex = (-1);
						break;
					default :
					case DialogInterface.BUTTON_NEUTRAL:
						pendingGroup = (-1);
						pendingItemIndex = (-1);
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
						startActivityForResult(intent, 50);
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingGroup = (-1);
				pendingItemIndex = (-1);
			}
		});
	}

	/**
	 * Second step of the set-as-sound flow: storage permission. If it is missing, either a
	 * rationale dialog or a direct request follows, using the group as the request code so
	 * onRequestPermissionsResult can map it back. If it is granted, groups 1, 2 and 3 map to sound
	 * types 1, 2 and 4, and the pending values are cleared.
	 */
	private void saveWithPermission(int group, int index)
	{
		pendingGroup = group;
		pendingItemIndex = index;
		int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showDecisionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGroup = (-1);
								pendingItemIndex = (-1);
								break;
							default :
							case DialogInterface.BUTTON_NEUTRAL:
								pendingGroup = (-1);
								pendingItemIndex = (-1);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingGroup still equals group here, because it was set at the
								// top and only the other buttons or cancelling clear it.
								ActivityCompat.requestPermissions(Podcast25729.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingGroup);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingGroup = (-1);
						pendingItemIndex = (-1);
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
			}
		}
		else
		{
			switch (group)
			{
				case 1:
					setAsRingtone(index, 1);
					break;
				case 2:
					setAsRingtone(index, 2);
					break;
				case 3:
					// Type 4 is the one ringtoneTypeName names as the alarm sound.
					setAsRingtone(index, 4);
					break;
			}
			pendingGroup = (-1);
			pendingItemIndex = (-1);
		}
	}

	/**
	 * Needs external storage in the mounted state, a playlist, a valid index and an item that is
	 * not a live stream. Type 1 also needs telephony. It then passes the item, the playlist folder
	 * and the type to SetRingtoneService, which reports back with RINGTONE_SET or ERROR
	 * broadcasts.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if ("mounted".equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing telephony manager is treated as phone-capable
						boolean telephonyAvailable = !((telephonyManager != null) &&
								(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
						// For example, a device reporting PHONE_TYPE_NONE can still set a
						// notification (2) or alarm (4) sound; only the ringtone (1) is refused.
						if ((!telephonyAvailable) && (ringtoneType == 1))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers have to stick to
	 * those three values.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String ringtoneName;
		switch (ringtoneType)
		{
			case 1:
				ringtoneName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, then gets the playlist, either
	 * straight from resources or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25729_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AnalyticsHelper.getThemeColor(this);
		boolean needsTrackInfo = false;
		if (savedInstanceState != null)
		{
			// A saved pendingItem means an info fetch was running when the activity was destroyed,
			// so needsTrackInfo forces a fresh load below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needsTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the status or error text that was shown before recreation.
			if (statusText != null)
				showStatus(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		reloadOnResume = false;

		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist.
		if (!Podcast25729_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25729_track_types, R.array.Podcast25729_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;

				// Equal to showingTrackInfo || needsTrackInfo: 0 when the info dialog is up or a
				// fetch was pending, otherwise one day (86,400,000 ms). For example,
				// showingTrackInfo true gives 0.
				long maxAgeMilliseconds = !(!showingTrackInfo && !needsTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// A playlist that needs no expanding is built here from four resource arrays and
				// shown at once, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast25729/podcast_playlist_667319_245803_25729";
				expander = expander.addTracks(this, R.array.Podcast25729_track_files, R.array.Podcast25729_track_titles, R.array.Podcast25729_track_descriptions, R.array.Podcast25729_track_types);
				expander.sourceType = Playlist.SourceType.MANUAL;
				Playlist.PlaybackOrder order = getShuffleMode();
				expander.playbackOrder = order;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25729_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// After recreation during a load, the flags restored from the bundle are kept; only a
			// fresh start works them out again.
			if (savedInstanceState == null)
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25729_track_types, R.array.Podcast25729_track_files);
			// The spinner is shown only for an expansion, not for a plain load.
			if (Podcast25729_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Reads the default play mode, binds the audio and cache services (once each, thanks to the
	 * request flags) and registers four receivers, each only when it is not registered already.
	 * onStop undoes every one of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		if ((!cacheBound) && (!cacheBindRequested))
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this, AudioCacheService.class);
			// BIND_AUTO_CREATE starts the cache service if needed; cacheServiceConnection reports
			// when it is ready.
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null)
		{

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cleanup pass, unbinds both services and unregisters the receivers. Receiver fields are
	 * set to null so onStart registers them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
			if (!Podcast25729_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// The adapter drops the cache before the unbind below, so the rows do not read from a
		// service being released.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels any running info fetch. pendingItem is cleared so late callbacks compare against
	 * null and drop their results.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * For expandable playlists, acts on the stored manager status: EXPANDED leads to a new
	 * expansion, and SAVED reloads the file if it is at most one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onRestart();
			PlaylistStatus status = Podcast25729_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Share stays only when shareMenuEnabled is set. Refresh stays, and is remembered for the
	 * spinner, only when needsRefresh is set. A refresh started before the menu existed gets its
	 * spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(2);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}




	/**
	 * Go to current track is visible only when the service plays this same playlist and that
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrent.setVisible((isCurrent) && (index != -1));
			}
			else
			{
				gotoCurrent.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			// The list position is saved first so refreshList can scroll back to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			// While the service is active, the message is listening_to with the now-playing text
			// (skipped if empty or equal to no_track), followed by the current item's URI.
			// Otherwise it describes the local current item. The app name is the fallback. For
			// example, now playing "Ep 3" at URI u gives listening_to("Ep 3") + " " + u.
			case R.id.share:
			{
				String msg = "";
				if ((audioService != null) && (audioService.isActive()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
						msg = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null)
					{
						if (msg.length() > 0)
							msg = msg + " ";
						msg = msg + item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// describeItem already wraps its text in listening_to.
					msg = describeItem(playlist.getCurrentItem());
				}
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeColor));
				Intent intent2 = new Intent(Intent.ACTION_SEND);
				intent2.setType("text/plain");
				intent2.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent2);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;

				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.PlaybackOrder order2 = Playlist.PlaybackOrder.SEQUENTIAL;
				handled = false;
				break;
			}
			// These menu choices set the mode without a toast. Without a playlist they are not
			// handled and go to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Repeats the visibility test of onPrepareOptionsMenu and opens the episode screen
			// directly, with no ad step.
			case R.id.goto_current_track:
				if ((playlist != null) && (audioService != null))
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if ((!isCurrent) || (index == -1))
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent episodeIntent = new Intent(this, Podcast25729_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", index);
						Podcast25729_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default :
				handled = false;
				break;
		}
		return (handled) || (super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist says matches
	 * ours; service commands and AudioServiceReceiver depend on it.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return (audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Creates the adapter on the first call; on later calls it swaps in the current playlist and
	 * cache. It restores the saved scroll position (listIndex, default 0) and runs a pending
	 * reloadOnResume once the service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast25729);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCache != null)
						adapter.setCache(audioCache);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if ((reloadOnResume) && (playlist != null) && (audioService != null))
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or paused on a different playlist; a
				// paused service on this same playlist is left so it can resume.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame)))
					playItem(0);
				reloadOnResume = false;
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * service's current track and playback state when it plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.init();
				// When the service's list is not the activity's current one and is not the same
				// playlist as the new one, the service keeps its own list and nothing is handed
				// over.
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service list's own index is used while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by URI. For example, URI u at index 4 before and at index 2 in
					// the new list makes 2 the current index.
					int index = audioPlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copying the service state lets the new rows show playing or paused right away.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
	 * its state name and current index, in the activity's preferences. refreshList reads listIndex
	 * back.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit finishes the write before onPause returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info-dialog fields and the refresh flags under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live dialog view so recreation reopens the
				// description at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMilliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.LOAD",
				null, this, Podcast25729_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25729_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Places an empty playlist template in the manager's static holder, then sends the four
	 * resource array ids and the file name with SAVE_AFTER_EXPANDING. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both hide the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast25729_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25729/podcast_playlist_667319_245803_25729";
		expander.sourceType = Playlist.SourceType.MANUAL;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25729_Episode";
		Podcast25729_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25729_track_files);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25729_track_titles);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25729_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25729_track_types);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25729_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * If the refresh item does not exist yet, only the request is remembered, for
	 * onCreateOptionsMenu to act on.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshPending = false;
	}

	/**
	 * The manager reads the playlist from its static holder, so that has to be set before the SAVE
	 * intent goes out.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.action.SAVE",
				null, this, Podcast25729_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast25729_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. If
	 * access is now granted and a choice is pending, the storage step follows; otherwise the
	 * pending choice is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingGroup != -1) && (pendingItemIndex != -1))
					saveWithPermission(pendingGroup, pendingItemIndex);
			}
			else
			{
				pendingGroup = (-1);
				pendingItemIndex = (-1);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the context-menu group, so 1, 2 and 3 map to sound types 1, 2 and 4. A
	 * first grant result of 0 means granted. The pending values are cleared afterwards whatever
	 * the outcome, so setAsRingtone has to read pendingItemIndex before that.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == 0))
					setAsRingtone(pendingItemIndex, 1);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == 0))
					setAsRingtone(pendingItemIndex, 2);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == 0))
					setAsRingtone(pendingItemIndex, 4);
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = (-1);
		pendingItemIndex = (-1);
	}

	/**
	 * Binds with the START action and the player type. While a bind is pending or done, further
	 * calls do nothing.
	 */
	private void startAudioService()
	{
		if (!serviceBound)
			if (!serviceStartRequested)
			{
				serviceStartRequested = true;
				Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this, AudioService.class);

				intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
	}

	/**
	 * Makes the row current, takes the item from the adapter (so with no adapter nothing plays)
	 * and hands the playlist to the service. It then sends PLAY with the index, adding SEEK_TO
	 * when the cache holds progress of 0 or more, and binds if the service is not bound.
	 */
	private void playItem(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		Object item = null;
		if (adapter != null)
			item = (AudioItem)((PlaylistAdapter)adapter).getItem(position);
		AudioItem ajitem = (AudioItem)item;
		if ((ajitem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);
			if (audioCache != null)
			{
				int progress = audioCache.getProgress(ajitem.uri);
				if (progress >= 0)
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", progress);
			}
			startService(intent);
			// Cleared so the title view is looked up again on its next use.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The text is stored as well as shown, so onSaveInstanceState can keep it across recreation.
	 */
	private void showStatus(String msg)
	{
		statusText = msg;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(msg);
	}

	/**
	 * Builds "title (artist, album, date) uri", leaving out missing parts, and wraps it in
	 * listening_to. Without a title only the URI is used, and with neither the wrapped text is
	 * empty. For example, title "Ep 1", artist "Host" and URI u give "Ep 1 (Host) u".
	 */
	private String describeItem(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String name = item.title;
			if ((name != null) && (name.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					name = name + " (";
					if (hasArtist)
					{
						name = name + artist;
						if (hasAlbum)
							name = name + ", " + album;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							// The date string is parsed by DateParser and formatted by DateUtils
							// with a fixed set of flags.
							String yearStr = DateUtils.formatDateTime(this, date.getTime(), 524304);
							name = name + ", " + yearStr;
						}
					}
					else if (hasAlbum)
					{
						name = name + album;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							String yearStr = DateUtils.formatDateTime(this, date.getTime(), 524304);
							name = name + ", " + yearStr;
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						String yearStr = DateUtils.formatDateTime(this, date.getTime(), 524304);
						name = name + yearStr;
					}
					name = name + ")";
				}
				if (name.length() > 0)
					name = name + " ";
				msg = name + item.uri;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				msg = item.uri;
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showDecisionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action));
			}
		}
	}

	/**
	 * Redraws the rows when a cache status changes, starts play after an autoplay download,
	 * reports deletions and errors in this playlist, and starts a cleanup pass when this
	 * activity's cache file is loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
					("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					int index = -1;
					if (playlist != null)
						index = playlist.indexOfUri(fileUri);
					// Plays only when the URI belongs to this playlist and the broadcast carries
					// AUTOPLAY. The play intent addresses the service by class, so it works even
					// while unbound, and startAudioService then makes sure of the binding.
					if ((index != -1) && (intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false)))
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25729.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						startAudioService();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fileUri) != -1))
					Toast.makeText(Podcast25729.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
			{
				// LOADED is also sent for other cache files, so the filename check keeps other
				// screens' loads from starting a pass here.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				if ((filename != null) && (filename.equals(CACHE_FILENAME)))
				{
					cacheTask = new CacheCleanupTask();
					if (cacheTask != null)
						cacheTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action));
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
				if ((msg != null) && (msg.length() > 0))
					Toast.makeText(Podcast25729.this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Takes playlists from the manager's static holder when a load or expansion finishes, gives
	 * them to the service and the list, and turns the progress spinner off after expanding or
	 * after an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced, so it compares the service's list
				// with the old playlist.
				boolean syncAudioService = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist ajplaylist = Podcast25729_PlaylistManager.getCurrentPlaylist();
				if (ajplaylist != null)
				{
					playlist = ajplaylist;
					// Repeat goes back to OFF, while the order is taken by getShuffleMode from the
					// old playlist before the swap.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					// A freshly loaded playlist is written straight back to the file.
					savePlaylist();

					if (syncAudioService)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A file that is missing or too old is rebuilt by expanding the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncAudioService = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist ajplaylist = Podcast25729_PlaylistManager.getCurrentPlaylist();
				if (ajplaylist != null)
				{
					playlist = ajplaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (syncAudioService)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25729.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles service broadcasts only while the service plays this playlist: state changes redraw
	 * the rows, position updates move the seek bar and time label, and errors go to showStatus.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistActive())
			{
				if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
				{
					// seekBar is null after onStop until something sets it again, and position
					// updates are skipped until then.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action));
				else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
				{
					String msg = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (msg != null)
					{
						showStatus(msg);
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache records in line with storage and playback, and returns
	 * whether any record changed. The loops stop early when cancelled, which onStop does.
	 * onPostExecute redraws the rows only when something changed and the task was not cancelled.
	 */
	final class CacheCleanupTask extends AsyncTask
	{
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((playlist != null) && (audioCache != null))
			{
				// Without writable storage, every saved mark is cleared. With it, a mark stays
				// only while its file exists.
				boolean markUnused = StorageUtils.isStorageAvailable();
				boolean downloadMissing = StorageUtils.isStorageAvailable();
				if (audioService != null)
				{
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in as current, so no
					// row matches it.
					AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, sz = playlist.size(); (i < sz) && (!isCancelled()); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameItem(currentItem);
							if (audioCache.hasItem(uri))
							{
								CacheItem cacheItem = audioCache.getItem(uri);
								if (cacheItem.saved)
								{
									boolean exists = false;
									if (audioCache != null)
									{
										if ((uri != null) && (uri.length() > 0))
										{
											String path = audioCache.getPath(uri);
											File file = new File(path);
											if (file.exists())
												exists = true;
										}
									}
									if ((!markUnused) || (!exists))
									{
										audioCache.setSaved(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are downloaded here only when storage is writable
								// and the item is downloadable and not a live stream.
								if ((downloadMissing) && (status == CacheItem.CacheStatus.QUEUED))
								{
									if ((item.isRemote()) && (!item.type.isLiveStream()))
										audioCache.downloadFile(item.uri, false, false);
								}
								else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
								{
									// A playing or streaming mark on any row other than the
									// service's current track goes back to STOPPED.
									if ((!isSame) || (!itemIsCurrent))
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; any other state leaves the
							// record unchanged.
							if ((isSame) && (itemIsCurrent))
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					for (int i = 0, sz = playlist.size(); (i < sz) && (!isCancelled()); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCache.hasItem(uri))
							{
								CacheItem cacheItem = audioCache.getItem(uri);
								if (cacheItem.saved)
								{
									boolean exists = false;
									if (audioCache != null)
									{
										if ((uri != null) && (uri.length() > 0))
										{
											String path = audioCache.getPath(uri);
											File file = new File(path);
											if (file.exists())
												exists = true;
										}
									}
									if ((!markUnused) || (!exists))
									{
										audioCache.setSaved(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCache;
			}
			return new Boolean(changed);
		}

		protected final void onCancelled()
		{
		}

		protected final void onPostExecute(Object object)
		{
			// The changed flag is the Boolean that doInBackground returned.
			Boolean changed = (Boolean)object;
			if ((!isCancelled()) && (changed) && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True when the URI is not null and differs from lastHtml. A URI stored in lastHtml by onError
	 * is not fetched again and gets the empty result.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml = false;
		if ((html != null) &&
				(!html.equals(lastHtml)))
		{
			newHtml = true;
		}
		return newHtml;
	}

	/**
	 * Dialog content is kept in fields so onSaveInstanceState can carry it over and
	 * onPrepareDialog can redraw it.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The item whose info fetch is running; callbacks for any other item, or arriving after it is
	 * cleared, are ignored.
	 */
	AudioItem pendingItem;
	Cancelable trackInfoTask;
	/**
	 * Set by the stream info error callback and compared by isNewHtml.
	 */
	volatile String lastHtml;
	private View trackInfoView;

	/**
	 * Dialog 3 is the indeterminate progress dialog shown during a fetch; dialog 2 shows the
	 * collected track info.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			default :
				return super.onCreateDialog(id);
			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
				// builds it anew and onPrepareDialog starts a new fetch.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDlg;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog, the progress callbacks and
				// onSaveInstanceState can reach its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag stops progress callbacks from writing into the view
						// and saves the dialog as closed.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				return infoDialog;
		}
	}

	/**
	 * For dialog 2, fills in the title and hides the heading, divider and text of every empty
	 * section. For dialog 3, starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if ((showingTrackInfo) &&
					(trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title is replaced with the track_has_no_title string instead of leaving
				// the field blank.
				if (titleText != null)
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
						titleText.setText(getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);

				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);

				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out; it
						// restores the offset saved with the instance state.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Starts the fetch: StreamInfoTask for live streams, RemoteInfoTask for bundled files and
			// RemoteInfoTask otherwise. Results for any item other than pendingItem are dropped,
			// so a late answer from a cancelled fetch changes nothing.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A URI already marked in lastHtml skips the network and opens the dialog with
					// the empty result.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							public void onProgress(AudioItem progressItem, final int progress)
							{
								if ((pendingItem != null) &&
										(progressItem.isSameItem(pendingItem)) &&
										(handler != null))
								{
									// A negative progress shows only the getting-metadata text,
									// with no percentage.
									if (progress >= 0)
										handler.post(new Runnable()
										{
											public void run()
											{
												Podcast25729.this.trackInfoShoutcast = (getString(R.string.metadata_getting_metadata) + " " + getString(R.string.metadata_percent_complete, new Object[]{ Integer.valueOf(progress) }));
												if ((trackInfoView != null) &&
														(showingTrackInfo))
												{
													TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
													if (shoutcastText != null)
														shoutcastText.setText(trackInfoShoutcast);
												}
											}
										});
									else
										handler.post(new Runnable()
										{
											public void run()
											{
												Podcast25729.this.trackInfoShoutcast = getString(R.string.metadata_getting_metadata);
												if ((trackInfoView != null) &&
														(showingTrackInfo))
												{
													TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
													if (shoutcastText != null)
														shoutcastText.setText(trackInfoShoutcast);
												}
											}
										});
								}
							}

							public void onStreamInfo(StreamInfo result)
							{
								if ((pendingItem != null) &&
										(item.isSameItem(pendingItem)))
									showTrackInfo(item, result);
							}

							public void onError(String url, int code)
							{
								// -1 and -3 mean the stream has no usable status page, so it is not asked again. The
								// dialog then opens with the empty result.
								if ((code == -1) || (code == -3))
									lastHtml = url;
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						// The task is stored so that cancelling the progress dialog or onDestroy
						// can stop it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					InfoCallback listener = new InfoCallback()
					{
						public void onProgress(AudioItem progressItem, final int progress)
						{
							if ((pendingItem != null) &&
									(progressItem.isSameItem(pendingItem)) &&
									(handler != null))
								if (progress >= 0)
									handler.post(new Runnable()
									{
										public void run()
										{
											Podcast25729.this.trackInfoShoutcast = (getString(R.string.metadata_getting_metadata) + " " + getString(R.string.metadata_percent_complete, new Object[]{ Integer.valueOf(progress) }));
											if ((trackInfoView != null) &&
													(showingTrackInfo))
											{
												TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
												if (shoutcastText != null)
													shoutcastText.setText(trackInfoShoutcast);
											}
										}
									});
								else
									handler.post(new Runnable()
									{
										public void run()
										{
											Podcast25729.this.trackInfoShoutcast = getString(R.string.metadata_getting_metadata);
											if ((trackInfoView != null) &&
													(showingTrackInfo))
											{
												TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
												if (shoutcastText != null)
													shoutcastText.setText(trackInfoShoutcast);
											}
										}
									});
						}

						// A non-null result fills in artist, album and year and opens dialog 2. A
						// null result only writes the can-not-read text into an already open
						// dialog. In both cases the progress dialog is removed.
						public void onTrackInfo(final TrackInfo result)
						{
							if ((pendingItem != null) &&
									(item.isSameItem(pendingItem)))
								pendingItem = null;
							removeDialog(3);
							if ((handler != null) &&
									(result != null))
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										trackInfoTitle = item.title;
										trackInfoArtist = result.artist;
										trackInfoAlbum = result.album;
										trackInfoYear = result.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							else
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = getString(R.string.metadata_can_not_read_metadata1);
										trackInfoDescription = item.description;
										if ((showingTrackInfo) &&
												(trackInfoView != null))
										{
											TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
											if (shoutcastText != null)
												shoutcastText.setText(trackInfoShoutcast);
										}
									}
								});
							}
						}

						// Clears the fetch state, removes the progress dialog and writes the
						// can-not-read text into an open info dialog.
						public void onError(final AudioItem errorItem, String message)
						{
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
							if (handler != null)
								handler.post(new Runnable()
								{
									public void run()
									{
										trackInfoTitle = errorItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = getString(R.string.metadata_can_not_read_metadata1);
										trackInfoDescription = item.description;
										if ((showingTrackInfo) &&
												(trackInfoView != null))
										{
											TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
											if (shoutcastText != null)
												shoutcastText.setText(trackInfoShoutcast);
										}
									}
								});
						}
					};
					// Bundled files are opened from the assets, prefixed with the playlist folder
					// when that is set. For example, folder "pod" and URI "e1.mp3" give
					// "pod/e1.mp3".
					if (item.isAsset())
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder)))
								filename = folder + "/" + filename;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { fileDescriptor });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// can-not-read text goes to an open info dialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									public void run()
									{
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = getString(R.string.metadata_can_not_read_metadata1);
										trackInfoDescription = item.description;
										if ((showingTrackInfo) &&
												(trackInfoView != null))
										{
											TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
											if (shoutcastText != null)
												shoutcastText.setText(trackInfoShoutcast);
										}
									}
								});
						}
					}
					else
					{
						// Any other item's URI is handed to RemoteInfoTask as it is.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Podcast25729.this, R.string.error_no_current_selection, Toast.LENGTH_LONG).show();
					}
				});
		}
	}

	/**
	 * Clears the pending fetch and, through the handler, swaps the progress dialog for dialog 2. A
	 * non-empty result adds the song title and server statistics; otherwise only the title is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					// The comparison is by reference, so only the shared empty instance counts as
					// empty.
					if ((result != null) && (result != StreamInfo.empty()))
					{
						String EOL = System.getProperty("line.separator");
						// For example, title "News" with song title "Talk" gives "News", two line
						// breaks, then "Talk".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = (item.title + EOL + EOL + result.getSongTitle());
						else
							trackInfoTitle = item.title;
						// Any non-zero serverStatus shows as online.
						trackInfoShoutcast = ((result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + EOL + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + EOL + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + EOL + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
	}

	/**
	 * Supplies the layout that the base activity installs.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Keeps the toolbar background colour unless the swatch reports -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorBackground, int colorText)
	{
		if (colorBackground != -1)
			toolbarColor = colorBackground;
	}
}
