/*
 * Lists one podcast's episodes and lets the user play, download, rewind, delete or share each
 * through a bound AudioService for playback and a bound AudioCacheService for downloads and saved
 * positions. The playlist is built at once from string-array resources or, when expandable, loaded
 * or expanded by Podcast25722_PlaylistManager, which returns it through its static current
 * playlist plus a broadcast. The fields playlist, audioService and audioCacheService are set by
 * the service connections and the receivers, so most actions first check them for null. onStart
 * binds and registers receivers and onStop undoes both, so the two stay paired.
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

public class Podcast25722 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Group ids for context-menu entries: onContextItemSelected switches on the group id while the
     * item id holds the row position, so these values must stay distinct from one another and from
     * the cache group ids below.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_OPEN_MEDIA_FILE = 6;

    // Context menu item groups for cache operations
    private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CACHE_STREAM = 14;
    private static final int MENU_CACHE_PLAY = 15;
    private static final int MENU_CACHE_PAUSE = 16;
    private static final int MENU_CACHE_STOP = 17;
    private static final int MENU_CACHE_REWIND = 18;
    private static final int MENU_CACHE_DELETE = 19;

    /**
     * Request codes for the three sound types. They serve both as permission request codes and as
     * the stored pendingRequestCode, and requestStoragePermission and onRequestPermissionsResult
     * map each back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult resumes a pending sound request only for a result carrying this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it or starts its work on every showing.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Whether the download entries appear in the item context menu.
    private static boolean downloadsEnabled = false;

    /**
     * Shared across instances; isParentReachable asks it whether the parent can be reached for the
     * theme named material.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
    /**
     * -1 marks the color as not yet read; onCreate loads it from AnalyticsHelper, and it is later
     * passed to AnalyticsHelper.getAppName for the share fallback text.
     */
    int themeColor = -1;

    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshAdapter can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; the progress helpers swap its
     * action view, and a null value means a spinner request has to wait for the menu.
     */
    private MenuItem refreshMenuItem;

    private int toolbarColor;

    /**
     * Set when showProgressIndicator runs before the refresh menu item exists, so
     * onCreateOptionsMenu can show the spinner once it does; saved across recreation.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    /**
     * The list shown by the adapter. It can be replaced by the service's own equivalent instance
     * on connect, or by the manager's playlist on LOADED and EXPANDED broadcasts, after which the
     * adapter must be given the new object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These flags keep a second bindService from being issued while one is in flight: binding is
     * set when the request is made, bound when the connection arrives, and onStop clears both. The
     * cache pair below works the same way.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * When true, the next audio service connection or refreshAdapter call starts track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private CacheSnapshot cacheList;

    // Status text to display when not playing anything
    private String statusText;

    /**
     * Holds the latest reconciliation pass; each start creates a new instance because an AsyncTask
     * runs only once, and onStop cancels the one held here.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Info lookup in progress for the track-info dialog, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    Cancelable currentTask;
    /**
     * Compared by isDifferentFromLastHtml and saved under the key LastBad7Html; a live stream
     * whose URI equals it skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; saved as a parcelable so the lookup can restart after
     * recreation.
     */
    AudioItem pendingTrack;

    /**
     * Carry a sound request across the explanation dialog, the system permission prompt and the
     * write-settings screen; -1 means nothing is pending, and every outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private SetRingtoneReceiver setRingtoneReceiver;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType audioMode = PlayerType.STREAM;

    /**
     * Content of the track-info dialog: filled by showTrackInfo, applied by onPrepareDialog, and
     * saved and restored with the instance state so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = false;

    /**
     * Flipped by blinkRunner on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so it is tied to the main thread's Looper and runnables posted
     * from background callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reused so rapid repeat-mode taps update one toast's text instead of queueing a new toast
     * each time.
     */
    private Toast toast = null;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the playlist comes from the PlaylistManager rather than being built directly;
     * onRestart and onStop act only for such playlists.
     */
    private boolean playlistExpandable;
    /**
     * Gate the set-as-sound and share actions in onContextItemSelected; canShare also decides
     * whether onCreateItemMenu adds the share entry.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;

    /**
     * Display rotation read at the end of onCreate; -1 means it was not read.
     */
    private int screenRotation = -1;

    private int defaultMarkerA = -536870913;
    private int defaultMarkerB = -536870913;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect, aligns the activity's playlist with the service's as described below, starts a
     * cache status pass and invalidates the options menu so goto_current_track visibility is
     * recomputed now that the service is present.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder)binder;
            audioService = (AudioService)typedBinder.serviceReference.get();
            audioBound = true;
            // If the service already holds a non-empty list that isSamePlaylist ours, its instance
            // replaces ours, so both share one current index and player state. If the service list
            // is null or empty, ours is handed over. A non-empty unrelated list is left playing,
            // and ours is not handed over.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSamePlaylist(currentList)) {
                        playlist = currentList;
                        // The value 2 is written to playerType, and sent as the PLAYER_TYPE extra,
                        // each time this activity hands the service a playlist or a play request.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Started after the playlist is settled so the pass compares cache entries with
                // the list the service now holds.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }
                // A refresh requested before the service was bound plays from the first track now
                // that audioService is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * On connect, selects this activity's cache file, enables caching if the service already plays
     * an equivalent list, gives the adapter the cache so rows can show download status, and runs a
     * cache status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)typedBinder.serviceReference.get();
            cacheBound = true;
            // The same file name is checked in the LOADED cache broadcast, which reruns the status
            // pass once the file's contents are in.
            audioCacheService.switchCacheFile("Podcast25722_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the adapter's cache keeps rows from reading a service that is gone.
            cacheBound = false;
            cacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    // Toggles the visibility of the current time view.
    private RepeatingTask blinkRunner = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // With the flag starting false, the first run hides the view and each later run
                // inverts the previous one.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; that -1 still goes to
                    // setProgress, which SeekBar clamps to its minimum, while the time text reads
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing, so the loop ends with playback and
                    // needs a new post to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast25722.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Opens the episode screen for the tapped row. The playlist travels through the manager's
     * static current playlist rather than the intent, and the launch is handed to AdLaunchCallback
     * so it starts after the interstitial; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast25722_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast25722_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.showInterstitial(this, new AdLaunchCallback(this, intent));
        }
    }

    /**
     * Builds share text: the title, then a parenthesised list of the non-empty album, artist and
     * formatted date joined by commas, then the URI, all wrapped in the listening_to string. For
     * example, title Ep 1 with only artist Ann gives Ep 1 (Ann), a space and the URI; with no
     * title only the URI is used, and a null item gives listening_to with empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                if (haveAlbum || haveArtist || haveDate) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveDate) {
                            // Dates are parsed by DateParser and shown in the short localized form
                            // DateUtils produces with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL.
                            String dateText = DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title = title + ", " + dateText;
                        }
                    }
                    else {
                        if (haveArtist) {
                            title = title + artist;
                            if (haveDate) {
                                String dateText = DateUtils.formatDateTime(
                                        this,
                                        DateParser.parse(date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                title = title + ", " + dateText;
                            }
                        }
                        else if (haveDate) {
                            String dateText = DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title = title + dateText;
                        }
                    }
                    title = title + ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + item.uri;
            }
            else {
                String itemName = item.uri;
                if (itemName != null && itemName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then either performs it at once when storage write permission is already
     * granted or asks for the permission. After a system prompt the result reaches
     * onRequestPermissionsResult under requestType, which reads the track from pendingTrackIndex.
     */
    private void requestStoragePermission(int requestType, int arg) {
        pendingRequestCode = requestType;
        pendingTrackIndex = arg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True once the user has denied the permission before, so an explanation dialog comes
            // first and its OK button raises the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast25722.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            // Already granted: act now and clear the pending request, since no permission callback
            // will follow.
            switch (requestType) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST_CODE:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE, and shows notificationText in the reused toast; a null or empty text, as the
     * options-menu path passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This named preferences file is separate from the activity's own getPreferences file that
        // holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notificationText);
                toast.show();
            }
        }
    }

    /**
     * Asks the cache service for the local path of url and checks that the file exists; false when
     * the cache service is not bound or url is null or empty. Called from CacheStatusTask on its
     * worker thread.
     */
    private boolean isCacheFilePresent(String url) {
        boolean present = false;
        if (audioCacheService != null) {
            if (url != null && url.length() > 0) {
                String path = audioCacheService.getPath(url);
                File file = new File(path);
                present = file.exists();
            }
        }
        return present;
    }

    /**
     * True only when html is non-null and differs from lastBadHtml, so while lastBadHtml is null
     * any non-null value counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferent = false;
        if (html != null) {
            isDifferent = !html.equals(lastBadHtml);
        }
        return isDifferent;
    }

    /**
     * Stores the request and explains why write-settings access is needed; OK opens the system
     * screen for this package, whose result returns to onActivityResult, which then continues with
     * requestStoragePermission using the stored values.
     */
    private void requestWriteSettings(final int requestType, final int arg) {
        pendingRequestCode = requestType;
        pendingTrackIndex = arg;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows fetched details for item. The task fields are cleared at once, and the dialog work is
     * posted to handler so it runs on the UI thread: the progress dialog is removed, the trackInfo
     * fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // StreamInfo.empty() is compared by identity and handled like null, giving
                    // just the item title and no stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // When the stream reports a song title, the dialog title is the item
                            // title, a blank line, then the song, e.g. Show, blank line, Song
                            // name.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from serverStatus being non-zero, current
                        // and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a scroll offset restored from the
                    // instance state moves it.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hand the playlist to the audio service, keeping the current track
     * when the service is already playing from an equivalent playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Only called after `playlist` has already been replaced with newPlaylist, so the
        // isEqualTo test below compares the service's list with that same new list. When the
        // service plays a different list that isSamePlaylist the new one, the service's current track
        // carries over so playback keeps its place. When it plays an unrelated list, the method
        // returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            // When the service holds no playlist, the new one is handed over directly with no
            // index carried across.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                if (!serviceList.isEqualTo((Object)playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the playing track's index: the service's own index is kept when it
                    // still points at the item being played; otherwise that item is looked up in
                    // the new list by identity, then by URI. For example, an item playing at index
                    // 3 of the old list and sitting at index 5 of the new one sets index 5; if it
                    // is absent, isValidIndex rejects -1 and the index stays as it was.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets rows show whether the current track is playing,
                // paused or stopped.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the text in statusText so it survives recreation, then shows it in the title view,
     * which is looked up lazily and dropped by playTrack and onStop so the next call finds it
     * again.
     */
    private void showTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Plays the row at index. The item comes from the adapter, so one must be attached, and
     * nothing is sent while audioService is null. The playlist is handed over with caching on; the
     * play intent carries TRACK_INDEX and, when the cache holds a saved position of 0 or more,
     * SEEK_TO, so a partly heard episode resumes there. The service is bound afterward if it is
     * not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(selectedItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the item to SetRingtoneService as a ringtone, notification or alarm sound, with the
     * outcome coming back as a broadcast. It shows a toast instead when external storage is not
     * mounted, when there is no playlist or valid item, when the item is a live stream, or when a
     * ringtone is asked for on a device with no phone radio.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE
                        // blocks, and only for TYPE_RINGTONE, so notification and alarm sounds
                        // still go through on such devices.
                        boolean canSetRingtone = (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (canSetRingtone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Same lazy lookup as showTrackTitle, cached in timeCurrentView.
     */
    private void showCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Fills the long-press menu for a row. Remote items not yet downloaded get download, cancel
     * and stream entries chosen from the cache status plus the service's live state; other items
     * get play controls chosen from the playlist's stored state. Rewind appears for the current
     * track with a position above zero, or for another row with saved progress above zero. Nothing
     * is added for an invalid position.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Each group id added here is handled in onContextItemSelected().
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile() &&
                        !audioCacheService.isDownloaded(selectedItem.uri)) {
                    // Download is offered only when enabled and the item is not queued,
                    // downloading, downloaded or playing; download-and-play is also hidden while
                    // the item streams.
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(selectedItem.uri);
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_CACHE_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_CACHE_DOWNLOAD, position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_CACHE_CANCEL_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a PAUSED or STOPPED item gets it.
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(selectedItem.uri);
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(MENU_CACHE_STREAM, position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }
                    // Selected means this row is the current track of a list the service treats as
                    // the same; only then do pause, stop and the position-based rewind apply.
                    boolean isSelected =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isSelected && audioService.isPlaying()) {
                        menu.add(MENU_CACHE_PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_CACHE_STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_CACHE_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(MENU_CACHE_REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads playlist.state rather than asking the service. For the
                    // current row in state Paused: Play is added since it is not Playing, Pause is
                    // not, Stop is since it is not Stopped, and Rewind only if the service
                    // position is above zero.
                    boolean isSelected =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isSelected || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_CACHE_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isSelected) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_CACHE_PAUSE, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_CACHE_STOP, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_CACHE_REWIND, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(MENU_CACHE_REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                    if (selectedItem != null && audioCacheService.isDownloaded(selectedItem.uri)) {
                        menu.add(MENU_CACHE_DELETE, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(MENU_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the result of the system "manage write settings" screen.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Granting write settings is only the first step; storage permission is still
                // requested for the same stored action and track, and both values must be set to
                // resume.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the service and plays its current index, or 0
     * without a playlist. Previous and next go to the service when it plays an equivalent list;
     * otherwise they only move the local current index and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.NextReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                String toastString;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                toastString = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action. Both are
        // set in onCreateItemMenu, so every new menu entry needs a matching case here. A
        // position of -1 goes to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound actions need write-settings access first: with it they go on to the
                // storage permission check, without it the write-settings request runs and
                // onActivityResult chains back later.
                case MENU_SET_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettings(SET_RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;
                case MENU_SET_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettings(SET_ALARM_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;
                case MENU_SHARE: {
                    if (!canShare) {
                        break;
                    }

                    // Shares describeItem's text as plain text through ACTION_SEND; a missing
                    // playlist or item shows a toast instead.
                    Intent result = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AnalyticsHelper.getAppName(this, themeColor);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            result = shareIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (result != null) {
                        startActivity(result);
                    }
                    break;
                }

                case MENU_OPEN_MEDIA_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for GETTING_TRACK_INFO_DIALOG reads it to start the lookup.
                            pendingTrack = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                // Live streams and non-remote items are skipped. When the cache service is bound
                // the download is started directly with the last argument true, matching the
                // AUTOPLAY extra of the fallback DOWNLOAD intent. The cache receiver starts
                // playback for a DOWNLOADED or ALREADY_IN_CACHE broadcast whose AUTOPLAY extra is
                // true.
                case MENU_CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case MENU_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case MENU_CACHE_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Stream and play both go through playTrack; whether the service streams or plays
                // a cached file is left to the services.
                case MENU_CACHE_STREAM: {
                    playTrack(position);
                    break;
                }

                case MENU_CACHE_PLAY: {
                    playTrack(position);
                    break;
                }

                case MENU_CACHE_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Selection is checked again because the service's list or track may have
                        // changed since the menu was built.
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isSelected) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case MENU_CACHE_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isSelected) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case MENU_CACHE_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean refreshView = false;
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // For the current track the service also seeks to 0; for another row only
                        // the saved progress is cleared, so the next playTrack passes SEEK_TO 0.
                        // Rows are redrawn so progress displays reset.
                        if (isSelected) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshView = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshView = true;
                        }
                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MENU_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes directly when bound, else through a DELETE intent; the
                            // DELETED broadcast later shows a toast if the URI is in this
                            // playlist.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and progress state, and then obtains the playlist in one
     * of three ways: load or expand through the manager, build directly from resources, or wait
     * for the manager's broadcast when it is already busy. The adapter is created here only on the
     * direct path; the broadcast paths call refreshAdapter when their playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25722_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AnalyticsHelper.getThemeColor(this);
        }

        // Restore the saved instance state, if any.
        boolean restoredGettingTrack;
        if (savedInstanceState != null) {

            // Restore the state of the Track Info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info lookup was under way or its dialog was open before
            // recreation.
            restoredGettingTrack = pendingTrack != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText also puts it back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredGettingTrack = false;
        }

        refreshPending = false;
        // When the manager is not loading or expanding, an expandable list is loaded asynchronously.
        // Otherwise it is built from the string arrays at once.
        if (!Podcast25722_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decides from the track types and files arrays whether the manager is needed to
            // produce the list.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast25722_track_types,
                    R.array.Podcast25722_track_files);
            if (playlistExpandable) {
                // Set needRefreshAction so that we will have a progress
                // indicator while expanding and/or loading the playlist.
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless the Track Info
                // dialog is showing or track info was being retrieved.
                loadPlaylist(!showingTrackInfo && !restoredGettingTrack ? 86400000L : 0L);
            }
            else {
                // Build the playlist directly from the string array resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path and metadata as expandPlaylist sets for the manager's builder.
                builder.path = "Podcast25722/podcast_playlist_667319_245803_25722";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Podcast25722_track_files,
                        R.array.Podcast25722_track_titles,
                        R.array.Podcast25722_track_descriptions,
                        R.array.Podcast25722_track_types);
                tracks.sourceType = Playlist.SourceType.MANUAL;
                // playlist is still null here, so the order comes from audioService if already
                // bound, otherwise SEQUENTIAL.
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25722_Episode";

                playlist = tracks.build();

                refreshAdapter();
            }
        }
        else {
            // The manager is already loading or expanding: on a fresh start the flags are computed
            // from resources, while after recreation the restored values are kept, and the
            // playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast25722_track_types,
                        R.array.Podcast25722_track_files);
            }

            // Look for a pending request.
            if (Podcast25722_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the banner ad layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are built once here and reused until removeDialog discards them, which is
     * why the progress dialog is removed after every lookup so the next one is rebuilt. The info
     * dialog's OK and cancel both clear showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater vi = LayoutInflater.from(this);
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a lookup is running; the dialog is then
                        // removed so the next request rebuilds it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when needRefreshAction is set, storing its reference so a deferred spinner request
     * can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keep the refresh item only when a progress indicator may be needed
        // for an asynchronous playlist request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress indicator that was requested
            // before the menu existed.
            if (startProgressPending) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info lookup and drops the task and service references; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = true;
        switch (item.getItemId()) {

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.share: {
                String shareText = "";
                // Share prefers what the service reports as now playing, ignoring the no_track
                // placeholder, and appends the current item's URI. Without an active service it
                // describes the local current track, and with no text at all it falls back to the
                // app name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appName = AnalyticsHelper.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }

            case R.id.goto_current_track: {
                boolean foundCurrentTrack = false;
                // Goes to the episode screen only when the service plays an equivalent list with a
                // current index, the same test onPrepareOptionsMenu uses to show this item.
                if (playlist != null && audioService != null) {
                    boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (matchesService && currentTrack != -1) {
                        foundCurrentTrack = true;
                        Intent intent = new Intent(this, Podcast25722_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast25722_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }

                if (!foundCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                // These cases report unhandled, so the item falls through to the base class.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshAdapter can restore the list position next time.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills each section from the trackInfo fields on every showing,
        // making its heading, divider and text visible for a non-empty value and GONE otherwise.
        // For the progress dialog, starts the right lookup for pendingTrack.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Set the artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                // Set the album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Set the year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Set the Shoutcast metadata.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Set the description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting defers the scroll until the view has been laid out with the
                            // new text, when scrollTo can take effect.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // If we are streaming...
                if (track.type.isLiveStream()) {
                    // Retrieve the info for the shoutcast stream.
                    if (isDifferentFromLastHtml(track.uri)) {
                        pendingTrack = track;
                        Podcast25722StreamCallback callback = new Podcast25722StreamCallback(this, track);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] { track.uri });
                    }
                    else {
                        // A URI equal to lastBadHtml skips the network request and shows the
                        // dialog with just the title and description.
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    Podcast25722InfoCallback callback = new Podcast25722InfoCallback(this, track);
                    // Asset items are read through an AssetFileDescriptor; the path is the
                    // playlist folder joined to the item URI, e.g. folder audio and URI ep1.mp3
                    // give audio/ep1.mp3, and with no folder the URI is used alone.
                    if (track.isAsset()) {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentTask = task;
                        try {
                            String relativePath = track.uri;
                            String musicFolder = playlist != null ? playlist.folder : null;
                            if (musicFolder != null && !"".equals(musicFolder)) {
                                relativePath = musicFolder + "/" + relativePath;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(relativePath) });
                        }
                        catch (IOException e) {
                            // When openFd fails, for example for a missing asset, the lookup state
                            // is cleared and the progress dialog is replaced by a no-info toast
                            // naming the track.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            // Remove the Getting Info dialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        String name = track.title;
                                        String text;
                                        if (name != null && name.length() > 0) {
                                            text = getString(R.string.no_info_available) +
                                                System.getProperty("line.separator") + name;
                                        }
                                        else {
                                            text = getString(R.string.no_info_available);
                                        }
                                        Toast.makeText(Podcast25722.this, text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote items are looked up by their URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            }
            else {
                // Remove the Getting Info dialog.
                if (handler != null) {
                    // With no track to look up, the progress dialog is dismissed with a no-info
                    // toast; posting lets the current showDialog call finish first.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Podcast25722.this,
                                getString(R.string.no_info_available),
                                Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays an equivalent list that has a
        // current index.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean haveCurrent = false;
            if (playlist != null && audioService != null) {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                haveCurrent = (matchesService && currentTrack != -1);
            }
            gotoCurrent.setVisible(haveCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, not from the result. Only the first grant result is
     * checked, and the pending request is cleared after every result, granted or not, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: a manager status of EXPANDED triggers a new
     * expansion, SAVED a load accepting a file up to a day old, and any other status leaves the
     * current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status =
                    Podcast25722_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is taken from the live dialog view
     * only while it is showing; otherwise none is stored and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being retrieved.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the state of the Track Info dialog.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers four receivers; each step is skipped when already done, so
     * a repeated onStart does not bind or register twice. The actions in each filter are the ones
     * the matching receiver compares against.
     */
    @Override
    protected void onStart() {
        super.onStart();
        audioMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        // Connect to the AudioCacheService (instantiating it if needed).
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this,
                    AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Build and register the AudioCacheService notification receiver.
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Build and register the AudioService notification receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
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

        // Register the Set Ringtone status receiver:
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the PlaylistManager receiver:
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved first unless the manager is already saving or
     * expanding. The adapter's cache reference is cleared before the cache service is unbound so
     * rows stop reading it, receivers are unregistered and nulled so onStart can register them
     * again, and cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Synchronize the playlist to disk:
        if (playlistExpandable && !Podcast25722_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache status task:
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Disconnect from the AudioService:
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // Disconnect from the AudioCacheService:
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregister the AudioCacheService notification receiver.
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister the AudioService notification receiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the Set Ringtone status receiver:
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver:
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear out references to Views that we might otherwise still hold:
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // -1 means no swatch, so the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tell the PlaylistManager to expand the playlist.
     */
    private void expandPlaylist() {
        // The intent carries only resource ids and file options, so the list metadata (path,
        // order, repeat mode, detail class) travels in an empty playlist set as the manager's
        // current playlist before the service starts. The reply is PLAYLIST_EXPANDED, or an ERROR
        // broadcast with ERROR_EXPANDING, and both hide the spinner shown here.
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast25722_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast25722/podcast_playlist_667319_245803_25722";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25722_Episode";

        Podcast25722_PlaylistManager.setCurrentPlaylist(builder.build());
        // Track filenames.
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25722_track_files);
        // Track titles.
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25722_track_titles);
        // Track descriptions.
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25722_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25722_track_types);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25722_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Attach the playlist to the list adapter, restore the list position,
     * and start playback if a refresh is pending.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use or gives the existing one the new playlist and cache,
        // then scrolls to the saved list position, or 0 if none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast25722));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int topItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh starts track 0 only when the service is stopped, or paused on
                // an unrelated list; a service playing, or paused on an equivalent list, is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The local playlist's order wins, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else {
                if (audioService != null) {
                    playbackOrder = audioService.getPlaybackOrder();
                }
                else {
                    playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index, in the activity's private preferences read by refreshAdapter.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // True when the service is bound and holds a list that isSamePlaylist this one, whether or not
        // it is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From VERSION_CODES.M on, changing system settings needs the user's explicit grant, checked
     * with Settings.System.canWrite; the sound actions and onActivityResult both rely on this
     * test.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        // Always true on older Android versions.
        else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Show an indeterminate progress view on the refresh menu item,
     * or remember to do so once the menu exists.
     */
    private void showProgressIndicator() {
        // Swaps the refresh icon for the indeterminate progress layout.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears the deferred request so a later onCreateOptionsMenu
     * does not show the spinner.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressPending = false;
    }

    /**
     * Tell the PlaylistManager to save the playlist as JSON.
     */
    private void savePlaylist() {
        // Hands the current playlist over through the manager's static current playlist, since the
        // intent carries only the file name; PLAYLIST_SAVED is the reply.
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.SAVE",
                null, this, Podcast25722_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25722_playlist.json");
        Podcast25722_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tell the PlaylistManager to load the playlist from JSON.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.action.LOAD",
                null, this, Podcast25722_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25722_playlist.json");
        // Maximum age of the saved playlist that may be used.
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void bindAudioService() {
        // Connect to the AudioService (instantiating it if needed).
        if (!audioBound && !audioBinding) {
            // Binding with the START action also creates the service when needed; the cache
            // receiver calls this again after starting an autoplay download's playback.
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Reconciles cache entries with storage and playback in the background and returns whether
     * anything changed; onPostExecute redraws the rows only then and only if not cancelled. Each
     * loop checks isCancelled, so onStop's cancel stops the pass between items. It reads the
     * activity's fields directly from the worker thread.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Both flags come from the same storage check, so readable and writable mean the
                // same here.
                boolean isExternalStorageReadWrite = StorageUtils.isStorageAvailable();
                boolean isExternalStorageReadable = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list there is no current track, and
                    // matchesService being false also keeps every row out of the current-track
                    // updates below.
                    AudioItem currentTrack = matchesService ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Clear the saved flag when external storage is not
                                // writable or the cached file is missing.
                                if (cacheItem.saved &&
                                        !(isExternalStorageReadWrite && isCacheFilePresent(uri))) {
                                    audioCacheService.setSaved(uri, false);
                                    cacheChanged = true;
                                }
                                // Resume queued downloads; reset playing or streaming
                                // entries that are not the current track.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are restarted only when storage is available
                                // and the item is remote and not a live stream.
                                if (isExternalStorageReadable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!matchesService || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: streaming gives
                            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED,
                            // and other states leave it as is. For example, with row 2 current and
                            // the service streaming, row 2 becomes STREAMING and the rows are
                            // redrawn afterwards.
                            if (matchesService && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                // No audio service, so only check for missing storage or cache files.
                else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Clear the saved flag when external storage is not
                                // writable or the cached file is missing.
                                if (cacheItem.saved &&
                                        !(isExternalStorageReadWrite && isCacheFilePresent(uri))) {
                                    audioCacheService.setSaved(uri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean changedCacheStatus = (Boolean) result;
                if (changedCacheStatus && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Broadcast receiver for status intents from the ringtone
     * background service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet;
            if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ringtoneSet = true;
            }
            else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action)) {
                ringtoneSet = false;
            }
        }
    }

    /**
     * Broadcast receiver for status intents from the playlist
     * manager background service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles replies from the playlist manager. LOADED and EXPANDED both install the
         * manager's current playlist with repeat reset to OFF and the previous playback order
         * kept, sync it with the service, and refresh the adapter and menu; LOADED also saves it
         * back. NOT_LOADED falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status = null;

            if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or one
                // equivalent to the old local list, in which case the new list is handed over too.
                boolean matched = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before it is replaced, so the current order carries
                // over.
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist localPlaylist = Podcast25722_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matched = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist localPlaylist = Podcast25722_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideProgressIndicator();
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev245803.app667319.Podcast25722.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus;
                    // only ERROR_EXPANDING hides the spinner.
                    status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for status intents from the audio cache
     * background service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE play that URI's row when
         * AUTOPLAY is set and the URI is in this playlist, using the literal PLAY action so it
         * works while the service is unbound, then bind. DELETED toasts only for this playlist's
         * URIs, LOADED reruns the status pass only for this activity's cache file, and ERROR
         * toasts a non-empty message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int position = -1;
                    if (playlist != null) {
                        position = playlist.indexOfUri(uri);
                    }
                    if (position != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25722.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        bindAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int position = -1;
                    if (playlist != null) {
                        position = playlist.indexOfUri(uri);
                    }
                    if (position != -1) {
                        Toast.makeText(Podcast25722.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                if (filename != null && filename.equals("Podcast25722_cache.dat")) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25722.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts only while the service plays a list equivalent to this one: state changes redraw the
     * rows, position changes move the seek bar and time text, and errors are shown in the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
