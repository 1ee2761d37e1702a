/*
 * Shows one podcast's episode list in a RecyclerView and controls it through two bound services:
 * AudioService plays tracks, and AudioCacheService keeps downloads and saved play positions. The
 * list is either built straight from resource arrays in onCreate or loaded or expanded by
 * Podcast25723_PlaylistManager, which answers by broadcast; PlaylistManagerReceiver then puts the
 * new Playlist into the adapter and the service. onStart binds both services and registers four
 * receivers, and onStop unbinds and unregisters them. Each service connection reconciles the
 * shared playlist field with the service and starts a CacheSyncTask, which brings cache entries in
 * line with the files on disk and the player. Context-menu group ids link onCreateItemMenu to
 * onContextItemSelected, and saving a sound passes through a write-settings and storage-permission
 * chain held in pendingPermissionType and pendingItemId.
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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Activity for one podcast's episode list; it is also the adapter's click and context-menu
 * listener, so row taps arrive in onItemClick and menu building in onCreateItemMenu.
 */
public class Podcast25723 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

	/**
	 * Static switch read in onCreateItemMenu; while it is false, the "download" and "download and
	 * play" entries are not added to a row's menu.
	 */
	private static boolean showDownloadOptions = false;

	/**
	 * -1 means the colour has not been resolved yet; onCreate fills it from
	 * AnalyticsHelper.getThemeColor, and the share texts pass it to AnalyticsHelper.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" argument.
	 */
	private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();

	/**
	 * The save request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1 when
	 * nothing is pending. It also serves as the storage-permission request code, so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private int pendingPermissionType = -1;
	/**
	 * List position of the item to save, kept while the permission dialogs, the system settings
	 * screen or the permission request are in progress; -1 when nothing is pending.
	 */
	private int pendingItemId = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * point to the service after onStop has unbound.
	 */
	private AudioService audioService;
	/**
	 * Together with serviceBinding, this stops bindAudioService from issuing a second bindService
	 * while a bind is live or still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set when the cache connection comes up; every use in this class checks it for null first.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Same pattern as serviceBound and serviceBinding, but for the cache service; onStart checks
	 * both flags before binding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so no receiver is registered twice.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list the adapter shows. It is replaced by the service's own instance when that holds the
	 * same playlist, or by a PlaylistManager result.
	 */
	private Playlist playlist;
	/**
	 * Dropped to null when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;
	/**
	 * Holds the most recent CacheSyncTask only; onStop cancels the one it refers to.
	 */
	private CacheSyncTask syncTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setStatusText. playTrack and onStop reset it to null so the next status
	 * text looks the view up again.
	 */
	private TextView trackTitleView;

	/**
	 * The four flags below gate context-menu groups 1 to 4 (ringtone, notification, alarm, share);
	 * each starts false here.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Held while the menu shows the refresh item, so showRefreshProgress and hideRefreshProgress
	 * can swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
	 * once refreshMenuItem is found.
	 */
	private boolean progressSpinnerPending;
	/**
	 * When true, the next service connection or refreshAdapter call starts track 0 and then clears
	 * it.
	 */
	private boolean refreshPending;

	/**
	 * Result of Playlist.isExpandable. It decides between loading through the manager and building
	 * in place, whether onStop saves the playlist, and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareOption = false;

	/**
	 * Last text passed to setStatusText, written to the Bundle so a recreated activity shows it
	 * again.
	 */
	private String statusText;
	/**
	 * The item whose details the spinner dialog (id 3) is fetching. It is saved as
	 * "GettingTrackInfo" so the fetch can be redone after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; the spinner's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask loaderTask;
	/**
	 * Compared with a live stream's URI in isDifferentFromLastHtml; a match skips the network
	 * fetch. As a volatile field, a write from any thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog (id 2) is meant to be open. OK and cancel clear it, and
	 * onCreate passes a zero max age to loadPlaylist when it was saved as true.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, restored by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The text fields below feed the info dialog rows; a null or empty value hides that row
	 * together with its heading and separator.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last toolbar colour from onToolbarSwatchReady; -1 values are ignored.
	 */
	private int toolbarColor;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so repeated taps replace the message instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;

	private int systemUiFlags = -536870913;
	private int savedSystemUiFlags = -536870913;

	/**
	 * Visibility that timeBlinker applies on its next run; it flips after each run.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so posts run on the thread that built it, which for an activity
	 * is the main thread; the info callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to AudioService. On connect it decides whose Playlist instance wins, then starts
	 * a cache sync.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Runs on the main thread after bindService succeeds; it can run again after a reconnect.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service over through serviceReference, and the get() result may
			// be null, which the next check covers.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null)) {

				// If the service already holds this playlist, adopt its instance so the playback state is kept.
				final Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has a non-empty list, the activity adopts it only when
				// isSamePlaylist says it is this podcast. A different podcast keeps playing
				// untouched.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Swapping in the service's instance keeps the current index and state the
						// service has been updating.
						playlist = servicePlaylist;
						// Player type 2 is the same value this activity puts in every PLAY and
						// START intent.
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no list or an empty one, so it takes the activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}

				// Runs after the service's playlist has been settled, because the sync compares
				// each row with the service's current item.
				startCacheSync();

				// A playback request made before the service existed is served now, starting from
				// the first track.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The "go to current track" item depends on audioService, which is now set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It selects this podcast's cache file and gives the adapter
	 * access to the cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Selects this podcast's cache file. A later LOADED broadcast naming the same file
			// triggers another sync and redraw in AudioCacheServiceReceiver.
			audioCacheService.switchCacheFile("Podcast25723_cache.dat");

			// Caching is enabled on the player only when it is playing this podcast's list.
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// A second sync here covers the case where the audio service connected before the
			// cache did and its sync found no cache service.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The snapshot and the adapter's cache are cleared so rows stop reading a service that
			// has gone.
			cacheSnapshot = null;
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	// Toggles the visibility of the current time text.
	private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {

		// Each run shows or hides the time text according to timeBlinkOn and then inverts it, so
		// successive runs alternate visible and invisible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable seekBarUpdater = new Runnable() {

		// Copies the player's position into the seek bar and time text, then reposts itself every
		// 1000 ms, but only while playing. After a pause it stops and must be posted again to
		// resume.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// -1 means the player has no position; the text then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast25723.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only when the service is bound and holds this podcast's playlist; the receiver and the
	 * prev/next buttons use it to decide whether to talk to the player.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False for a missing cache service or a null or empty name; otherwise checks that the cache
	 * path of the file exists on disk.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getPath(fileName)).exists();
	}

	// Returns true when the given URL is not the one remembered as giving a bad status page.
	private boolean isDifferentFromLastHtml(String html) {

		// Example: with lastBadHtml null, any non-null URI gives true; a null URI gives false, and
		// a URI equal to lastBadHtml gives false.
		boolean result = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Both buttons share one click listener that switches on the button id; back or a tap outside
	 * goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First stage when WRITE_SETTINGS is not granted. It records the request, and on OK opens the
	 * system screen for this package with request code 50; onActivityResult picks it up from
	 * there.
	 */
	private void requestWriteSettingsThenSave(int type, int selectedItem) {
		pendingPermissionType = type;
		pendingItemId = selectedItem;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel or any other button drops the pending request, so a late result
					// cannot act on it.
					pendingPermissionType = -1;
					pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Before Android 6.0 (M) there is no runtime grant for system settings, so writing is treated
	 * as allowed.
	 */
	private boolean canWriteSettings() {

		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Second stage: needs WRITE_EXTERNAL_STORAGE. The type (1 to 3) doubles as the permission
	 * request code so onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private void startSaveWithPermission(int type, int selectedItem) {
		pendingPermissionType = type;
		pendingItemId = selectedItem;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// The system asks for an explanation first, so the request is made only after the user
			// presses OK in the app's own dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast25723.this, new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				});
			}
			else {
				// No explanation is needed, so the request goes straight out; the pending fields
				// stay set for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			}
		}
		else {
			// Permission already held: maps the type to RingtoneManager, so 1 gives TYPE_RINGTONE,
			// 2 gives TYPE_NOTIFICATION and 3 gives TYPE_ALARM, then clears the pending request.
			switch (type) {
			case 1:
				saveRingtone(selectedItem, android.media.RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				saveRingtone(selectedItem, android.media.RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				saveRingtone(selectedItem, android.media.RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * item, that the item is not a live stream, and that ringtones are set only on devices with a
	 * phone radio. It then hands the work to SetRingtoneService, whose outcome arrives at
	 * SetRingtoneReceiver.
	 */
	private void saveRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks
						// the device as not a phone. Example: with a null manager, !(false) gives
						// true.
						final boolean isPhone = !((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
						if (!isPhone && (ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist's asset folder and the
							// RingtoneManager type as extras.
							intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts the RingtoneManager type values 1 (ringtone), 2 (notification) and 4 (alarm) and
	 * throws IllegalArgumentException for anything else; the callers pass only those three
	 * constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case 1:
			result = getString(R.string.ringtone);
			break;
		case 2:
			result = getString(R.string.notification_sound);
			break;
		case 4:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Asks Podcast25723_PlaylistManager to read the stored JSON playlist with the given maximum
	 * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expiryMilliseconds) {
		final Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.LOAD", null, this, Podcast25723_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25723_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
		startService(intent);
	}

	/**
	 * Completes a track-info fetch. The task fields are cleared at once, and the UI work is posted
	 * to handler so callers on other threads can use it. The posted code removes the spinner
	 * (dialog 3), fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {

		loaderTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by reference; that value, or null, means no
					// stream details, and only the item title is shown.
					if ((info != null) && (info != StreamInfo.empty())) {
						final String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: item title "Episode" and song "Song" give "Episode", a
							// blank line, then "Song".
							trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						final StringBuilder builder = new StringBuilder();
						// A non-zero serverStatus reads as online.
						if (info.serverStatus != 0) {
							builder.append(getString(R.string.metadata_status_online));
						}
						else {
							builder.append(getString(R.string.metadata_status_offline));
						}
						builder.append(newline);
						// Each statistic goes on its own line: listeners (current and unique),
						// peak, maximum, then bitrate.
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						builder.append(newline);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(newline);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(newline);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = builder.toString();
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no artist, album or year, so those rows are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE. commit() writes synchronously. A null or empty message shows no toast, which is
	 * how the options-menu items call it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String messageToDisplay) {

		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if ((messageToDisplay != null) && (messageToDisplay.length() > 0)) {
			if ((messageToDisplay != null) && (messageToDisplay.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(messageToDisplay);
					toast.show();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, date) uri" and wraps it in the listening_to string; missing
	 * parts are dropped with their commas. Example: title "T", artist "A", album "B", uri "u" give
	 * "T (A, B) u". Without a title, only the URI is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String displayInfo = "";
		if (item != null) {
			final String songName = item.title;
			if ((songName != null) && (songName.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				displayInfo = songName;
				if (hasArtist || hasAlbum || hasYear) {
					displayInfo = songName + " (";
					if (hasArtist) {
						displayInfo += artist;
						if (hasAlbum) {
							displayInfo += ", " + album;
						}
						if (hasYear) {
							// The date text is parsed by DateParser and shown abbreviated through
							// DateUtils, so its form follows the device locale.
							displayInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else {
						if (hasAlbum) {
							displayInfo += album;
							if (hasYear) {
								displayInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else {
							if (hasYear) {
								displayInfo += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					displayInfo += ")";
				}
				// Always true here because the title is non-empty, so a space separates the text
				// from the URI.
				if (displayInfo.length() > 0) {
					displayInfo += " ";
				}
				displayInfo += item.uri;
			}
			else {
				final String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					displayInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, displayInfo);
	}

	/**
	 * Binds with a START intent of player type 2. BIND_AUTO_CREATE creates the service if it is
	 * not running, and the guard makes repeated calls harmless while a bind is live or pending.
	 */
	private void bindAudioService() {

		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Starts a fresh sync each call and keeps only the newest task in syncTask, which is the one
	 * onStop cancels.
	 */
	private void startCacheSync() {
		syncTask = new CacheSyncTask();
		if (syncTask != null) {
			syncTask.execute(new Void[0]);
		}
	}

	/**
	 * Rebuilds the list from resource arrays through the manager: a template Playlist is set
	 * through the static setter, the EXPAND intent carries the array ids and asks for a save
	 * afterwards, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25723_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25723/podcast_playlist_667319_245803_25723";
		expander.sourceType = Playlist.SourceType.MANUAL;
		// Takes the order from the current list, so a refresh keeps the current shuffle setting;
		// repeat starts OFF.
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25723_Episode";
		// The template is handed over through the static setter before the service is started with
		// the intent below.
		Podcast25723_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25723_track_files);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25723_track_titles);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25723_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25723_track_types);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25723_playlist.json");
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, passing this activity as its context and both listeners;
	 * after that it only swaps the playlist and cache. It then restores the saved scroll row and
	 * serves a pending playback request.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
				                this,
				                this,
				                playlist,
				                audioCacheService,
				                R.layout.podcast_list_row_podcast25723));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// The cache is passed only when bound; otherwise the adapter keeps whatever it
					// had, and the cache connection sets it later.
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			// Restore the stored scroll position.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int storedOffset = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(storedOffset);
				}
			}

			if (refreshPending && (playlist != null) && (audioService != null)) {
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 when the player is stopped, or when it is paused on a different
				// playlist. Example: paused on this podcast, it is left alone so it can resume.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row as "listIndex", plus the player state name and current
	 * index. It runs from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int filePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example a single row taller than the screen; 0
			// is stored instead.
			if (filePos == -1) {
				filePos = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", filePos);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Finds the view on first use and caches it; a layout without R.id.time_current leaves the
	 * call doing nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hands the current list to the manager through the static setter and asks it to write
	 * Podcast25723_playlist.json; the reply arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.action.SAVE", null, this, Podcast25723_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25723_playlist.json");
		Podcast25723_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Receives player broadcasts. Everything is ignored unless the service is playing this
	 * podcast's list, so events from another list do not touch these rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
					// Redraws every row so they reflect the new player state.
					final RecyclerView.Adapter newAdapter = recyclerView.getAdapter();
					if (newAdapter != null) {
						newAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position extra defaults to 0; the seek bar and time text are updated
						// together.
						final int newPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.formatTime(newPosition));
					}
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
					// Player errors appear in the track title view through setStatusText, which
					// also keeps the text for the Bundle.
					final String errorText = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setStatusText(errorText);
					}
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts: redraws on status changes, starts playback after a
	 * download-and-play, and warns about deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			                "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// FROM_URI names the file; only files in this playlist (indexOfUri != -1) are
				// acted on.
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					int autoplayTrackIndex = -1;
					if (playlist != null) {
						autoplayTrackIndex = playlist.indexOfUri(fileName);
					}
					if (autoplayTrackIndex != -1) {
						// AUTOPLAY is set true by the download-and-play intent in
						// onContextItemSelected group 11; when set, the player gets this list and
						// a PLAY intent for that index.
						final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}
							final Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25723.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", autoplayTrackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							// Binds in case this activity is not yet bound; the guard in
							// bindAudioService makes it a no-op otherwise.
							bindAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					if ((playlist != null) && (playlist.indexOfUri(fileName) != -1)) {
						// Warns only when the deleted file belongs to this podcast.
						Toast.makeText(Podcast25723.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				if (filename != null) {
					// Reacts only to this podcast's cache file, the one selected with
					// switchCacheFile, so loads of other podcasts' caches do not resync this list.
					if (filename.equals("Podcast25723_cache.dat")) {
						startCacheSync();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
				// Cache errors are shown as a long toast; null or empty messages are dropped.
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast25723.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService outcomes; neither outcome changes anything in this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives PlaylistManager replies; LOADED and EXPANDED put the new list into the adapter and
	 * player, NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService stays true when the service exists and holds no list or this same
				// list. Example: the service is playing another podcast, so it is false and that
				// podcast's playback is not replaced.
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getShuffleMode runs before playlist is reassigned below, so the old list's order
				// carries over to the new one.
				final Playlist.PlaybackOrder order = getShuffleMode();
				final Playlist freshList = Podcast25723_PlaylistManager.getCurrentPlaylist();
				if (freshList != null) {
					playlist = freshList;
					// Repeat is forced OFF on every reload.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					assignPlaylistToService(playlist);
					refreshAdapter();
					// A freshly loaded list is written back to the JSON file straight away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No stored list, or one too old for the requested age, so the list is rebuilt
				// from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as the LOADED branch; the expanded list is not saved here because the
				// expand intent already asked the manager to save afterwards.
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.PlaybackOrder order = getShuffleMode();
				final Playlist freshList = Podcast25723_PlaylistManager.getCurrentPlaylist();
				if (freshList != null) {
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					assignPlaylistToService(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stops the spinner whether or not a list was received.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * Gives newPlaylist to the player while keeping the player's position. If the player holds a
	 * different podcast, it returns without change. Otherwise it finds the player's current item
	 * in the new list, first by item and then by URI, and copies the player state over.
	 */
	private void assignPlaylistToService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// Compares with the activity's current field; when the player already holds an
				// equal list, no search is needed and only the state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The player is on another podcast's list, so it is left untouched.
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service list's index is used as is when it still names the item being
					// played. Example: index -1, or the item at that index has changed, so the
					// item is looked up in the new list.
					if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// Only a valid index is applied; -1 leaves the new list's own index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts the given row: sets it as current, gives the list to the player with caching on, and
	 * sends the play action with the index and any saved position. It does nothing when the
	 * adapter has no item there or the service is not connected yet.
	 */
	private void playTrack(final int newItemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(newItemIndex);
		}
		final PlaylistAdapter dataSource = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (dataSource != null) {
			item = (AudioItem) dataSource.getItem(newItemIndex);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", newItemIndex);

			// Resume from the stored position if there is one.
			if (audioCacheService != null) {
				// Resumes from the cache service's saved position; a negative value means nothing
				// is saved, and the player starts from its default.
				final int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos >= 0) {
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPos);
				}
			}

			startService(serviceIntent);
			// Forces the next status text to look up the title view again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the same play intent if the connection is not up; the connection
				// callback then adopts or hands over the list.
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The playlist's order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder order = null;

		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			}
			else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			}
			else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * The "go to current track" item is visible only when the player holds this podcast and the
	 * list has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem gotoView = menu.findItem(R.id.goto_current_track);
		if (gotoView != null) {
			if ((playlist != null) && (audioService != null)) {
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoView.setVisible(isCurrentPlaylist && (currentTrack != -1));
			}
			else {
				gotoView.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the text for onSaveInstanceState before showing it, so it survives recreation even
	 * when the view is missing.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Handles the player buttons. Play sends the list's current index (0 without a list). Prev and
	 * next go through the player only while it holds this podcast; otherwise they just move the
	 * list's cursor and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is requested.
					final int audioIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", audioIndex);
					serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Podcast25723.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.NextReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Podcast25723.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	 * Replaces the refresh icon with an indeterminate progress view; before the menu exists, the
	 * request is parked in progressSpinnerPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressSpinnerPending = false;
		}
		else {
			progressSpinnerPending = true;
		}
	}

	/**
	 * Restores the icon and also drops any parked request, so a later menu rebuild shows no
	 * spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressSpinnerPending = false;
	}

	/**
	 * Returns true for each item it handles; anything else, including the shuffle items, goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String statusText = "";
			// While the player is active, the share text is its now-playing text (unless empty or
			// the no_track string) followed by the current item's URI.
			if ((audioService != null) && audioService.isActive()) {
				final String currentTrackName = audioService.getNowPlayingText();
				if ((currentTrackName != null) && (currentTrackName.length() > 0) && (!currentTrackName.equals(getString(R.string.no_track)))) {
					statusText = getString(R.string.listening_to, currentTrackName);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Player inactive: the text is built from the list's current item instead.
				statusText = buildNowPlayingText(playlist.getCurrentItem());
			}
			// Falls back to "listening to" plus the app name when nothing else produced text.
			if (statusText.length() == 0) {
				statusText = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(intent);
			result = true;

			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;
		}
		case R.id.preferences: {
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
			break;
		}
		// Both shuffle items leave result false, so super.onOptionsItemSelected receives them.
		case R.id.shuffle_mode_on:
			break;
		case R.id.shuffle_mode_off:
			break;
		// The repeat items report handled only when a list exists, and they show no toast.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if ((playlist != null) && (audioService != null)) {
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && (currentTrack != -1)) {
					// CLEAR_TOP brings an existing episode screen forward instead of stacking a
					// new one; the list goes through the manager's static setter and the index
					// through TRACK_INDEX.
					final Intent intent = new Intent(this, Podcast25723_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast25723_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(Podcast25723.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Podcast25723.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		case R.id.refresh:
			// The scroll row is saved first so refreshAdapter can restore it once the expanded
			// list arrives.
			savePlaybackState();
			expandPlaylist();
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the list view, restores the instance state, and obtains a playlist in one of three
	 * ways: a load through the manager, a direct build from resources, or waiting for a load or
	 * expansion already in progress. The replies reach the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Podcast25723_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AnalyticsHelper.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			// Restoring counts as true when a fetch was in flight or the info dialog was open.
			restoringTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressSpinnerPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// A new activity never inherits a pending playback request.
		refreshPending = false;
		// If the manager is busy, a second request is not sent; the running one's broadcast
		// supplies the list.
		if (!Podcast25723_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25723_track_types, R.array.Podcast25723_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Maximum age of one day (86,400,000 ms) normally; 0 while track info is showing
				// or being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// The list is not expandable, so it is built from the resource arrays right here,
				// with no broadcast round trip.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast25723/podcast_playlist_667319_245803_25723";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
				                R.array.Podcast25723_track_files,
				                R.array.Podcast25723_track_titles,
				                R.array.Podcast25723_track_descriptions,
				                R.array.Podcast25723_track_types);
				resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25723_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			if (savedState == null) {
				// A fresh start while the manager is busy still needs both flags; after recreation
				// they came from the Bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25723_track_types, R.array.Podcast25723_track_files);
			}
			// An expansion in progress is shown with the spinner, which its broadcast will stop.
			if (Podcast25723_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the current rotation.
		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll row and player state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Re-reads the play mode, binds both services and registers the four receivers. The null
	 * checks keep each receiver registered at most once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		if ((!cacheBound) && (!cacheBinding)) {
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added so broadcasts that carry that category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app667319.Podcast25723.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services, unregisters the receivers and drops view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast25723_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter drops the cache before the cache service is unbound below.
			adapter.setCache((CacheSnapshot) null);
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * On return from the background, an expandable list is refreshed according to the manager's
	 * stored status: EXPANDED leads to another expansion, SAVED to a reload with a one-day maximum
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();

			final PlaylistStatus status = Podcast25723_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the keys that onCreate reads back; they must stay in step with onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view while the dialog is
		// showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressSpinnerPending);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Cancels a pending info fetch and clears the item and player references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Supplies audio_main as the layout; the findViewById calls in onCreate expect its views.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
	 * spinner that stays up while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 2: // Track info dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: { // Spinner dialog.
			final ProgressDialog spinner = new ProgressDialog(this);
			result = spinner;
			spinner.setMessage(getString(R.string.getting_track_info));
			spinner.setIndeterminate(true);
			spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch, and removeDialog discards the
					// managed dialog, so the next showDialog(3) builds it again and
					// onPrepareDialog starts a new fetch.
					if (loaderTask != null) {
						loaderTask.cancel(true);
						loaderTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * For dialog 2, fills each row from the trackInfo fields, showing a row only when its text is
	 * non-empty. For dialog 3, starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				final View artistSep = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				final View albumSep = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumSep != null) {
						albumSep.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumSep != null) {
						albumSep.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				final View yearSep = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearSep != null) {
						yearSep.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearSep != null) {
						yearSep.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastSep != null) {
						shoutcastSep.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastSep != null) {
						shoutcastSep.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View detailHeader = trackInfoView.findViewById(R.id.description_heading);
				final View detailSep = trackInfoView.findViewById(R.id.description_line);
				final TextView detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (detailHeader != null) {
						detailHeader.setVisibility(View.VISIBLE);
					}
					if (detailSep != null) {
						detailSep.setVisibility(View.VISIBLE);
					}
					if (detailView != null) {
						detailView.setText(trackInfoDescription);
						detailView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the description's
							// height is known.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (detailHeader != null) {
						detailHeader.setVisibility(View.GONE);
					}
					if (detailSep != null) {
						detailSep.setVisibility(View.GONE);
					}
					if (detailView != null) {
						detailView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams go to StreamInfoTask unless the URI matches lastBadHtml, in which case
			// empty info is shown at once. Other tracks go to RemoteInfoTask, reading assets by
			// file descriptor and remote files by URI.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						final StreamInfoTask.ResultListener callback = new Podcast25723StreamCallback(this, trackItem);
						final StreamInfoTask task = new StreamInfoTask(callback);
						loaderTask = task;
						task.execute(new String[] {
							trackItem.uri
						});
					}
					else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					// Runs when RemoteInfoTask reports; the UI part is posted to the handler
					// because it touches dialogs and fields.
					final InfoCallback callback = new InfoCallback() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							loaderTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
										// Falls back to the item title when the info is null or
										// has an empty title.
										trackInfoTitle = ((info != null) && (info.title.length() > 0)) ? info.title : trackItem.title;
										trackInfoAlbum = (info != null) ? info.album : "";
										trackInfoArtist = (info != null) ? info.artist : "";
										trackInfoYear = (info != null) ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (trackItem.isAsset()) {
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						loaderTask = task;
						try {
							final String fileName = trackItem.uri;
							// Example: folder "pod" and file "a.mp3" give "pod/a.mp3"; a null or
							// empty folder leaves the bare file name.
							String fullPath = fileName;
							final String folderName = playlist != null ? playlist.folder : null;
							if ((folderName != null) && (!"".equals(folderName))) {
								fullPath = folderName + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[] {
								getAssets().openFd(fullPath)
							});
						}
						catch (IOException ioe) {
							// The asset could not be opened, so the dialog shows the item's own
							// title and description without details.
							ioe.printStackTrace();
							loaderTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										showTrackInfo(trackItem, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						loaderTask = task;
						task.execute(new String[] {
							trackItem.uri
						});
					}
				}
			}
			else if (handler != null) {
				// Nothing to fetch; the removal is posted so it runs after the current showDialog
				// call has finished.
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Inflates the options menu, keeping share only when showShareOption is set and refresh only
	 * when needRefresh is set. It replays a parked spinner request once the refresh item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareOption) {
			final MenuItem shareView = menu.findItem(R.id.share);
			if (shareView != null) {
				shareView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareView != null) {
					shareView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareView.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinnerPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Builds a row's menu. Each entry's item id is the row position and its group id picks the
	 * action in onContextItemSelected. Remote items that are not downloaded get download and
	 * stream entries; other items get play, pause, stop, rewind and delete entries.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Downloading and caching entries.
			if (audioCacheService != null) {
				if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.isLocalFile() && !audioCacheService.isDownloaded(selectedItem.uri)) {
					if (showDownloadOptions) {
						final String fileName = selectedItem.uri;
						CacheItem.CacheStatus status;
						// Download is offered only when the file is not queued, downloading,
						// downloaded or playing.
						final boolean shouldShowDownload = (audioCacheService != null) && ((status = audioCacheService.getStatus(fileName)) != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
						                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
						if (shouldShowDownload) {
							// While the file is streaming, only plain download is offered, not
							// download and play.
							if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					final String fileName = selectedItem.uri;
					final boolean showCancel = (audioCacheService != null) && (audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);
					if (showCancel) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					final String fileName2 = selectedItem.uri;
					CacheItem.CacheStatus status2;
					// Stream is offered unless the file is already streaming, downloading,
					// downloaded or playing.
					final boolean showStream = (audioCacheService != null) && ((status2 = audioCacheService.getStatus(fileName2)) != CacheItem.CacheStatus.STREAMING) && (status2 != CacheItem.CacheStatus.DOWNLOADING) &&
					                (status2 != CacheItem.CacheStatus.DOWNLOADED) && (status2 != CacheItem.CacheStatus.PLAYING);
					if (showStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					final boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, and rewind appears when the player is
					// past 0. For any other row, rewind appears when a saved position above 0
					// exists.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					final boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// This branch reads the list's stored state instead of querying the player.
					final AudioService.PlaybackState state = playlist.state;

					// Play is offered unless this row is the current track and playing.
					if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for files already in the cache.
					if ((selectedItem != null) && audioCacheService.isDownloaded(selectedItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                final int resultCode,
	                final Intent data) {

		// 50 is the request code used when opening the write-settings screen.
		if (requestCode == 50) {
			// Returning from the system screen that grants the write settings permission.
			if (canWriteSettings()) {
				// With write access granted, the storage-permission stage runs next with the
				// stored request.
				if ((pendingPermissionType != -1) && (pendingItemId != -1)) {
					startSaveWithPermission(pendingPermissionType, pendingItemId);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes. An empty grantResults, as after an
	 * interrupted request, saves nothing. The pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
				saveRingtone(pendingItemId, android.media.RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
				saveRingtone(pendingItemId, android.media.RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
				saveRingtone(pendingItemId, android.media.RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * Negative indexes are ignored. The episode screen is opened through
	 * AdManager.showInterstitial, with an AdLaunchCallback holding the intent; the list goes
	 * through the manager's static setter first.
	 */
	@Override
	public final void onItemClick(int index) {

		if (index >= 0) {
			final Intent selectionIntent = new Intent(this, Podcast25723_Episode.class);
			selectionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			selectionIntent.putExtra("TRACK_INDEX", index);
			Podcast25723_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showInterstitial(this, new AdLaunchCallback(this, selectionIntent));
		}
	}

	/**
	 * Dispatches a context-menu choice by group id. The item id carries the row position set in
	 * onCreateItemMenu, and -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		boolean result = false;
		final int position = item.getItemId();
		if (position != -1) {

			result = true;
			final int groupId = item.getGroupId();
			// Groups 1 to 3 save a sound; without write-settings access, that grant is requested
			// first. The enabled flag must be set, or the choice does nothing.
			if (groupId == 1) {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(1, position);
					}
					else {
						requestWriteSettingsThenSave(1, position);
					}
				}
			}
			else if (groupId == 2) {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(2, position);
					}
					else {
						requestWriteSettingsThenSave(2, position);
					}
				}
			}
			else if (groupId == 3) {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(3, position);
					}
					else {
						requestWriteSettingsThenSave(3, position);
					}
				}
			}
			else if (groupId == 4) {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem episode = playlist.getItem(position);
						if (episode != null) {
							// Share text for the chosen row, falling back to the app name when
							// empty.
							String statusText = buildNowPlayingText(episode);
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			else if (groupId == 6) {
				// Group 6 stores the item and shows the spinner dialog; onPrepareDialog then
				// starts the fetch.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
			}
			else if (groupId == 11) {
				// Download and play: a bound cache service is called directly; otherwise an intent
				// with AUTOPLAY true starts the cache service, and the DOWNLOADED broadcast later
				// starts playback.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri, false, true);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			else if (groupId == 12) {
				// Download only: the same two paths with autoplay off. Live streams and local
				// items are skipped.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri, false, false);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			else if (groupId == 13) {
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
			}
			else if (groupId == 14) {
				// Stream (14) and play (15) both go through playTrack with the row position.
				playTrack(position);
			}
			else if (groupId == 15) {
				playTrack(position);
			}
			else if (groupId == 16) {
				// Pause and stop (16, 17) act only when the row is the player's current track in
				// this podcast.
				if ((audioService != null) && (playlist != null)) {
					final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			else if (groupId == 17) {
				if ((audioService != null) && (playlist != null)) {
					final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			else if (groupId == 18) {

				// Rewind: for the current track, it seeks the player to 0 and resets the saved
				// position; for any other row, it resets only the saved position. The rows are
				// redrawn afterwards.
				if ((audioService != null) && (playlist != null)) {
					boolean dataSetNeedsRefresh = false;
					final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						dataSetNeedsRefresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						dataSetNeedsRefresh = true;
					}
					if (dataSetNeedsRefresh) {
						final RecyclerView.Adapter dataSource = recyclerView.getAdapter();
						if (dataSource != null) {
							dataSource.notifyDataSetChanged();
						}
					}
				}
			}
			else if (groupId == 19) {
				// Delete goes straight to a bound cache service or through a DELETE intent; the
				// DELETED broadcast then shows the toast.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.uri);
						}
						else {
							final Intent deleteIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			else {
				result = super.onContextItemSelected(item);
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared NavigationHelper with the "material" argument.
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int newColor, int titleColor) {
		// -1 means no colour was found, and the previous value is kept.
		if (newColor != -1) {
			toolbarColor = newColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		/**
		 * Runs off the main thread over every row until done or cancelled, and returns whether any
		 * cache entry was changed. With a player present, saved flags, queued downloads and play
		 * statuses are reconciled; without one, only saved flags are.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if ((playlist != null) && (audioCacheService != null)) {
				final boolean storageAvailable = StorageUtils.isStorageAvailable();
				final boolean downloadAllowed = StorageUtils.isStorageAvailable();
				if (audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player holds another list, AudioItem.empty() is used as the item to
					// compare with.
					final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fileName = item.uri;
							final boolean isCurrentItem = item.isSameItem(currentItem);
							if (audioCacheService.hasItem(fileName)) {
								final CacheItem cacheItem = audioCacheService.getItem(fileName);
								// A file marked saved loses the mark when storage is unavailable
								// or the file is missing. Example: saved is true and the file was
								// deleted, so setSaved(false) runs and changed becomes true.
								if (cacheItem.saved && !(storageAvailable && isCachedFileOnDisk(fileName))) {
									audioCacheService.setSaved(fileName, false);
									changed = true;
								}
								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued remote, non-live files are handed to downloadFile again
								// when storage is available.
								if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri, false, false);
									}
								}
								else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem)) {
									// A row marked PLAYING or STREAMING that is not the player's
									// current item is reset to STOPPED.
									audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current row takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. changed is set even when
							// the status was already the same, so the adapter redraws.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else {
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only saved flags are checked against the disk.
					final int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fileName = item.uri;
							if (audioCacheService.hasItem(fileName) && audioCacheService.getItem(fileName).saved
							                && !(storageAvailable && isCachedFileOnDisk(fileName))) {
								audioCacheService.setSaved(fileName, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (recyclerView != null)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
