/*
 * Shows one podcast episode from a cached playlist and controls its playback through two bound
 * services: AudioService plays the audio, and AudioCacheService keeps per-URI download status,
 * saved seek positions and downloaded files. onStart loads the playlist, binds both services and
 * registers three broadcast receivers, and onStop saves the cache file, unbinds and unregisters
 * them. The service fields are null until the connection callbacks run and again after onStop, so
 * the helpers check them before use. showTrack fills the views for trackIndex, while the
 * receivers, connection callbacks and menu handlers keep the status line, seek bar, play/pause
 * buttons and menu items in step with the broadcasts. Commands reach the services by direct calls
 * when bound, or else by start intents.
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

public class Podcast25724_Episode extends MivorioActivity {
    /**
     * Private and not assigned anywhere in this class after its initializer. While it is false,
     * onCreateContextMenu adds neither download entry (ids 11 and 12), and onPrepareOptionsMenu
     * hides the download, cancel and delete items.
     */
    private static boolean downloadEnabled = false;
	/**
	 * Set in onStart or onNewIntent from Podcast25724_PlaylistManager. When the service reports
	 * the same playlist, it is replaced by the service's own instance, so reads of the current
	 * index then follow the player.
	 */
	private Playlist playlist;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Set once bindService has been called and before onServiceConnected runs. Together with
	 * cacheServiceBound it keeps onStart from binding twice, and onStop clears both flags so the
	 * next onStart binds again.
	 */
	private boolean cacheBindRequested;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private boolean audioServiceBound;
	/**
	 * Same role as cacheBindRequested, but for AudioService; startPlaybackService also sets it
	 * when it has to bind.
	 */
	private boolean audioBindRequested;
	/**
	 * Phase of the current-time blink. It starts false, so the first blink tick hides the text and
	 * the next one shows it again.
	 */
	private boolean blinkVisible;
	private RepeatingTask blinkController;
	/**
	 * Stays -1 until onCreate looks up the id for this activity's analytics name.
	 */
	private int analyticsId = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private int toolbarSwatch;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none yet; in that case onStart
	 * falls back to the TRACK_INDEX extra of the launching intent. The value is saved and restored
	 * under the key "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Play mode used by the play button and by menu id 15. onStart reloads it from
	 * PodcastPreferences on each start, and playTrack compares it only against STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private final Handler handler = new Handler();

	private int toolbarColor = 0xDFFFFFFF;
	private static MivorioActivity.NavigationHelper activityHelper;

	static {
		activityHelper = new MivorioActivity.NavigationHelper();
	}

	/**
	 * Looks the seek bar up lazily. onStop nulls the field, so the next call finds the view again.
	 * Once this returns non-null, callers use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's status for fileUri and falls back to currentStatus only when
	 * that status is NONE or the service is unbound. Example: a track the cache marks DOWNLOADED
	 * shows DOWNLOADED even while playing, while a track with status NONE shows the passed
	 * PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus currentStatus) {
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
		if (status == CacheItem.CacheStatus.NONE) {
			status = currentStatus;
		}
		return status;
	}

	/**
	 * A value of -1 takes the text color of the theme's toolbar_theme style, and the previous
	 * color is kept if that attribute resolves to 0; any other value is used as given. The chosen
	 * color tints the play and pause icons with SRC_IN and colors the current time, status, total
	 * time, track and date texts.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int textAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textAttr != 0) {
				this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, textAttr));
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
	}

	/**
	 * startService keeps the player running independently of this activity's binding. It binds
	 * only when not yet bound; if already bound, the seek bar is resynced at once, whereas after a
	 * fresh bind the resync happens in onServiceConnected.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarState();
		}
	}

	/**
	 * Skips ids already present in the menu, so no entry is added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, textResourceId);
		}
	}

	/**
	 * STOPPED and READY clear the line instead of showing a label, and every other status shows
	 * its display text. The view is found lazily and cached like the other views.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Chooses how to start the episode at trackIndex; the parameter shadows the field of the same
	 * name. Local files and raw resources play directly. Remote, non-live tracks need the cache
	 * service: a downloaded file plays from the cache, the STREAM mode streams the file, and any
	 * other mode starts a download with autoplay. Live streams, and tracks that are neither local
	 * nor remote, start nothing here. Every PLAY intent carries the seek bar position as SEEK_TO.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Hands the bound service this playlist before the PLAY intent with TRACK_INDEX is
				// sent. When the service is unbound, onServiceConnected later gives it the
				// playlist if the service has none or an idle one.
				audioService.setPlaylist(playlist);
                audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				if (!track.isLocalFile() && !track.isRawResource()) {
					if (!track.isLiveStream() && track.isRemote()) {
						// cache audio
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(track.uri)) {
								// play cached file
								Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(track.uri, seekPosition);

								CacheItem.CacheStatus status;
								// If the service is already streaming this same file, the label
								// stays STREAMING rather than PLAYING, even though a cached copy
								// exists.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									status = CacheItem.CacheStatus.STREAMING;
								} else {
									status = CacheItem.CacheStatus.PLAYING;
								}
								setStatusText(status);

								startPlaybackService(intent);
							} else {
								// Tests the parameter, not the field: menu id 14 forces STREAM,
								// while the play button and menu id 15 pass the preference.
								if (playerType == PlayerType.STREAM) {
									// stream remote file
									Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
									audioCacheService.setProgress(track.uri, seekPosition);

									CacheItem.CacheStatus status;
									// Mirrors the check in the cached branch: if the service is
									// already playing this file from the cache, the label says
									// PLAYING.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
										status = CacheItem.CacheStatus.PLAYING;
									} else {
										status = CacheItem.CacheStatus.STREAMING;
									}
									setStatusText(status);

									startPlaybackService(intent);
								} else if (isDownloadable(track.uri)) {
									// download and cache file
									String fileUri = track.uri;
									// A null or empty URI starts nothing. The seek position is
									// stored before the download starts. The last argument of
									// downloadFile is the autoplay flag, as the intent fallbacks
									// of menu ids 11 and 12 show, and a false return shows an
									// error toast.
									if (fileUri != null && fileUri.length() > 0) {
										if (StorageUtils.isStorageAvailable()) {
											audioCacheService.setProgress(track.uri, getSeekPosition());
											if (!audioCacheService.downloadFile(fileUri, false, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							// No remote, non-live track can start here until the cache service is
							// bound.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// play directly without the cache
					Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					// The cache service is optional on this path and is used only to remember the
					// position.
					intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(track.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startPlaybackService(intent);
				}
			}
		}
	}

	/**
	 * The whole buttons layout also gets the matching listener, so a tap anywhere in it pauses
	 * while playing and plays otherwise. Only the icon for the opposite action stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true when the cache service is bound and the URI's status is not QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; for example, NONE, PAUSED or ERROR allow a download.
	 * Returns false when the service is unbound.
	 */
	private boolean isDownloadable(String fileUri) {
		boolean isDownloadable = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
			isDownloadable =
					status != CacheItem.CacheStatus.QUEUED &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
		}
		return isDownloadable;
	}

	/**
	 * Makes trackIndex the shown episode and refreshes the views from it. An index with no item in
	 * the playlist changes nothing, including trackIndex. It then applies the cached status and
	 * saved position, the duration and the menu items. When the audio service is bound, it also
	 * sets the buttons, blinking and status for the service's playback state, following the same
	 * rules as the STATE_CHANGED handler.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				this.trackIndex = trackIndex;
				String title = track.title;
				String description = track.description;
				String dateAdded = "";
				String artist = "";
				if (track.date != null && track.date.length() > 0) {
					Date date = DateParser.parse(track.date);
					Date now = new Date();
					if (date != null) {
						// A parsable date is shown relative to now, at minute granularity, with
						// abbreviated units and month; an unparsable date is shown as the raw
						// string.
						dateAdded =
								DateUtils.getRelativeTimeSpanString(
										date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateAdded = track.date;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a 5-item playlist is passed to the x_of_y string
					// as 1 and 5.
					String trackOf = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
					if (textView != null) {
						textView.setText(trackOf);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (dateAdded != null && dateAdded.length() > 0) {
					if (textView != null) {
						textView.setText(dateAdded);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The status and position come from the cache first; the playback branch below
				// overwrites them when the service reports a state for this track.
				updateCacheStatus(track.uri);
				restoreSavedProgress(track.uri);

				CacheItem.CacheStatus status;

				if (track.duration > 0) {
					String totalTime = TimeFormatter.formatDuration(track.duration);
					setTotalTimeText(totalTime);

					if (getSeekBar() != null) {
						// The seek bar range is the duration times 1000, so 90 gives 90000.
						// updateSeekBarState replaces it with the service's duration when the
						// service has prepared this track.
						seekBar.setMax(track.duration * 1000);
					}
				}

				// Both menu helpers depend on the new trackIndex, so they run only after it is
				// set.
				updateGotoTrackMenu();
				updateDownloadMenuItems();
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBarState();
						stopBlinking();
						status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						status = CacheItem.CacheStatus.PAUSED;
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// A stopped service rewinds the shown position to zero, even if a saved
						// position was restored above.
						resetProgress();
						stopBlinking();
						status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(this.trackIndex);
							if (audioItem != null && audioItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen, whatever track it
	 * is on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		boolean isQueuedOrDownloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
			isQueuedOrDownloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}
		return isQueuedOrDownloading;
	}

	/**
	 * Narrower than isPlayingThisPlaylist: the service's current track must also be the one shown
	 * here.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex;
	}

	/**
	 * Compares a broadcast or service URI with the shown track's URI; a null or empty value never
	 * matches.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Pauses only when the service is on the shown track of this playlist. It first marks the
	 * cached status PAUSED, then sends PAUSE as a start intent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex;
			if (isPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
				}
				startService(new Intent("com.mivorio.dev245803.app667319.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Position to resume from: the seek bar's progress, or 0 when the view is missing.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void updateCacheStatus(String fileUri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
			setStatusText(status);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, and that string
	 * never matches in isCurrentFile.
	 */
	private String getCurrentFileUri() {
		AudioItem item = playlist != null ? playlist.getItem(this.trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Only a positive saved position moves the seek bar and time text; a position of 0 leaves
	 * whatever they show.
	 */
	private void restoreSavedProgress(String fileUri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(fileUri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * The goto item is visible only when the service plays this playlist and the playlist's
	 * current index differs from the shown one. The menu is invalidated only when visibility
	 * changes, and onPrepareOptionsMenu then recomputes visibility with its own rule.
	 */
	private void updateGotoTrackMenu() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible =
					audioService != null &&
							this.trackIndex != -1 &&
							isPlayingThisPlaylist() &&
							playlist !=
									null && playlist.getCurrentIndex() != this.trackIndex;
			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache. Download shows for a
	 * downloadable remote track with no cached copy, cancel while DOWNLOADING, and delete when a
	 * cached copy exists. Without the cache service or a playlist, all three are hidden. The menu
	 * is invalidated at most once and only if an item changed; onPrepareOptionsMenu then applies
	 * its own rules, which also depend on downloadEnabled.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateOptions = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(this.trackIndex);
			// Means a remote track with no cached copy; the delete item uses the opposite test.
			boolean itemCanBeDownloaded = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileUri);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = itemCanBeDownloaded && isDownloadable(fileUri);
				if (isVisible != shouldBeVisible) {
					invalidateOptions = true;
					downloadItem.setVisible(shouldBeVisible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible =
						itemCanBeDownloaded &&
								audioCacheService != null &&
								audioCacheService.getStatus(
										fileUri) ==
										CacheItem.CacheStatus.DOWNLOADING;
				if (isVisible != shouldBeVisible) {
					invalidateOptions = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible =
						audioCacheService.isDownloaded(
										getCurrentFileUri());
				if (isVisible != shouldBeVisible) {
					invalidateOptions = true;
					deleteItem.setVisible(shouldBeVisible);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidateOptions = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				invalidateOptions = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				invalidateOptions = true;
				deleteItem.setVisible(false);
			}
		}
		if (invalidateOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Caches the seek bar view itself rather than going through getSeekBar, then shows the start
	 * position 0 and 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on every call and does nothing without the view or a bound
	 * service. For a track the service has prepared, it takes the maximum, position and total time
	 * from the service and starts progressUpdater while playing. For any other track, it shows the
	 * position saved in the cache. It then installs the drag listener and sets the play/pause
	 * buttons.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentFile =
					playlist !=
							null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex ==
									this.trackIndex;
			// Service values apply only when the service has prepared the shown track of this
			// playlist.
			if (audioService.isPrepared() && isCurrentFile) {
				seekBar.setMax(audioService.getDuration());
				// get progress
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				// A zero or negative duration shows 0:00.
				if (duration > 0) {
					String totalTime = TimeFormatter.formatTime(duration);
					setTotalTimeText(totalTime);
				} else {
					setTotalTimeText("0:00");
				}
				// The 1000 ms poll continues in progressUpdater, which reposts itself while the
				// player plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the saved cache position is shown, or 0 when there is none. With no
				// cache service or no item, only the bar is reset and the time text is left
				// unchanged.
				AudioItem audioItem = playlist != null ? playlist.getItem(this.trackIndex) : null;
				if (audioCacheService != null && audioItem != null) {
					int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Drags seek the player only for the active track, but the time text and cached
			// progress update for any track. A drag on an idle episode therefore becomes the
			// SEEK_TO of its next playTrack.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// The fromUser check filters out the setProgress calls made by this
							// class.
							if (fromUser && audioService != null) {
								boolean isCurrentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
								if (isCurrentFile) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.formatTime(progress));
								// store progress
								if (audioCacheService != null) {
									audioCacheService.setProgress(getCurrentFileUri(), progress);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			// The pause icon needs the service to be playing and the shown track to be its current
			// one.
			boolean showPause = audioService.isPlaying() && isCurrentFile;
			updatePlayPauseButtons(showPause);
		}
	}

	/**
	 * Called for paused playback. It does nothing if blinkController is null.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Also requires the cached currentTimeText. Afterwards the text is forced visible, so the
	 * blink cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the entries that onCreateContextMenu adds. Download and delete calls go
	 * straight to the cache service when bound, and otherwise go as start intents with FROM_URI
	 * set to the shown track, plus AUTOPLAY for downloads. Cancel does nothing without a bound
	 * service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11: // download and play
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false, true);
				} else {
					intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false, false);
				} else {
					intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 14: // stream
				playTrack(PlayerType.STREAM);
				return true;
			case 15: // play
				playTrack(playerType);
				return true;
			case 16: // pause
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isPlayingThisPlaylist()) {
					startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			// Rewind clears the saved progress of the playlist's current item, and resets the seek
			// bar only when the shown track is the active one.
			case 18: // rewind
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						boolean isCurrentFile = isCurrentTrackActive();
						if (isCurrentFile) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Wires the play and pause buttons and their container to click listeners and to context
	 * menus, so a long press opens the audio menu. The shown track comes from the saved "Track"
	 * index or the TRACK_INDEX extra, and onStart repeats this after loading the playlist. It also
	 * loads a banner ad, lets the volume keys control the music stream and tints the controls with
	 * opaque white.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25724_activity_title);
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null) { buttonsLayout = findViewById(R.id.buttons); }
		if (buttonsLayout != null) { registerForContextMenu(buttonsLayout); }

		if (analyticsId == -1) {
			analyticsId = AnalyticsHelper.getActivityId(this, "com.mivorio.dev245803.app667319.Podcast25724");
		}

		// The key matches onSaveInstanceState; a restored index is shown here only if a playlist
		// is already set.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25724_PlaylistManager.getCachedPlaylist();
				showTrack(intentTrackIndex);
			}
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(0xFFFFFFFF);
	}

	/**
	 * Adds nothing without both the cache service and a playlist. For a remote track with no
	 * cached copy, it offers download entries (with downloadEnabled and a downloadable status) and
	 * cancel while queued or downloading. It offers stream unless the status is STREAMING,
	 * DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, and pause or stop for the active track.
	 * Otherwise it offers play unless this track is playing, plus pause and stop as above. Rewind
	 * appears when the seek bar is past 0, and delete when a cached copy exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(this.trackIndex);
				if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
					if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus status;
					boolean isStreamable = audioCacheService != null && (status = audioCacheService.getStatus(getCurrentFileUri())) != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING &&
							status != CacheItem.CacheStatus.PAUSED;
					if (isStreamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					// Here the audio service is unbound, so isCurrentTrackActive is false and play
					// is offered.
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isDownloaded(getCurrentFileUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Keeps references to the four menu items that other methods show or hide. Share is removed
	 * unless shareEnabled is set, and that field starts false and is not assigned elsewhere in
	 * this class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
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
	 * Stops the blink task before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		blinkController.stop();
		super.onDestroy();
	}

	/**
	 * Handles a new intent for the running activity. The intent is stored so that later getIntent
	 * calls see it, a cached playlist replaces the current one, and any TRACK_INDEX other than -1
	 * is shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist cachedPlaylist = Podcast25724_PlaylistManager.getCachedPlaylist();
			if (cachedPlaylist != null) {
				playlist = cachedPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.share: {
				// The share text is the title, then in parentheses whichever of artist, album and
				// a formatted parsable date exist, joined by commas, then a space and the URI, all
				// wrapped in the listening_to string. Example: title Ep 1, artist Host, album Show
				// and no date give Ep 1 (Host, Show) followed by the URI. Without a playlist, only
				// the activity title is shared.
				String shareItem = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						shareItem = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							shareItem += " (";
							if (hasArtist) {
								shareItem += artist;
								if (hasAlbum) {
									shareItem += ", " + album;
								}
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										shareItem += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareItem += album;
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										shareItem += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									shareItem += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareItem += ")";
						}
						shareItem += " ";
						shareItem += audioItem.uri;
					}
				} else {
					shareItem = title;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareItem));
				startActivity(shareIntent);
				return true;
			}
			case R.id.stop: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent("com.mivorio.dev245803.app667319.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			}
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			// Jumps the view to the playlist's current index; an index of -1 shows a toast
			// instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind: {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setProgress(audioItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						boolean isCurrentFile = isCurrentTrackActive();
						if (isCurrentFile) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs on each menu preparation, including after invalidations from updateGotoTrackMenu and
	 * updateDownloadMenuItems. Goto needs a current index that is set and differs from the shown
	 * one. The download group needs downloadEnabled, the cache service and a playlist, and is
	 * hidden otherwise. Unlike updateDownloadMenuItems, cancel here also shows while QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean isVisible =
						isPlayingThisPlaylist && currentIndex != -1 && currentIndex != this.trackIndex;
				gotoCurrentTrackItem.setVisible(isVisible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            boolean itemCanBeDownloaded = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(itemCanBeDownloaded && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(itemCanBeDownloaded && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the shown index under the key that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		saveState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the cached playlist if none is set and shows the current or intent track. It reloads
	 * the play mode, binds both services unless they are bound or pending, and registers the three
	 * receivers; onStop undoes each of these. The final updateSeekBarState needs a bound audio
	 * service, so the real sync happens in onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast25724_PlaylistManager.getCachedPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}
		// Reloaded on every start, so a changed preference applies to the next play.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// BIND_AUTO_CREATE creates the service if needed. The request flag blocks a second bind
		// until the callback runs or onStop resets it.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the field after unregistering, so each start registers each receiver at most once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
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
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		updateSeekBarState();
	}

	/**
	 * Saves the cache under the same file name that cacheServiceConnection switches to, either
	 * through the service or through a SAVE_CACHE start intent. It then unbinds, clearing both
	 * bound and requested flags so onStart binds again, unregisters the receivers and drops the
	 * cached status text and seek bar views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast25724_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", "Podcast25724_cache.dat");
			startService(intent);
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged. The text swatch goes to
	 * applyToolbarColor, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(textSwatch);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * On connect, takes the service from the binder and syncs the seek bar. With a playlist of its
	 * own, this screen gives it to the service when the service has none or holds an idle
	 * different playlist. It adopts the service's instance when the two are the same playlist, and
	 * leaves alone a different playlist that is preparing, playing or paused. Without a playlist,
	 * it adopts the service's playlist when that playlist belongs to this class and then shows its
	 * current track.
	 */
	private final ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioService = (AudioService) binder.serviceReference.get();
					if (audioService != null) {
						audioServiceBound = true;
						updateSeekBarState();
						if (playlist != null) {
							Playlist audioServicePlaylist = audioService.getPlaylist();
							if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
								// current playlist
								playlist = audioServicePlaylist;
							} else {
								// Reads the state stored on the service's playlist, not the
								// service's own state field.
								AudioService.PlaybackState playbackState =
										audioServicePlaylist.state;
								if (playbackState == AudioService.PlaybackState.Preparing ||
										playbackState == AudioService.PlaybackState.Playing ||
										playbackState == AudioService.PlaybackState.Paused) {
									// another playlist is active, leave it
								} else {
									audioService.setPlaylist(playlist);
									audioService.playerType = 2;
								}
							}
							// The options menu depends on the service, so it is rebuilt once the
							// service is connected.
							supportInvalidateOptionsMenu();
							// update UI state
							if (audioService != null && playlist.getCurrentIndex() == trackIndex
									&& audioService.state == AudioService.PlaybackState.Paused) {
								// Resumes the blink when the service is paused on the shown index
								// and its current item is the same item as the playlist's.
								AudioItem audioItem = playlist.getCurrentItem();
								if (audioItem != null) {
									boolean isCurrentFile = audioItem.isSameItem(audioService.getCurrentItem());
									if (isCurrentFile) {
										startBlinking();
									}
								}
							}
						} else {
							Playlist playlist = audioService.getPlaylist();
							if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
								String classname = getClass().getName();
								// Claims the service's playlist only when the playlist names this
								// class as its owner or its class-name fragment occurs in this
								// class's name.
								if (classname.equals(playlist.ownerClassName) || classname.contains(playlist.classNameFragment)) {
									Podcast25724_Episode.this.playlist = playlist;
									showTrack(Podcast25724_Episode.this.playlist.getCurrentIndex());
								}
							}
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					audioServiceBound = false;
					audioService = null;
				}
			};

	/**
	 * On connect, points the service at this screen's cache file and shows the cached status of
	 * the shown track. If the player is not on this track, it also shows the track's saved
	 * position, then refreshes the download items. cacheServiceBound is set even when the
	 * reference is null.
	 */
	private final ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					ServiceBinder binder = (ServiceBinder) service;
					audioCacheService = (AudioCacheService) binder.serviceReference.get();
					cacheServiceBound = true;
					if (audioCacheService != null) {
						// Same file name that onStop saves to, so this screen reads from and saves
						// to one cache.
						audioCacheService.switchCacheFile("Podcast25724_cache.dat");
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								updateCacheStatus(audioItem.uri);

								// For the track the player is on, updateSeekBarState shows the
								// live position, so the saved position is restored only otherwise.
								boolean isCurrentFile = audioService != null &&
										playlist.isSamePlaylist(audioService.getPlaylist()) &&
										audioService.currentTrackIndex == trackIndex;
								if (!isCurrentFile) {
									restoreSavedProgress(audioItem.uri);
								}
							}
							updateDownloadMenuItems();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					cacheServiceBound = false;
					audioCacheService = null;
				}
			};

	/**
	 * Handles AudioService broadcasts. STATE_CHANGED updates the controls only when the player
	 * type extra is 2 and the reported item is the playlist's current item at the shown index.
	 * POSITION_CHANGED for the shown file moves the seek bar and saves the position, and
	 * TRACK_CHANGED shows a new index. ERROR sets the error status while the service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				int playerType =
						intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
				if (playerType == 2 &&
						playlist != null &&
						audioItem != null &&
						playlist.getCurrentIndex() ==
								trackIndex &&
						audioItem.isSameItem(playlist.getCurrentItem())) {
					// Enum.valueOf throws if the state extra is null or is not a constant name;
					// the state is parsed again below for the goto refresh.
					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBarState();
						stopBlinking();
						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem2 = playlist.getItem(trackIndex);
							if (audioItem2 != null && audioItem2.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem2.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackMenu();
					}
				} else {
					// A state broadcast for another player type, playlist or track resets this
					// screen to a stopped look.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
				// Reads the FILE extra rather than the FROM_URI extra that the download broadcasts
				// use.
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts only to broadcasts whose FROM_URI is the shown track's URI. PROGRESS writes a
	 * byte-count status and, when the total is known, drives the progress bar. CANCELLED and ERROR
	 * hide the bar and set the status, and every handled case ends by refreshing the download menu
	 * items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app667319.extra.TOTAL_BYTES", 0);
					// With an unknown total of 0 or less, only the downloaded byte count is shown,
					// and the progress bar is left as it was.
					if (totalBytes > 0) {
						String text =
								TimeFormatter.formatProgress(
										context,
										progressBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(text);

						// Both byte counts go through toProgressValue before use, and the bar
						// hides once the progress is not below the maximum.
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int maxProgress = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(maxProgress);
							downloadProgressBar.setProgress(progress);
							downloadProgressBar.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						String text =
								TimeFormatter.formatProgress(
										context,
										progressBytes,
										context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(text);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// A non-empty message is shown through error_message; otherwise the generic
					// ERROR label appears.
					String error = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts for the shown track, matched on FROM_URI or, for STATUS_CHANGE, on
	 * FILE. Finished or already cached downloads hide the progress bar and either start playback
	 * when AUTOPLAY is set or mark the file DOWNLOADED. Cancel and error set the status, and
	 * delete shows a message and a toast and restores the normal status 4500 ms later. Every
	 * matching case refreshes the download items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
				// Only the load of this screen's own cache file refreshes the menu.
				if (filename != null && filename.equals("Podcast25724_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// AUTOPLAY carries the flag from downloadFile's last argument or from the
					// DOWNLOAD intent extra. When true, the shown track is played again through
					// startPlaybackService.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent playintent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheStatus.PLAYING);
						if (audioCacheService != null && playlist != null) {
							// A value of -1 stands for an unbound player, and then only the status
							// is stored; a bound player at position 0 still records 0.
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
							}
						}
						playintent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", trackIndex);
						playintent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
						startPlaybackService(playintent);
					} else {
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							int position = audioService != null ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String error = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays up for 4500 ms. The delayed task then shows
						// PLAYING or PAUSED from the player, or else the cache status, and
						// refreshes the menu.
						handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												setStatusText(CacheItem.CacheStatus.PLAYING);
											} else if (audioService.isPaused()) {
												setStatusText(CacheItem.CacheStatus.PAUSED);
											} else if (audioCacheService != null) {
												CacheItem.CacheStatus status =
														audioCacheService.getStatus(getCurrentFileUri());
												setStatusText(status);
											}
										} else if (audioCacheService != null) {
											CacheItem.CacheStatus status =
													audioCacheService.getStatus(getCurrentFileUri());
											setStatusText(status);
										}
										updateDownloadMenuItems();
									}
								},
								4500);
					}
					Toast.makeText(
							Podcast25724_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String status = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATUS");
					if (status != null) {
						// valueOf throws on a status name that is not a CacheStatus constant.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setStatusText(cacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays in the mode held in the playerType field, which onStart loads from the preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Both listeners are created during construction, so they exist when onCreate and
	 * updatePlayPauseButtons attach them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Polls the player while it plays and reposts itself 1000 ms later. A pause updates the
	 * position once more and ends the chain. Positions are applied only when the service's current
	 * track is the shown one.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (seekBar != null &&
							audioService !=
									null &&
							(audioService.isPlaying() || audioService.isPaused())) {
						boolean isCurrentFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrentFile) {
							int progress = audioService.getPosition();
							if (progress > 0) {
								seekBar.setProgress(progress);
								setCurrentTimeText(
										TimeFormatter.formatTime(progress));
							} else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			};

	{
		// Built in an instance initializer, so the blinker exists before any lifecycle call. Each
		// tick flips currentTimeText between visible and invisible, and does nothing until that
		// view has been looked up.
		blinkController =
				new RepeatingTask(
						new Runnable() {
							@Override
							public void run() {
								if (currentTimeText != null) {
									if (blinkVisible) {
										currentTimeText.setVisibility(View.VISIBLE);
									} else {
										currentTimeText.setVisibility(View.INVISIBLE);
									}
									blinkVisible = !blinkVisible;
								}
							}
						});
	}
}
