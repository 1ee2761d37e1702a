/*
 * Lists the podcast's tracks and controls their playback. onCreate asks the playlist manager
 * service to load the saved list. The receiver registered in onStart then takes the list into the
 * adapter, or has the list expanded from resources when nothing usable is saved. The buttons act
 * on the bound AudioService, or on the list's own cursor when the service plays another list.
 * Track info uses shared fields: a context menu choice sets pendingTrackItem and shows dialog 3,
 * onPrepareDialog starts a fetch, and the fetch's callback fills the trackInfo fields, refreshes
 * trackInfoView, removes dialog 3 and shows dialog 2.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The list screen of podcast 25732. Its playlist is loaded, expanded from the track arrays and saved
 * by Podcast25732_PlaylistManager; a row opens Podcast25732_Episode, the buttons play, pause, stop,
 * skip and repeat it in AudioService, and a row's context menu shows the track's info.
 */
public class Podcast25732 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	/**
	 * The receiver in onStart builds its broadcast names from this same prefix, so the names on
	 * both sides must match or the list never arrives.
	 */
	private static final String MANAGER = "com.mivorio.dev245803.app667319.Podcast25732.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev245803.app667319.PlaylistManager.extra.";
	private static final String PLAYLIST_FILENAME = "Podcast25732_playlist.json";
	private static final String PLAYLIST_PATH = "Podcast25732/podcast_playlist_667319_245803_25732";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The product is computed in int, which
	 * holds it without overflow, and is then widened to long.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * The context menu group id. Each item's own id carries the row position, which
	 * onContextItemSelected reads back.
	 */
	private static final int TRACK_CONTEXT_INFO = 6;
	/**
	 * These are the ids for showDialog and removeDialog. Dialog 3 is the progress shown while a
	 * fetch runs, and dialog 2 shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * The fetch callbacks set these texts, and refreshTrackInfoViews copies them into
	 * trackInfoView. A section whose text is null or empty is hidden.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * This is true while dialog 2 is up. The dialog's OK button and its cancel both reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds a live stream URI whose status page was found unusable. onPrepareDialog compares it
	 * with item.uri to skip the request. It is volatile so a write from another thread is seen on
	 * the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from the context menu, read when dialog 3 is prepared, and cleared by
	 * clearPendingRequest.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The fetch that is running. It is kept so that cancelling dialog 3 or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Only inflated when dialog 2 is first created. Until then it is null, and
	 * refreshTrackInfoViews does nothing.
	 */
	private View trackInfoView;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main thread,
	 * where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private BroadcastReceiver playlistManagerReceiver;

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds the service only weakly, so get() can return null and audioService
			// may stay null even after binding.
			audioService = ((ServiceBinder<AudioService>) binder).serviceReference.get();
		}

		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25732_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null, R.layout.podcast_list_row_podcast25732));
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no fresh list is saved.
		Intent load = new Intent(MANAGER + "action.LOAD", null, this, Podcast25732_PlaylistManager.class);
		// The LOAD request names the same file that expandPlaylist later saves to.
		load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE_MILLIS);
		startService(load);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent start = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this, AudioService.class);
		// Bound here and unbound in onStop, so the service is only held while the screen is
		// visible.
		bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
					// When no list is saved, or the saved one is too old, the list is rebuilt from
					// the resource arrays. The EXPANDED broadcast that follows goes to the branch
					// below.
					expandPlaylist();
				} else if (Podcast25732_PlaylistManager.getCurrentPlaylist() != null) {
					// LOADED and EXPANDED both land here. A null current list leaves the adapter
					// showing what it had.
					playlist = Podcast25732_PlaylistManager.getCurrentPlaylist();
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
			}
		};
		// Registered in onStart and unregistered in onStop, so each registration has exactly one
		// matching unregistration.
		registerReceiver(playlistManagerReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(playlistManagerReceiver);
		unbindService(audioServiceConnection);
		// unbindService does not call onServiceDisconnected, so the reference is dropped here by
		// hand.
		audioService = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		// Only clears the fields. The cancel above is what stops the task itself.
		clearPendingRequest(this);
	}

	/** Has the manager expand the track arrays into a list with this screen's path, and save it. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.sourceType = Playlist.SourceType.MANUAL;
		expander.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25732_Episode";
		// The built list becomes the manager's current list before the EXPAND request is sent.
		Podcast25732_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Podcast25732_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast25732_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast25732_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast25732_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast25732_track_types);
		expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// The expanded list is saved under PLAYLIST_FILENAME, so a later LOAD with that name and
		// the one-day limit can find it.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	@Override
	public final void onItemClick(int position) {
		Intent episode = new Intent(this, Podcast25732_Episode.class);
		// When the episode screen is already in the task, the activities above it are cleared
		// instead of stacking a second copy.
		episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episode.putExtra("TRACK_INDEX", position);
		// The manager's current list is set to this screen's list before the episode screen is
		// launched with the row index.
		Podcast25732_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new AdLaunchCallback(this, episode));
	}

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		// With no list, or no item at that row, the menu gets no entries.
		AudioItem item = playlist == null ? null : playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The row position is stored as the item id and read back by onContextItemSelected.
			menu.add(TRACK_CONTEXT_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == TRACK_CONTEXT_INFO && playlist != null) {
			// If this is null, onPrepareDialog posts ToastRunnable instead of starting a fetch.
			pendingTrackItem = playlist.getItem(item.getItemId());
			// Showing dialog 3 is what starts the fetch, through onPrepareDialog.
			showDialog(DIALOG_TRACK_INFO_PROGRESS);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The audio_main buttons; play hands this list to the service and plays its current track. Prev
	 * and next go through the service while it plays this list, else they move the list's own cursor.
	 */
	public void onClick(View view) {
		int id = view.getId();
		// True only when the service is bound, a list is loaded, and the service is playing this
		// same list.
		boolean thisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		// Prev and next without the service playing this list move this list's own cursor, and the
		// rows are then redrawn.
		if ((id == R.id.prev || id == R.id.next) && !thisPlaylist) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				if (id == R.id.next) {
					playlist.next(Playlist.NextReason.MANUAL);
				} else {
					playlist.previous();
				}
				// All rows are redrawn so they reflect the new current index.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			return;
		}
		if (id == R.id.indicator_repeat) {
			// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With
			// no list the mode counts as OFF, so the first press gives ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			int message;
			if (mode == Playlist.RepeatMode.OFF) {
				mode = Playlist.RepeatMode.ONE_TRACK;
				message = R.string.repeating_current_song;
			} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
				mode = Playlist.RepeatMode.ALL_TRACKS;
				message = R.string.repeating_all_songs;
			} else {
				mode = Playlist.RepeatMode.OFF;
				message = R.string.repeat_is_off;
			}
			if (audioService != null) {
				audioService.setRepeatMode(mode);
			}
			if (playlist != null) {
				playlist.repeatMode = mode;
			}
			// The mode is saved by its enum name, for example "ALL_TRACKS". commit writes it
			// synchronously before the toast is shown.
			getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", MODE_PRIVATE).edit()
					.putString("REPEAT_MODE", mode.name()).commit();
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return;
		}
		// Play, pause, stop and service-driven prev and next all need both the service and a list.
		if (audioService == null || playlist == null) {
			return;
		}
		Intent command;
		if (id == R.id.prev) {
			command = new Intent(audioService.getPreviousAction(), null, this, AudioService.class);
		} else if (id == R.id.next) {
			command = new Intent(audioService.getNextAction(), null, this, AudioService.class);
		} else if (id == R.id.play) {
			// The list is handed to the service before the play intent, so the track index below
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			command = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			// A negative current index becomes 0, so -1 starts the first track.
			command.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
		} else if (id == R.id.pause) {
			command = new Intent(audioService.getPauseAction(), null, this, AudioService.class);
		} else if (id == R.id.stop) {
			command = new Intent(audioService.getStopAction(), null, this, AudioService.class);
		} else {
			return;
		}
		// Every command reaches the service as a start intent, even though it is also bound.
		startService(command);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.refresh, Menu.NONE, "Refresh");
		menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// Refresh ignores the saved file and rebuilds the list from the resource arrays, then
			// saves it again.
			expandPlaylist();
			return true;
		} else if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// Inflated again whenever the dialog is created, so trackInfoView always points at the
			// views of the current dialog 2.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch, clears the request and removes
			// dialog 3, so it is rebuilt fresh next time.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					clearPendingRequest(Podcast25732.this);
					hideTrackInfoProgress(Podcast25732.this);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Showing the progress dialog starts the fetch: a live stream's status page (unless it was found
	 * unreadable before), an asset's tags through its file descriptor, any other track's tags by URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Dialog 2 is refreshed every time it is shown, which covers fields set before the
			// dialog existed.
			refreshTrackInfoViews(this);
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				// Without a pending item, no fetch is started and ToastRunnable is posted instead.
				handler.post(new ToastRunnable(this));
			} else if (item.isLiveStream()) {
				// A stream whose status page failed before skips the network and shows only the
				// item's title and description.
				if (item.uri.equals(lastBadHtml)) {
					showTrackInfo(this, item, StreamInfo.empty());
				} else {
					StreamInfoTask task = new StreamInfoTask(new TrackFetchCallback(this, item));
					trackInfoTask = task;
					// The task receives the stream's URI, and StreamInfoTask resolves the status
					// page from it.
					task.execute(item.uri);
				}
			} else if (item.isAsset()) {
				try {
					RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallback(this, item));
					String folder = playlist != null ? playlist.folder : null;
					// With folder "audio" and uri "a.mp3" the asset path becomes "audio/a.mp3". A
					// null or empty folder uses the uri alone.
					task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
					trackInfoTask = task;
				} catch (IOException e) {
					// When the asset cannot be opened, no task is started and TrackInfoRunnable is
					// posted with the item.
					handler.post(new TrackInfoRunnable(this, item));
				}
			} else {
				RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallback(this, item));
				trackInfoTask = task;
				// Every other track is read by its URI string, which RemoteInfoTask passes to
				// setDataSource.
				task.execute(item.uri);
			}
		}
	}

	/**
	 * Shows a status-page result in the info dialog: the song under the item's title and the
	 * server's listener figures; StreamInfo.empty() shows the title and description alone.
	 */
	static void showTrackInfo(final Podcast25732 podcast, final AudioItem item, final StreamInfo info) {
		// The request is cleared at once on the calling thread, and the dialog work is posted to
		// the main thread.
		clearPendingRequest(podcast);
		podcast.handler.post(new Runnable() {
			public void run() {
				hideTrackInfoProgress(podcast);
				podcast.trackInfoTitle = item.title;
				podcast.trackInfoShoutcast = "";
				// The empty result is compared by identity, so only the shared instance from
				// StreamInfo.empty() skips the status text.
				if (info != StreamInfo.empty()) {
					String nl = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// With title "Show" and song "Live Set", the title becomes "Show", two
						// line breaks, then "Live Set".
						podcast.trackInfoTitle += nl + nl + info.getSongTitle();
					}
					// Any serverStatus other than 0 counts as online. The listener and bitrate
					// figures follow, one per line.
					podcast.trackInfoShoutcast = podcast.getString(info.serverStatus != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
							+ podcast.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
							+ podcast.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
							+ podcast.getString(R.string.metadata_max_listeners, info.maxListeners) + nl
							+ podcast.getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Status pages carry no tags, so artist, album and year are always blank here.
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
				podcast.trackInfoDescription = item.description;
				// The views are refreshed before showDialog, so an already created dialog 2 opens
				// with the new text.
				refreshTrackInfoViews(podcast);
				podcast.showingTrackInfo = true;
				podcast.showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** The fetch has ended: nothing is pending any more. */
	static void clearPendingRequest(Podcast25732 podcast) {
		// Only the references are dropped. A task that is still running is not cancelled here.
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
	}

	/** Closes the progress dialog of a fetch. */
	static void hideTrackInfoProgress(Podcast25732 podcast) {
		// removeDialog discards the managed dialog, so the next showDialog(3) calls onCreateDialog
		// again and then onPrepareDialog, which starts a new fetch.
		podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	}

	/** Puts the track info fields into the info dialog's views; empty sections are hidden. */
	static void refreshTrackInfoViews(Podcast25732 podcast) {
		View view = podcast.trackInfoView;
		// Before dialog 2 exists there is nothing to fill. onPrepareDialog fills it once the
		// dialog is created.
		if (view == null) {
			return;
		}
		// A null or empty title is replaced by the track_has_no_title text.
		String title = podcast.trackInfoTitle;
		((TextView) view.findViewById(R.id.title_text)).setText(title == null || title.isEmpty()
				? podcast.getString(R.string.track_has_no_title) : title);
		String[] texts = {podcast.trackInfoArtist, podcast.trackInfoAlbum, podcast.trackInfoYear,
				podcast.trackInfoShoutcast, podcast.trackInfoDescription};
		// Each row holds the heading, line and text ids of one section, in the same order as
		// texts.
		int[][] ids = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text},
				{R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		for (int i = 0; i < texts.length; i++) {
			// A null or empty text hides the section's heading, line and text together.
			int visibility = texts[i] == null || texts[i].isEmpty() ? View.GONE : View.VISIBLE;
			for (int id : ids[i]) {
				view.findViewById(id).setVisibility(visibility);
			}
			((TextView) view.findViewById(ids[i][2])).setText(texts[i]);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed to NavigationHelper as it stands.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
	}

	/**
	 * Fills the track info fields from fetched metadata, then closes dialog 3 and opens dialog 2.
	 */
	static final class TrackInfoCallback implements InfoCallback {
		final Podcast25732 podcast;
		final AudioItem item;

		TrackInfoCallback(Podcast25732 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The progress dialog is closed and the request cleared before the fields are filled.
			podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			Podcast25732.clearPendingRequest(podcast);
			// The title comes from the item, never from the tags.
			podcast.trackInfoTitle = item.title;
			// A null result still opens the dialog, with empty artist, album and year alongside the
			// item's own title and description.
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum  = "";
				podcast.trackInfoYear   = "";
			}
			// Tag lookups have no stream status, so that section stays hidden.
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			// The views are refreshed before the dialog opens, so it shows the current text.
			Podcast25732.refreshTrackInfoViews(podcast);
			podcast.showingTrackInfo = true;
			Podcast25732.hideTrackInfoProgress(podcast);
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}
}
