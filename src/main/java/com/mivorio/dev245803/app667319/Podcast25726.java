/*
 * Runs a podcast episode list screen. It gets a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and AudioCacheService and
 * sending them intents. onStart binds both services and registers four broadcast receivers, and
 * onStop unbinds and unregisters them. Loading, expanding and saving the playlist run in
 * Podcast25726_PlaylistManager, which answers through PlaylistManagerReceiver; the new playlist is
 * then handed to the adapter and the service. Long-press menus add actions by group id and
 * onContextItemSelected dispatches on the same ids, while CacheSyncTask reconciles cache entries
 * with files on disk and the playing track.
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

/**
 * Implements the view click listener for the transport buttons and the adapter's item click and
 * item menu callbacks. The adapter reports row taps and long-press menus back into this activity,
 * which owns the playlist and the service references those callbacks need.
 */
public class Podcast25726 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * -1 means not yet resolved. onCreate fills it once from AnalyticsHelper, and it is passed
     * back when building the fallback share text from the app name.
     */
    int themeColor = -1;
    /**
     * Menu id and playlist index of a ringtone, notification or alarm request held across the
     * write-settings screen and the permission dialog. -1 in both means nothing is pending. Every
     * final path (grant, denial, cancel, settings not granted) resets both, so a later result
     * cannot act on a stale item.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestItemId = -1;
    /**
     * Refreshed from the stored default play mode on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Static, so it is shared by every instance of this screen. It gates the download and
     * download-and-play entries in onCreateItemMenu.
     */
    private static boolean downloadEnabled = false;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat control replace the text
     * of the visible toast instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Static helper that isParentReachable delegates to.
     */
    private static MivorioActivity.NavigationHelper adHelper = new MivorioActivity.NavigationHelper();
    private int flagsA = -536870913;
    private int flagsB = -536870913;
    private int toolbarSwatch;
    private String statusText;
    /**
     * Set when the audio connection comes up and cleared in onDestroy; most callers null-check it
     * before use.
     */
    private AudioService audioService;
    /**
     * Bound is set in onServiceConnected and Starting when bindService is issued.
     * startAudioService checks both, so no second bind goes out while the first is still pending;
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of these flags gates one context-menu action in onContextItemSelected: ringtone,
     * notification sound, alarm sound and share (groups 1, 2, 3 and 4). shareAvailable instead
     * decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Bound is set on connection and Binding when bindService is issued in onStart; together they
     * keep onStart from binding the cache service twice.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;
    /**
     * Toggled on each blinkTimer tick; it decides whether the next tick shows or hides the time
     * label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The most recent sync task. Each audio or cache service connection and each LOADED broadcast
     * for this screen's cache file replaces it with a new task, and onStop cancels whichever one
     * is current.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources describe a playlist the manager must expand. It decides
     * whether onCreate loads the saved copy or builds the list directly, whether onStop saves it,
     * and whether onRestart re-reads the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as the audio service binds or bindAdapter runs with a
     * service; both places clear it afterwards, and onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * The toolbar refresh item, or null when the menu has not been built yet or refresh was
     * removed; the spinner methods swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the refresh item existed. onCreateOptionsMenu
     * shows the spinner once it finds the item, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is up; its OK and cancel clear it, and it is saved
     * so a recreated activity knows to restore the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    /**
     * The running info fetch, if any. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo and the track info callback clear it when the result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
     * when the platform says one should be shown) or, when it is already granted, calls
     * setAsRingtone at once with the RingtoneManager type matching typeId. The permission request
     * code is the menu id itself, so onRequestPermissionsResult can map it back to TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, while the item index travels in pendingRequestItemId.
     */
    private void saveWithPermission(int typeId, int itemId) {
        pendingRequestGroup = typeId;
        pendingRequestItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichItem) {
                        switch (whichItem) {
                            case Dialog.BUTTON_POSITIVE:
                                // Runs later, from the dialog, so it reads the stored group; that
                                // group becomes the request code echoed to
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast25726.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestGroup);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // A negative answer drops the request, so a later permission
                                // result cannot apply to this item.
                                pendingRequestGroup = -1;
                                pendingRequestItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeId);
            }
        } else {
            // typeId values outside 1 to 3 fall into default and do nothing, but the pending state
            // is still cleared below.
            switch (typeId) {
                case MENU_RINGTONE:
                    setAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestGroup = -1;
            pendingRequestItemId = -1;
        }
    }

    /**
     * Reconciles playlists once the audio service is reachable. A missing or empty service
     * playlist is replaced by this screen's; if the service already holds the same playlist, this
     * screen adopts the service's instance and points the adapter at it; a different playlist in
     * the service is left untouched. When a playlist exists, a cache sync starts and any pending
     * auto-play of track 0 runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // Adopting the service's object rather than keeping a separate one means index
                    // and state changes made by the service are seen directly by this screen and
                    // its adapter.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The sync needs both the playlist and the service, which is why it runs only
                // inside this block.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play waits for the service because playTrack does nothing without it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // onPrepareOptionsMenu reads audioService to show goto_current_track, so the menu is
            // rebuilt now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            audioServiceBound = false;
        }
    };

    /**
     * Resolves the cache service, switches it to this screen's cache file, re-enables caching on
     * the audio service when it holds this playlist, gives the cache to the adapter and starts a
     * sync. Disconnecting clears cacheSource and the adapter's cache, so rows stop reading from a
     * service that is gone.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            audioCacheBound = true;
            // Each bind selects the same per-screen file name; the LOADED broadcast for that name
            // later starts another sync in AudioCacheServiceReceiver.
            audioCacheService.switchCacheFile("Podcast25726_cache.dat");
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setCacheEnabled(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Makes the current time label blink on each tick
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Visibility is taken from the flag before flipping it, so consecutive ticks
                // alternate VISIBLE and INVISIBLE. Nothing happens until the time view has been
                // looked up by another method.
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. showTrackInfo or the TrackInfo
     * callback fill them, onPrepareDialog reads them, and they are saved and restored with
     * instance state so the dialog survives recreation. A null or empty string hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to choose the fetch, and saved as GettingTrackInfo so a recreated
     * activity can fetch again.
     */
    AudioItem pendingTrackItem;

    /**
     * Builds "title (album, artist, date) uri" and wraps it in the listening_to string. Only the
     * parts that are present are joined, and the date is parsed by DateParser and formatted by
     * DateUtils. For title "Ep 1", artist "Ann", no album, no date and uri "ep1.mp3" the name is
     * "Ep 1 (Ann) ep1.mp3". Without a title it uses the uri alone, and with neither it passes an
     * empty name.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String audioName = "";
        if ((audio != null) && (audio.title != null) && (audio.title.length() > 0)) {
            audioName = audio.title;
            String audioAlbum = audio.album;
            String audioArtist = audio.artist;
            String audioYear = audio.date;
            boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
            boolean hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
            boolean hasYear = (audioYear != null) && (audioYear.length() > 0);
            // The brackets appear only when at least one of album, artist or date exists, so a
            // bare title gives "Ep 1 ep1.mp3".
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                audioName = audioName + " (";
                // Album leads when present and artist and date follow after commas; without an
                // album the artist leads, and a lone date stands inside the brackets by itself.
                if (hasAlbum) {
                    audioName = audioName + audioAlbum;
                    if (hasArtist) {
                        audioName = audioName + (", " + audioArtist);
                    }
                    if (hasYear) {
                        audioName = audioName + (", " + DateUtils.formatDateTime(this,
                                DateParser.parse(audioYear).getTime(), 524304));
                    }
                } else if (hasArtist) {
                    audioName = audioName + audioArtist;
                    if (hasYear) {
                        audioName = audioName + (", " + DateUtils.formatDateTime(this,
                                DateParser.parse(audioYear).getTime(), 524304));
                    }
                } else if (hasYear) {
                    audioName = audioName + DateUtils.formatDateTime(this, DateParser.parse(audioYear).getTime(), 524304);
                }
                audioName = audioName + ")";
            }
            if (audioName.length() > 0) {
                audioName = audioName + " ";
            }
            audioName = audioName + audio.uri;
        } else if ((audio != null) && (audio.uri != null) && (audio.uri.length() > 0)) {
            audioName = audio.uri;
        }
        return getString(R.string.listening_to, audioName);
    }

    /**
     * Posts the work to the handler, so the dialog is handled on the main thread. It clears the
     * pending fetch, removes progress dialog 3, fills the dialog 2 fields from the StreamInfo when
     * it is real, and shows dialog 2. Artist, album and year are blanked for this path and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem audio, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title = "";
                    // StreamInfo.empty() is compared by identity because the error paths pass
                    // exactly that object; any other non-null info is treated as a real server
                    // reply.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a current song the heading becomes the item title, a blank
                            // line, then the song title.
                            title = audio.title + newLine + newLine + info.getSongTitle();
                        } else {
                            title = audio.title;
                        }
                        // Builds the status block line by line: online when serverStatus is
                        // non-zero, otherwise offline, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String shoutcastInfo = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = audio.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audio.uri);
                }
            });
        }
    }

    /**
     * Written by the StreamInfoTask error callback and read by isNewErrorHtml; saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastErrorHtml;

    /**
     * True for a non-null url that differs from the last failed one. onPrepareDialog(3) uses it to
     * skip the network for a stream whose status page just failed and to show the empty info at
     * once.
     */
    private boolean isNewErrorHtml(String lastResortErrorHtml) {
        return (lastResortErrorHtml != null) && (!lastResortErrorHtml.equals(lastErrorHtml));
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. The result comes back through onActivityResult with REQUEST_CHANGE_SETTINGS, which
     * continues into saveWithPermission only if writing is now allowed; a negative answer or
     * cancel clears the pending state.
     */
    private void requestWriteSettings(int typeId, int itemId) {
        pendingRequestGroup = typeId;
        pendingRequestItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichItem) {
                switch (whichItem) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestGroup = -1;
                        pendingRequestItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestGroup = -1;
                pendingRequestItemId = -1;
            }
        });
    }

    /**
     * Below API 23 there is no per-app write-settings grant to check, so it returns true and the
     * flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument, while back or
     * an outside touch goes to the separate cancel listener. Callers therefore reset their pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService, whose outcome
     * broadcasts reach SetRingtoneReceiver. It refuses with a toast naming the sound type when
     * external storage is not mounted or the item is a live stream, and refuses a phone ringtone
     * on a device that reports no phone radio. An out-of-range index or a missing playlist yields
     * an error toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone, so only a device
                        // reporting PHONE_TYPE_NONE is blocked, and only for TYPE_RINGTONE;
                        // notification and alarm sounds still go through.
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws. setAsRingtone, its only caller here, receives only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
     * Reads the service position, moves the seek bar and the time label, and reposts itself on the
     * seek bar one second later while the service reports playing; the first run in which it is
     * not playing ends the loop. A position of -1 shows 0:00. The time view is looked up lazily
     * and cached in its field.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast25726.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return adHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 is ignored, so the previous swatch stays.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    /**
     * Sets up the list, restores dialog and spinner state from the bundle, then gets the playlist
     * in one of three ways. If the manager is already loading or expanding, it waits for its
     * broadcast and shows the spinner while expanding. If the resources are expandable, it asks
     * the manager to load the saved copy. Otherwise it builds a fixed playlist from the resource
     * arrays and binds the adapter immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25726_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AnalyticsHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog means the activity is being recreated
            // around the track info dialog, which changes the max age passed to loadPlaylist
            // below.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text is written back into the title view at once.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on every create, so a pending auto-play never carries over from an earlier
        // instance.
        refreshPending = false;
        boolean expanding = Podcast25726_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast25726_track_types, R.array.Podcast25726_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start passes 86400000 ms (24 hours) as the max age; when the info
                // dialog is open or being fetched it passes 0 instead. needRefresh keeps the
                // refresh item in the menu.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, with a manual source, repeat off and Podcast25726_Episode as the detail
                // screen for rows.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast25726/podcast_playlist_667319_245803_25726";
                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                        R.array.Podcast25726_track_files,
                        R.array.Podcast25726_track_titles,
                        R.array.Podcast25726_track_descriptions,
                        R.array.Podcast25726_track_types);
                loaded.sourceType = Playlist.SourceType.MANUAL;
                // In a new instance both playlist and audioService are still null here, so
                // currentShuffleMode returns SEQUENTIAL.
                loaded.playbackOrder = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25726_Episode";
                playlist = loaded.build();
                bindAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flag is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast25726_track_types, R.array.Podcast25726_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast25726_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track info dialog built around the audio_track_info layout; its OK button and
     * cancel both clear showingTrackInfo. Id 3 is an indeterminate progress dialog shown while
     * info is fetched, and cancelling it cancels the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichItem) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch is running. removeDialog drops the cached
                        // dialog, so the next showDialog(3) builds a new one and onPrepareDialog
                        // starts a fresh fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Binds the audio service through startAudioService and the cache service once, guarded by the
     * bound and binding flags, and registers each receiver only when its field is null. onStop
     * nulls those fields after unregistering, which is what lets the next onStart register them
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();
        // The binding flag stops a second bindService from being issued while the first is still
        // pending.
        if ((!audioCacheBound) && (!audioCacheBinding)) {
            audioCacheBinding = true;
            bindService(new Intent(
                    "com.mivorio.dev245803.app667319.AudioCache.action.START",
                    null, this, AudioCacheService.class), audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            // Cache service events: download finished or already cached, status changes, deletion,
            // cache file loaded, cancellation and errors, all handled by
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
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
        if (audioServiceReceiver == null) {
            // Playback events from the audio service, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand requests, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * An empty body, so the superclass's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, detaches the cache from the adapter and unregisters all
     * four receivers. The cached title view and seek bar references are dropped so they are looked
     * up again later, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast25726_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        // The adapter loses its cache before the cache service is unbound, so rows stop querying a
        // service that is about to go away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Cancels an info fetch still in flight and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves the list position and player state to preferences each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the write-settings screen: if writing is now allowed and a request is still
     * pending, it continues into the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestGroup != -1) && (pendingRequestItemId != -1)) {
                    saveWithPermission(pendingRequestGroup, pendingRequestItemId);
                }
            } else {
                pendingRequestGroup = -1;
                pendingRequestItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists it re-reads the manager's stored status: EXPANDED runs
     * expandPlaylist again, SAVED reloads the saved copy with a 24-hour max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast25726_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything needed to rebuild the track info dialog (including its scroll offset while
     * it is showing), the item being fetched, the spinner and refresh flags, expandability and the
     * status text. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog is showing; otherwise
        // the last stored value is saved as is.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Keeps share only when shareAvailable, pinning it to the toolbar with a share icon, and keeps
     * refresh only when needRefresh, remembering it so the spinner methods can swap its action
     * view. A spinner asked for before the menu existed is shown now. The result comes from the
     * superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the heading and shows or
     * hides each section (artist, album, year, shoutcast, description) with its heading and
     * divider, depending on whether its text is non-empty. For dialog 3 it starts the fetch that
     * fits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title shows the track_has_no_title string rather than a blank
                    // heading.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoArtist);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoAlbum);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoYear);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoShoutcast);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoDescription);
                        tv1.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new description has been laid
                        // out and the saved offset applies to the full content. It is restored
                        // only when there is a description.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 chooses the fetch by item kind. Live streams query their status page
            // through StreamInfoTask unless the url is the last one that failed; asset files are
            // read through an AssetFileDescriptor; other items go to RemoteInfoTask by uri. Each
            // path ends in dialog 2 being shown with whatever was found.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener callback =
                                new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Remembering a url whose status page could not be read (-1, -3)
                                // is what lets the isNewErrorHtml check skip the network on the
                                // next request for the same stream.
                                if (code == -1 || code == -3) lastErrorHtml = url;
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    InfoCallback callbackTitle =
                            new InfoCallback() {
                        // A null TrackInfo falls back to the item title with blank artist, album
                        // and year; shoutcast is blanked for non-stream items, and the scroll
                        // offset starts at the top.
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            if (info != null) {
                                trackInfoTitle = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        RemoteInfoTask assetTask = new RemoteInfoTask(callbackTitle);
                        pendingTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, otherwise the uri alone; for example folder "pod" and uri
                            // "ep1.mp3" open "pod/ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the empty info dialog is posted
                            // instead, and showTrackInfo removes the progress dialog on the way.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callbackTitle);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after the show that called this method has finished.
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
     * LOADED and EXPANDED both adopt the manager's current playlist, set repeat off and the
     * current shuffle order, carry over the service's state, rebind the adapter, and give the
     * playlist to the service when it had none or the same one. LOADED also saves it and EXPANDED
     * hides the spinner. NOT_LOADED starts an expansion, and an ERROR_EXPANDING error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service is compared against the old
                // playlist.
                final boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement too, so the new playlist keeps the order the old one
                // had.
                final Playlist.PlaybackOrder playbackOrder = currentShuffleMode();
                Playlist newPlaylist = Podcast25726_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    updatePlaylistFromService(playlist);
                    bindAdapter();
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playbackOrder = currentShuffleMode();
                Playlist newPlaylist = Podcast25726_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    updatePlaylistFromService(playlist);
                    bindAdapter();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY set plays the
     * matching track of this playlist, found by uri. DELETED shows a toast only for uris in this
     * playlist. LOADED for this screen's cache file starts a sync and redraws. ERROR shows a
     * non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    int index;
                    if (playlist != null) {
                        index = playlist.indexOfUri(url);
                    } else {
                        index = -1;
                    }
                    // A uri not in this playlist gives -1 and is ignored, as is a download
                    // requested without autoplay.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
                                Podcast25726.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        // The PLAY intent starts the service with the track index, and
                        // startAudioService then binds if no bind is done or pending.
                        startService(playIntent);
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null
                        && playlist.indexOfUri(url) != -1) {
                    Toast.makeText(Podcast25726.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                // Loads of other cache files do not concern this screen's rows and are ignored.
                if (filename != null && filename.equals("Podcast25726_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25726.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes the order from this screen's playlist first, then from the bound service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder currentShuffleMode() {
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
     * Asks the manager service to read the saved playlist file, passing maxAgeMillis as its
     * max-age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.LOAD",
                null, this, Podcast25726_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME",
                "Podcast25726_playlist.json");
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * state name and current index, in this activity's private preferences. bindAdapter scrolls
     * back to listIndex. Nothing is written when the layout manager is missing; commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        int firstPosition = 0;
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position != -1) {
                firstPosition = position;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * The group id names the action and the item id carries the playlist position. Groups 11 to 19
     * and 4 are those added by onCreateItemMenu: 15 play, 14 stream, 16 pause, 17 stop, 18 rewind,
     * 19 delete the download, 12 download, 11 download and play, 13 cancel a download, 4 share.
     * Group 6 fetches track info and 1 to 3 set a sound. A recognised group reports handled even
     * when its guard does nothing; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 15:
                    playTrack(itemId);
                    handled = true;
                    break;
                case 19: {
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts the service to do it.
                                audioCacheService.deleteFile(playItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", playItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 16: {
                    boolean pause = false;
                    if (audioService != null) {
                        // Pause acts only when the service holds this playlist and this row is its
                        // current track; otherwise nothing is sent.
                        if ((playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(itemId))) {
                            pause = true;
                        }
                    }
                    if (pause) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    boolean stop = false;
                    if (audioService != null) {
                        if ((playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(itemId))) {
                            stop = true;
                        }
                    }
                    if (stop) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // Rewinding the current track seeks the service to 0 and resets its stored
                    // progress; any other track only has its stored progress reset, which needs
                    // the cache service. The list is redrawn only when one of these happened.
                    boolean rewound = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(itemId));
                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if ((playlist != null)) {
                        AudioItem playItem = playlist.getItem(itemId);
                        // Only remote items that are not live streams can be downloaded; without a
                        // bound cache service a DOWNLOAD intent with AUTOPLAY false starts it
                        // instead.
                        if ((playItem != null) && (playItem.isRemote()) && (!playItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev245803.app667319.extra.FROM_URI",
                                        playItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev245803.app667319.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if ((playlist != null)) {
                        AudioItem playItem = playlist.getItem(itemId);
                        // Same as the plain download, but the fallback intent sets AUTOPLAY true,
                        // so the DOWNLOADED broadcast starts playback in
                        // AudioCacheServiceReceiver.
                        if ((playItem != null) && (playItem.isRemote()) && (!playItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev245803.app667319.extra.FROM_URI",
                                        playItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev245803.app667319.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    handled = true;
                    break;
                }
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            audioCacheService.cancelDownload(playItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            playItem.type.isLiveStream();
                            // Stored first because onPrepareDialog(3) reads it to choose which
                            // fetch to start.
                            pendingTrackItem = playItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 1: {
                    // The write-settings grant comes first; only once it holds does the flow move
                    // on to the storage permission check in saveWithPermission.
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(MENU_RINGTONE, itemId);
                        } else {
                            saveWithPermission(MENU_RINGTONE, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationSoundAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(MENU_NOTIFICATION_SOUND, itemId);
                        } else {
                            saveWithPermission(MENU_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmSoundAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(MENU_ALARM_SOUND, itemId);
                        } else {
                            saveWithPermission(MENU_ALARM_SOUND, itemId);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(itemId);
                            if (audio != null) {
                                String nowPlayingText = buildNowPlayingText(audio);
                                // An empty text falls back to "listening to" plus the app name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AnalyticsHelper.getAppName(this, themeColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Menu group ids of the sound actions, also used as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * A grant for one of the three sound request codes calls setAsRingtone with the stored item; a
     * denial does nothing. The pending state is cleared afterwards for every request code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestGroup = -1;
        pendingRequestItemId = -1;
    }

    /**
     * Binds with the START action and the player type extra; BIND_AUTO_CREATE creates the service
     * if it is not running. The Starting flag stays set until onStop so that onStart does not bind
     * twice.
     */
    private void startAudioService() {
        if ((!audioServiceBound) && (!audioServiceStarting)) {
            audioServiceStarting = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the current index on the playlist, looks up the row item through the adapter, and when
     * both the item and the service exist, gives the playlist to the service and starts it with a
     * PLAY intent for that index. A stored cache progress of 0 or more goes along as SEEK_TO, so
     * playback starts from the saved position. The title view is cleared and the service is bound
     * again if no binding is active.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            audio = (AudioItem) adapter.getItem(index);
        }
        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, Podcast25726.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(audio.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            titleView = null;
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen; it does not check whether
     * audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label once the seek bar
     * exists, and ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                } else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of the SetRingtoneService started by setAsRingtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static current-playlist slot before SAVE starts; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.SAVE",
                null, Podcast25726.this, Podcast25726_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME",
                "Podcast25726_playlist.json");
        Podcast25726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners;
     * later calls swap in the new playlist and any cache. It then scrolls to the position saved by
     * savePlaybackState and, when refreshPending, plays track 0 if the service is stopped, or
     * paused on a different playlist.
     */
    private void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast25726));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            if ((refreshPending) && (playlist != null) && (audioService != null)) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!alreadyPlaying))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void updatePlaylistFromService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's playlist differs from
        // the old screen playlist but is the same list as the new one, the current index is
        // carried over; if it is a different list, it returns without touching the service.
        // Otherwise the service state is copied onto the new playlist and the new playlist is
        // handed to the service. A service with no playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.init();
                if (!audioServicePlaylist.isEqualTo((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by uri; a result of -1 leaves the index unset because isValidIndex
                    // rejects it.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Runs in the background and walks the playlist against the cache. Saved entries whose file is
     * gone are unmarked; QUEUED remote, non-live items go back to downloadFile; PLAYING or
     * STREAMING marks on anything but the service's current track become STOPPED; the current
     * track gets STREAMING, PLAYING or PAUSED from the service. Without an audio service only the
     * file check runs. The list is redrawn afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean readable = StorageUtils.isStorageAvailable();
                boolean writable = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean serviceRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (serviceRunning) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int n = playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the walk
                    // between items.
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    boolean downloaded = false;
                                    if ((readable) &&
                                            (audioCacheService != null) &&
                                            (filename != null) && (filename.length() > 0)) {
                                        String path = audioCacheService.getPath(filename);
                                        downloaded = new File(path).exists();
                                    }
                                    if (!downloaded) {
                                        audioCacheService.setSaved(filename, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if ((writable) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if ((!serviceRunning) || (!isCurrentTrack)) {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if ((serviceRunning) && (isCurrentTrack)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    boolean downloaded = false;
                                    if ((readable) &&
                                            (audioCacheService != null) &&
                                            (filename != null) && (filename.length() > 0)) {
                                        String path = audioCacheService.getPath(filename);
                                        downloaded = new File(path).exists();
                                    }
                                    if (!downloaded) {
                                        audioCacheService.setSaved(filename, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, even if it changed entries before stopping.
            if ((!isCancelled()) && (changed) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
     * Stores the text so it can be saved with instance state, then writes it into the track_title
     * view, which is looked up once and cached.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * shared preferences file, and shows the message in the reused toast when it is non-empty; the
     * options-menu items pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * Play gives the playlist to the service and plays its current index (0 without a playlist);
     * pause and stop send the service's own actions. Prev and next go through the service when it
     * holds this playlist, otherwise they move the playlist's cursor locally and redraw the list.
     * The repeat control cycles through the modes with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null, Podcast25726.this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.PlaybackOrder playbackOrder;
                    if (currentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // A missing playlist or repeat mode counts as OFF, so the first tap gives
                    // ONE_TRACK, then ALL_TRACKS, then OFF again.
                    Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying =
                        (playlist.isSamePlaylist(audioService.getPlaylist()));
                int index = playlist.getCurrentIndex();
                item.setVisible((isPlaying) && (index != -1));
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays true for the items dealt with here and becomes false for the rest, so the
     * superclass sees them. Share builds text from the service's now-playing text and current uri
     * while it is active, otherwise from the playlist's current item, otherwise from the app name.
     * Refresh saves the list position and expands. The repeat items act only with a playlist, and
     * goto_current_track opens the episode screen or shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String songTitle = audioService.getNowPlayingText();
                    // The no_track placeholder and empty text are skipped, so only a real title is
                    // quoted.
                    if ((songTitle != null) && (!songTitle.equals(getString(R.string.no_track)))
                            && (songTitle.length() > 0)) {
                        nowPlayingText = getString(R.string.listening_to,
                                songTitle);
                    }
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audio.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AnalyticsHelper.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                boolean gotoCurrent = true;
                if ((playlist == null) || (audioService == null)) {
                    gotoCurrent = false;
                }
                boolean isPlaying = false;
                if (gotoCurrent) {
                    isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                }
                int index = -1;
                if (gotoCurrent) {
                    index = playlist.getCurrentIndex();
                }
                if ((!gotoCurrent) || (!isPlaying) || (index == -1)) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                // The intent carries only the index, so the playlist is handed over through the
                // manager's static slot before the episode screen opens.
                Intent episodeIntent = new Intent(this, Podcast25726_Episode.class);
                episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                episodeIntent.putExtra("TRACK_INDEX", index);
                Podcast25726_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(episodeIntent);
                break;
            }
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager's current playlist with a playlist built without tracks, carrying this
     * screen's path, source type, order and repeat settings. It then asks the manager to fill it
     * from the four resource arrays and save it to the playlist file afterwards. The spinner shows
     * until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app667319.Podcast25726.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast25726_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast25726/podcast_playlist_667319_245803_25726";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.playbackOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25726_Episode";
        Podcast25726_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25726_track_files);
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25726_track_titles);
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25726_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25726_track_types);
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME",
                "Podcast25726_playlist.json");
        intent.putExtra(
                "com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * With the refresh item present, an indeterminate progress view replaces its icon; otherwise
     * progressPending is set so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view when the item exists and drops any pending request either way.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Builds the long-press menu for a valid position; each entry uses its action as group id and
     * the position as item id. With the cache bound, a remote item not yet downloaded gets
     * download, cancel, stream, pause, stop and rewind entries chosen from its cache status and
     * the live service. Other items get play, pause and stop from playlist.state, plus delete when
     * downloaded. Share is added when enabled.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        String filename = item.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered only when downloadEnabled and the status is not
                        // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is left
                        // out while the item is STREAMING.
                        boolean downloadable = audioCacheService != null
                                && (status = audioCacheService.getStatus(filename)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getStatus(item.uri)
                                    != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String filename = item.uri;
                    boolean cancelable = audioCacheService != null
                            && audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
                    if (cancelable) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    filename = item.uri;
                    CacheItem.CacheStatus status;
                    boolean streamable = audioCacheService != null
                            && (status = audioCacheService.getStatus(filename)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean currentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs something to rewind: a service position above 0 for the
                        // current track, or a stored progress above 0 for any other track.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean currentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the current track and the playlist state
                    // is Playing.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if ((item != null) && (audioCacheService.isDownloaded(item.uri))) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored. The intent is not started directly but wrapped in
     * AdLaunchCallback and handed to AdManager.showInterstitial, and the playlist is handed over
     * through the manager's static slot, since the intent carries only the index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast25726_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast25726_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new AdLaunchCallback(this, intent));
        }
    }
}
