/*
 * Shows one podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks, and AudioCacheService keeps downloaded files and saved
 * positions. onCreate either builds the playlist from resource arrays or asks
 * Podcast25727_PlaylistManager for it, and that service's broadcasts later install the result.
 * onStart binds both services and registers four receivers, and onStop undoes all of this and
 * saves the playlist. The service connections, receivers and menu handlers share the playlist,
 * audioService and audioCacheService fields, and any of these may still be null when a handler
 * runs. A CacheSyncTask brings cache entries in line with the files on storage and with the track
 * the service is playing.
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

/**
 * Receives row clicks and row context menus from PlaylistAdapter, and clicks from the transport
 * views (play, pause, stop, prev, next and the shuffle and repeat indicators), which onClick tells
 * apart by view id.
 */
public class Podcast25727 extends MivorioActivity implements View.OnClickListener
														   ,PlaylistAdapter.ItemClickListener
														   ,PlaylistAdapter.ItemMenuListener {
	/**
	 * Gates the two "download" entries in the row context menu. It is static, so every instance of
	 * this activity shares one value.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Shared by all instances; isParentReachable only delegates to it.
	 */
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

	/**
	 * -1 means not read yet. onCreate fills it from the theme, and it is passed to
	 * AnalyticsHelper.getAppName for the fallback share text.
	 */
	int accentColor = -1;
    /**
     * Together with pendingItemIndex, carries a ringtone request (a SET_* type and a playlist
     * position) across the rationale dialog, the write-settings screen and the permission
     * callback. -1 means nothing is pending, and every end of that flow resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;

	/**
	 * Filled from the binder in onServiceConnected. Every user checks it for null, because binding
	 * is asynchronous.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, so startAudioService and playTrack do not bind a
	 * second time while the first bind is still pending. onStop clears it together with
	 * audioServiceBound.
	 */
	private boolean audioServiceBindRequested = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Switches for the ringtone, notification and alarm actions. onContextItemSelected does
	 * nothing for a type whose switch is false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * contextShareEnabled gates the Share row in the context menu and its handler;
	 * optionsShareEnabled decides whether the Share item stays in the options menu.
	 */
	private boolean contextShareEnabled = false;
	private boolean optionsShareEnabled = false;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private TextView trackTitleView;
	/**
	 * Last status or error text. It is saved in the instance state and put back on the title view
	 * in onCreate.
	 */
	private String statusText;
	private TextView currentTimeView;
	/**
	 * Set to null in onStop; the position updates skip their work while it is null.
	 */
	private SeekBar seekBar;

	//! View of the track info dialog
	private View trackInfoView;

	//! UI and status for dialog showing track info, held during config change & onSaveInstanceState()
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description ScrollView. onSaveInstanceState reads it from the live
	 * view, onPrepareDialog scrolls back to it, and it is reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	//! The AudioItem for which we're getting more info, held during config change & onSaveInstanceState()
	AudioItem trackInfoItem;

	//! An asynchronous operation to get track info, which shall be canceled if activity is destroyed
	Cancelable pendingTask;

	//! Stream info is only fetched for addresses other than this one
	volatile String lastHtml;

	/**
	 * True when the resource arrays say the playlist must be expanded by
	 * Podcast25727_PlaylistManager. Only then is the playlist loaded, saved and refreshed through
	 * that service.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item.
     */
    private boolean refreshAvailable;
	private MenuItem refreshMenuItem;
    private Playlist playlist;

	private CacheSnapshot cachedAdapterItems;
	private AudioCacheService audioCacheService;
	/**
	 * Same bound/requested pair as for the audio service, guarding bindService for the cache
	 * service in onStart.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Last swatch color from onToolbarSwatchReady; the value -1 is ignored there.
	 */
	private int toolbarSwatch;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. Some of them hold list
	 * and refresh state rather than dialog state.
	 */
	private static final String DIALOG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String DIALOG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String DIALOG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String DIALOG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String DIALOG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String DIALOG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String DIALOG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String DIALOG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String DIALOG_LAST_HTML = "LastBad7Html";

	private static final String DIALOG_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String DIALOG_STATUS_TEXT = "StatusText";

    private static final String DIALOG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String DIALOG_SHOWING_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String DIALOG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * DIALOG_GETTING_INFO is the progress dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Name passed to Podcast25727_PlaylistManager for loading and saving this playlist.
	 */
	private static final String FILENAME_PLAYLIST = "Podcast25727_playlist.json";
	/**
	 * Passed to switchCacheFile, and compared with the file name carried by the cache service's
	 * LOADED broadcast.
	 */
	private static final String FILENAME_CACHE = "Podcast25727_cache.dat";

	private static final int INDETERMINATE_PROGRESS_LAYOUT = R.layout.actionbar_indeterminate_progress;
	/**
	 * Created while the activity is constructed, which happens on the main thread, so callbacks
	 * from background tasks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice) {
        	// The binder exposes the service through serviceReference. audioService is checked for
        	// null below before it is used.
        	audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
        	audioServiceBound = true;

        	// Three cases. If the service has no playlist, it gets ours. If it holds the same
        	// playlist, we adopt the service's instance so the current index and state match what
        	// is playing. If it is playing a different playlist, it is left alone.
        	if (playlist != null && audioService != null) {
    	    	final Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
        			audioService.setPlaylist(playlist);
		            // Every path in this class that hands the playlist to the service sets
		            // playerType to 2 in the same way.
		            audioService.playerType = 2;
		            audioService.setCacheEnabled(true);
	        	} else if (playlist.isSamePlaylist(servicePlaylist)) {
	        		// Replacing our copy with the service's instance means that later index
	        		// changes on either side are seen by both.
	        		playlist = servicePlaylist;
	        		audioService.playerType = 2;
	        		audioService.setCacheEnabled(true);
	        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        		if (adapter != null) {
        				adapter.setPlaylist(servicePlaylist);
					}
	        	}
				// Started here because the service's current item is now known. A second sync
				// starts when the cache service connects.
				startCacheSync();
	        	// A pending autoplay starts track 0 once the service exists. The flag is cleared
	        	// so that a later reconnect does not restart playback.
	        	if (autoPlayPending) {
					int index = 0;
					playTrack(index);
					autoPlayPending = false;
	        	}
	        }
			// The goto_current_track item depends on audioService, so onPrepareOptionsMenu has to
			// run again.
			supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
    	    // Only the flag is cleared, which makes onStop skip unbindService for a connection
    	    // that is already lost.
    	    audioServiceBound = false;
        }
    };

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
			cacheBound = true;

			// Selects this activity's cache file before anything queries the service.
			// AudioCacheServiceReceiver starts a sync when the LOADED broadcast for this same name
			// arrives.
			audioCacheService.switchCacheFile(FILENAME_CACHE);

			// Caching is turned on in the audio service only while it is playing this playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}

			// recyclerView is assigned in onCreate, which runs before onStart issues any bind, so
			// it is not null here.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// CacheSyncTask does nothing unless both the playlist and the cache service are set,
			// so this sync covers the case where the playlist arrived first.
			startCacheSync();

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Rows stop asking a cache service that has gone away. The adapter gets the cache back
			// on the next connection.
			cacheBound = false;
			cachedAdapterItems = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible. It has no effect until
	 * setCurrentTime has looked the view up.
	 */
	private RepeatingTask timeBlinkTask = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first run hides the time and the next run shows it again.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Copies the service position to the seek bar and the time label, then posts itself again
	 * after 1000 ms only while the service reports playing. After a pause or stop it stops, and it
	 * has to be posted again to restart.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					// -1 means the service has no position, and the label then shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Rotation read in onCreate; it stays -1 when no default display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for an item: title, then artist, album and date in parentheses, then
	 * the uri, all formatted into R.string.listening_to. For example, title "T", artist "A", album
	 * "B" and no date give "T (A, B) " followed by the uri. An item with no title but a uri gives
	 * just the uri. A null item gives an empty title.
	 */
	private String describeItem(final AudioItem audioItem) {
		String title = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			final String artist = audioItem.artist;
			final String album = audioItem.album;
			final String year = audioItem.date;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			title = audioItem.title;
			// The parentheses appear only when at least one of artist, album or date is present.
			// The date is parsed by DateParser and shown with DateUtils as a date with an
			// abbreviated month.
			if (hasArtist || hasAlbum || hasYear) {
				title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum) {
						title += ", " + album;
					}
					if (hasYear) {
						title += ", " + DateUtils.formatDateTime(Podcast25727.this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_MONTH);
					}
				} else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", " + DateUtils.formatDateTime(Podcast25727.this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_MONTH);
					}
				} else if (hasYear) {
					title += DateUtils.formatDateTime(Podcast25727.this,
							DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_MONTH);
				}
				title += ")";
			}
			// Always true here, since this branch requires a non-empty title, so a space always
			// separates the uri.
			if (title.length() > 0) title = title + " ";
			title = title + audioItem.uri;
		} else if (audioItem != null &&
			audioItem.uri != null && audioItem.uri.length() > 0) {
			title = audioItem.uri;
		}
		return getString(R.string.listening_to, title);
	}

    /**
     * Below API 23 (M) the write-settings right is granted at install, so the method returns true.
     * From M on, the user must allow it in system settings.
     */
    private boolean canWriteSettings() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    		? Settings.System.canWrite(Podcast25727.this)
    		: true;
    }

    /**
     * Second step of setting a ringtone, after write-settings. It checks the
     * WRITE_EXTERNAL_STORAGE permission. The type and position are stored first because the
     * permission result arrives later. The type is used as the request code, so
     * onRequestPermissionsResult can map the code back to the ringtone type.
     */
    private void requestRingtoneReadExternalStoragePermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingItemIndex = position;
        // Without the permission, the user either sees a rationale dialog first or is asked
        // directly. With the permission, the ringtone is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(final DialogInterface dialog, final int which) {
						// OK requests the permission. Cancel and a dismissal both drop the pending
						// request.
						switch (which) {
					    case DialogInterface.BUTTON_POSITIVE:
					    	ActivityCompat.requestPermissions(Podcast25727.this,
					    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    		pendingPermissionType);
						break;
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
					    }
				    }
				}, new DialogInterface.OnCancelListener() {
				    @Override
				    public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
				    }
				});
            } else {
                // No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(this,
            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		type);
            }
        } else {
        	// Maps each SET_* type to its RingtoneManager type. Any other value sets nothing, but
        	// the pending fields are still cleared.
        	switch (type) {
				case SET_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
        	}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
        }
    }

    /**
     * Asks Podcast25727_PlaylistManager to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long expiresMillis) {
        final Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.LOAD",
            null, this, Podcast25727_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// Callers pass 86400000, which is one day in milliseconds, or 0 when a track-info dialog
		// is being restored.
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillis);
        startService(intent);
    }

	/**
	 * Called from the fetch callbacks, possibly off the main thread, so only fields are touched
	 * here and the dialog work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleared at once so that cancelling the progress dialog or saving the instance state no
		// longer refers to a finished fetch.
		pendingTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The progress dialog is removed first. showingTrackInfo is set before showDialog
			// because onPrepareDialog fills the info view only while that flag is true.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

    /**
     * True for any non-null address other than lastHtml; a null lastHtml counts as different.
     * onPrepareDialog uses it to skip a stream fetch for an address that failed earlier.
     */
    private boolean isDifferentFromLastHtml(final String html) {
		return html != null && ! html.equals(lastHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty uri, then checks whether a file exists at the
	 * cache path the service gives for that uri.
	 */
	private boolean isCachedFilePresent(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Fills the track-info fields for a live stream. With no stream data, only the item title
	 * shows.
	 */
	private void applyTrackInfo(final AudioItem item, final StreamInfo info) {
		// The comparison with StreamInfo.empty() is by reference, so only that shared instance or
		// null counts as having no stream data.
		if (info == null || info == StreamInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			final String separator = System.getProperty("line.separator");
			// The song title is placed under the item title after two line separators, for example
			// "Radio" then a blank line then "Song".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline (from a non-zero serverStatus), current and
			// unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast =
				(info.serverStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + separator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
				getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
				getString(R.string.metadata_bitrate, info.bitrate);
		}

		// Empty strings make onPrepareDialog hide the artist, album and year sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * First step of setting a ringtone when the app may not write system settings. OK opens the
	 * system screen, and onActivityResult continues with the storage permission if the right was
	 * granted there.
	 */
	private void requestRingtoneWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(final DialogInterface dlg, final int which) {
				switch (which) {
		    	case DialogInterface.BUTTON_POSITIVE:
		    		// The package: data points the settings screen at this app's own entry.
		    		final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        settingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
			        startActivityForResult(settingsIntent, ACTION_MANAGE_WRITE_SETTINGS);
				break;
				default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
		    }
		}, new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(final DialogInterface dlg) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
		    }
		});
	}

	/**
	 * These values serve as permission request codes and also as context-menu group ids. They must
	 * stay distinct from the MENU_ITEM_* values, because onContextItemSelected switches on the
	 * group id.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	/**
	 * Context-menu group ids. Each row entry uses the action as its group and the playlist
	 * position as its item id, which is how onContextItemSelected recovers both.
	 */
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_START_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_START_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

	private void showPermissionDialog(final String message,
	final DialogInterface.OnClickListener listener,
	final DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel, so callers tell them apart by the which
        // argument. The cancel listener covers back presses and touches outside the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
	}

	/**
	 * The settings screen returns no useful result code, so the write right is checked again
	 * instead.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    switch (requestCode) {
	    case ACTION_MANAGE_WRITE_SETTINGS:
	        if (canWriteSettings()) {
	        	// Continues to the storage-permission step only while both pending values are
	        	// still set.
	        	if (pendingPermissionType != -1 && pendingItemIndex != -1) {
	        		requestRingtoneReadExternalStoragePermission(pendingPermissionType, pendingItemIndex);
		        }
	        } else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
	        }
	        break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * Builds the long-press menu for one row. Entries that depend on the cache appear only while
	 * the cache service is bound. Without it, only Share can be added.
	 */
	@Override
	public final void onCreateItemMenu(final ContextMenu menu, final int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// First branch: remote items that are not downloaded, which get download, cancel, stream
		// and playback controls. Second branch: local or downloaded items, which get play, pause,
		// stop, rewind and delete.
		if (audioCacheService != null) {
			if (audioItem != null && audioItem.isRemote() && ! audioItem.isLocalFile()
					&& ! audioCacheService.isDownloaded(audioItem.uri)) {
				// Let user initiate download
				if (downloadEnabled) {
					final CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
					// Downloading is offered only when the item is not queued, downloading,
					// downloaded or playing. "Download and play" is also left out while it
					// streams.
					final boolean downloadable = downloadStatus != CacheItem.CacheStatus.QUEUED
						&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
						&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
						&& downloadStatus != CacheItem.CacheStatus.PLAYING;
					if (downloadable) {
					    if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
						    menu.add(MENU_ITEM_START_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					    }
					    menu.add(MENU_ITEM_START_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				    }
				}

				// Let user cancel download in progress
				if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					// Cancel is offered only while a download is actually running.
					menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}

				// Let user stream the item
				final CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				if (streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING) {
	    			menu.add(MENU_ITEM_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// This row is the service's track only when the service holds this same playlist
				// and the position is that playlist's current index.
				final boolean isStreamingItem = audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (isStreamingItem && audioService.isPlaying()) {
					menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop is offered while the item plays or is paused. Rewind appears when there is
				// a position past 0, taken from the service for the current track and from the
				// cache's stored progress for any other track.
				if (isStreamingItem && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				final boolean isPlayingItem = audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// This branch reads the state recorded on the playlist instead of asking the
				// service.
				final AudioService.PlaybackState state = playlist.state;

				// Let user play item
				if (! isPlayingItem || state != AudioService.PlaybackState.Playing) {
					// Play is offered unless this row is the current track and is already playing.
					menu.add(MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isPlayingItem) {
					// Pause is offered while the track is playing or still preparing. Stop is
					// offered in any state except Stopped.
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
					menu.add(MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only for items whose file the cache reports as downloaded.
				if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
					menu.add(MENU_ITEM_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (contextShareEnabled) {
			menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Opens the episode screen for the tapped row. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
        if (position >= 0) {
            Intent intent = new Intent(Podcast25727.this, Podcast25727_Episode.class);
            // CLEAR_TOP reuses an episode screen already in the task instead of stacking another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // Only the index goes into the intent, so the playlist itself is handed over through
            // PlaylistManager's static holder before the launch.
            Podcast25727_PlaylistManager.setPlaylist(playlist);
            // The launch is handed to AdManager.showInterstitial together with an AdLaunchCallback
            // that holds the intent.
            AdManager.showInterstitial(Podcast25727.this, new AdLaunchCallback(Podcast25727.this, intent));
        }
	}

	/**
	 * Dispatches the row menu. The action comes from the group id and the playlist position from
	 * the item id, as onCreateItemMenu set them.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean consumed = true;
		final int position = menuItem.getItemId();
		// An item id of -1 is not a row entry, so the base class handles it.
		if (position == -1) {
			consumed = super.onContextItemSelected(menuItem);
		} else {
			switch (menuItem.getGroupId()) {
			// When system settings are already writable, the flow goes straight to the storage
			// permission. Otherwise write-settings is requested first, and onActivityResult
			// resumes the flow.
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtoneReadExternalStoragePermission(SET_RINGTONE, position);
						break;
					}
					requestRingtoneWriteSettingsPermission(SET_RINGTONE, position);
				}
				break;
			case SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtoneReadExternalStoragePermission(SET_NOTIFICATION, position);
						break;
					}
					requestRingtoneWriteSettingsPermission(SET_NOTIFICATION, position);
				}
				break;
			case SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtoneReadExternalStoragePermission(SET_ALARM, position);
						break;
					}
					requestRingtoneWriteSettingsPermission(SET_ALARM, position);
				}
				break;
			case MENU_ITEM_SHARE:
				if (contextShareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = describeItem(audioItem);
							// Falls back to "listening to" plus the app name when the description
							// came out empty.
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
									AnalyticsHelper.getAppName(Podcast25727.this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Only remembers the item and shows the progress dialog. The fetch itself starts in
			// onPrepareDialog for DIALOG_GETTING_INFO, so trackInfoItem must be set before
			// showDialog.
			case MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			// Downloads only remote, non-live items. With the cache service bound it is called
			// directly. Otherwise the service is started with an intent, and the autoplay flag
			// comes back in its DOWNLOADED broadcast.
			case MENU_ITEM_START_DOWNLOAD:
			case MENU_ITEM_START_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false,
									menuItem.getGroupId() == MENU_ITEM_START_DOWNLOAD_AND_PLAY);
						} else {
							final Intent audioCacheIntent = new Intent(
									"com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							audioCacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI",
									audioItem.uri);
							audioCacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY",
									menuItem.getGroupId() == MENU_ITEM_START_DOWNLOAD_AND_PLAY);
							startService(audioCacheIntent);
						}
					}
				}
				break;
			// Cancel needs the bound service; without it nothing happens.
			case MENU_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_ITEM_STREAM:
				playTrack(position);
				break;
			case MENU_ITEM_PLAY:
				playTrack(position);
				break;
			// Deletes through the bound cache service, or by starting it with a DELETE intent when
			// it is not bound. The DELETED broadcast then shows a toast.
			case MENU_ITEM_DELETE_FROM_CACHE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							final Intent audioCacheIntent = new Intent(
									"com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							audioCacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI",
									audioItem.uri);
							startService(audioCacheIntent);
						}
					}
				}
				break;
			// Pause and stop act only when this row is the service's current track of this
			// playlist. The command is sent as a service intent rather than a direct call.
			case MENU_ITEM_PAUSE:
				if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, Podcast25727.this, audioService.getClass()));
				}
				break;
			case MENU_ITEM_STOP:
				if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, Podcast25727.this, audioService.getClass()));
				}
				break;
			// For the current track, the service seeks to 0 and the stored progress is cleared.
			// For any other track, only the stored progress is cleared, which needs the cache
			// service. In both cases the rows are redrawn so their progress display updates.
			case MENU_ITEM_REWIND:
				boolean itemChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						itemChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						itemChanged = true;
					}
				}
				if (itemChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				consumed = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return consumed;
	}

	/**
	 * Restores saved state, then decides where the playlist comes from. The services are not bound
	 * yet; onStart binds them.
	 */
	@Override public void onCreate(final Bundle resources) {
		super.onCreate(resources);

        setToolbarTitle(R.string.Podcast25727_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Podcast25727.this);
		recyclerView.setLayoutManager(layoutManager);

		// Read only once per instance; later onCreate calls keep the value.
		if (accentColor == -1) accentColor = AnalyticsHelper.getThemeColor(this);
		// Get saved user data
		boolean restoringTrackInfo;
		if (resources != null) {
			showingTrackInfo = resources.getBoolean(DIALOG_SHOWING_TRACK_INFO);
			lastHtml = resources.getString(DIALOG_LAST_HTML);
			trackInfoItem = (AudioItem) resources.getParcelable(DIALOG_GETTING_TRACK_INFO);
			// A track-info dialog is being restored when a fetch was in progress (its item was
			// saved) or when the dialog was open.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = resources.getString(DIALOG_TRACK_INFO_TITLE);
			trackInfoAlbum = resources.getString(DIALOG_TRACK_INFO_ALBUM);
			trackInfoArtist = resources.getString(DIALOG_TRACK_INFO_ARTIST);
			trackInfoYear = resources.getString(DIALOG_TRACK_INFO_YEAR);
			trackInfoShoutcast = resources.getString(DIALOG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = resources.getString(DIALOG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = resources.getInt(DIALOG_TRACK_INFO_SCROLL_Y, 0);
			statusText = resources.getString(DIALOG_STATUS_TEXT);
			// The title view is looked up and given the saved status.
			if (statusText != null) setStatusText(statusText);
			refreshProgressPending = resources.getBoolean(DIALOG_SHOWING_REFRESH_PROGRESS);
            refreshAvailable = resources.getBoolean(DIALOG_NEED_REFRESH_ACTION);
            playlistExpandable = resources.getBoolean(DIALOG_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		// Nothing in this method asks for autoplay, so a recreated activity never starts playback
		// by itself.
		autoPlayPending = false;

		// If the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file, and any other playlist is built here straight from the resource
		// arrays.
		if (! Podcast25727_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load the saved playlist if it is expandable, otherwise build it from resources
	        playlistExpandable = Playlist.isExpandable(this,
	        	R.array.Podcast25727_track_types,
	        	R.array.Podcast25727_track_files);
	        if (playlistExpandable) {
	        	refreshAvailable = true;
				// A one-day maximum age normally; 0 when a track-info dialog is being restored.
				loadPlaylist(! showingTrackInfo && ! restoringTrackInfo
					? 86400000L
					: 0L);
			} else {
				// Files, titles, descriptions and types are taken from four parallel resource
				// arrays.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Podcast25727/podcast_playlist_667319_245803_25727";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
						R.array.Podcast25727_track_files,
						R.array.Podcast25727_track_titles,
						R.array.Podcast25727_track_descriptions,
						R.array.Podcast25727_track_types);
				resourceExpander.sourceType = Playlist.SourceType.MANUAL;
				// On a first create both playlist and audioService are still null, so this yields
				// SEQUENTIAL.
				resourceExpander.playbackOrder = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25727_Episode";
				playlist = resourceExpander.build();
		        refreshAdapter();
			}
		} else {
			// A load or expand is already running, for example across a rotation. Its result
			// arrives through the broadcast receiver registered in onStart. The expandable flags
			// are computed again only when there is no saved state to supply them.
			if (resources == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast25727_track_types,
					R.array.Podcast25727_track_files);
				refreshAvailable = playlistExpandable;
			}
			// Only an expand shows the refresh spinner. A plain load does not.
			if (Podcast25727_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The display may be null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

    /**
     * Managed dialogs are created once and then reused until removeDialog. onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
		// Kept in a field so onPrepareDialog can fill the view and onSaveInstanceState can read
		// its scroll position.
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    Dialog dlg = builder.setCancelable(true)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        @Override
		        public final void onClick(DialogInterface dlg, final int which) {
				// OK and cancel both clear the flag, so a closed dialog is not restored after
				// recreation.
				showingTrackInfo = false;
		        }
		})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                    return dlg;
                }
            case DIALOG_GETTING_INFO:
                {
			final ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog builds a fresh one. With no fetch pending, only the default
			// cancel happens.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	@Override
		        	public final void onCancel(final DialogInterface dlg) {
		        		if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
		        			removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
			return dlg;
                }
        }
        return super.onCreateDialog(id);
	}

	/**
	 * Prefers the playlist's order, then the service's order, and otherwise returns SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = null;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Inflates the list menu. Share stays only when optionsShareEnabled is true and is then pinned
	 * to the action bar with an icon. Refresh stays only when refreshAvailable is true.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		boolean rightToLeft = true;
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (optionsShareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a spinner that was requested before this item existed.
			if (refreshProgressPending) showRefreshProgress();
		} else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, rightToLeft);
	}

	/**
	 * Cancels a track-info fetch that is still running so its callback does not show a dialog for
	 * a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles the options menu. Items not handled here, and items marked not consumed, go to the
	 * base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.preferences:
                {
				    Intent myIntent = new Intent(Podcast25727.this, PodcastPreferences.class);
				    startActivity(myIntent);
                }
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast25727.this, audioService.getClass()));
				}
				break;
			// With an active service, the text is "listening to" plus the service's now-playing
			// text, followed by the current item's uri. For example, now playing "S" with uri "u"
			// gives the formatted "listening to S" then " u". The no_track placeholder counts as
			// no text.
			case R.id.share:
                {
					String title = "";
					if (audioService != null && audioService.isActive()) {
						title = audioService.getNowPlayingText();
						if (title == null || title.length() == 0 ||
							title.equals(getString(R.string.no_track))) {
							title = "";
						} else {
							title = getString(R.string.listening_to, title);
						}
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							if (title.length() > 0) title += " ";
							title = title + audioItem.uri;
						}
					} else if (playlist != null) {
						// Without an active service, the playlist's current item is described
						// instead, if it has one.
						final int curIndex = playlist.getCurrentIndex();
						if (curIndex != -1) {
							title = describeItem(playlist.getCurrentItem());
						}
					}
					// Falls back to "listening to" plus the app name whenever no text was found.
					if (title.length() == 0) {
						title = getString(R.string.listening_to,
								AnalyticsHelper.getAppName(Podcast25727.this, accentColor));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, title);
					startActivity(sendIntent);
                }
				break;
			case R.id.refresh:
				// The list position and player state are saved before the playlist is expanded
				// again.
				savePreferences();
				expandPlaylist();
				break;
            // The shuffle items are marked not consumed, so the base class handles them.
            case R.id.shuffle_mode_on:
                {
                    final Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    final Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    consumed = false;
                }
                break;
            // The repeat items work only when a playlist exists. Otherwise the base class gets
            // them.
            case R.id.repeat_mode_off:
            	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
                break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
                break;
			case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int curIndex = playlist.getCurrentIndex();
					// Only opens the episode screen when the service plays this playlist and it
					// has a current index. In every other case the user sees a toast.
					if (playingThisPlaylist && curIndex != -1) {
                        Intent intent = new Intent(this, Podcast25727_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", curIndex);
                        // Hands the playlist over through the static holder, as onItemClick does.
                        Podcast25727_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
                }
				break;
			default:
				consumed = false;
				break;
		}

		if (!consumed) consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name. The
     * message is shown only when it is non-empty; the options menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
        // A named preferences file, separate from the activity's own getPreferences file that
        // savePreferences uses.
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
			}
		}

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so quick repeated taps replace its text instead of queueing
                // new toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

	/**
	 * Stores the list position and player state each time the screen leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Runs every time a managed dialog is shown. For the info dialog it fills the view. For the
	 * progress dialog it starts the fetch.
	 */
	@Override protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section has a heading, a line and a text. All three are shown when their value
			// is non-empty and set to GONE otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the new
						// text. Scrolling earlier would use an empty layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		// Starts fetching info for trackInfoItem. Live streams use StreamInfoTask, other items use
		// RemoteInfoTask to read tags, and both paths end in a posted switch to the info dialog.
		case DIALOG_GETTING_INFO:
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// An address that failed before is not fetched again; the item is shown
					// without stream data.
					if (isDifferentFromLastHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						final StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
							@Override
							public final void onStreamInfo(final StreamInfo info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public final void onError(final String url, final int code) {
								// For error codes -1 and -3 the address is remembered, so later
								// requests for it skip the fetch.
								if (code == -1 || code == -3) lastHtml = url;
								showTrackInfo(audioItem, StreamInfo.empty());
							}
						};
						// Stored in pendingTask so that cancelling the dialog or destroying the
						// activity can cancel it.
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;
					final InfoCallback callback = new InfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo info) {
							// Only fields are set here. Dialog changes are posted to the handler,
							// which was created on the UI thread. With no tags read (null info),
							// the item's title shows and the tag sections stay empty.
							trackInfoTitle = info != null ? info.title : audioItem.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_INFO);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Assets are opened as file descriptors, with playlist.folder put in front
					// when it is set. For example, folder "f" and uri "x" open "f/x". Other items
					// are passed as their uri.
					if (audioItem.isAsset()) {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						try {
							String filename = audioItem.uri;
							final String path = playlist != null ? playlist.folder : null;
							if (path != null && ! "".equals(path)) {
								filename = path + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
                            e.printStackTrace();
							// If the asset cannot be opened, the fetch state is cleared, the
							// progress dialog is removed and a file-not-found toast is shown on
							// the main thread.
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_INFO);
										if (audioItem != null) {
											removeDialog(DIALOG_GETTING_INFO);
											Toast.makeText(Podcast25727.this,
												getString(R.string.file_not_found_in_assets, audioItem.uri),
												Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// With no item, the progress dialog is removed through a post, so it goes away
				// after the current show finishes.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
			break;
		}
	}

	/**
	 * Shows goto_current_track only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int curIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playingThisPlaylist && curIndex != -1);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request code is the SET_* type passed by requestRingtoneReadExternalStoragePermission,
     * and the position is the one saved in pendingItemIndex then. Unknown codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		// The pending request is cleared whatever the outcome, so a denial does not leave a stale
		// request.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
    }

	/**
	 * Runs when the screen comes back from being stopped. Only expandable playlists are refreshed
	 * here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
		    PlaylistStatus status = Podcast25727_PlaylistManager.getStatus(this);
	    	// EXPANDED expands the playlist again. SAVED reloads the file with a one-day maximum
	    	// age. Any other status does nothing.
	    	if (status == PlaylistStatus.EXPANDED) {
	          	expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
	       	}
	    }
	}

	@Override
	protected void onRestoreInstanceState(final Bundle resources) {
		super.onRestoreInstanceState(resources);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause resets the
	 * flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back: a fetch in progress, the last failed address, the
	 * dialog fields, refresh state and the status text.
	 */
	@Override public void onSaveInstanceState(final Bundle resources) {
		super.onSaveInstanceState(resources);

		// Only an item whose fetch is still running is saved. onCreate treats its presence as
		// "restoring track info".
		if (trackInfoItem != null) {
			resources.putParcelable(DIALOG_GETTING_TRACK_INFO, trackInfoItem);
		}
		resources.putString(DIALOG_LAST_HTML, lastHtml);

		// Save state of info dialog, if shown
		resources.putBoolean(DIALOG_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is shown. Otherwise
		// no scroll value is saved, and onCreate reads it back as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				resources.putInt(DIALOG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		resources.putString(DIALOG_TRACK_INFO_TITLE, trackInfoTitle);
		resources.putString(DIALOG_TRACK_INFO_ALBUM, trackInfoAlbum);
		resources.putString(DIALOG_TRACK_INFO_ARTIST, trackInfoArtist);
		resources.putString(DIALOG_TRACK_INFO_YEAR, trackInfoYear);
		resources.putString(DIALOG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		resources.putString(DIALOG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		resources.putBoolean(DIALOG_SHOWING_REFRESH_PROGRESS, refreshProgressPending);
        resources.putBoolean(DIALOG_NEED_REFRESH_ACTION, refreshAvailable);
        resources.putBoolean(DIALOG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		resources.putString(DIALOG_STATUS_TEXT, statusText);
	}

	@Override protected void onStart() {
		super.onStart();

		// Read again on every start, so a change made in preferences takes effect after returning.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the audio service unless it is already bound or the bind is pending.
		startAudioService();

		// The cache service is bound with its START action. The flags stop a second bind while the
		// first is still pending.
		if (! cacheBound && ! cacheBindRequested) {
			cacheBindRequested = true;
			final Intent audioCacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null,
			this, AudioCacheService.class);
			bindService(audioCacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and sets the field to null, so each start registers it exactly once.
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Reverses onStart: saves the playlist, stops the cache sync, unbinds both services and
	 * unregisters the four receivers.
	 */
	@Override protected void onStop() {
		super.onStop();

		// Save changes, if any, to playlist
		if (playlistExpandable &&
			! Podcast25727_PlaylistManager.isSavingOrExpanding(this)) {
			// A save is skipped while the manager is saving or expanding, so it does not write
			// over that work.
			savePlaylist();
		}

		// Stop synchronizing cache state with playlist
		if (cacheSyncTask != null) {
			// Cancelled so that a sync finishing after the unbind does not redraw or touch the
			// cache.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service
		if (audioServiceBound) {
			// unbindService is called only for a live binding, and both flags are cleared so
			// onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter is detached from the cache before the cache service is unbound, so rows stop
		// asking a service that is going away.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot) null);
		}

		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up
		trackTitleView = null;
		// The views are looked up again on the next use.
		seekBar = null;

		// The spinner is dropped because the refresh result broadcast is no longer received once
		// the receiver is unregistered.
		hideRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		// -1 is not stored.
		if (color != -1) toolbarSwatch = color;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * The parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Saves the first fully visible row so refreshAdapter can scroll back to it later. It also
	 * saves the playlist's state name and current index when a playlist exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list; it is stored as 0.
			if (index == -1) index = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences == null) return;
			SharedPreferences.Editor editor = preferences.edit();
			if (editor == null) return;
			editor.putInt("listIndex", index);

			if (playlist != null) {
				editor.putString("playerState", playlist.state.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * Asks Podcast25727_PlaylistManager to expand the playlist from the resource arrays and save
	 * the result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast25727_PlaylistManager.class);

		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Podcast25727/podcast_playlist_667319_245803_25727";
		playlistExpander.sourceType = Playlist.SourceType.MANUAL;
		playlistExpander.playbackOrder = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25727_Episode";
		// The template playlist travels through the static holder and must be set before the
		// service starts. The intent carries only resource ids, not the contents.
		Podcast25727_PlaylistManager.setPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast25727_track_files);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast25727_track_titles);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast25727_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast25727_track_types);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
		// again.
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Hands the current playlist through the static holder and asks the manager to write it to
	 * FILENAME_PLAYLIST.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.action.SAVE",
		    null, this, Podcast25727_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Podcast25727_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Installs playlists produced by Podcast25727_PlaylistManager and keeps the refresh spinner in
	 * step with its work.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the comparison uses the old
				// playlist. A service with no playlist also counts.
				final boolean playingThisPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always gets repeat OFF and the order from getPlaybackOrder
				// before anything else sees it.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
	        	final Playlist activePlaylist = Podcast25727_PlaylistManager.getPlaylist();
	        	if (activePlaylist != null) {
	        		playlist = activePlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.playbackOrder = playbackOrder;
	        		// Carries the service's current index and state over to the new instance
	        		// before the rows are drawn.
	        		applyPlaylistToService(playlist);
		            refreshAdapter();
					// The adopted playlist is saved back to the file straight away.
					savePlaylist();
					if (playingThisPlaylist) {
		        		audioService.setPlaylist(playlist);
	            		audioService.playerType = 2;
					}
			        supportInvalidateOptionsMenu();
				}
            } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// With no saved file to load, the playlist is built by expanding instead.
            	expandPlaylist();
            } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, without the save, and the spinner is hidden
				// at the end.
				final boolean playingThisPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
	        	final Playlist activePlaylist = Podcast25727_PlaylistManager.getPlaylist();
	        	if (activePlaylist != null) {
	        		playlist = activePlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.playbackOrder = playbackOrder;
	        		applyPlaylistToService(playlist);
		            refreshAdapter();
					if (playingThisPlaylist) {
		        		audioService.setPlaylist(playlist);
	            		audioService.playerType = 2;
					}
			        supportInvalidateOptionsMenu();
	        	}
	        	hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.Podcast25727.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status names a PlaylistStatus. Only ERROR_EXPANDING stops the spinner.
            	final String status = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		switch (PlaylistStatus.valueOf(status)) {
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
	 * Final step of setting a ringtone: it checks the conditions and then passes the work to
	 * SetRingtoneService. Each refusal is shown as a long toast.
	 */
	private void setAsRingtone(final int position, final int type) {
		// Requires mounted external storage before anything else.
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				} else {
					// A missing TelephonyManager counts as a phone. Only a device that reports no
					// phone type is refused, and only for the ringtone type.
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					final boolean isPhone = telephonyManager == null ||
						telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					// A ringtone can't be set on a device without telephony
					if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// Sends the item, the playlist folder and the RingtoneManager type. The
						// service answers with a RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names a RingtoneManager type for error messages. Callers pass only the ringtone,
	 * notification and alarm types; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (! "com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Makes position the playlist's current index, then asks the service to play it. Nothing is
	 * sent unless the adapter yields an item and the service is bound.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			// Set first so the playlist records the chosen track even when the service is not
			// available yet.
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem != null && audioService != null) {
			// The service is given this playlist and playerType 2 before the play intent, which
			// names the track by index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, Podcast25727.this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				final int millisec = audioCacheService.getProgress(audioItem.uri);
				// A stored progress of 0 or more is sent as the start position. For example, 90000
				// resumes the track at 90000 ms.
				if (millisec >= 0) {
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", millisec);
				}
			}
			startService(serviceIntent);

			trackTitleView = null;

			// If the service is not bound, the play intent itself is used for binding, and
			// onServiceConnected then syncs the playlist.
			if (! audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Gives the service an updated playlist while keeping its playback position. If the service
	 * holds a different playlist entirely, nothing changes.
	 */
	private void applyPlaylistToService(final Playlist updatedPlaylist) {
		if (audioService == null || updatedPlaylist == null) return;

		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// This runs before the isEqualTo and isSamePlaylist calls below, so every
			// comparison in this method comes after it.
			Playlist.init();
			// Callers assign the playlist field to updatedPlaylist before calling, so this asks
			// whether the service already holds the new instance. If it does, only the state is
			// copied.
			if (! servicePlaylist.isEqualTo((Object) playlist)) {
				if (! servicePlaylist.isSamePlaylist(updatedPlaylist)) {
					return;
				}
				// The service's index is trusted only while it still points at the item the
				// service is actually playing.
				int curIndex = servicePlaylist.getCurrentIndex();
				if (curIndex == -1 ||
					! AudioItem.areSame(servicePlaylist.getItem(curIndex),
						audioService.getCurrentItem())) {
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						// Otherwise the playing item is looked up in the new playlist, first as an
						// item and then by uri.
						curIndex = updatedPlaylist.indexOf(audioItem);
						if (curIndex == -1) {
							curIndex = updatedPlaylist.indexOfUri(audioItem.uri);
						}
					} else {
						curIndex = -1;
					}
				}
				// An index that is not valid, such as -1, leaves the new playlist's current index
				// unchanged.
				if (updatedPlaylist.isValidIndex(curIndex)) {
					updatedPlaylist.setCurrentIndex(curIndex);
				}
			}
			// The state comes from the service, so the rows show the real playback state.
			updatedPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(updatedPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * Binds with the START action and player type 2 unless a binding exists or is pending.
	 */
	private void startAudioService() {
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null,
				this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Turns cache-service broadcasts into row redraws, autoplay, toasts and cache syncs.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The download's uri is looked up in this playlist. Broadcasts for other playlists
				// are ignored.
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					int position = -1;
					if (playlist != null) {
						position = playlist.indexOfUri(filename);
					}
					if (position != -1) {
						if (intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false)) {
							if (null != audioService) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}
							// Autoplay starts the service with an explicit PLAY intent, which
							// works even before binding, and then binds.
							Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY",
								null, Podcast25727.this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
							startService(serviceIntent);
							startAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a toast only when the deleted file belongs to this playlist.
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (playlist != null && playlist.indexOfUri(filename) != -1) {
						Toast.makeText(Podcast25727.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				// Only the load of this activity's cache file starts a sync.
				if (filename != null && filename.equals(FILENAME_CACHE)) {
					startCacheSync();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast25727.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
        }
	}

	/**
	 * Reflects playback broadcasts in the list, seek bar and status text. Broadcasts are ignored
	 * unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
					// POSITION_CHANGED updates the seek bar and time only while the seek bar
					// exists. Its value goes to the bar and, formatted, to the time label.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
				} else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Do nothing
				} else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
					// Do nothing
				} else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
					// Service errors are shown in the title view through setStatusText.
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
        }
	}

	/**
	 * The text is stored even when the view cannot be found, so onSaveInstanceState still saves
	 * it.
	 */
	private void setStatusText(final String status) {
		statusText = status;
		// The view is looked up once and cached. onStop and playTrack set the field to null to
		// force a new lookup.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Looks the time label up once and caches it. timeBlinkTask uses the same view.
	 */
	private void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// Plays the playlist's current index, or index 0 when there is no playlist.
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							Podcast25727.this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Podcast25727.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast25727.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it is playing this playlist. Otherwise only
				// the playlist's own cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
						null, Podcast25727.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
						null, Podcast25727.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.NextReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    final Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    final Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = playlist != null
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
				// Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast for the new mode.
				switch (repeatMode) {
				case OFF:
			    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
			    		getString(R.string.repeating_current_song));
			    	break;
				case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
                    break;
				case ALL_TRACKS:
    				setRepeatMode(Playlist.RepeatMode.OFF,
    					getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs the sync in doInBackground off the main thread and returns whether any cache entry
	 * changed. onPostExecute redraws the rows on the main thread only for a change.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(final Object[] parameters) {
			boolean synced;
			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (playlist != null && audioCacheService != null) {
				final boolean storageAvailable = StorageUtils.isStorageAvailable();
				// This local downloadEnabled (writable storage) hides the
				// static field with the same name inside this method.
				final boolean downloadEnabled = StorageUtils.isStorageAvailable();
				// With the service: saved entries whose file is gone lose the saved flag, queued
				// remote non-live items start downloading when storage is available, stale PLAYING
				// or STREAMING marks become STOPPED, and the current item gets its live status.
				if (audioService != null) {
					final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Every current-item check below also requires playingThisPlaylist, so while
					// another playlist plays, no row here is treated as current.
					final AudioItem currentAudioItem = playingThisPlaylist
						? audioService.getCurrentItem()
						: AudioItem.empty();
					final int count = playlist.size();
					synced = false;
					for (int filePosition = 0; filePosition < count; ++filePosition) {
						if (isCancelled()) break;
						final AudioItem audioItem = playlist.getItem(filePosition);
						if (audioItem == null) continue;
						final String filename = audioItem.uri;
						final boolean isCurrentAudioItem = audioItem.isSameItem(currentAudioItem);
						if (audioCacheService.hasItem(filename)) {
							final CacheItem cacheItem =
								audioCacheService.getItem(filename);
							if (cacheItem.saved) {
								// Clear the downloaded flag when the cached file is gone
								final boolean isFilePresent =
									storageAvailable && isCachedFilePresent(filename);
								if (! isFilePresent) {
									audioCacheService.setSaved(filename, false);
									synced = true;
								}
							}
							final CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// A queued download is started only while storage is available.
							if (downloadEnabled &&
								cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
									audioCacheService.downloadFile(audioItem.uri, false, false);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
								cacheStatus == CacheItem.CacheStatus.STREAMING) &&
								! (playingThisPlaylist &&
								isCurrentAudioItem)) {
								// Only an item that is not the service's current track can be
								// moved from PLAYING or STREAMING to STOPPED.
								audioCacheService.setStatus(filename,
									CacheItem.CacheStatus.STOPPED);
								synced = true;
							}
						}
						// The current item's status is set from the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. A stopped service changes nothing.
						if (playingThisPlaylist && isCurrentAudioItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(filename,
										CacheItem.CacheStatus.STREAMING);
									synced = true;
								} else {
									audioCacheService.setStatus(filename,
										CacheItem.CacheStatus.PLAYING);
									synced = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(filename,
									CacheItem.CacheStatus.PAUSED);
								synced = true;
							}
						}
					}
				} else {
					// Without the service, only the missing-file check runs.
					final int count = playlist.size();
					synced = false;
					for (int filePosition = 0; filePosition < count; ++filePosition) {
						if (isCancelled()) break;
						final AudioItem audioItem = playlist.getItem(filePosition);
						if (audioItem == null) continue;
						final String filename = audioItem.uri;
						if (audioCacheService.hasItem(filename)
								&& audioCacheService.getItem(filename).saved
								&& ! (storageAvailable && isCachedFilePresent(filename))) {
							audioCacheService.setSaved(filename, false);
							synced = true;
						}
					}
				}
			} else {
				if (playlist != null) {
					final AudioCacheService service = audioCacheService;
				}
				synced = false;
			}
			return new Boolean(synced);
		}

		@Override
		protected final void onPostExecute(final Object synced) {
			// Nothing is redrawn after cancellation, or when the views are already gone.
			if (! isCancelled() && ((Boolean) synced).booleanValue() && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
        }
	}

	/**
	 * Shows the playlist in the list. The first call creates the adapter with this activity as its
	 * click and menu listener, and later calls swap in the playlist and the cache.
	 */
	private void refreshAdapter() {
		// Show the playlist in the list, creating the adapter if needed
	    if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast25727));
        	} else {
        		PlaylistAdapter playlistAdapter = (PlaylistAdapter)
        			recyclerView.getAdapter();
        		if (playlistAdapter != null) {
        			playlistAdapter.setPlaylist(playlist);
        			if (audioCacheService != null) {
        				playlistAdapter.setCache(audioCacheService);
        			}
        		}
        	}

			// Scrolls back to the row saved by savePreferences, or to row 0 when none was saved.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    	if (preferences != null) {
	    		int firstVisibleItemPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItemPosition);
				}
			}
			if (autoPlayPending &&
				playlist != null &&
				audioService != null) {
				final boolean playingThisPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
           		// Autoplay starts track 0 only when the service is stopped, or paused on another
           		// playlist. The flag is cleared either way.
           		if (audioService.isStopped() ||
                       (audioService.isPaused() && ! playingThisPlaylist)) {
           			playTrack(0);
                }
				autoPlayPending = false;
           	}
		}
	}

	/**
	 * A new task is started on every call. The field keeps only the latest task, and onStop
	 * cancels that one.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Removes the spinner from the refresh item and clears any pending request for it.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressPending = false;
	}

	/**
	 * If the refresh item exists, the spinner is shown now. Otherwise it is remembered so
	 * onCreateOptionsMenu can show it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, INDETERMINATE_PROGRESS_LAYOUT);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

}
