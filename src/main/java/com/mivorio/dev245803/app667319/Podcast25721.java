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
import android.support.v7.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the transport buttons and as the row click and row menu
 * listener that refreshList hands to PlaylistAdapter.
 */
public class Podcast25721 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	/**
	 * Built in the constructor so that bindAudioService, playTrackAt and onStop all bind and
	 * unbind with the same object; unbindService must receive the exact connection that was bound.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	/**
	 * -1 means the theme colour has not been read yet; onCreate fills it from AnalyticsHelper, and
	 * it is later passed when the fallback share text is built from the app name.
	 */
	int themeColor = -1;
	/**
	 * Static, so one value is shared by every instance of this screen. Only when it is true does
	 * onCreateItemMenu offer the download-and-play and download entries.
	 */
	private static boolean offlineDownloadEnabled = false;
	/**
	 * Static helper shared across instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	private AudioService audioService;
	/**
	 * audioBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * audioBindRequested blocks a second bindService call while one is still pending, and onStop
	 * resets both flags so the next onStart can bind again.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;

	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistCacheTask cacheTask;

	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row index of a sound-setting request
	 * that is waiting on a permission or on the system settings screen; -1 in both means nothing
	 * is pending. The group also serves as the permission request code.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll view to keep the reading position.
	 */
	private View trackInfoView;
	/**
	 * The contents of the track info dialog. These fields are written by the fetch callbacks,
	 * saved and restored through the bundle, and rendered by onPrepareDialog, where a null or
	 * empty string hides the matching section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Non-null means progress dialog 3 is in progress; it is
	 * saved in the bundle so that onCreate can tell a fetch was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running details fetch, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL of the last live stream whose status page failed with error code -1 or -3. A later
	 * details request for the same URL skips the network fetch and shows the item without stream
	 * status. Volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays make the playlist expandable; in that case the list comes from
	 * the playlist manager, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh that finds both a playlist and an
	 * audio service starts playback at row 0; onCreate sets it to false.
	 */
	private boolean pendingAutoRefresh;
	private boolean inRetainedState;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is set only while the options menu keeps its refresh entry. progressPending
	 * records a request to show the refresh spinner made before that item existed, so
	 * onCreateOptionsMenu can apply it. needRefreshAction decides whether the refresh entry is
	 * kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up. It is saved across recreation and cleared by the
	 * dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It may be null until loading or expanding finishes, which is
	 * why most users check it, and PlaylistManagerReceiver replaces it as a whole.
	 */
	private Playlist playlist;
	private CacheSnapshot currentItemInfo;

	/**
	 * These views are looked up by id on first use and reset to null in onStop (trackTitleView
	 * also in playTrackAt), so the next use searches the current layout again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;

	private int lastShownPosition = -536870913;
	private int lastShownDuration = -536870913;

	/**
	 * Same pattern as audioBound and audioBindRequested, applied to the cache service binding.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheBindRequested = false;

	/**
	 * Feature switches for the row menu: the first three gate the ringtone, notification and alarm
	 * actions, and shareEnabled gates the per-row share entry. shareMenuVisible controls the share
	 * action in the toolbar menu.
	 */
	private boolean ringtoneActionEnabled = false;
	private boolean notificationActionEnabled = false;
	private boolean alarmActionEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on each run of blinkTimer to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created together with the activity, which is instantiated on the main thread, so runnables
	 * posted here run on the main thread where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private RepeatingTask blinkTimer;
	private Runnable seekBarUpdater;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * One Toast is reused so that a new repeat-mode message replaces the text of the previous one
	 * rather than queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Builds the two service connections and two runnables. They are anonymous inner objects, so
	 * they read the activity's fields at the moment they run, not when they are built.
	 */
	public Podcast25721()
	{
		audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder carries a reference to the service; get() can return null, which is
				// why the playlist step below checks audioService.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				audioBound = true;

				// Reconciles playlists once the service is reachable. If the service already holds
				// a non-empty playlist that isSamePlaylist matches, the activity adopts the
				// service's object so the list shows the service's current index and state. If the
				// service holds nothing, it receives this playlist. If it holds a different
				// playlist, that playlist is left alone.
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					// A fresh cache task runs on each connection because row statuses depend on
					// what the service is playing.
					cacheTask = new PlaylistCacheTask();
					if (cacheTask != null)
					{
						cacheTask.execute();
					}

					// Playback requested before the service was bound starts here, at the first
					// row.
					if (pendingAutoRefresh)
					{
						playTrackAt(0);
						pendingAutoRefresh = false;
					}
				}

				// The goto_current_track entry depends on audioService, so the menu is rebuilt now
				// that it exists.
				supportInvalidateOptionsMenu();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				audioBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheServiceBound = true;

				// The LOADED broadcast for this file name (none when it is already loaded) triggers
				// another cache task and a list redraw in AudioCacheServiceReceiver.
				cacheService.switchCacheFile("Podcast25721_cache.dat");

				// Caching on the audio service is enabled only when the service plays this
				// screen's playlist.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setCacheEnabled(true);
					}
				}

				// Gives the adapter the cache service so rows can show download and progress
				// status.
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCache(cacheService);
				}

				// Reconciles cached statuses with files on disk now that the cache service is
				// known.
				cacheTask = new PlaylistCacheTask();
				if (cacheTask != null)
				{
					cacheTask.execute();
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Detaches the cache from the adapter so rows stop reading from a service that has
				// gone away.
				cacheServiceBound = false;
				currentItemInfo = null;

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCache((CacheSnapshot) null);
				}
			}
		};

		// Each run applies the current flag and then inverts it. Starting from false, the first
		// run hides the time view, the second shows it, and so on.
		blinkTimer = new RepeatingTask(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrentView != null)
				{
					if (titleBlinkVisible)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}

					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

		// Updates the seek bar and elapsed time once a second while playing
		seekBarUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						// A position of -1 means there is no position: the seek bar still receives
						// the value and the time text shows 0:00 rather than a formatted time.
						int position = audioService.getPosition();
						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						// The runnable reposts itself only while the service is playing, so the
						// once-a-second loop ends when playback stops and needs another post to
						// start again.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(seekBarUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text "title (artist, album, date) uri", wrapped in the listening_to string.
	 * For example, title T with artist A, album B and a date gives "T (A, B, <date>) <uri>". With
	 * no title the uri is used alone; with neither title nor uri the inner text is empty, but the
	 * wrapping resource text is still returned.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;

				// The parenthesised part is added only when at least one of artist, album and date
				// is present. Its pieces are joined with ", " in the fixed order artist, album,
				// date.
				if (haveArtist || haveAlbum || haveDate)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;

						if (haveAlbum)
						{
							title += ", " + album;
						}

						if (haveDate)
						{
							// The stored date string is parsed and then shown as an abbreviated
							// date in the device locale.
							Date parsedDate = DateParser.parse(date);
							long millis = parsedDate.getTime();
							String s = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							title += ", " + s;
						}
					}
					else if (haveAlbum)
					{
						title += album;

						if (haveDate)
						{
							Date parsedDate = DateParser.parse(date);
							long millis = parsedDate.getTime();
							String s = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							title += ", " + s;
						}
					}
					else if (haveDate)
					{
						Date parsedDate = DateParser.parse(date);
						long millis = parsedDate.getTime();
						String s = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						title += s;
					}

					title += ")";
				}

				// The title is non-empty in this branch, so a single space always separates it
				// from the uri.
				if (title.length() > 0)
				{
					title += " ";
				}

				String itemDescription = item.uri;
				description = title + itemDescription;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request and checks storage write permission. If it is granted, the service starts
	 * at once and the pending fields are cleared. If not, a rationale dialog may come first; the
	 * system permission request then uses the group as its request code, and
	 * onRequestPermissionsResult resumes with pendingItemId.
	 */
	private void requestSoundPermission(int group, int itemId)
	{
		pendingGroup = group;
		pendingItemId = itemId;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK button triggers the real request; Cancel, any other button
			// or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingGroup = -1;
									pendingItemId = -1;
									break;
								}

								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses pendingGroup, not the group parameter; both hold the
									// same value here because the fields were set on entry.
									ActivityCompat.requestPermissions(Podcast25721.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingGroup);
									break;
								}

								default:
								{
									pendingGroup = -1;
									pendingItemId = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingGroup = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
			}
		}
		else
		{
			// Maps the menu group to a RingtoneManager sound type: 1 is ringtone, 2 is
			// notification, 3 is alarm. Any other group does nothing.
			switch (group)
			{
				case 1:
				{
					startSoundService(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					startSoundService(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					startSoundService(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			// Cleared after use so that a later settings result cannot replay the request.
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist. onCreate passes one day (86,400,000 ms) or 0.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.LOAD", null, this, Podcast25721_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25721_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Finishes a details fetch for a live stream. It clears the task fields first because the
	 * fetch is over, then, on the main thread, replaces the progress dialog with the info dialog.
	 * The info dialog's title is the item title, followed by a blank line and the current song
	 * when the stream reports one.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// StreamInfo.empty() is compared by reference; that object or null leaves the
					// stream status section empty, which hides it in the dialog.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Any nonzero serverStatus counts as online.
						String statusString = info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// The status section has five lines joined by the platform line separator:
						// online or offline, current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						trackInfoShoutcast = statusString + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// The tag fields are cleared so that artist, album or year from an earlier
					// file track do not appear for this stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener serves both buttons, so each listener switches on which button was
	 * pressed; back or a touch outside the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The argument is a stream URL. True when it is non-null and differs from the last URL that
	 * failed; while lastBadHtml is null, any non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
	 * again after recreation.
	 */
	private void setStatusText(String text)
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

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Explains the need and, on OK, opens the system screen that grants this package permission to
	 * change system settings, with request code 50. onActivityResult picks up code 50 and
	 * continues with the stored group and row.
	 */
	private void requestWriteSettings(int group, int itemId)
	{
		pendingGroup = group;
		pendingItemId = itemId;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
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
						{
							pendingGroup = -1;
							pendingItemId = -1;
							break;
						}

						default:
						{
							pendingGroup = -1;
							pendingItemId = -1;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingGroup = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Applies the mode to the service and to the playlist, stores its enum name under REPEAT_MODE
	 * in a private preferences file, then shows the message. A null or empty message shows
	 * nothing, which is what the options menu passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				String modeString = repeatMode.name();
				editor.putString("REPEAT_MODE", modeString);
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	// Brings the service's playlist in line with a freshly loaded one
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different playlist from both the current and the new one, the
		// service is left untouched. Otherwise the service's current item is located in the new
		// playlist so playback position survives a reload.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.init();

				// When the service's playlist equals the current one there is no index to carry
				// over; only the state is copied below.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the item the
					// service is playing. Otherwise the item is searched for in the new list,
					// first as an item and then by uri. For example, if the service index is 3 but
					// row 3 is no longer the playing item, and the item is now at 5, the new
					// playlist's current index becomes 5.
					boolean updateServicePlaylist = servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem());

					if (updateServicePlaylist)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							servicePlaylistIndex = newPlaylist.indexOf(item);
							if (servicePlaylistIndex == -1)
							{
								servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							servicePlaylistIndex = -1;
						}
					}

					// An index of -1, or one past the new list's end, leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(servicePlaylistIndex))
					{
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// The service's playback state is copied so rows drawn from the new playlist show
				// the right play, pause or stop state.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays a row. The item comes from the adapter, so the index refers to adapter rows. The
	 * playlist is handed to the service, and a play intent carries the track index plus the saved
	 * listening position as SEEK_TO; for example, progress 90000 resumes there, while a negative
	 * progress adds no seek. Nothing happens while the adapter item or audioService is null.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);

			if (cacheService != null)
			{
				String tag = item.uri;
				int whereat = cacheService.getProgress(tag);
				if (whereat >= 0)
				{
					audioIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", whereat);
				}
			}

			startService(audioIntent);
			// Dropped so the next setStatusText looks the title view up again.
			trackTitleView = null;

			// Binding with the play intent lets onServiceConnected run its reconciliation for this
			// playlist.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
	 * valid and that the item is not a live stream. It then starts SetRingtoneService with the
	 * item, the playlist folder and the sound type. Each failed check shows a long toast and
	 * stops.
	 */
	private void startSoundService(int item_index, int soundType)
	{
		AudioItem selectedItem = null;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				int index = item_index;

				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// True when there is no TelephonyManager or the device reports a phone type
					// other than NONE. Only the ringtone type is refused on a device without a
					// phone radio; notification and alarm sounds go through.
					boolean onGsm = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!onGsm && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Turns a RingtoneManager sound type into its display name for error toasts. Callers here pass
	 * only the three types listed; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager. A template with path, source type,
	 * current order, repeat off and the detail screen goes into the manager's shared slot before
	 * the request is sent. The request names the four track arrays and asks for the result to be
	 * saved to the JSON file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent expandIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.EXPAND", null, context, Podcast25721_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast25721/podcast_playlist_667319_245803_25721";
		expander.sourceType = Playlist.SourceType.MANUAL;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25721_Episode";
		Podcast25721_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25721_track_files);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25721_track_titles);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25721_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25721_track_types);
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25721_playlist.json");
		expandIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter with this activity as its click and menu listener; later
	 * calls only swap in the current playlist and cache, keeping the adapter object. After that
	 * the list scrolls to the row stored by saveListState, or row 0.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25721));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);

					if (cacheService != null)
					{
						adapter.setCache(cacheService);
					}
				}
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				int listIndex = 0;
				listIndex = state.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Autoplay starts at row 0 only when the service is stopped, or is paused on another
			// playlist. The flag stays set while the playlist or service is missing, so
			// onServiceConnected can act on it later.
			if (pendingAutoRefresh)
			{
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);

					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					{
						playTrackAt(0);
					}

					pendingAutoRefresh = false;
				}
			}
		}
	}

	/**
	 * Priority order: the playlist's order, then the service's order, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlaybackOrder();
			}
			else
			{
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's state name and current index. refreshList reads listIndex back to restore the
	 * scroll position.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Decides whether transport commands go to the service or only move this screen's current
	 * index.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M), changing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Swaps the refresh entry for an indeterminate progress view. If the options menu has not been
	 * built yet, the request is remembered and applied in onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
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
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * Puts the current playlist into the manager's shared slot and asks the manager to write it to
	 * the JSON file.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.action.SAVE", null, this, Podcast25721_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25721_playlist.json");
		Podcast25721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Binds with the START action and player type 2, the same value this activity writes to
	 * playerType elsewhere. The two flags limit it to one outstanding bind request.
	 */
	private void bindAudioService()
	{
		if (!audioBound)
		{
			if (!audioBindRequested)
			{
				audioBindRequested = true;

				Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Opens the episode screen for the tapped row, with CLEAR_TOP so an existing instance in the
	 * task is brought forward and anything above it is finished. The playlist is placed in the
	 * manager's shared slot, and the launch goes through AdManager.showInterstitial with an
	 * AdLaunchCallback wrapping the intent. Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index >= 0)
		{
			Intent select_track = new Intent(this, Podcast25721_Episode.class);
			select_track.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			select_track.putExtra("TRACK_INDEX", index);
			Podcast25721_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showInterstitial(this, new AdLaunchCallback(this, select_track));
		}
	}

	/**
	 * Builds a row's context menu. Each entry's group is the action code handled in
	 * onContextItemSelected and its item id is the row index. Remote items not yet downloaded get
	 * download and stream entries; local, asset or downloaded items get play, pause, stop, rewind
	 * and delete entries. With no cache service bound, only the share entry can appear.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null)
			{
				String title = audioItem.title;
				menu.setHeaderTitle(title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isDownloaded(audioItem.uri))
				{
					String tag = audioItem.uri;

					if (offlineDownloadEnabled)
					{
						boolean canDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheStatus status = cacheService.getStatus(tag);
							// Downloading is offered unless the file is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// item streams.
							canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						}

						if (canDownload)
						{
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(tag) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheStatus status = cacheService.getStatus(tag);
						// Streaming is offered unless the item is streaming, downloading,
						// downloaded or playing; for example, a PAUSED or STOPPED item gets the
						// stream entry.
						canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
					}

					if (canStream)
					{
						menu.add(14, itemIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

					boolean tracksMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, stop and rewind act on the service, so they appear only for the row
					// that is current in the playlist the service holds.
					boolean showTransportCommands = tracksMatch && playlist.isCurrentIndex(itemIndex);

					if (showTransportCommands && audioService.isPlaying())
					{
						menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}

					if (showTransportCommands && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean tracksMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean showTransportCommands = tracksMatch && playlist.isCurrentIndex(itemIndex);

					AudioService.PlaybackState state = playlist.state;

					// Play is hidden only for the current row while the state is Playing.
					if (!showTransportCommands || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (showTransportCommands)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}

						// Stop appears for the current row in any state except Stopped.
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items whose file the cache service reports as
					// downloaded.
					if (audioItem != null && cacheService.isDownloaded(audioItem.uri))
					{
						menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The helper is asked with the "material" style name.
		boolean parentReachable = navigationHelper.isParentReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean enabled = true;
		return enabled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If the
		// permission is now held, the stored request moves on to the storage permission step; if
		// not, the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingGroup != -1 && pendingItemId != -1)
				{
					requestSoundPermission(pendingGroup, pendingItemId);
				}
			}
			else
			{
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play hands this playlist to the service and starts the current
	 * index, or 0 with no playlist. Pause and stop go to the service as intents. Previous and next
	 * go through the service when it plays this playlist; otherwise they only move this screen's
	 * current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
				}

				if (audioService != null)
				{
					audioService.playerType = 2;
				}

				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int i = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				boolean thisPlaylist = isPlayingThisPlaylist();
				if (thisPlaylist)
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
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
			}
			else if (viewId == R.id.next)
			{
				boolean thisPlaylist = isPlayingThisPlaylist();
				if (thisPlaylist)
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.PlaybackOrder order = getShuffleMode();
				if (order == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					order = Playlist.PlaybackOrder.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					order = Playlist.PlaybackOrder.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step. A missing playlist counts as OFF, so the first press gives
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
					{
						String text = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
						break;
					}

					case ONE_TRACK:
					{
						String text = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
						break;
					}

					case ALL_TRACKS:
					{
						String text = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, text);
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handledContext = false;

		// The item id is the row index set in onCreateItemMenu; -1 means no row and leaves the
		// item to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			// Group numbers match those added in onCreateItemMenu. Each case marks the item
			// handled even when its feature switch is off, so the superclass does not receive it.
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneActionEnabled)
					{
						// When system settings can already be written, the storage permission step
						// comes next; otherwise the system settings screen is opened first, and
						// onActivityResult resumes from there.
						boolean tryAgain = canWriteSettings();
						if (tryAgain)
						{
							requestSoundPermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}

					handledContext = true;
					break;
				}

				case 2:
				{
					if (notificationActionEnabled)
					{
						boolean tryAgain = canWriteSettings();
						if (tryAgain)
						{
							requestSoundPermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}

					handledContext = true;
					break;
				}

				case 3:
				{
					if (alarmActionEnabled)
					{
						boolean tryAgain = canWriteSettings();
						if (tryAgain)
						{
							requestSoundPermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}

					handledContext = true;
					break;
				}

				// Shares the row as plain text built by describeItem through the system chooser; a
				// missing playlist or item shows an error toast instead.
				case 4:
				{
					if (shareEnabled)
					{
						AudioItem audioItem = null;
						Intent shareIntent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String itemText = null;

								String subject = describeItem(audioItem);

								if (subject.length() == 0)
								{
									subject = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeColor));
								}

								itemText = subject;

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					handledContext = true;
					break;
				}

				// Stores the row's item and shows the progress dialog; onPrepareDialog starts the
				// details fetch for it.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							boolean isStream = audioItem.type.isLiveStream();

							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}

					handledContext = true;
					break;
				}

				// Download-and-play. With the cache service bound, downloadFile is called with
				// true as its last argument (false for group 12), matching the AUTOPLAY extra of
				// the intent sent when the service is not bound. Live streams and non-remote items
				// are skipped.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							boolean eligible = audioItem.isRemote();
							if (eligible)
							{
								boolean isStream = audioItem.type.isLiveStream();
								if (!isStream)
								{
									if (cacheService != null)
									{
										// When the download finishes, AudioCacheServiceReceiver
										// sees AUTOPLAY and starts playback of the row.
										cacheService.downloadFile(audioItem.uri, false, true);
									}
									else
									{
										Context context = getApplicationContext();
										Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
										intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}

					handledContext = true;
					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							boolean eligible = audioItem.isRemote();
							if (eligible)
							{
								boolean isStream = audioItem.type.isLiveStream();
								if (!isStream)
								{
									if (cacheService != null)
									{
										cacheService.downloadFile(audioItem.uri, false, false);
									}
									else
									{
										Context context = getApplicationContext();
										Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
										intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}

					handledContext = true;
					break;
				}

				// Cancelling needs the bound cache service; without one the action does nothing.
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					handledContext = true;
					break;
				}

				// Groups 14 (stream) and 15 (play) both start the row through playTrackAt.
				case 14:
				{
					playTrackAt(index);
					handledContext = true;
					break;
				}

				case 15:
				{
					playTrackAt(index);
					handledContext = true;
					break;
				}

				// Pause and stop act only when the row is the current track of the playlist the
				// service holds, matching the condition that added them to the menu.
				case 16:
				{
					if (audioService != null)
					{
						boolean thisPlaylist = false;
						if (playlist != null)
						{
							thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						}

						if (thisPlaylist)
						{
							thisPlaylist = playlist.isCurrentIndex(index);
						}

						if (thisPlaylist)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}

					handledContext = true;
					break;
				}

				case 17:
				{
					if (audioService != null)
					{
						boolean thisPlaylist = false;
						if (playlist != null)
						{
							thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						}

						if (thisPlaylist)
						{
							thisPlaylist = playlist.isCurrentIndex(index);
						}

						if (thisPlaylist)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}

					handledContext = true;
					break;
				}

				// For the service's current row, seeks playback to 0 and also clears the saved
				// position. For any other row only the saved position is reset, which needs the
				// cache service. The list is redrawn so progress indicators update.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean rewindUi = false;
						boolean rewind = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							rewindUi = true;
						}

						if (rewindUi)
						{
							rewindUi = playlist.isCurrentIndex(index);
						}

						if (rewindUi)
						{
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							rewind = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							rewind = true;
						}

						if (rewind)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					handledContext = true;
					break;
				}

				// Deletes the downloaded file, directly through the bound service or else by
				// intent; the DELETED broadcast then shows a toast.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(audioItem.uri);
							}
							else
							{
								Context context = getApplicationContext();
								Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, context, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					handledContext = true;
					break;
				}
			}
		}

		if (!handledContext)
		{
			handledContext = super.onContextItemSelected(item);
		}

		return handledContext;
	}

	/**
	 * Sets up the list, restores dialog and flag state from the bundle, then chooses the playlist
	 * source. A restored status text is shown straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25721_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AnalyticsHelper.getThemeColor(this);
		}

		// Becomes true when the bundle carries an item whose details were being fetched.
		boolean progressHappening = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Bundle keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
			{
				progressHappening = true;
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
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoRefresh = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file; otherwise
		// the playlist is built straight from resource arrays and shown. While a track info dialog
		// or fetch is being restored the load uses 0 as its maximum age, otherwise one day.
		if (!Podcast25721_PlaylistManager.isLoading(this))
		{
			boolean manual = Playlist.isExpandable(this, R.array.Podcast25721_track_types, R.array.Podcast25721_track_files);
			playlistExpandable = manual;
			if (manual)
			{
				needRefreshAction = true;

				if (!progressHappening && !showingTrackInfo)
				{
					loadPlaylist(TimeUnit.DAYS.toMillis(1));
				}
				else
				{
					loadPlaylist(0);
				}
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast25721/podcast_playlist_667319_245803_25721";
				expander = expander.addTracks(this, R.array.Podcast25721_track_files, R.array.Podcast25721_track_titles, R.array.Podcast25721_track_descriptions, R.array.Podcast25721_track_types);
				expander.sourceType = Playlist.SourceType.MANUAL;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25721_Episode";
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already loading: on a fresh start the flags are derived from
			// resources, and a running expansion gets its spinner back. The result arrives through
			// the receiver that onStart registers.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25721_track_types, R.array.Podcast25721_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast25721_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
	 * each showDialog. Removing dialog 3 after a fetch therefore makes the next details request
	 * build a fresh progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final ProgressDialog progressDialog;
		Dialog d = null;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				int layout = R.layout.audio_track_info;
				ViewGroup root = null;
				trackInfoView = inflater.inflate(layout, root);

				d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();

				break;
			}

			case 3:
			{
				progressDialog = new ProgressDialog(this);
				d = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the fetch and removes the dialog so it
				// is recreated next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								boolean mayInterrupt = true;
								trackInfoTask.cancel(mayInterrupt);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
				break;
			}

			default:
			{
				d = super.onCreateDialog(id);
				break;
			}
		}

		return d;
	}

	/**
	 * The share action is shown with an icon when shareMenuVisible and removed otherwise. The
	 * refresh entry is kept only when needRefreshAction is set; a spinner requested before the
	 * menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		int menuResource = R.menu.podcast_list_options_menu;
		inflater.inflate(menuResource, menu);

		MenuItem item;

		if (shareMenuVisible)
		{
			int shareMenuId = R.id.share;
			item = menu.findItem(shareMenuId);

			if (item != null)
			{
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAsAction);
			}
		}

		if (shareMenuVisible)
		{
			int shareMenuId = R.id.share;
			item = menu.findItem(shareMenuId);

			if (item != null)
			{
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAsAction);

				int iconId = R.drawable.ic_share_black_24dp;
				item.setIcon(iconId);
			}
		}
		else
		{
			int shareMenuId = R.id.share;
			menu.removeItem(shareMenuId);
		}

		if (needRefreshAction)
		{
			int id = R.id.refresh;
			refreshMenuItem = menu.findItem(id);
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

		boolean include_relaunch = true;
		return super.onCreateOptionsMenu(inflater, menu, include_relaunch);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The fetch is stopped here, while the service binding itself was already released in
		// onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * The share entry prefers the service's now-playing text, ignoring it when empty or equal to
	 * the no_track string, and appends the current item's uri. For example, text X and uri u give
	 * listening_to(X) followed by " u". Without an active service it describes the playlist's
	 * current item, and with nothing found it falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handledContext = false;

		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				handledContext = true;
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}

			case R.id.share:
			{
				handledContext = true;

				String trackName = "";

				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						trackName = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (trackName.length() > 0)
						{
							trackName += " ";
						}

						trackName += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						trackName = describeItem(audioItem);
					}
				}

				if (trackName.length() == 0)
				{
					trackName = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
				break;
			}

			case R.id.stop:
			{
				handledContext = true;

				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// The scroll position is saved first so refreshList can restore it once expansion
			// finishes.
			case R.id.refresh:
			{
				handledContext = true;
				saveListState();
				expandPlaylist();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				handledContext = false;

				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				handledContext = false;

				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				break;
			}

			// The repeat entries count as handled only when a playlist exists; otherwise they pass
			// to the superclass. No toast is shown for them.
			case R.id.repeat_mode_off:
			{
				handledContext = false;

				if (playlist != null)
				{
					handledContext = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				handledContext = false;

				if (playlist != null)
				{
					handledContext = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				handledContext = false;

				if (playlist != null)
				{
					handledContext = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}

			// Opens the episode screen for the current track only when the service plays this
			// playlist and a current index exists; otherwise a toast says there is no current
			// track.
			case R.id.goto_current_track:
			{
				handledContext = true;

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);

					int currentTrack = -1;
					currentTrack = playlist.getCurrentIndex();

					if (!playingThisPlaylist || currentTrack == -1)
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent select_track = new Intent(this, Podcast25721_Episode.class);
						select_track.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						select_track.putExtra("TRACK_INDEX", currentTrack);
						Podcast25721_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(select_track);
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}
		}

		if (!handledContext)
		{
			handledContext = super.onOptionsItemSelected(item);
		}

		return handledContext;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position so refreshList can restore it later.
		saveListState();
		inRetainedState = false;
	}

	/**
	 * For dialog 3, starts the details fetch for pendingTrackItem. For dialog 2, fills the
	 * sections from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 3:
			{
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// Callbacks use this captured item, because the pendingTrackItem field is
					// cleared elsewhere while a fetch runs.
					final AudioItem itemRef = item;

					// Live streams fetch their status page unless the URL failed last time, in
					// which case the item is shown at once without stream status. Other items have
					// their tags read from the bundled asset or from the uri.
					if (item.type.isLiveStream())
					{
						final String url = item.uri;
						if (isNewBadHtml(url))
						{
							pendingTrackItem = item;
							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
							{
								@Override
								public final void onStreamInfo(StreamInfo info)
								{
									showTrackInfo(itemRef, info);
								}

								@Override
								public final void onError(String errorUrl, int code)
								{
									// A status page that could not be read records the URL, so
									// the next request for it skips the fetch.
									if (code == -1 || code == -3)
									{
										lastBadHtml = url;
									}
									// Any error still ends in the info dialog, with an empty
									// stream status section.
									showTrackInfo(itemRef, StreamInfo.empty());
								}
							};
							StreamInfoTask fetcher = new StreamInfoTask(callback);
							trackInfoTask = fetcher;
							fetcher.execute(url);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						InfoCallback callback = new InfoCallback()
						{
							@Override
							public final void onTrackInfo(final TrackInfo info)
							{
								// The tags read from the file fill artist, album and year; with
								// none read, they stay empty.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											trackInfoTitle = itemRef.title;
											trackInfoArtist = info != null ? info.artist : "";
											trackInfoAlbum = info != null ? info.album : "";
											trackInfoYear = info != null ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = itemRef.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						// Asset paths are prefixed with the playlist folder; for example, folder f
						// and uri a.mp3 open "f/a.mp3". A null or empty folder leaves the uri
						// unchanged.
						if (item.isAsset())
						{
							RemoteInfoTask assetFetcher = new RemoteInfoTask(callback);
							trackInfoTask = assetFetcher;

							try
							{
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}

								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetFetcher.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											Toast.makeText(Podcast25721.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask rt = new RemoteInfoTask(callback);
							trackInfoTask = rt;
							rt.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					// With no item to fetch, for instance when the dialog is rebuilt with nothing
					// saved, the progress dialog is removed and an error toast is shown.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							Toast.makeText(Podcast25721.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;

			case 2:
			{
				// Each section is a heading, a divider line and a text view. It is shown when its
				// string is non-empty and set to GONE otherwise, so empty sections take no space.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							// An empty title falls back to the track_has_no_title resource.
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new description text
								// is laid out; the saved offset would otherwise be applied to the
								// old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean visible;
		MenuItem item;

		item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// Goto current track is visible only when the service plays this playlist and that
			// playlist has a current index.
			if (playlist != null && audioService != null)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				visible = playingThisPlaylist && currentTrack != -1;
				item.setVisible(visible);
			}
			else
			{
				visible = false;
				item.setVisible(visible);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group set in requestSoundPermission, which picks the sound
	 * type. A denial does nothing, and the pending fields are cleared in every case, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSoundService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSoundService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSoundService(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingGroup = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, a last status of EXPANDED expands again and SAVED reloads
		// the file with a one-day maximum age; other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.onRestart();
			PlaylistStatus status = Podcast25721_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		inRetainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// Saved only when a fetch is in progress, so onCreate finds null otherwise.
		if (pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog so it can be reopened at the same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each registration is skipped when its
	 * receiver field is already set, and onStop nulls the fields so the next onStart registers
	 * again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reloaded here so that a preference changed on another screen applies when this one
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		if (!cacheServiceBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;
				Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, Podcast25721.this, AudioCacheService.class);
				bindService(intent, cacheConnection, BIND_AUTO_CREATE);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		// The order matters: the playlist is saved and the background task cancelled before the
		// services go away, and the adapter loses its cache reference before the cache service is
		// unbound, so rows do not read from an unbound service.
		super.onStop();

		// An expandable playlist is written out before the screen goes away, unless the manager is saving.
		if (playlistExpandable && !Podcast25721_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache((CacheSnapshot) null);
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next lookup searches the layout again, and the refresh spinner
		// is cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no colour was found; the previous toolbar colour is kept.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores broadcasts unless the service is playing this screen's playlist. A state change
	 * redraws the rows, a position change moves the seek bar and elapsed time while a seek bar
	 * exists, and an error message replaces the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();

			if (playingThisPlaylist)
			{
				if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int offset = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);

						seekBar.setProgress(offset);

						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.formatTime(offset));
						}
					}
				}
				else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the field, gets repeat
	 * OFF and the current playback order, is merged into the service and shown; a loaded one is
	 * also saved again. A failed load starts an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one; a service that holds no playlist counts as playing this one.
				boolean playingThisPlaylist;
				if (audioService == null)
				{
					playingThisPlaylist = false;
				}
				else if (audioService.getPlaylist() == null)
				{
					playingThisPlaylist = true;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still set, so its playback order carries over to
				// the new playlist.
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Podcast25721_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					mergeServicePlaylist(playlist);

					refreshList();
					savePlaylistFile();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingThisPlaylist;
				if (audioService == null)
				{
					playingThisPlaylist = false;
				}
				else if (audioService.getPlaylist() == null)
				{
					playingThisPlaylist = true;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Podcast25721_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					mergeServicePlaylist(playlist);

					refreshList();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev245803.app667319.Podcast25721.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to the cache service: status changes redraw the rows; a finished or already cached
	 * download starts playback when AUTOPLAY is set; a deletion shows a toast; loading this
	 * screen's cache file reconciles and redraws; errors are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String tag;
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				tag = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (tag != null && tag.length() > 0)
				{
					int index = -1;
					if (playlist != null)
					{
						// A uri not found in this playlist gives -1, and the broadcast is then
						// ignored.
						index = playlist.indexOfUri(tag);
					}

					if (index != -1)
					{
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
						if (autoplay)
						{
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}

							// Playback starts at the downloaded row's index, and bindAudioService
							// makes sure the binding exists to receive the new state.
							Intent audioIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25721.this, AudioService.class);
							audioIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
							audioIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
							startService(audioIntent);

							bindAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action))
			{
				tag = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (tag != null && tag.length() > 0)
				{
					int index = -1;
					if (playlist != null)
					{
						index = playlist.indexOfUri(tag);
					}

					if (index != -1)
					{
						Toast.makeText(Podcast25721.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				if (filename != null)
				{
					// A cache file loaded for another screen is ignored.
					if (filename.equals("Podcast25721_cache.dat"))
					{
						cacheTask = new PlaylistCacheTask();
						if (cacheTask != null)
						{
							cacheTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast25721.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback, in the background, and
	 * returns whether any row changed. Downloaded entries whose file is missing are marked not
	 * downloaded. When storage is unavailable no file counts as found, so those entries are marked
	 * as well. Queued entries are downloaded when storage is available. PLAYING or STREAMING on any
	 * row other than the service's current one is reset to STOPPED, and the current row's status
	 * follows the service.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		public PlaylistCacheTask()
		{
		}

		/**
		 * Runs off the main thread and reads the activity's playlist and service fields directly;
		 * the loop checks isCancelled so onStop's cancel ends it between rows.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean refresh = false;

			if (playlist != null && cacheService != null)
			{
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isStorageAvailable();

				String tag;

				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					CacheItem item;
					CacheItem.CacheStatus status;

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							tag = audioItem.uri;

							boolean currentTrack = audioItem.isSameItem(currentAudioItem);

							if (cacheService.hasItem(tag))
							{
								item = cacheService.getItem(tag);
								// A saved entry expects its file on disk at the cache service's
								// path for the tag.
								if (item.saved)
								{
									boolean found = false;
									if (storageAvailable && cacheService != null && tag != null && tag.length() > 0)
									{
										found = (new File(cacheService.getPath(tag))).exists();
									}

									if (!found)
									{
										cacheService.setSaved(tag, false);
										refresh = true;
									}
								}

								status = item.status;
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										cacheService.downloadFile(audioItem.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									if (!playingThisPlaylist || !currentTrack)
									{
										cacheService.setStatus(tag, CacheItem.CacheStatus.STOPPED);
										refresh = true;
									}
								}
							}

							// For the current row, a playing service sets STREAMING or PLAYING and
							// a paused one sets PAUSED; any other service state leaves the row's
							// status as it is.
							if (playingThisPlaylist)
							{
								if (currentTrack)
								{
									boolean isPlaying = audioService.isPlaying();
									if (isPlaying)
									{
										boolean streaming = audioService.isStreaming();
										if (streaming)
										{
											cacheService.setStatus(tag, CacheItem.CacheStatus.STREAMING);
											refresh = true;
										}
										else
										{
											cacheService.setStatus(tag, CacheItem.CacheStatus.PLAYING);
											refresh = true;
										}
									}
									else
									{
										boolean paused = audioService.isPaused();
										if (paused)
										{
											cacheService.setStatus(tag, CacheItem.CacheStatus.PAUSED);
											refresh = true;
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only missing files are checked; playback statuses
					// stay untouched.
					AudioItem audioItem;

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							tag = audioItem.uri;

							if (cacheService.hasItem(tag) && cacheService.getItem(tag).saved)
							{
								boolean found = false;
								if (storageAvailable && cacheService != null && tag != null && tag.length() > 0)
								{
									found = (new File(cacheService.getPath(tag))).exists();
								}

								if (!found)
								{
									cacheService.setSaved(tag, false);
									refresh = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService service = cacheService;
				}
			}

			// Boxed so onPostExecute can read the result from the generic Object.
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the list only when some row changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
