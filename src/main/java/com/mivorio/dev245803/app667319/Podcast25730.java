/*
 * Shows one podcast's episodes in a RecyclerView and controls their playback and downloads through
 * two bound services, AudioService for the player and AudioCacheService for cached files. onStart
 * binds both services and registers four broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters them again. The playlist is either built at once
 * from resource arrays or loaded and expanded by Podcast25730_PlaylistManager, which answers by
 * broadcast and hands the list over through its static current-playlist slot. Row context menus,
 * toolbar items and transport buttons become intents started on the services, while sound-setting
 * requests wait on permission checks keyed by pendingRequestType and pendingItemId. A track-info
 * dialog is filled by background tasks and rebuilt from the saved-instance bundle after
 * recreation.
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast25730 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * While false, onCreateItemMenu offers no download entries.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Static, so every instance of the activity shares one helper; it is used only by
     * isParentReachable, which passes this activity and the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Assigned in onCreate and used without null checks by the service callbacks, onStop and the
     * receivers, so all of those assume onCreate has already run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private int defaultPositionA = -536870913;

    private int defaultPositionB = -536870913;

    /**
     * audioServiceBound becomes true in onServiceConnected, and audioServiceBindPending becomes
     * true just before each bindService call. Together they keep startAudioService from binding
     * twice while a connection is pending. onStop clears both after unbinding, and the pending
     * flag otherwise stays true until then.
     */
    private boolean audioServiceBound = false;

    private boolean audioServiceBindPending = false;

    /**
     * Taken from the ServiceBinder's serviceReference on connection. onServiceDisconnected clears
     * only the bound flag and leaves this reference in place. onDestroy sets it to null, and
     * nearly every use checks it for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same pair of flags as for the audio service, set in onStart before bindService and cleared
     * in onStop after unbindService, so the cache service is bound at most once per start.
     */
    private boolean cacheServiceBound;

    private boolean cacheBindPending;

    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * These three gate context-menu groups 1, 2 and 3 in onContextItemSelected. While one of them
     * is false, choosing its item does nothing, yet the selection is still reported as handled.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Gates both the share row in onCreateItemMenu (group 4) and the share action for that row in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;

    /**
     * Read only by onCreateOptionsMenu. When true, the toolbar share item is pinned as an
     * always-visible action with an icon, and when false it is removed from the menu.
     */
    private boolean shareVisible = false;

    private SetRingtoneReceiver ringtoneReceiver;

    private CacheSnapshot cacheSnapshot;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds the task from the most recent startCacheSync call. Each call replaces the reference,
     * and onStop cancels only the task it holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;

    // ***** Custom dialog views ****
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it
     * while the dialog is showing, onPrepareDialog reapplies it after layout, and every new fetch
     * of track info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * These strings are the content of dialog 2, read by onPrepareDialog. A null or empty value
     * hides that section's heading, line and text. They are kept in the saved-instance bundle so a
     * recreated activity can show the same dialog again.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // ***** End custom dialog views *****

    // Track the track that this activity is busy getting info on.
    AudioItem pendingTrack;

    // AsyncTask that is fetching track info
    Cancelable trackInfoTask;

    /**
     * The stream URL whose status page last failed with code -1 or -3. differsFromLastBadHtml
     * compares against it so that page is not fetched again. It is volatile because it is written
     * from the stream-info task's error callback, and it is kept under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. When it is
     * restored as true, onCreate loads the saved playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * Set once in onCreate from AnalyticsHelper.getThemeColor. It is passed back to
     * AnalyticsHelper.getAppName to build the fallback share text when no track text is available.
     */
    int appIndex = -1;

    /**
     * The sound request waiting on a permission: a request type of 1, 2 or 3 and a playlist
     * position. -1 means nothing is pending. Both fields are reset after every permission result,
     * on every dialog decline or cancel, and when write-settings is denied.
     */
    private int pendingRequestType = -1;

    private int pendingItemId = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the initial STREAM
     * value only lasts until the first start.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * progressUpdater and the POSITION_CHANGED handler write to it only when it is non-null.
     * onStop sets it to null together with the cached title view.
     */
    private SeekBar seekBar;

    /**
     * Mirrors the text last shown in the track-title view. It is saved under "StatusText" and
     * passed back through setStatusText in onCreate so an error message survives rotation.
     */
    private String statusText;

    /**
     * The toolbar refresh item. It is non-null only after onCreateOptionsMenu has kept it, which
     * happens only when needRefreshAction is true, and the spinner helpers do nothing to the menu
     * while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and it is kept in the bundle under "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * True when the playlist is expandable. It decides whether the refresh item stays in the
     * toolbar menu.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on each connection: it takes the service instance, reconciles the two playlists,
        // starts a cache sync and asks for the options menu to be rebuilt, so goto_current_track
        // visibility reflects the now-known service state.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            isVerbose();

            // When the service already has a non-empty playlist that isSamePlaylist this one, the
            // activity adopts the service's instance and points the adapter at it, so both share
            // one current index and player state. An empty or missing service playlist gets this
            // activity's list instead. A different non-empty one is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 2 is written to playerType at every hand-off of the playlist
                        // and also sent as the PLAYER_TYPE extra in the start and play intents.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service not yet notified about this playlist. Tell it now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                isCacheEnabled();

                // Both connection callbacks start a sync. Whichever service connects second runs a
                // sync in which both references are set, because a sync without the cache service
                // returns false at once.
                startCacheSync();

                // A refresh that asked for playback before the service existed is honoured here
                // with the first track. Clearing the flag makes sure it starts only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared. audioService keeps pointing at the old instance until
        // onDestroy or the next connection replaces it.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is switched to this activity's cache file before anything else reads
            // from it. Caching is then enabled on the player only when it is already playing this
            // playlist, and the adapter gets the service so rows can show download status.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Make sure we're looking at the cache file for this activity
            audioCacheService.switchCacheFile("Podcast25730_cache.dat");
            isCacheEnabled();

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCache(audioCacheService);
            }

            startCacheSync();
        }

        // Besides clearing the flag, the snapshot is dropped and the adapter's cache is set to
        // null, so rows stop asking a service that is gone.
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            isCacheEnabled();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * The list this screen shows and hands to the player. It is replaced on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and on connection it may be swapped for the service's own instance so
     * both share one current index.
     */
    private Playlist playlist;

    private boolean blinkState = false;

    /**
     * Created when the activity object is built. The track-info callbacks post their UI work
     * through it.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;

    private int lastRotation = -1;

    /**
     * Each run flips the time view between visible and invisible, so two runs make one on/off
     * blink. Nothing happens while the view has not been looked up yet.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    private TextView currentTimeView;

    private TextView trackTitleView;

    private boolean playlistExpandable;

    private boolean refreshPending;

    private boolean retainingInstance;

    /**
     * Copies the service position into the seek bar and the time label, then reposts itself every
     * 1000 ms only while the service reports playing. The loop therefore stops by itself once
     * playback pauses or ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // The service reports -1 when it has no position. The bar still gets -1 and the
                // label shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatPosition(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Post the task again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                isVerbose();
            }
        }
    };

    /**
     * Builds the "listening to" text used for sharing. A non-empty title gets a bracket of
     * whichever of artist, album and date exist, followed by a space and the URI. For example,
     * title "T", artist "A" and album "B" with no date give "T (A, B) " plus the URI. With no
     * title the URI alone is used, and a null item or empty URI gives an empty string inside the
     * resource text.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The bracket is added only when at least one detail exists, and details after the
                // first are joined with ", ". A title with no details stays bare.
                if (hasAuthor || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasAuthor) {
                        details = details + author;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatDate(pubDate);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatDate(pubDate);
                        }
                    } else if (hasDate) {
                        details = details + formatDate(pubDate);
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Parses the stored date text with DateParser and formats it as an abbreviated date for the
     * device locale, so describeItem shows dates in the user's format.
     */
    private String formatDate(String date) {
        return DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    // Checks the storage permission before setting an item as ringtone (1), notification (2) or alarm (3)
    private void requestAndSetSound(int requestType, int itemId) {
        // The request is stored first so the rationale dialog's buttons and
        // onRequestPermissionsResult can find it later. The request type itself is used as the
        // permission request code, so result codes 1 to 3 map back to it.
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        // When storage permission is missing, the user is either shown a rationale first or asked
        // directly. Any decline or cancel clears the pending request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button asks for the permission using the
                                        // stored request type as the code. The pending position
                                        // stays set for onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast25730.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending request
            // is cleared.
            switch (requestType) {
                case 1:
                    setItemAsSound(itemId, 1);
                    break;
                case 2:
                    setItemAsSound(itemId, 2);
                    break;
                // Request type 3 is sent as sound type 4, the alarm value soundTypeName accepts.
                // For example, requestAndSetSound(3, 7) ends in setItemAsSound(7, 4).
                case 3:
                    setItemAsSound(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.LOAD", null,
                this, Podcast25730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25730_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the info task callbacks. The task and pending track are dropped at once, and the
     * dialog work is posted to the handler, where progress dialog 3 is removed, the fields are
     * filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        // If the handler is missing, nothing is posted and no dialog appears, though the task and
        // pending track are already cleared.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the new repeat mode to the player and to this playlist, then stores its enum name
     * under REPEAT_MODE in the shared preferences file that is opened by name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A single Toast is reused and only its text changes, so quick repeated taps replace
            // the message rather than queue several toasts. A null or empty message, as the
            // options menu passes, shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the title is the item title,
     * two line breaks and the current song, and the status block has five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared on this path.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // The comparison with StreamInfo.empty() uses !=, so it is a reference check against the
        // instance that method returns.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone instead of adding two blank lines.
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isVerbose() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for that URI. The sync task uses it to detect downloads that have vanished.
     */
    private boolean fileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null URI while no failure has been recorded. It is false for the exact URL
     * that last failed and for a null URI.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Converts a player position into the label text; TimeFormatter does the formatting.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Used when the system write-settings permission is missing. The positive button opens the
     * system screen for this package with request code 50, and onActivityResult then checks again
     * and continues with requestAndSetSound.
     */
    private void requestWriteSettings(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            // The request stays pending while the settings screen is open, and
                            // onActivityResult decides whether to carry it out or clear it.
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    // Keeps the service's current track and player state when handing it a newly loaded playlist
    private void mergePlaylistState(Playlist newPlaylist) {
        // Nothing happens until both the service and a new list exist. Whenever the service
        // already holds a playlist, its playback state is copied onto the new list before the new
        // list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's list is not equal to this activity's old list, the index must
                // be carried over, but only for a list that isSamePlaylist the new one. A
                // different list returns early, leaving the service untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. For example, if index 3 no longer holds the current
                    // item and the new list has it at 5, the new list's current index becomes 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Find the current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The view lookup is cached. playTrack and onStop reset the cache to null, so the next call
     * finds the view again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * The playlist's current index is moved even when nothing can be played. If the adapter row or
     * the service is missing, the method stops after that.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        } else {
            audioItem = null;
        }
        // Playback goes through an intent to the service class, with the track index and, when the
        // cache knows one, a saved position to seek to. The same intent is used to bind when no
        // binding exists yet; flag 1 is BIND_AUTO_CREATE.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // Resume from the saved position
                int savedPosition = audioCacheService.getProgress(audioItem.uri);
                // A saved position of 0 is still sent, while a negative value means none was
                // recorded and the extra is left out.
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    // soundType: 1 = ringtone, 2 = notification, 4 = alarm
    private void setItemAsSound(int position, int soundType) {
        // The checks run in this order: external storage mounted, a playlist, a valid item, not a
        // live stream, and for ringtones a phone. Each failure shows its own long toast. On
        // success, SetRingtoneService receives the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // hasPhone is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. With no TelephonyManager the device is treated as a
                        // phone.
                        boolean hasPhone = !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        // Only ringtones need a phone. Notification (2) and alarm (4) sounds go
                        // ahead on phone-less devices.
                        if (!hasPhone && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only the sound types 1, 2 and 4, so callers must convert request type 3 to 4 first.
     * Any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays. It first stores an
     * expander-built playlist with no tracks, carrying path, source type, current order, repeat
     * OFF and the detail activity class, in the manager's static slot for the service to fill.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25730_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast25730/podcast_playlist_667319_245803_25730";
        playlistExpander.sourceType = Playlist.SourceType.MANUAL;
        playlistExpander.playbackOrder = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25730_Episode";
        // The playlist travels through the manager's static slot, and the intent carries only
        // resource ids and the file name. SAVE_AFTER_EXPANDING asks for the result to be written
        // to the same JSON file.
        Podcast25730_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25730_track_files);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25730_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25730_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25730_track_types);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25730_playlist.json");
        // The spinner shown here is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast,
        // or by onStop.
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created on first use and updated after that, so rows keep their adapter
     * across playlist reloads. The cache is attached only once it is bound, and the list is then
     * scrolled back to the saved "listIndex", which defaults to 0.
     */
    private void updateEpisodeList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast25730));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !playlistPlaying), because && binds
                // tighter than ||. So a pending refresh starts track 0 when the player is stopped,
                // or paused on another list, but never over a paused track of this list.
                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The source of the order is chosen in this sequence: this playlist's order, the service's
     * order, then SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder currentShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        // The local variable starts as null, so this branch is always taken.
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
     * Stores the first fully visible row as "listIndex", along with the playlist's state name and
     * current index, in this activity's private preferences. It does nothing until the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which happens with an empty list or one row taller
            // than the screen, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True when the bound service's playlist isSamePlaylist this activity's list. Transport
     * buttons and the service receiver use it to decide whether commands go to the player.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23, and below that the method returns true without
     * a check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Swaps the refresh icon for an indeterminate progress view. With no menu yet, it only records
     * the request in progressPending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Menu not created yet; show the progress when it is
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu, so a later onCreateOptionsMenu does
     * not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The list goes through the
     * static slot, and the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.action.SAVE", null,
                this, Podcast25730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25730_playlist.json");
        Podcast25730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only binds, with flag 1 (BIND_AUTO_CREATE). It does not call startService, so the player it
     * creates stays tied to this binding until playTrack or a play intent starts it. The flags
     * make repeat calls do nothing while bound or pending.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, 1);
        }
    }

    /**
     * A new AsyncTask is created on every call because an AsyncTask can run only once.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Negative positions are ignored. The playlist reaches the episode screen through the
     * manager's static slot, and only the index goes in the extras. The launch waits for
     * AdManager.showInterstitial.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack and
            // finishes any activities above it.
            Intent intent = new Intent(this, Podcast25730_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast25730_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new AdLaunchCallback(this, intent));
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        boolean isCurrentTrack = true;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote items that are not local and not yet downloaded get download, stream and
                // transport actions. Every other item falls to the else branch, which also offers
                // play and delete.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadsEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheStatus cacheStatus;
                        // Download is offered only when the cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also hidden
                        // while the item is STREAMING.
                        boolean canDownload = audioCacheService != null
                                && (cacheStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                && cacheStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only for an item whose cache status is DOWNLOADING.
                    boolean downloading = audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = audioItem.uri;
                    CacheItem.CacheStatus cacheStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing from the cache.
                    boolean canStream = audioCacheService != null
                            && (cacheStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack stays true only when the service plays this same list and the
                    // row is its current index. A true value therefore implies audioService is
                    // non-null for the calls that follow.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // The second branch decides the current row the same way but reads state from
                    // the playlist's state field, which mergePlaylistState copies from the
                    // service.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    AudioService.PlaybackState playerState = playlist.state;
                    // In this branch the state comes from the playlist's state, not the
                    // service. Play is shown unless this row is current and already playing.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent resultIntent) {
        // Code 50 comes back from the write-settings screen opened by requestWriteSettings. If
        // permission is now granted, the stored request restarts through requestAndSetSound, which
        // may still need storage permission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set; a request cleared in the meantime is
                    // not resumed.
                    if (pendingRequestType != -1 && pendingItemId != -1) {
                        requestAndSetSound(pendingRequestType, pendingItemId);
                    }
                } else {
                    // Permission request denied
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // View.OnClickListener implementation.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // The buttons are told apart by view id. Play, pause and stop send their actions to the
        // service class only when the service is bound.
        int id = view.getId();
        if (id == R.id.play) {
            // Play first hands this playlist to the service and then starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the playlist's index moves, and the rows are redrawn to show the new current
            // row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.NextReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // A null playlist or repeat mode counts as OFF. Each tap moves one step around OFF →
            // ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * The item id is the list position set in onCreateItemMenu. An id of -1 and unknown
     * groups go to the superclass. Every known group reports handled, even when its guard stops
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean success = false;

        int id = menuItem.getItemId();
        // An item id of -1 goes straight to the superclass. Any other id is taken as the row
        // position set by onCreateItemMenu.
        if (id != -1) {
            int position = id;

            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings permission first and then storage permission.
                // Without write-settings, the settings screen route stores the request until
                // onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // The share text comes from describeItem for the chosen row and is sent as plain
                // text through ACTION_SEND. A missing playlist or item shows an error toast
                // instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareSubject = describeItem(audioItem);
                                if (shareSubject.length() == 0) {
                                    shareSubject =
                                            getString(R.string.listening_to,
                                                    AnalyticsHelper.getAppName(this, appIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only the pending track is recorded here. showDialog(3) then leads to
                // onPrepareDialog, which starts the fetch that later replaces the progress dialog
                // with the info dialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play (11) and download-only (12) differ only in the autoplay
                // argument. Live streams and non-remote items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                // With no bound cache service, the same request is sent as a
                                // DOWNLOAD intent with FROM_URI and AUTOPLAY extras. The
                                // DOWNLOADED broadcast later reads AUTOPLAY to start playback.
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false,
                                        false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs both the playlist and the bound cache service, and it has no intent
                // fallback.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Stream (14) and play (15) both call playTrack. playTrack decides on its own
                // whether to resume from a saved cache position.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing. Otherwise the item is still reported as handled.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Rewind resets the row. The current track is sought to 0 and its saved cache
                // position cleared, while any other row only has its saved position cleared. Rows
                // are redrawn only when one of those happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean ok = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            ok = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            ok = true;
                        }

                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete uses the bound cache service when present and otherwise sends a DELETE
                // intent. The result comes back as a DELETED broadcast, which shows a toast.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly and skip the success
                    // assignment below.
                    return super.onContextItemSelected(menuItem);
            }
            success = true;
        } else {
            success = super.onContextItemSelected(menuItem);
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25730_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            // Calculate this once only per app instance
            appIndex = AnalyticsHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState. A missing string key
        // gives null, and a missing boolean gives false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means a fetch of track info was under way. restoringTrackInfo
            // makes the playlist load below ignore the cached copy, using max age 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore toolbar status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The flag is always cleared on creation, so a request to start track 0 never carries over
        // from an earlier instance.
        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built directly from the resource arrays and shown at once.
        if (!Podcast25730_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast25730_track_types,
                    R.array.Podcast25730_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge;
                // With the info dialog open or being restored, any saved playlist is too old (max
                // age 0). Otherwise a file up to 24 hours old is used.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path =
                        "Podcast25730/podcast_playlist_667319_245803_25730";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Podcast25730_track_files,
                        R.array.Podcast25730_track_titles,
                        R.array.Podcast25730_track_descriptions,
                        R.array.Podcast25730_track_types);
                playlistExpander.sourceType = Playlist.SourceType.MANUAL;
                playlistExpander.playbackOrder = currentShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25730_Episode";
                this.playlist = playlistExpander.build();
                updateEpisodeList();
            }
        } else {
            // When the manager is already loading or expanding, a fresh start still works out
            // whether the refresh item is needed. A recreated activity already restored that from
            // the bundle.
            if (savedInstanceState == null) {
                // Fresh start
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast25730_track_types,
                        R.array.Podcast25730_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner now, or records the request if the menu is not
            // yet built.
            if (Podcast25730_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control media volume while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one. With no task
                        // running, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = (MenuItem) menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload receives the inflater and the already-filled
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (audioService != null) {
            audioService = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareSubject = "";
                // While the service is active, the share text is its now-playing text, unless that
                // is empty or the "no track" string, followed by the current item's URI.
                if (audioService != null && audioService.isActive()) {
                    // Playing
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, status);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += audioItem.uri;
                    }
                } else {
                    // Not playing
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // When nothing is active, the current item of this playlist is described
                        // instead. The app-name fallback below covers an empty result.
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareSubject = describeItem(audioItem);
                    }
                }

                if (shareSubject.length() == 0) {
                    shareSubject =
                            getString(R.string.listening_to, AnalyticsHelper.getAppName(this, appIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(shareIntent);

                handled = true;
                break;
            // Goes to the current track only when the service plays this list and an index is set.
            // Otherwise it shows a "no current track" toast; either way the item counts as
            // handled.
            case R.id.goto_current_track:
                boolean ok = false;

                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistPlaying && currentTrack != -1) {
                        ok = true;

                        Intent detailIntent =
                                new Intent(this, Podcast25730_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast25730_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailIntent);
                    }
                }

                if (!ok) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The scroll position and state are saved before the expansion replaces the list, so
            // updateEpisodeList can scroll back afterwards.
            case R.id.refresh:
                savePlaybackState();

                refreshPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections has a heading, a divider line and a text view that are
                // shown together when the value is non-empty and hidden with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout pass.
                            // Scrolling before layout would have no height to scroll into.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A null pending track means there is nothing to fetch, so the progress dialog is
            // removed by a posted runnable.
            case 3:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose status page last failed skips the network and shows the
                        // dialog with empty stream info.
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.ResultListener listener =
                                    new StreamInfoTask.ResultListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A status page that cannot be read is not asked for again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = streamUrl;
                                    }
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };
                            // The task is stored in trackInfoTask so cancelling the progress
                            // dialog or onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // For items that are not live streams, RemoteInfoTask reads the file's
                        // tags. Assets are opened as file descriptors, and any other item is
                        // passed by URI.
                        pendingTrack = audioItem;
                        InfoCallback listener =
                                new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // The tags read from the file fill artist, album and year; with
                                // none read, they stay empty.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Assets may live in a sub-folder
                                String uri = audioItem.uri;
                                String archive = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the uri as the asset path.
                                // Otherwise it is used as a prefix: folder "a" and uri "b.mp3"
                                // give "a/b.mp3".
                                String filename = archive != null && !"".equals(archive) ? archive + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ex) {
                                // openFd failing, for example on a missing asset, still ends by
                                // showing the info dialog with empty stream info, so the progress
                                // dialog does not stay on screen.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem gotoCurrentMenuItem = (MenuItem) menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playlistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(playlistPlaying && currentTrack != -1);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Result codes 1 to 3 are the request types used as codes. Type 3 is carried out as sound
        // type 4, the alarm.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingItemId, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingItemId, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingItemId, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast25730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track goes in as a Parcelable. On restore it makes onCreate load the
        // playlist with max age 0.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save toolbar text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on every start, so a change made in the preferences screen
        // takes effect when the user comes back.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Bind to cache service once only
        if (!cacheServiceBound && !cacheBindPending) {
            // The cache service is bound with flag 1 (BIND_AUTO_CREATE). The flag pair is reset
            // only in onStop, so a repeated onStart without onStop does not bind twice.
            cacheBindPending = true;
            bindService(new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this,
                            AudioCacheService.class),
                    cacheConnection, 1);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired with each start/stop cycle.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // The player's broadcasts drive row redraws, the seek bar and error text.
        // AudioServiceReceiver ignores them unless the service plays this list.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // These are the answers to loadPlaylist, refreshPlaylist and savePlaylistFile. They are
        // received only between onStart and onStop, so results arriving while stopped are not seen
        // here.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast25730_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist
                savePlaylistFile();
            }
        }

        // The sync task is cancelled with interruption allowed. Its loop checks isCancelled on
        // each item and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding without having started the service lets it stop. A service started by
        // playTrack or a play intent keeps running.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setCache((CacheSnapshot) null);
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next use finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden and its pending request cleared, so a stopped screen never shows a
        // stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int index, int defaultColor) {
        if (index != -1) {
            this.toolbarColor = index;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // MivorioActivity implementation
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The shared static helper decides reachability for this activity with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * The parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the list from the static slot,
     * NOT_LOADED starts an expansion instead, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // was empty or playing the list this one replaces.
                boolean mustUpdateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list always starts with repeat set to OFF, whatever was saved, and
                // keeps the current playback order.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = currentShuffleMode();
                Playlist newPlaylist = Podcast25730_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The service's current track and state are carried onto the new list before
                    // the rows are rebuilt, so the highlighted row matches what is playing.
                    mergePlaylistState(playlist);
                    updateEpisodeList();
                    // A loaded list is written back through the manager. The expanded branch below
                    // skips this because the expand request already asked for a save.
                    savePlaylistFile();

                    if (mustUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlaysOnLoad();
                    isVerbose();
                    isCacheEnabled();

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded. Expand it again
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean mustUpdateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = currentShuffleMode();
                Playlist newPlaylist = Podcast25730_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    mergePlaylistState(playlist);
                    updateEpisodeList();

                    if (mustUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the slot held no playlist, so a failed expansion
                // does not leave it spinning.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev245803.app667319.Podcast25730.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString =
                        intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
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
     * Keeps the rows in step with the cache service and starts playback of downloads marked
     * autoplay. Its LOADED handling reacts only to this activity's cache file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            // Any status change redraws every row, since the broadcast is not tied to a specific
            // row here.
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromURI);
                    }
                    // Playback starts only when the downloaded URI is in this playlist and the
                    // request was made with AUTOPLAY, as group 11 sends.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(isCacheEnabled());
                        }

                        // The play intent names AudioService directly instead of asking the bound
                        // instance for its action, so it works even before the service is bound.
                        // startAudioService then binds if needed.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25730.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast is shown only for URIs in this playlist. Deletions for other screens
                // pass silently.
                String fromURI = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromURI);
                        if (index != -1) {
                            Toast.makeText(
                                    Podcast25730.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                // Only react to this activity's cache file
                if (filename != null && filename.equals("Podcast25730_cache.dat")) {
                    // A freshly loaded cache file can change saved flags and statuses, so the sync
                    // runs again before the rows are redrawn.
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                // Only ERROR shows its message. CANCELLED and every other action fall through
                // without doing anything.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25730.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this activity's list, so another
     * screen's playback does not redraw these rows or move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast carries the position in SEEK_POSITION, defaulting to 0. The
                    // bar and label move together, as they do in progressUpdater.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatPosition(position));
                    } else {
                        isVerbose();
                    }
                } else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                } else if (!"com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");

                    // Player errors replace the toolbar text through setStatusText, which also
                    // saves them for recreation.
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache statuses in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean saveCacheFile;

            if (playlist != null && audioCacheService != null) {
                // Both flags come from the same storage check. When storage is unavailable, every
                // saved item is marked unsaved and queued downloads are not restarted.
                boolean limitLocation = StorageUtils.isStorageAvailable();
                boolean enqueue = StorageUtils.isStorageAvailable();

                if (audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                    // isPlayingThis guards every use of playingAudio below, so the placeholder
                    // item from AudioItem.empty() never marks a row as playing.
                    AudioItem playingAudio =
                            isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    saveCacheFile = false;
                    // The loop stops early once the task is cancelled, leaving items after that
                    // point as they are.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingFile = audioItem.isSameItem(playingAudio);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Reads as saved && !(limitLocation && fileExists(uri)). A saved
                                // entry whose file is missing, or any saved entry when storage is
                                // unavailable, is marked unsaved.
                                if (cacheItem.saved && !(limitLocation && fileExists(uri))) {
                                    // The downloaded file is gone or unreachable
                                    audioCacheService.setSaved(uri, false);
                                    saveCacheFile = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (enqueue && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThis || !isPlayingFile)) {
                                    // Only the item the service is actually playing from this list
                                    // may keep PLAYING or STREAMING. Any other item with those
                                    // statuses becomes STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    saveCacheFile = true;
                                }
                            }

                            // The playing item's status is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped item keeps
                            // whatever the earlier checks left.
                            if (isPlayingThis && isPlayingFile) {
                                // this is the item that's playing
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        saveCacheFile = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        saveCacheFile = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    saveCacheFile = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved-file check runs, because no item can be
                    // playing.
                    int itemCount = playlist.size();
                    saveCacheFile = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).saved
                                    && !(limitLocation && fileExists(uri))) {
                                audioCacheService.setSaved(uri, false);
                                saveCacheFile = true;
                            }
                        }
                    }
                }
            } else {
                saveCacheFile = false;
            }
            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(saveCacheFile);
        }

        @Override
        protected void onPostExecute(Boolean saveCacheFile) {
            // Rows are redrawn only when something changed and the task was not cancelled, since
            // onStop may already have detached the adapter's cache.
            if (!isCancelled() && saveCacheFile) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
