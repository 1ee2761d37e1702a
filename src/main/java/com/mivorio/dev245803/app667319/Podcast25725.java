/*
 * Shows a podcast track list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers; onStop saves the playlist, cancels the sync task, unbinds and unregisters,
 * so the service and receiver fields are meant to be live only between those two calls. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Podcast25725_PlaylistManager, which answers through broadcasts that PlaylistManagerReceiver
 * turns into a new playlist and a refreshed adapter. CacheSyncTask reconciles the cache entries of
 * the playlist's tracks with what the audio service is playing, and context-menu group ids route
 * list actions to play, stream, download, delete, share, track info and sound-setting paths.
 */
package com.mivorio.dev245803.app667319;

import android.Manifest;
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
import android.media.RingtoneManager;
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

public class Podcast25725
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
/**
 * Shared by every instance of the activity; it is consulted in isParentReachable.
 */
private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
/**
 * Gates the download entries in onCreateItemMenu; it starts out false and is static, so it is
 * shared by all instances.
 */
private static boolean offlineDownloadsEnabled = false;

protected LinearLayoutManager layoutManager;
protected RecyclerView recyclerView;

/**
 * Passed to switchCacheFile when the cache service connects, and compared with the FILENAME extra
 * of a LOADED broadcast to decide whether a sync is needed.
 */
private static final String CACHE_FILENAME = "Podcast25725_cache.dat";
/**
 * Name handed to the playlist manager for load, save and expand requests, so all three work on the
 * same stored playlist.
 */
private static final String PLAYLIST_FILENAME = "Podcast25725_playlist.json";
/**
 * Used as the builder path for both the directly built and the expanded playlist.
 */
private static final String PLAYLIST_FOLDER = "Podcast25725/podcast_playlist_667319_245803_25725";
/**
 * -1 means the theme color has not been read yet; onCreate fills it, and it is passed to
 * AnalyticsHelper.getAppName when share text falls back to the app name.
 */
int accentColor = -1;
private int toolbarColor;
/**
 * Request code (1, 2 or 3) and track index of a sound-setting request that is waiting on a dialog,
 * the write-settings screen or a permission prompt; -1 in both means nothing is pending.
 */
private int pendingPermissionRequest = -1;
private int pendingPermissionItem = -1;
/**
 * Refreshed from PodcastPreferences each time onStart runs.
 */
private PlayerType playbackType = PlayerType.STREAM;
/**
 * The list currently shown; replaced wholesale when the playlist manager reports a loaded or
 * expanded playlist.
 */
private Playlist playlist;
/**
 * Last text written to the track title view, kept so onSaveInstanceState can store it and onCreate
 * can show it again.
 */
private String statusText;

// Services
private AudioService audioService;
/**
 * Set from the binder in cacheConnection; stays null until that connection completes, so every use
 * is guarded.
 */
private AudioCacheService audioCacheService;

// Cache stuff
private CacheSnapshot cacheData;

// Receivers
private AudioServiceReceiver audioServiceReceiver;
/**
 * Each receiver is created and registered in onStart only while its field is null, and
 * unregistered and nulled in onStop, so a second onStart does not register it twice.
 */
private AudioCacheServiceReceiver audioCacheServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;

// Async tasks
private CacheSyncTask cacheSyncTask;

// Views
private SeekBar seekBar;
/**
 * Looked up lazily by setTimeCurrent; the blinker and progress updater write to it.
 */
private TextView timeCurrentView;
/**
 * Looked up lazily by showStatus; playTrack and onStop null it so the next status write fetches
 * the view again.
 */
private TextView trackTitleView;
/**
 * One Toast reused by showToast.
 */
private Toast toast = null;
private int defaultIndexA = 0xdfffffff;
private int defaultIndexB = 0xdfffffff;
/**
 * Inflated by onCreateDialog for the track info dialog and read by onPrepareDialog and
 * onSaveInstanceState; null until that dialog is first created.
 */
private View trackInfoView;

// Track info dialog
int trackInfoScrollY;
/**
 * Text for the track info dialog, filled by setTrackInfoFields or TrackInfoCallback, saved across
 * recreation, and rendered by onPrepareDialog, which hides any section whose text is null or
 * empty.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;

// Track info download
AudioItem pendingTrackItem;
/**
 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
 * destroyed.
 */
Cancelable metadataTask;
/**
 * Uri of a live stream whose status page failed; isNewHtml compares against it so that stream is
 * not fetched again, and it survives recreation through the saved state.
 */
volatile String lastBadHtml;

// States
private boolean retainedInstance;
/**
 * Bound and binding flags guard against a second bindService while one is done or in flight;
 * onStop clears both after unbinding.
 */
private boolean audioBound = false;
private boolean audioBinding = false;
/**
 * Same pairing for the cache service: cacheBinding is set before bindService and cleared in
 * onStop.
 */
private boolean cacheBound;
private boolean cacheBinding;
/**
 * Each flag gates one context-menu action group in onContextItemSelected or onCreateItemMenu; all
 * start false.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = false;
/**
 * Decides in onCreateOptionsMenu whether the share toolbar item is kept and pinned or removed.
 */
private boolean shareMenuEnabled = false;
/**
 * True when the playlist goes through the playlist manager; decides whether onStop saves it and
 * whether onRestart reloads or re-expands it.
 */
private boolean playlistExpandable;
/**
 * When true, the first track is played once the audio service connects or the adapter is updated;
 * both of those sites clear it.
 */
private boolean refreshPending;
/**
 * Records a refresh spinner request made before the refresh menu item existed, so
 * onCreateOptionsMenu can apply it.
 */
private boolean progressPending;
/**
 * Whether the refresh menu item is kept; set when the playlist can be expanded.
 */
private boolean needRefreshAction;
/**
 * True while the track info dialog is open; its OK button and cancel listener clear it.
 */
boolean showingTrackInfo;

// Menus
private MenuItem refreshMenuItem;

// Blinker
private boolean blinkVisible = false;

// Handler and runnables
private final Handler handler = new Handler();
/**
 * Display rotation captured in onCreate.
 */
private int rotation = -1;

/**
 * Resolves the service through the binder's serviceReference, then reconciles playlists: an empty
 * service gets ours, a service on the same playlist lends us its instance, and a service on
 * another playlist is left alone.
 */
private ServiceConnection audioConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected (final ComponentName name, final IBinder service)
	{
		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		audioBound = true;
		
		if (null != playlist && null != audioService)
		{
			// Adopt the service's playlist if it matches our playlist
			final Playlist servicePlaylist = audioService.getPlaylist();
			// A null or empty service playlist means nothing is loaded there, so our playlist is
			// handed over with caching enabled.
			if (null == servicePlaylist || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			else if (playlist.isSamePlaylist(servicePlaylist))
			{
				// Adopting the service's instance keeps the current index and playback state in
				// step with what is actually playing, which is why the adapter is pointed at it
				// too.
				playlist = servicePlaylist;
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				// Refresh the adapter to include any changes to playlist data
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// Runs after either branch so cache statuses reflect the service's state as soon as it
			// is known.
			startCacheSync();
			if (refreshPending)
			{
				playTrack(0);
				refreshPending = false;
			}
		}
		// Rebuilds the menu so onPrepareOptionsMenu can re-evaluate the go-to-current-track item,
		// which needs a non-null audioService.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public final void onServiceDisconnected (final ComponentName name)
	{
		// Only the flag is cleared; the audioService reference itself is left in place.
		audioBound = false;
	}
};

private ServiceConnection cacheConnection = new ServiceConnection()
{
	// Selects this activity's cache file first, then enables caching on the audio service only
	// when it plays our playlist, attaches the cache to the adapter and starts a sync.
	@Override
	public final void onServiceConnected (final ComponentName name, final IBinder service)
	{
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		cacheBound = true;
		audioCacheService.switchCacheFile(Podcast25725.CACHE_FILENAME);
		
		if (null != audioService && null != playlist)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist))
			{
				audioService.setCacheEnabled(true);
			}
		}
		// The adapter reads cache status from the service to draw rows; the disconnect path and
		// onStop swap it back to a null cache.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter)
		{
			adapter.setCache(audioCacheService);
		}
		startCacheSync();
	}
	
	@Override
	public final void onServiceDisconnected (final ComponentName name)
	{
		cacheBound = false;
		cacheData = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter)
		{
			adapter.setCache((CacheSnapshot) null);
		}
	}
};

/**
 * Each run flips the time view between visible and invisible, so two runs make one full blink;
 * nothing happens before the view has been looked up.
 */
private RepeatingTask blinker = new RepeatingTask(new Runnable()
{
	@Override
	public final void run ()
	{
		if (timeCurrentView != null)
		{
			if (blinkVisible)
			{
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}
});

/**
 * Copies the service position to the seek bar and time text, then schedules itself again one
 * second later, but only while the service reports playing, so it stops on its own when playback
 * stops.
 */
private Runnable progressUpdater = new Runnable()
{
	@Override
	public final void run ()
	{
		if (null != audioService)
		{
			if (null != seekBar)
			{
				int seekPos = audioService.getPosition();
				// A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
				// a formatted -1.
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setTimeCurrent(TimeFormatter.formatTime(seekPos));
				}
				else
				{
					seekBar.setProgress(seekPos);
					setTimeCurrent("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
};

/**
 * Reconciles cache entries with disk and playback state off the main thread, then refreshes the
 * list on the main thread only if some entry changed.
 */
final class CacheSyncTask
extends AsyncTask<Object, Integer, Boolean>
{

	@Override
	@SuppressWarnings("boxing")
	protected final Boolean doInBackground (Object ... args)
	{
		boolean refreshAdapter = false;
		if (null != playlist && null != audioCacheService)
		{
			// Check saved flag to see if it is valid
			final boolean isSaveEnabled = StorageUtils.isStorageAvailable();
			final boolean isDownloadEnabled = StorageUtils.isStorageAvailable();
			if (null != audioService)
			{
				final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service plays another playlist the comparison is made against the empty
				// item instead of the service's track.
				final AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				
				// Sync cache states
				final int trackCount = playlist.size();
				for (int index = 0; index < trackCount && ! isCancelled(); ++ index)
				{
					AudioItem item = playlist.getItem(index);
					if (null != item)
					{
						String itemKey = item.uri;
						boolean isCurrentItem = item.isSameItem(currentItem);
						if (audioCacheService.hasItem(itemKey))
						{
							CacheItem cacheItem = audioCacheService.getItem(itemKey);
							// Sync the saved flag
							if (cacheItem.saved)
							{
								// A saved entry is unmarked when storage is unavailable or the
								// file at the cache path no longer exists.
								if (! (isSaveEnabled && isCachedOnDisk(itemKey)))
								{
									audioCacheService.setSaved(itemKey, false);
									refreshAdapter = true;
								}
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// Queued remote tracks that are not live streams are handed to
							// downloadFile with the same false, false arguments the plain Download
							// action uses.
							if (isDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED)
							{
								// This item is queued for download.
								if (item.isRemote())
								{
									if (! item.type.isLiveStream())
									{
										audioCacheService.downloadFile(item.uri, false, false);
									}
								}
							}
							else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
							{
								// This item is marked as playing or streaming.
								if (! isPlaylistPlaying || ! isCurrentItem)
								{
									// Mark as stopped, since we are not playing the current item
									audioCacheService.setStatus(itemKey, CacheItem.CacheStatus.STOPPED);
									refreshAdapter = true;
								}
							}
						}
						
						// Sync the playback state
						if (isPlaylistPlaying && isCurrentItem)
						{
							if (audioService.isPlaying())
							{
								// This track is currently playing.
								if (audioService.isStreaming())
								{
									// Track is streaming
									audioCacheService.setStatus(itemKey, CacheItem.CacheStatus.STREAMING);
									refreshAdapter = true;
								}
								else
								{
									// Track is playing
									audioCacheService.setStatus(itemKey, CacheItem.CacheStatus.PLAYING);
									refreshAdapter = true;
								}
							}
							else if (audioService.isPaused())
							{
								// This track is currently paused.
								audioCacheService.setStatus(itemKey, CacheItem.CacheStatus.PAUSED);
								refreshAdapter = true;
							}
						}
					}
				} // for index
			} // if (null != audioService)
			else
			{
				// Clear the saved flag of items that are no longer on disk
				final int trackCount = playlist.size();
				for (int index = 0; index < trackCount && ! isCancelled(); ++ index)
				{
					AudioItem item = playlist.getItem(index);
					if (null != item)
					{
						String itemKey = item.uri;
						if (audioCacheService.hasItem(itemKey))
						{
							CacheItem cacheItem = audioCacheService.getItem(itemKey);
							if (cacheItem.saved)
							{
								if (! (isSaveEnabled && isCachedOnDisk(itemKey)))
								{
									audioCacheService.setSaved(itemKey, false);
									refreshAdapter = true;
								}
							}
						}
					}
				} // for index
			} // if (null == audioService)
		} // if (null != playlist && null != audioCacheService)
		else if (null != playlist)
		{
			AudioCacheService service = audioCacheService;
		}

		return Boolean.valueOf(refreshAdapter);
	} // doInBackground
	
	@Override
	@SuppressWarnings("boxing")
	protected final void onPostExecute (final Boolean result)
	{
		// A cancelled task does not touch the adapter; otherwise notifyDataSetChanged runs on the
		// main thread with the result of the background pass.
		if (! isCancelled())
		{
			if (result.booleanValue() && null != recyclerView)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // onPostExecute

	@Override
	protected final void onCancelled ()
	{
	} // onCancelled

} // CacheSyncTask

/**
 * Builds share text as title, optional details in parentheses, then the uri, wrapped in the
 * listening_to string; for example title Ep 1, artist A and album S give Ep 1 (A, S) followed by a
 * space and the uri.
 */
private String buildTrackDescription (final AudioItem item)
{
	String description = "";
	if (item != null)
	{
		String title = item.title;
		if (title != null && title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.date;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The parentheses appear only when at least one of artist, album or date is non-empty;
			// with none the title is used alone.
			if (hasArtist || hasAlbum || hasYear)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(title);
				sb.append(" (");
				if (hasArtist)
				{
					sb.append(artist);
					if (hasAlbum)
					{
						sb.append(", ");
						sb.append(album);
					}
					if (hasYear)
					{
						sb.append(", ");
						// title doubles as scratch space for the formatted date here; it is
						// overwritten from the builder once the block ends. The date string is
						// parsed by DateParser and formatted as an abbreviated date.
						title = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						sb.append(title);
					}
				}
				else if (hasAlbum)
				{
					sb.append(album);
					if (hasYear)
					{
						sb.append(", ");
						title = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						sb.append(title);
					}
				}
				else if (hasYear)
				{
					title = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					sb.append(title);
				}

				sb.append(")");
				title = sb.toString();
			}
			// Separates the text from the uri; title is non-empty at this point, so the space is
			// always added.
			if (title.length() > 0)
			{
				title += " ";
			}
			title += item.uri;
			description = title;
		}
		else
		{
			// Without a title the description is just the uri, or empty when the uri is empty too.
			String url = item.uri;
			if (null != url && url.length() > 0)
			{
				description = item.uri;
			}
		}
	}
	description = getString(R.string.listening_to, description);
	return description;
} // buildTrackDescription

/**
 * Stores the request code and track first so the asynchronous paths (rationale dialog, permission
 * prompt) can find them later. Codes 1, 2 and 3 map to ringtone, notification and alarm.
 */
private void ensureStoragePermission (final int requestCode, final int trackIndex)
{
	pendingPermissionRequest = requestCode;
	pendingPermissionItem = trackIndex;
	int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	if (result != PackageManager.PERMISSION_GRANTED)
	{
		// No rationale needed: ask directly; onRequestPermissionsResult finishes the request.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
			new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Show an explanation to the user before requesting the permission again.
			String rationale = getString(R.string.file_save_permission_request);
			showConfirmDialog(rationale, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The code is read back from the pending field, not the method
							// argument, so it must still hold the value stored above.
							ActivityCompat.requestPermissions(Podcast25725.this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling the rationale drops the pending request.
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel (DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			});
		}
	}
	else
	{
		// Permission has already been granted
		switch (requestCode)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
} // ensureStoragePermission

/**
 * The age limit travels as milliseconds; onCreate passes 0 or 24 hours and onRestart 24 hours. The
 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist (final long maxAge)
{
	final Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.LOAD", null, Podcast25725.this, Podcast25725_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent);
}

private void savePlaylist ()
{
	final Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.SAVE", null, Podcast25725.this, Podcast25725_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	// The playlist object travels through the manager's static setter, not the intent; only the
	// file name goes in the extras.
	Podcast25725_PlaylistManager.setPlaylist(playlist);

	startService(intent);
}

/**
 * Hands the manager an empty playlist carrying path, source type, order, repeat mode and detail
 * activity, plus the resource array ids it fills tracks from. SAVE_AFTER_EXPANDING is why the
 * PLAYLIST_EXPANDED handler does not save again.
 */
private void expandPlaylist ()
{
	Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25725_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.path = PLAYLIST_FOLDER;
	builder.sourceType = Playlist.SourceType.MANUAL;
	builder.playbackOrder = getPlaybackOrder();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25725_Episode";
	Podcast25725_PlaylistManager.setPlaylist(builder.build());
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25725_track_files);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25725_track_titles);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25725_track_descriptions);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25725_track_types);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", Podcast25725.PLAYLIST_FILENAME);
	intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
	startService(intent);
	// The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING calls
	// hideRefreshProgress.
	showRefreshProgress();
}

/**
 * Moves a freshly loaded playlist into the service while keeping the service's current track and
 * state; if the service plays an unrelated playlist it returns without touching the service.
 */
private void adoptPlaylist (final Playlist source)
{
	if (null != audioService && null != source)
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (null != servicePlaylist)
		{
			Playlist.init();
			// Check if the service playlist is the same as this playlist, or the same as the source playlist
			if (! servicePlaylist.isEqualTo(playlist))
			{
				if (! servicePlaylist.isSamePlaylist(source))
				{
					// The service is playing another playlist
					return;
				}
				// Find the service's current track in the source playlist
				int trackIndex = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if its item matches the service's
				// current item; otherwise the source is searched, first by item and then by uri.
				// For example, index -1 with a current item whose uri is at position 7 of the
				// source sets the source index to 7.
				if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem serviceTrack = audioService.getCurrentItem();
					if (null != serviceTrack)
					{
						trackIndex = source.indexOf(serviceTrack);
						if (trackIndex == -1)
						{
							trackIndex = source.indexOfUri(serviceTrack.uri);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}
				if (source.isValidIndex(trackIndex))
				{
					source.setCurrentIndex(trackIndex);
				}
			}
			// The source takes over the service's playback state before it replaces the service's
			// playlist.
			source.state = audioService.getState();
		}
		audioService.setPlaylist(source);
		audioService.playerType = 2;
	}
} // adoptPlaylist

/**
 * Applies the mode to the service and the playlist and persists its enum name under REPEAT_MODE
 * with a synchronous commit. Options-menu callers pass a null toast, so only the toolbar indicator
 * shows a message.
 */
private void setRepeatMode (final Playlist.RepeatMode mode, final String toast)
{
	if (null != audioService)
	{
		audioService.setRepeatMode(mode);
	}
	if (null != playlist)
	{
		playlist.repeatMode = mode;
	}
	final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", 0);
	if (null != preferences)
	{
		SharedPreferences.Editor editor = preferences.edit();
		if (null != editor)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}
	
	if (null != toast && toast.length() > 0)
	{
		showToast(toast);
	}
} // setRepeatMode

/**
 * Order comes from the playlist first, then the service, and is SEQUENTIAL when neither exists.
 */
private Playlist.PlaybackOrder getPlaybackOrder ()
{
	Playlist.PlaybackOrder mode = null;
	if (mode == null)
	{
		if (playlist != null)
		{
			mode = playlist.playbackOrder;
		}
		else if (audioService != null)
		{
			mode = audioService.getPlaybackOrder();
		}
		else
		{
			mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
	}
	return mode;
}

/**
 * Each call starts a new task and replaces the field, so the field holds only the newest task,
 * which is the one onStop cancels.
 */
private void startCacheSync ()
{
	cacheSyncTask = new CacheSyncTask();
	if (null != cacheSyncTask)
	{
		cacheSyncTask.execute();
	}
}

private void updateAdapter ()
{
	// Update the display with changes from the playlist.
	if (recyclerView != null)
	{
		// The first call creates the adapter with the current playlist and cache (the cache may
		// still be null); later calls swap in the playlist and, once bound, the cache.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25725);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (null != adapter)
			{
				playlistAdapter.setPlaylist(playlist);
				if (null != audioCacheService)
				{
					playlistAdapter.setCache(audioCacheService);
				}
			}
		}
		
		// Scroll to the saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int positionA = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(positionA);
			}
		}
		
		// If a refresh is pending, play the first track when the service is stopped
		// or paused on another playlist
		if (refreshPending && playlist != null && audioService != null)
		{
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			// Precedence makes this stopped, or paused on another playlist; a service paused on
			// this playlist is not restarted.
			if (audioService.isStopped() || audioService.isPaused() && ! same)
			{
				playTrack(0);
			}
			refreshPending = false;
		}
	} // if (recyclerView != null)
} // updateAdapter

private boolean isPlayingPlaylist ()
{
	boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	return result;
}

/**
 * True for any non-null string other than the last failed stream uri; with lastBadHtml null any
 * non-null uri passes.
 */
private boolean isNewHtml (final String html)
{
	boolean result = html != null && ! html.equals(lastBadHtml);
	return result;
}

/**
 * Clears the fetch state at once, then posts the dialog work to the handler, which was created
 * with the activity on the main thread, so callbacks may call this from any thread.
 */
private void showTrackInfo (final AudioItem item, final StreamInfo result)
{
	metadataTask = null;
	pendingTrackItem = null;
	if (handler != null)
	{
		handler.post(new Runnable()
		{
			@Override
			public final void run ()
			{
				// The progress dialog goes first; the fields must be set before showDialog because
				// onPrepareDialog reads them.
				removeDialog(3);
				setTrackInfoFields(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}
}

/**
 * A null or empty result leaves only the track title and clears the status text. Otherwise the
 * song title is appended after a blank line, and the status text stacks online or offline (by
 * serverStatus being non-zero), listeners, peak, maximum and bitrate on separate lines.
 */
private void setTrackInfoFields (final AudioItem item, final StreamInfo result)
{
	if (null == result || result == StreamInfo.empty())
	{
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
	}
	else
	{
		final String separator = System.getProperty("line.separator");
		if (result.getSongTitle().length() > 0)
		{
			trackInfoTitle = item.title + separator + separator + result.getSongTitle();
		}
		else
		{
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = (result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
		 + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
		 + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
		 + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
		 + separator + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
	}
	// Artist, album and year are cleared here, so those sections of the dialog stay hidden for
	// stream info.
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
} // setTrackInfoFields

/**
 * Binds with BIND_AUTO_CREATE, which creates the service if needed; the binding flag blocks a
 * second request until the connection arrives or onStop resets it.
 */
private void startAudioService ()
{
	if (! audioBound && ! audioBinding)
	{
		audioBinding = true;
		final Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, Podcast25725.this, AudioService.class);
		intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	}
}

private void playTrack (final int trackIndex)
{
	// Play the requested track
	if (null != playlist)
	{
		// The index is set before the adapter lookup, and nothing else happens when the service is
		// not bound yet.
		playlist.setCurrentIndex(trackIndex);
	}
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = null;
	if (null != adapter)
	{
		item = (AudioItem) adapter.getItem(trackIndex);
	}
	if (null != item)
	{
		if (null != audioService)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast25725.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
			if (null != audioCacheService)
			{
				// Saved progress is passed as SEEK_TO so playback resumes where it stopped; a
				// negative value adds no extra, for example 90000 is sent and -1 is not.
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0)
				{
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Look up the track title view again when it is next needed
			trackTitleView = null;
			// A play started before binding completed also binds, so the connection callback can
			// catch up with the service.
			if (! audioBound)
			{
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
}

/**
 * Needs mounted external storage. Live streams are refused, and a ringtone is refused on devices
 * whose phone type is NONE, while notification and alarm sounds are still allowed there. Accepted
 * requests go to SetRingtoneService with the item, folder and type; each refusal shows a toast.
 */
private void setAsSound (final int trackIndex, final int type)
{
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
		if (null != playlist)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (null != item)
			{
				if (item.type.isLiveStream())
				{
					String typeName = soundTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, typeName);					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean canSetRingtone = true;
					
					// Devices without a phone cannot use a ringtone
					TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					if (null != telephonyService)
					{
						if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
						{
							canSetRingtone = false;
						}
					}
					if (! canSetRingtone && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", type);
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
		// No external storage
		String typeName = soundTypeName(type);
		String message = getString(R.string.unable_to_set_no_external_storage, typeName);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
} // setAsSound

/**
 * Accepts only the three RingtoneManager types and throws for anything else; every caller in this
 * class passes one of those constants.
 */
private String soundTypeName (final int type)
{
	String name = "";
	switch (type)
	{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
	}
	return name;
} // soundTypeName

/**
 * Below API 23 the write-settings permission needs no runtime grant, so true is returned; from 23
 * on the system is asked.
 */
private boolean canWriteSettings ()
{
	boolean result = true;
	if (Build.VERSION.SDK_INT >= 23)
	{
		result = Settings.System.canWrite(this);
	}
	return result;
}

/**
 * Stores the pending request, then asks the user; OK opens the system write-settings screen for
 * this app under request code 50, which onActivityResult continues from.
 */
private void requestWriteSettings (final int requestCode, final int trackIndex)
{
	pendingPermissionRequest = requestCode;
	pendingPermissionItem = trackIndex;
	String rationale = getString(R.string.write_settings_permission_request);
	showConfirmDialog(rationale, new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick (DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
			}
		}
	}, new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel (DialogInterface dialog)
		{
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	});
} // requestWriteSettings

/**
 * Checks the file at the cache service's path for the key; a missing service, null or empty key
 * gives false. It is called from CacheSyncTask's background thread.
 */
private boolean isCachedOnDisk (final String cacheKey)
{
	boolean result = false;
	if (null != audioCacheService && null != cacheKey && cacheKey.length() > 0)
	{
		File cachedFile = new File(audioCacheService.getPath(cacheKey));
		if (cachedFile.exists())
		{
			result = true;
		}
	}
	return result;
}

private void showStatus (final String text)
{
	statusText = text;
	if (trackTitleView == null)
	{
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null)
	{
		trackTitleView.setText(text);
	}
}

/**
 * If the refresh item does not exist yet the request is recorded in progressPending, and
 * onCreateOptionsMenu applies it once it finds the item.
 */
private void showRefreshProgress ()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		progressPending = false;
	}
	else
	{
		progressPending = true;
	}
} // showRefreshProgress

private void hideRefreshProgress ()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	}
	progressPending = false;
} // hideRefreshProgress

/**
 * Stores the first fully visible row (-1 from the layout manager becomes 0), plus the playlist's
 * state name and current index, and commits synchronously; nothing is saved before a layout
 * manager exists.
 */
private void savePlaylistState ()
{
	// Save the scroll position
	if (layoutManager != null)
	{
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == -1)
		{
			firstVisiblePosition = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisiblePosition);
				if (null != playlist)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
} // savePlaylistState

/**
 * Reusing one Toast lets a new message replace the text of the one on screen instead of queuing
 * another toast.
 */
private void showToast (final String message)
{
	if (toast == null)
	{
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (toast != null)
	{
		toast.setText(message);
		toast.show();
	}
}

private void setTimeCurrent (final String text)
{
	if (null == timeCurrentView)
	{
		timeCurrentView = (TextView) findViewById(R.id.time_current);
	}
	if (null != timeCurrentView)
	{
		timeCurrentView.setText(text);
	}
}

/**
 * Both buttons share one click listener, which tells them apart by the which argument; back or an
 * outside tap goes to the cancel listener.
 */
private void showConfirmDialog
(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel)
{
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	builder.setMessage(message);
	builder.setPositiveButton(android.R.string.ok, onClick);
	builder.setNegativeButton(android.R.string.cancel, onClick);
	builder.setOnCancelListener(onCancel);
	builder.create().show();
} // showConfirmDialog

/**
 * Negative positions are ignored. The playlist reaches the episode screen through the manager's
 * static setter, and the launch runs through the interstitial callback.
 */
@Override
public final void onItemClick (final int position)
{
	if (position >= 0)
	{
		Intent intent = new Intent(this, Podcast25725_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast25725_PlaylistManager.setPlaylist(playlist);
		AdManager.showInterstitial(this, new AdLaunchCallback(this, intent));
	}
}

/**
 * The menu item id is the list position, which onContextItemSelected reads back as the track
 * index; the group id picks the action. Remote, non-asset tracks not yet downloaded get download,
 * cancel, stream and transport actions, and all other tracks get play, transport and delete
 * actions.
 */
@Override
public final void onCreateItemMenu (final ContextMenu menu, final int position)
{
	if (null != playlist && playlist.isValidIndex(position))
	{
		AudioItem track = playlist.getItem(position);
		if (null != track)
		{
			menu.setHeaderTitle(track.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (null != audioCacheService)
		{
			if (null != track && track.isRemote() && ! track.isAsset() && ! audioCacheService.isDownloaded(track.uri))
			{
				if (offlineDownloadsEnabled)
				{
					// Check if track can be downloaded
					String key = track.uri;
					boolean canDownload = false;
					if (null != audioCacheService)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(key);
						// Download is offered only when the track is not queued, downloading,
						// downloaded or playing; download-and-play is also dropped while the track
						// streams.
						canDownload = status != CacheItem.CacheStatus.QUEUED
						 && status != CacheItem.CacheStatus.DOWNLOADING
						 && status != CacheItem.CacheStatus.DOWNLOADED
						 && status != CacheItem.CacheStatus.PLAYING;
					}
					if (canDownload)
					{
						// DOWNLOAD actions
						CacheItem.CacheStatus status = audioCacheService.getStatus(track.uri);
						if (status != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				
				// DOWNLOAD CANCEL actions
				String key = track.uri;
				boolean canCancelDownload = null != audioCacheService && audioCacheService.getStatus(key) == CacheItem.CacheStatus.DOWNLOADING;
				if (canCancelDownload)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				// STREAM actions
				String streamKey = track.uri;
				boolean canStream = false;
				if (null != audioCacheService)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(streamKey);
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					canStream = status != CacheItem.CacheStatus.STREAMING
					 && status != CacheItem.CacheStatus.DOWNLOADING
					 && status != CacheItem.CacheStatus.DOWNLOADED
					 && status != CacheItem.CacheStatus.PLAYING;
				}
				if (canStream)
				{
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				
				// A track counts as current only when the service plays this playlist and the
				// playlist's index is this position.
				boolean isCurrentTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentTrack && audioService.isPlaying())
				{
					// PAUSE actions
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					// STOP actions
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						// REWIND actions
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(track.uri) > 0)
				{
					// REWIND actions
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// PLAY actions
				boolean isCurrentTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// This branch uses the playlist's stored state rather than asking the service; for
				// example a current track in state Paused gets play and stop, gets rewind if the
				// position is above 0, and gets no pause.
				AudioService.PlaybackState state = playlist.state;
				if (! isCurrentTrack || state != AudioService.PlaybackState.Playing)
				{
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				
				if (isCurrentTrack)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
					{
						// PAUSE actions
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						// STOP actions
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0)
					{
						// REWIND actions
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(track.uri) > 0)
				{
					// REWIND actions
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				
				// DELETE actions
				if (null != track && audioCacheService.isDownloaded(track.uri))
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		} // if (null != audioCacheService)
		// Share is added for any valid position, even without a bound cache service.
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	} // if (null != playlist && playlist.isValidIndex(position))
}

@Override
protected String getActivityTypeForAnalytics ()
{
	return "Podcast";
}

@Override
protected boolean getHandleCustomWindowColor ()
{
	return false;
}

@Override
public String[] getParentClassNamesArray ()
{
	// Parent activity classes come from a resource string array.
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity ()
{
	return false;
}

@Override
protected boolean isParentReachable ()
{
	return themeHelper.isParentReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled ()
{
	return true;
}

/**
 * Code 50 is the return from the write-settings screen opened by requestWriteSettings; if the
 * permission is now held, the stored request continues to the storage check, otherwise it is
 * dropped. super is called for every code.
 */
@Override
protected void onActivityResult (final int reqCode, final int resultCode, final Intent data)
{
	switch (reqCode)
	{
		case 50:
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
				{
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
			break;
	}
	super.onActivityResult(reqCode, resultCode, data);
} // onActivityResult

@Override
public void onBackPressed ()
{
	super.onBackPressed();
}

@Override
public void onClick (final View view)
{
	if (null == view)
	{
		return;
	}
	switch (view.getId())
	{
		// Play sends the playlist's current index, or 0 without a playlist, together with the
		// player type.
		case R.id.play:
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast25725.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
				startService(intent);
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, Podcast25725.this, audioService.getClass()));
			}
			break;
		case R.id.indicator_shuffle:
		{
			Playlist.PlaybackOrder mode = getPlaybackOrder();
			String toast;
			if (mode == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				mode = Playlist.PlaybackOrder.SHUFFLE;
				toast = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
				toast = getString(R.string.audio_shuffle_is_off);
			}
			break;
		}
		case R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast; a null playlist or mode counts as OFF.
			Playlist.RepeatMode mode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, Podcast25725.this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// When the service plays this playlist the move goes to the service; otherwise only
			// the local index moves and the list is redrawn, with a toast when there is no
			// playlist.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, Podcast25725.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, Podcast25725.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.NextReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
	}
} // onClick

/**
 * Item id -1 marks items that are not list entries, which go to super. Otherwise the group id
 * selects the action and the item id is the track position.
 */
@Override
public boolean onContextItemSelected (final MenuItem item)
{
	boolean handled = true;
	int itemIndex = item.getItemId();
	if (-1 == itemIndex)
	{
		handled = super.onContextItemSelected(item);
	}
	else
	{
		switch (item.getGroupId())
		{
			// Sound actions need write settings first and storage permission second; for example
			// group 2 on track 4 without write access goes requestWriteSettings(2, 4), then
			// onActivityResult(50), then ensureStoragePermission(2, 4), then setAsSound(4,
			// TYPE_NOTIFICATION).
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(1, itemIndex);
					}
					else
					{
						requestWriteSettings(1, itemIndex);
					}
				}
				break;
			case 4:
			{
				Intent share = null;
				if (shareEnabled)
				{
					if (null != playlist)
					{
						AudioItem track = playlist.getItem(itemIndex);
						if (null != track)
						{
							String shareMessage = buildTrackDescription(track);
							// If the built description is empty the share text falls back to
							// listening_to with the app name.
							if (shareMessage.length() == 0)
							{
								final String resolvedName = AnalyticsHelper.getAppName(this, accentColor);
								shareMessage = getString(R.string.listening_to, resolvedName);
							}
							share = new Intent("android.intent.action.SEND");
							share.setType("text/plain");
							share.putExtra("android.intent.extra.TEXT", shareMessage);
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
					
					if (null != share)
					{
						startActivity(share);
					}
				}
				break;
			}
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(2, itemIndex);						
					}
					else
					{
						requestWriteSettings(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(3, itemIndex);
					}
					else
					{
						requestWriteSettings(3, itemIndex);
					}
				}
				break;
			// Stores the track and opens the progress dialog; onPrepareDialog starts the fetch
			// from pendingTrackItem.
			case 6:
				if (null != playlist)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (null != track)
					{
						boolean isStream = track.type.isLiveStream();
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			// Download and play: AUTOPLAY true makes AudioCacheServiceReceiver start playback on
			// DOWNLOADED or ALREADY_IN_CACHE. Without a bound cache the request goes to the
			// service as a DOWNLOAD intent.
			case 11: {
				if (null != playlist) {
					AudioItem track = playlist.getItem(itemIndex);
					if (null != track && track.isRemote() && ! track.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.downloadFile(track.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			}
			// Plain download: same path with AUTOPLAY false, so completion does not start
			// playback.
			case 12: {
				if (null != playlist) {
					AudioItem track = playlist.getItem(itemIndex);
					if (null != track && track.isRemote() && ! track.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.downloadFile(track.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
				if (null != playlist && null != audioCacheService)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (null != track)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
				playTrack(itemIndex);
				break;
			case 15:
				playTrack(itemIndex);
				break;
			// Pause and stop act only on the service's current track of this playlist; other
			// positions are ignored.
			case 16:
				// Pause playback of the selected track in the list
				if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, Podcast25725.this, audioService.getClass()));
				}
				break;
			case 17:
				if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, Podcast25725.this, audioService.getClass()));
				}
				break;
			// Rewind needs a bound audio service even for a track that is not current. The current
			// track seeks to 0 and has its saved progress reset; any other track only has its
			// saved progress reset.
			case 18:
			{
				if (null != audioService && null != playlist)
				{
					boolean changed = false;
					final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrack)
					{
						// Rewind playback of the selected track in the list
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (null != audioCacheService)
						{
							final String key = playlist.getUri(itemIndex);
							audioCacheService.setProgress(key, 0);
						}
						changed = true;
					}
					else if (null != audioCacheService)
					{
						final String key = playlist.getUri(itemIndex);
						audioCacheService.setProgress(key, 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Delete goes through the bound cache or a DELETE intent; the DELETED broadcast later
			// shows a toast if the uri is in this playlist.
			case 19:
				if (null != playlist)
				{
					AudioItem track = playlist.getItem(itemIndex);
					if (null != track)
					{
						if (null != audioCacheService)
						{
							audioCacheService.deleteFile(track.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		} // switch (item.getGroupId())
	}
	return handled;
} // onContextItemSelected

/**
 * Sets up the list, restores dialog and menu state, then gets a playlist: through the manager when
 * the track types allow expansion, or directly from resource arrays otherwise. A manager already
 * loading is not asked again.
 */
@Override
public void onCreate (final Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Podcast25725_activity_title);
	
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (accentColor == -1)
	{
		accentColor = AnalyticsHelper.getThemeColor(this);
	}
	
	boolean startingProgress = false;
	
	if (null != savedInstanceState)
	{
		// Restore the track info dialog
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		// A saved pending item means an info fetch was in progress when the activity went away.
		if (pendingTrackItem != null)
		{
			startingProgress = true;
		}
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null)
		{
			showStatus(statusText);
		}
		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	
	refreshPending = false;

	if (! Podcast25725_PlaylistManager.isLoading(this))
	{
		// Load the saved playlist if it can be expanded
		final boolean resolveable = Playlist.isExpandable(this, R.array.Podcast25725_track_types, R.array.Podcast25725_track_files);
		
		playlistExpandable = resolveable;
		if (resolveable)
		{
			needRefreshAction = true;
			// While a restored dialog or fetch is in progress the load is asked with age 0;
			// otherwise with 24 * 60 * 60 * 1000 = 86,400,000 ms.
			boolean skipExpand = showingTrackInfo || startingProgress;
			long loadAge = skipExpand ? 0 : 24 * 60 * 60 * 1000;
			loadPlaylist(loadAge);
		}
		else
		{
			// Build the playlist directly from the resources.
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			builder.path = PLAYLIST_FOLDER;
			builder = builder.addTracks(this, R.array.Podcast25725_track_files, R.array.Podcast25725_track_titles, R.array.Podcast25725_track_descriptions, R.array.Podcast25725_track_types);
			builder.sourceType = Playlist.SourceType.MANUAL;
			builder.playbackOrder = getPlaybackOrder();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25725_Episode";
			playlist = builder.build();
			updateAdapter();
		}
	} // if !isLoading
	else
	{
		// Expandability is recomputed only on a fresh start; on recreation the saved flags already
		// hold it.
		if (savedInstanceState == null)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25725_track_types, R.array.Podcast25725_track_files);
			needRefreshAction = playlistExpandable;
		}
		
		// Show progress while the playlist manager is expanding
		if (Podcast25725_PlaylistManager.isExpanding(this))
		{
			showRefreshProgress();
		}
	}
	// Makes the volume keys adjust the music stream while this screen is shown.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadBanner(this, adLayout);
	
	WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	if (null != display)
	{
		rotation = display.getRotation();
	}
} // onCreate

/**
 * Id 2 builds the track info dialog and keeps its view for later preparation; id 3 builds the
 * indeterminate progress shown while info is fetched.
 */
@Override
protected Dialog onCreateDialog (final int id)
{
	Dialog dialog = null;
	switch (id)
	{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder = builder.setCancelable(true);
			builder = builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel (DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					// Cancelling aborts the fetch and removes the dialog; nothing is done when no
					// fetch is running.
					if (null != metadataTask) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
	}
	return dialog;
} // onCreateDialog

@Override
public boolean onCreateOptionsMenu (final Menu menu)
{
	final MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_list_options_menu, menu);

	// The share item is pinned with an icon when enabled and removed otherwise.
	if (shareMenuEnabled)
	{
		MenuItem shareItem = menu.findItem(R.id.share);
		if (null != shareItem)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (null != shareItem)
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
	
	// The refresh item is found again on each menu build; a spinner requested earlier is applied
	// now that the item exists.
	if (needRefreshAction)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressPending)
		{
			showRefreshProgress();
		}
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	
	return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
protected void onDestroy ()
{
	super.onDestroy();
	// Cancels any running fetch so its callback has no dialog work left, and drops the pending
	// item and service reference.
	if (null != metadataTask)
	{
		metadataTask.cancel(true);
		metadataTask = null;
	}
	pendingTrackItem = null;
	audioService = null;
}

@Override
public boolean onOptionsItemSelected (final MenuItem item)
{
	boolean handled = false;
	int itemId = item.getItemId();
	switch (itemId)
	{
	case R.id.preferences:
		startActivity(new Intent(this, PodcastPreferences.class));
		handled = true;
		break;
	case R.id.stop:
		if (audioService != null)
		{
			startService(new Intent(audioService.getStopAction(), null, Podcast25725.this, audioService.getClass()));
		}
		handled = true;
		break;
	case R.id.shuffle_mode_off:
	{
		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		break;
	}
	case R.id.shuffle_mode_on:
	{
		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
		break;
	}
	case R.id.repeat_mode_off:
		if (playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null)
		{
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
		break;
	// Opens the episode screen for the current track only when the service plays this playlist and
	// an index is set; otherwise a toast.
	case R.id.goto_current_track: {
		boolean canGoTo = playlist != null && audioService != null;
		boolean samePlaylist = false;
		int currentIndex = -1;
		if (canGoTo) {
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			currentIndex = playlist.getCurrentIndex();
			canGoTo = samePlaylist && currentIndex != -1;
		}
		if (canGoTo) {
			Intent intent = new Intent(this, Podcast25725_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", currentIndex);
			Podcast25725_PlaylistManager.setPlaylist(playlist);
			startActivity(intent);
		}
		else {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		handled = true;
		break;
	}
	case R.id.share: {
		String title = "";
		// With an active service the text is the now-playing text (unless it equals the no-track
		// string) plus the current uri; otherwise it is built from the playlist's current track,
		// and the app name is the fallback.
		if (null != audioService && audioService.isActive()) {
			String name = audioService.getNowPlayingText();
			if (null != name && name.length() > 0 && ! name.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, name);
			}
			AudioItem track = audioService.getCurrentItem();
			if (null != track) {
				if (title.length() > 0) {
					title += " ";
				}
				title += track.uri;
			}
		}
		else if (null != playlist && playlist.getCurrentIndex() != -1) {
			AudioItem track = playlist.getCurrentItem();
			title = buildTrackDescription(track);
		}
		if (title.length() == 0) {
			final String resolvedName = AnalyticsHelper.getAppName(this, accentColor);
			title = getString(R.string.listening_to, resolvedName);
		}
		Intent share = new Intent("android.intent.action.SEND");
		share.setType("text/plain");
		share.putExtra("android.intent.extra.TEXT", title);
		startActivity(share);
		handled = true;
		break;
	}
	case R.id.refresh:
		// The scroll position is saved first so updateAdapter can restore it after the expanded
		// playlist arrives.
		savePlaylistState();
		expandPlaylist();
		handled = true;
		break;
	default:
		break;
	}
	// Items not handled here go to super.
	return handled || super.onOptionsItemSelected(item);
} // onOptionsItemSelected

@Override
protected void onPause ()
{
	super.onPause();
	// Saving on every pause keeps listIndex current for the next updateAdapter.
	savePlaylistState();
	retainedInstance = false;
}

@Override
protected void onPrepareDialog (final int id, final Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	// For the info dialog each section (artist, album, year, status, description) is hidden with
	// its heading and line when empty, and shown with its text otherwise.
	if (id == 2)
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleText.setText(trackInfoTitle);
				}
				else
				{
					// A missing or empty title shows the no-title string instead of a blank.
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling now would be clamped to the old content.
						scrollView.post(new Runnable()
						{
							@Override
							public void run ()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}
	else if (id == 3)
	{
		// For the progress dialog this starts the fetch: live streams query stream info unless
		// their uri last failed, and other tracks read their tags.
		AudioItem item = pendingTrackItem;
		if (item != null)
		{
			boolean isStream = item.type.isLiveStream();
			if (isStream)
			{
				boolean isNew = isNewHtml(item.uri);
				if (isNew)
				{
					pendingTrackItem = item;
					TrackLoadCallback callback = new TrackLoadCallback(this, item);
					StreamInfoTask task = new StreamInfoTask(callback);
					metadataTask = task;
					task.execute(item.uri);
				}
				else
				{
					// A stream that failed before skips the network and opens the dialog with
					// empty info.
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else
			{
				pendingTrackItem = item;
				TrackInfoCallback callback = new TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					RemoteInfoTask task = new RemoteInfoTask(callback);
					metadataTask = task;
					try
					{
						String name = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths join the playlist folder and the uri; for example folder f
						// and uri a.mp3 give f/a.mp3, and a null or empty folder leaves a.mp3.
						String assetPath = name;
						if (folder != null && ! "".equals(folder))
						{
							assetPath = folder + "/" + name;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetPath);
						task.execute(fd);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new TrackInfoResetTask(this, item));
						}
					}
				}
				else
				{
					RemoteInfoTask task = new RemoteInfoTask(callback);
					metadataTask = task;
					task.execute(item.uri);
				}
			}
		}
		else if (handler != null)
		{
			handler.post(new TrackInfoErrorTask(this));
		}
	}
} // onPrepareDialog

@Override
public boolean onPrepareOptionsMenu (final Menu menu)
{
	MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	if (gotoCurrentTrackItem != null) {
		boolean samePlaylist = false;
		int currentIndex = -1;
		if (playlist != null && audioService != null) {
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			currentIndex = playlist.getCurrentIndex();
			// Visible only when the service plays this playlist and an index is set; the menu is
			// invalidated after service connection and playlist loads so this re-runs.
			gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1);
		}
		else {
			gotoCurrentTrackItem.setVisible(false);
		}
	}

	return super.onPrepareOptionsMenu(menu);
}

/**
 * Codes 1, 2 and 3 are this activity's sound requests; an empty results array means the prompt was
 * cancelled. The track comes from the pending field, which is cleared afterwards for every code.
 */
@Override
public void onRequestPermissionsResult (final int reqCode, final String[] permissions, final int[] results)
{
	switch (reqCode)
	{
		case 1: // ringtone
		{
			// If request is cancelled, the result arrays are empty.
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: // notification
		{
			// If request is cancelled, the result arrays are empty.
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: // alarm
		{
			// If request is cancelled, the result arrays are empty.
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(reqCode, permissions, results);
	} // switch (reqCode)
	pendingPermissionRequest = -1;
	pendingPermissionItem = -1;
} // onRequestPermissionsResult

@Override
protected void onRestart ()
{
	super.onRestart();
	// For expandable playlists the manager's stored status decides the step: EXPANDED re-expands,
	// SAVED reloads with a 24-hour age, and other statuses do nothing.
	if (playlistExpandable)
	{
		AdManager.onRestart();
		PlaylistStatus status = Podcast25725_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(24*60*60*1000L);
		}
	}
} // onRestart

@Override
protected void onRestoreInstanceState (final Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume ()
{
	super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance ()
{
	// Marks that the instance is being kept across a configuration change; onPause sets it back to
	// false.
	retainedInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState (final Bundle outState)
{
	super.onSaveInstanceState(outState);
	if (pendingTrackItem != null)
	{
		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is read from the live view only while the dialog is showing; otherwise the
	// last stored value is not re-saved.
	if (showingTrackInfo && trackInfoView != null)
	{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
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
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

/**
 * Reads the play mode, binds the audio and cache services, then registers the four receivers; each
 * step is guarded so a repeated onStart does not bind or register twice.
 */
@Override
protected void onStart ()
{
	super.onStart();
	playbackType = PodcastPreferences.getDefaultPlayMode(this);

	startAudioService();
	// Bind to the CacheService
	if (! cacheBound && ! cacheBinding)
	{
		cacheBinding = true;
		Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, Podcast25725.this, AudioCacheService.class);
		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
	}
	
	if (null == audioCacheServiceReceiver)
	{
		// Cache broadcasts: download results, status changes, deletions, cache loads, cancels and
		// errors.
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		if (null != audioCacheServiceReceiver)
		{
			registerReceiver(audioCacheServiceReceiver, filter);
		}
	}

	// Set up to receive broadcasts from the AudioService
	if (null == audioServiceReceiver)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (null != audioServiceReceiver)
		{
			registerReceiver(audioServiceReceiver, filter);
		}
	}
	
	// Set up to receive broadcasts from the SetRingtoneService
	if (null == setRingtoneReceiver)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (null != setRingtoneReceiver)
		{
			registerReceiver(setRingtoneReceiver, filter);
		}
	}

	// Set up to receive broadcasts from the PlaylistManager
	if (null == playlistManagerReceiver)
	{
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (null != playlistManagerReceiver)
		{
			registerReceiver(playlistManagerReceiver, filter);
		}
	}
} // onStart

@Override
protected void onStop ()
{
	super.onStop();

	// The playlist is saved only when it belongs to the manager and the manager is not already
	// saving.
	if (playlistExpandable && ! Podcast25725_PlaylistManager.isSaving(this))
	{
		savePlaylist();
	}
	if (null != cacheSyncTask)
	{
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	// Release the AudioService
	if (audioBound)
	{
		unbindService(audioConnection);
		audioBound = false;
		audioBinding = false;
	}
	// The adapter drops its cache before the cache service is unbound, so rows do not read from a
	// released service.
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	if (null != adapter)
	{
		adapter.setCache((CacheSnapshot) null);
	}
	// Release the CacheService
	if (cacheBound)
	{
		unbindService(cacheConnection);
		cacheBound = false;
		cacheBinding = false;
	}

	// Stop listening to broadcasts from the CacheService
	if (null != audioCacheServiceReceiver)
	{
		unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
	}

	// Stop listening to broadcasts from the AudioService
	if (null != audioServiceReceiver)
	{
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}

	// Stop listening to broadcasts from the SetRingtoneService
	if (null != setRingtoneReceiver)
	{
		unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	
	// Stop listening to broadcasts from the PlaylistManager
	if (null != playlistManagerReceiver)
	{
		unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}
	// Views are dropped so the next use looks them up again, and the spinner is cleared because
	// the menu item may not survive.
	trackTitleView = null;
	seekBar = null;
	hideRefreshProgress();
} // onStop

@Override
protected void onToolbarSwatchReady (final int color, final int pressedColor)
{
	// -1 means no swatch color; the previous color is kept.
	if (color != -1)
	{
		toolbarColor = color;
	}
}

@Override
protected void onUserLeaveHint ()
{
}

@Override
protected void setContentView ()
{
	setContentView(R.layout.audio_main);
}

/**
 * Reacts to cache service broadcasts by refreshing rows, starting autoplay after a download, and
 * showing delete or error toasts.
 */
public class AudioCacheServiceReceiver
extends BroadcastReceiver
{
	@Override
	public void onReceive (final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)
			  || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String url = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
			if (null != url && url.length() > 0)
			{
				// A uri that is not in this playlist gives -1 and the broadcast is ignored.
				int trackIndex = null != playlist
				? playlist.indexOfUri(url)
				: -1;
				if (trackIndex != -1)
				{
					if (intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false))
					{
						Intent createIntent = null;
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
						}
						// The play intent names AudioService directly, so it works before binding;
						// startAudioService then binds so the screen can follow playback.
						createIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25725.this, AudioService.class);
						createIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
						createIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
						startService(createIntent);
						startAudioService();
					}
				}
			}
		}
		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
		{
			String url = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
			if (null != url && url.length() > 0)
			{
				if (null != playlist && playlist.indexOfUri(url) != -1)
				{
					Toast.makeText(Podcast25725.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			
		}
		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
		{
			// Refresh the cache listing if the cache file was just loaded
			String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
			// Only a load of this activity's cache file triggers a sync; other cache files are
			// ignored.
			if (null != cacheFile && cacheFile.equals(CACHE_FILENAME))
			{
				startCacheSync();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action))
		{
		}
		else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
		{
			String message = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
			if (null != message && message.length() > 0)
			{
				Toast.makeText(Podcast25725.this, message, Toast.LENGTH_LONG).show();
			}
		}
	} // onReceive
} // AudioCacheServiceReceiver

/**
 * Ignores every broadcast unless the service plays this playlist, then refreshes rows on state
 * changes, moves the seek bar on position changes, and shows errors in the status line.
 */
public class AudioServiceReceiver
extends BroadcastReceiver
{
	@Override
	public void onReceive (final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if (isPlayingPlaylist())
		{
			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				int playbackMode = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Missing positions default to 0, which resets the seek bar and time text.
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentText = TimeFormatter.formatTime(seekPosition);
					setTimeCurrent(currentText);
				}
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					showStatus(errorMessage);
				}
			}
		}
	} // onReceive
} // AudioServiceReceiver

public class SetRingtoneReceiver
extends BroadcastReceiver
{
	@Override
	public void onReceive (final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
} // SetRingtoneReceiver

/**
 * Applies manager results: a loaded or expanded playlist replaces the current one, is reconciled
 * with the service and shown; a missing saved playlist triggers expansion; an expansion error
 * hides the spinner.
 */
public class PlaylistManagerReceiver
extends BroadcastReceiver
{
	@Override
	public void onReceive (final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// The service follows the new playlist if it has none or the same one
			boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
			
			Playlist newPlaylist = Podcast25725_PlaylistManager.getPlaylist();
			if (null != newPlaylist)
			{
				playlist = newPlaylist;
				// Repeat mode is reset to OFF on every load, and shuffle order carries over from
				// the previous playlist.
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = shuffleMode;
				adoptPlaylist(playlist);
				updateAdapter();
				// Saved right after loading so the stored copy matches what is shown.
				savePlaylist();
				
				if (isPlaying)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				supportInvalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist, so expand it from the resources
			expandPlaylist();
		}
		else if ("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// The service follows the new playlist if it has none or the same one
			boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
			
			Playlist newPlaylist = Podcast25725_PlaylistManager.getPlaylist();
			if (null != newPlaylist)
			{
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = shuffleMode;
				adoptPlaylist(playlist);
				updateAdapter();

				if (isPlaying)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				supportInvalidateOptionsMenu();
			}
			
			hideRefreshProgress();
		}
		else if ("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// No need to report playlist saves
		}
		else if ("com.mivorio.dev245803.app667319.Podcast25725.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
			if (statusName != null)
			{
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	} // onReceive
} // PlaylistManagerReceiver

/**
 * Receives the tag result for a non-stream track; the fetch state is cleared at once and the
 * dialog update is posted to the activity's handler.
 */
public final class TrackInfoCallback implements InfoCallback {

	private final Podcast25725 activity;
	private final AudioItem item;
	
	public TrackInfoCallback (final Podcast25725 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo result) {
		// The tags read from the file fill artist, album and year; with none read, they stay empty.
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.handler.post(new Runnable()
		{
			@Override
			public final void run ()
			{
				// The progress dialog is removed before the info dialog is shown, and the stream
				// status text is cleared for file tracks.
				activity.removeDialog(3);
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = (result != null ? result.artist : "");
				activity.trackInfoAlbum = (result != null ? result.album : "");
				activity.trackInfoYear = (result != null ? result.year : "");
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		});
	}
}

/**
 * Hands a live stream's status result back. An unreadable status page also records the uri in lastBadHtml so
 * the same stream is not fetched again.
 */
public final class TrackLoadCallback implements StreamInfoTask.ResultListener {

	private final Podcast25725 activity;
	private final AudioItem item;
	
	public TrackLoadCallback (final Podcast25725 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo (final StreamInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError (final String url, final int code) {
		// Remember a stream whose status page could not be read
		if (code == -1 || code == -3) {
			activity.lastBadHtml = url;
		}
		// Whatever the code, the dialog still opens, through showTrackInfo's empty-info branch.
		activity.showTrackInfo(item, StreamInfo.empty());
	}
}

/**
 * Posted when the progress dialog is prepared with no pending track; it closes that dialog and
 * reports the failure.
 */
public final class TrackInfoErrorTask implements Runnable {
	
	private final Podcast25725 activity;
	
	public TrackInfoErrorTask (final Podcast25725 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run () {
		if (activity != null) {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
}

/**
 * Posted when an asset cannot be opened; a null result makes setTrackInfoFields fall back to the
 * title alone.
 */
public final class TrackInfoResetTask implements Runnable {
	
	private final Podcast25725 activity;
	private final AudioItem item;

	public TrackInfoResetTask (final Podcast25725 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run () {
		if (activity != null) {
			// Show the track info without metadata
			activity.showTrackInfo(item, null);
		}
	}
}
}
