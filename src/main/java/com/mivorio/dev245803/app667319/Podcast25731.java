/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when those arrays need expanding, requested from
 * Podcast25731_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; that receiver
 * installs the new playlist, aligns it with the audio service through syncPlaylist and redraws
 * through refreshAdapter. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so the service fields are live only between those calls.
 * Track context menu entries carry the action as the group id and the row position as the item id,
 * and the set-as-sound actions reuse that group id as a permission request code. A track info
 * dialog is filled from StreamInfoTask or RemoteInfoTask results posted back through a main-thread
 * Handler.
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

public class Podcast25731 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * When true, onCreateItemMenu also offers download-and-play and download entries for remote
     * tracks that are not yet cached; those entries lead to the TRACK_CONTEXT_PLAY and
     * TRACK_CONTEXT_DOWNLOAD cases. Being static, the flag is shared by every instance of the
     * activity.
     */
    private static boolean debugCacheEnabled = false;
    /**
     * One navigation helper shared by all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.NavigationHelper sharedMivorioHelper = new MivorioActivity.NavigationHelper();

    /**
     * The same name goes with every LOAD, SAVE and EXPAND request to the playlist manager, so what
     * a save or an expand writes is what a later load reads.
     */
    protected static final String PLAYLIST_FILENAME = "Podcast25731_playlist.json";
    /**
     * Stored as detailActivityClassName on each playlist this activity builds; it names the same
     * class that onItemClick and the goto_current_track option start directly, so the two must be
     * kept in step.
     */
    private static final String EPISODE_CLASS_NAME =
        "com.mivorio.dev245803.app667319.Podcast25731_Episode";
    /**
     * Passed to switchCacheFile when the cache service connects; a LOADED broadcast counts for
     * this activity only when its FILENAME extra equals this name.
     */
    private static final String CACHE_FILENAME = "Podcast25731_cache.dat";
    private static final String PLAYLIST_FOLDER = "Podcast25731";
    private static final String UNIQUE_PLAYLIST_ID = "podcast_playlist_667319_245803_25731";
    /**
     * Given to each PlaylistExpander as its path; with the two constants above it reads
     * "Podcast25731/podcast_playlist_667319_245803_25731".
     */
    private static final String SAVED_PLAYLIST_PATH = PLAYLIST_FOLDER + "/" + UNIQUE_PLAYLIST_ID;
    /**
     * Keys in the activity's private preferences written by savePlaylistPosition; refreshAdapter
     * reads LIST_POSITION_PREF back to restore the scroll position.
     */
    private static final String LIST_POSITION_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds. The product is computed in int,
     * which it fits well below 2^31, before widening to long.
     */
    protected static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; saved in instance state and reapplied after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. These are filled by populateTrackInfo for live streams or by
     * the RemoteInfoTask callback for files, and saved in instance state so the dialog reappears
     * with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null while the progress dialog is up; it is saved as
     * a parcelable so a recreated activity restarts the fetch when onPrepareDialog runs for the
     * progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * set back to null when a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * URI of the last live stream whose status page failed with code -1 or -3. isNewBadHtml
     * compares against it so that stream is not queried again; it survives recreation under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next audio service connection or adapter refresh starts track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPlaylistPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is built or when needRefreshAction removed
     * it; showRefreshProgress needs it to place the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set from the expandable flag in onCreate.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; the dialog's OK button and cancel listener
     * set it back to false, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It may be replaced by the audio service's own instance when
     * both are the same playlist, or by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot playlistSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Last text put into the track_title view; kept so it can be saved and reapplied after
     * recreation.
     */
    private String statusText;

    /**
     * -1 means not fetched yet; onCreate fills it from AnalyticsHelper.getThemeColor.
     */
    int colorScheme = -1;

    /**
     * Context menu group ids. Each names one action, and onCreateItemMenu passes the row position
     * as the item id. The three set-as-sound ids are also used as permission request codes, so
     * they must stay distinct from WRITE_SETTINGS_REQUEST_CODE; codes other than these three go to
     * super in onRequestPermissionsResult.
     */
    private final static int TRACK_CONTEXT_SET_AS_RINGTONE = 1;
    private final static int TRACK_CONTEXT_SET_AS_NOTIFICATION = 2;
    private final static int TRACK_CONTEXT_SET_AS_ALARM = 3;

    private final static int TRACK_CONTEXT_SHARE = 4;

    private final static int TRACK_CONTEXT_INFO = 6;

    /**
     * Playback and cache actions; TRACK_CONTEXT_STREAM and TRACK_CONTEXT_PLAY_OPTION both end in
     * playTrack.
     */
    private final static int TRACK_CONTEXT_PLAY = 11;
    private final static int TRACK_CONTEXT_DOWNLOAD = 12;
    private final static int TRACK_CONTEXT_CANCEL_DOWNLOAD = 13;
    private final static int TRACK_CONTEXT_STREAM = 14;
    private final static int TRACK_CONTEXT_PLAY_OPTION = 15;
    private final static int TRACK_CONTEXT_PAUSE = 16;
    private final static int TRACK_CONTEXT_STOP = 17;
    private final static int TRACK_CONTEXT_REWIND = 18;
    private final static int TRACK_CONTEXT_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog; any
     * other id is passed to the superclass.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and continues
     * the set-as-sound chain.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context menu group and row position parked while permissions are asked for, so the action
     * can resume after a dialog, the settings screen or the permission result. -1 in both means
     * nothing is pending, and each finishing path resets them.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestId = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by setRepeatMode and reused, so quick taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;

    private int visibleTrackFlags = -536870913;
    private int hiddenTrackFlags = -536870913;

    /**
     * Each flag gates one context menu entry or the share toolbar action. A context item whose
     * flag is false is still reported as handled, but nothing happens.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Set on connection and cleared in onDestroy; audioServiceBound says whether a binding is
     * live, and audioServiceBinding stops startAudioService from calling bindService again while
     * one is outstanding.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Receivers registered in onStart and unregistered in onStop; a non-null field means
     * registered, which keeps a second onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Most recently started cache reconcile task; onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Same pattern as the audio service fields, for the cache service bound in onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Visibility toggled by blinkTimer on each tick.
     */
    private boolean timeBlinkState = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; task
     * callbacks use it to run dialog and field updates on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Stored by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Connection to AudioService. The binder is cast to ServiceBinder, so a binder of another
     * class would fail with ClassCastException at connect time.
     */
    @SuppressWarnings("unchecked")
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)rawBinder;
            audioService = binder.serviceReference.get();
            audioServiceBound = true;

            // With a playlist present there are three cases: the service has nothing to play, so
            // it takes ours; it plays the same playlist, so we adopt its instance; or it plays
            // another playlist, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none, so ours is installed along with player
                // type 2 and caching.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Runs the cache reconcile now that the service's current track can be compared
                // with the cache entries.
                startCacheStatusTask();

                // A refresh that asked for autoplay before the service connected is carried out
                // here, starting at track 0.
                if (refreshPlaylistPending) {
                    playTrack(0);
                    refreshPlaylistPending = false;
                }
            }

            // Rebuilds the options menu because goto_current_track depends on the service.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here; the audioService field keeps its value until
        // onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    @SuppressWarnings("unchecked")
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Connection to AudioCacheService; it switches the service to this activity's cache file
        // before anything else queries it.
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)rawBinder;
            audioCacheService = binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.switchCacheFile(CACHE_FILENAME);

            // Caching during playback is turned on only when the audio service plays this
            // activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // Gives the adapter the cache so each row can show its download state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // A reconcile pass starts here as well as on audio connect, since either service may
            // connect first; CacheStatusTask needs the cache service and runs its full pass only
            // when the audio service is also set.
            startCacheStatusTask();
        }

        // Drops the adapter's cache so rows stop querying a service that is gone.
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            playlistSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Builds the share text for one track. With a title it gives "title (album, artist, date)
     * uri", each bracketed part only when non-empty; with album empty, artist "Ann" and a date it
     * gives "title (Ann, date) uri". With no title it falls back to the URI alone, and with a null
     * track to an empty string. The result always passes through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";

        if (track != null) {
            String rawTrackTitle = track.title;

            // A missing or empty title skips all metadata, so album, artist and date appear only
            // alongside a title.
            if (rawTrackTitle != null && rawTrackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    rawTrackTitle += " (";

                    if (hasAlbum) {
                        rawTrackTitle += album;

                        if (hasArtist) {
                            rawTrackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and shown as a
                            // locale-formatted date with an abbreviated month.
                            rawTrackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        rawTrackTitle += artist;

                        if (hasYear) {
                            rawTrackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        rawTrackTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    rawTrackTitle += ")";
                }

                // Always true here, since this branch needs a non-empty title; the space separates
                // the title part from the URI.
                if (rawTrackTitle.length() > 0) {
                    rawTrackTitle += " ";
                }

                String address = track.uri;
                trackTitle = rawTrackTitle + address;
            } else {
                String address = track.uri;
                if (address != null && address.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Label reported to the analytics code of the superclass.
     */
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, used by the superclass
        // for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access. It parks the request,
     * then: with storage permission missing and a rationale due, shows an explanation first; with
     * it missing and no rationale, asks at once; with it granted, runs setTrackAsSound now and
     * clears the parked values. The context group serves as request code so
     * onRequestPermissionsResult knows which sound type was asked for.
     */
    private void requestStoragePermission(int trackContextMenuItem, int itemId) {
        pendingRequestGroup = trackContextMenuItem;
        pendingRequestId = itemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked group, not the parameter, because the listener
                                // runs later; both hold the same value at that point.
                                ActivityCompat.requestPermissions(Podcast25731.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the explanation ends the chain with
                                // nothing pending.
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                    }
                });
            } else {
                // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        trackContextMenuItem);
            }
        } else {
            // Only the three set-as-sound groups do anything here; another group just clears the
            // parked values.
            switch (trackContextMenuItem) {
                case TRACK_CONTEXT_SET_AS_RINGTONE:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TRACK_CONTEXT_SET_AS_NOTIFICATION:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TRACK_CONTEXT_SET_AS_ALARM:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestGroup = -1;
            pendingRequestId = -1;
        }
    }

    protected boolean isDetailActivity() { return false; }

    /**
     * Asks the shared helper with the "material" style key.
     */
    protected boolean isParentReachable() {
        return sharedMivorioHelper.isParentReachable(this, "material");
    }

    /**
     * Return point from the write-settings screen. The result code is not used; canWriteSettings
     * is checked again, and when it passes with a request parked, the chain continues with storage
     * permission. Otherwise the parked request is dropped. Other request codes go only to super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestGroup != -1 && pendingRequestId != -1) {
                        requestStoragePermission(pendingRequestGroup, pendingRequestId);
                    }
                } else {
                    pendingRequestGroup = -1;
                    pendingRequestId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a bound service; previous and next
     * move the service when it plays this playlist and otherwise only move the local cursor;
     * repeat cycles its mode.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            // Play hands our playlist to the service first, so the start index refers to ours even
            // when another playlist was playing; index 0 is sent when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            boolean playingPlaylist = isPlayingThisPlaylist();

            // The service takes the step when it plays this playlist; otherwise only the local
            // cursor moves and the rows redraw, and nothing starts playing.
            if (playingPlaylist) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            boolean playingPlaylist = isPlayingThisPlaylist();

            if (playingPlaylist) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.NextReason.MANUAL);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder existingOrderMode = getShuffleMode();
            Playlist.PlaybackOrder orderMode = existingOrderMode == Playlist.PlaybackOrder.SEQUENTIAL ? Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;

            String message = orderMode == Playlist.PlaybackOrder.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            // With no playlist the mode reads as OFF, so the first tap sets ONE_TRACK on the
            // service.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
     * Dispatches the track context menu. The group id chooses the action and the item id carries
     * the playlist position, matching how onCreateItemMenu adds the entries. Groups not
     * listed here fall through to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();

        // An item id of -1 carries no row, so the switch is skipped and the item goes to the
        // superclass.
        if (position != -1) {
            Intent serviceIntent;

            switch (item.getGroupId()) {
                // Share option in playlist
                case TRACK_CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        // The share text comes from buildNowPlayingText for the chosen row, not
                        // from the track that is playing.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String track = buildNowPlayingText(audioItem);

                                // Falls back to the app name if the built text is empty.
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, colorScheme));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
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
                    handled = true;
                    break;

                case TRACK_CONTEXT_SET_AS_RINGTONE:
                    // On Android M and later system settings must be writable before a sound can
                    // be set, so that is asked first; with access missing the full chain is
                    // requestWriteSettingsPermission, onActivityResult, requestStoragePermission,
                    // then setTrackAsSound.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(TRACK_CONTEXT_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(TRACK_CONTEXT_SET_AS_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_SET_AS_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(TRACK_CONTEXT_SET_AS_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(TRACK_CONTEXT_SET_AS_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_SET_AS_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(TRACK_CONTEXT_SET_AS_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(TRACK_CONTEXT_SET_AS_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked and the progress dialog shown; onPrepareDialog
                            // for that dialog starts the actual fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote, non-live tracks can be downloaded. With the cache bound the
                        // call goes straight to it; otherwise an intent starts the cache service
                        // with the URI and an AUTOPLAY flag.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument asks for playback after download;
                                // AudioCacheServiceReceiver starts playback only when the
                                // DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                                audioCacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as the play case without autoplay, so the file is only
                                // stored.
                                audioCacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache; there is no intent path here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Stream and play both go through playTrack, which resumes from any saved
                // progress.
                case TRACK_CONTEXT_STREAM:
                    playTrack(position);
                    handled = true;
                    break;

                case TRACK_CONTEXT_PLAY_OPTION:
                    playTrack(position);
                    handled = true;
                    break;

                case TRACK_CONTEXT_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Acts only when the service plays this playlist and the row is its
                        // current index, so pausing another row does nothing. Player type 2 and
                        // caching are applied again before the pause is sent.
                        boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;

                case TRACK_CONTEXT_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean reloadAdapter = false;
                        // For the playing row the service seeks to 0 and the saved progress is
                        // reset; for any other row only the saved progress is reset, which needs
                        // the cache service. The rows are redrawn only if something changed.
                        boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playingThisTrack) {
                            reloadAdapter = true;
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            reloadAdapter = true;
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        if (reloadAdapter) {
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached copy; with no bound cache the request goes by intent, and the
                // DELETED broadcast later shows a toast.
                case TRACK_CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        // Unhandled items, including those with id -1, fall through to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and status state, then gets a playlist in one of three
     * ways: build it directly from resource arrays, ask the manager to load a saved one, or wait
     * on a manager that is already busy. Services are bound later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25731_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes never resize the RecyclerView itself, so layout passes can skip
        // measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetches the theme color once per instance.
        if (this.colorScheme == -1) {
            this.colorScheme = AnalyticsHelper.getThemeColor(this);
        }

        // set when a track info dialog was showing or still loading
        boolean trackInfoRequested;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as a requested info dialog even if the dialog itself was not
            // yet showing.
            trackInfoRequested = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplies the restored status text to the freshly inflated view.
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        refreshPlaylistPending = false;

        // A new request is made only when the manager is idle; a busy manager delivers its result
        // by broadcast.
        if (!Podcast25731_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast25731_track_types,
                    R.array.Podcast25731_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist with a one-day maximum age, but passes 0 instead when
                // an info dialog was showing or being fetched at recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ?
                                PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // Without expansion the playlist is built here from the four resource arrays, with
                // manual source, the current shuffle order, repeat off and the episode class as
                // detail activity, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = SAVED_PLAYLIST_PATH;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast25731_track_files,
                        R.array.Podcast25731_track_titles,
                        R.array.Podcast25731_track_descriptions,
                        R.array.Podcast25731_track_types);
                tracks.sourceType = Playlist.SourceType.MANUAL;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = EPISODE_CLASS_NAME;
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast25731_track_types,
                        R.array.Podcast25731_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast25731_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control music volume while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them on every
     * show.
     */
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, clears the pending item and removes the
                // dialog, so the next request builds a new one; with no task running nothing more
                // than the cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes the share item unless shareActionEnabled, pins it to the toolbar when kept, and
     * keeps the refresh item only when needRefreshAction is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;

        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is looked up only here; a spinner request parked in progressPending is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding is done in onStop.
     */
    @SuppressWarnings("deprecation")
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles the toolbar options; shuffle entries report unhandled and go to the superclass, and
     * repeat entries count as handled only with a playlist.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can scroll back
                // to it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                AudioItem nowPlaying;
                String nowPlayingTitle;
                String nowPlayingAddress;

                // While the service is active its own now-playing text and current URI are used,
                // with the no_track placeholder left out; otherwise the local current item is
                // described through buildNowPlayingText.
                if (audioService != null && audioService.isActive()) {
                    nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText += getString(R.string.listening_to, nowPlayingTitle);
                    }
                    nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingAddress = nowPlaying.uri;
                        nowPlayingText += nowPlayingAddress;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText += buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the text falls back to the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AnalyticsHelper.getAppName(this, colorScheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // The same condition that makes this item visible in onPrepareOptionsMenu; the
                // episode screen gets the playlist through the manager's static slot and only the
                // index by extra.
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1) {
                        Intent trackIntent = new Intent(this, Podcast25731_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast25731_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list scroll position each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The title row always shows, with a placeholder when empty; each of the other
                // four sections shows its heading, divider and text when its value is non-empty
                // and hides all three with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView resultView;
                    View labelView;
                    View lineView;

                    resultView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (resultView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            resultView.setText(trackInfoTitle);
                        } else {
                            resultView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    resultView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (resultView != null) {
                            resultView.setText(trackInfoArtist);
                            resultView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (resultView != null) {
                            resultView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    resultView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (resultView != null) {
                            resultView.setText(trackInfoAlbum);
                            resultView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (resultView != null) {
                            resultView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    resultView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (resultView != null) {
                            resultView.setText(trackInfoYear);
                            resultView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (resultView != null) {
                            resultView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    resultView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (resultView != null) {
                            resultView.setText(trackInfoShoutcast);
                            resultView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (resultView != null) {
                            resultView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    resultView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (resultView != null) {
                            resultView.setText(trackInfoDescription);
                            resultView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (resultView != null) {
                            resultView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Runs on each show of the progress dialog, including after recreation when
                // pendingTrackItem came back from saved state, so a fetch restarts then.
                if (pendingTrackItem != null) {
                    final AudioItem track = pendingTrackItem;
                    // Live streams are queried only when their URI is not lastBadHtml; a known bad
                    // URI opens the dialog with empty stream info at once.
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrackItem = track;
                            final StreamInfoTask.ResultListener resultHandler = new StreamInfoTask.ResultListener() {
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(track, result);
                                }

                                public void onError(String url, int code) {
                                    // A status page that cannot be read is not asked for again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    // Any failure still opens the dialog, just without stream
                                    // figures.
                                    showTrackInfo(track, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(resultHandler);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = track;
                        // For files the callback clears the task state right away and posts the
                        // dialog swap to the main thread.
                        final InfoCallback resultHandler = new InfoCallback() {
                            public void onTrackInfo(final TrackInfo result) {
                                // The tags read from the file fill artist, album and year; with
                                // none read, they stay empty.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = track.title;
                                            // A null result leaves artist, album and year empty;
                                            // the shoutcast section is always empty for files.
                                            trackInfoArtist = result != null ? result.artist : "";
                                            trackInfoAlbum = result != null ? result.album : "";
                                            trackInfoYear = result != null ? result.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened relative to the playlist folder when one is set:
                        // folder "podcast" and URI "ep1.mp3" give "podcast/ep1.mp3".
                        if (track.isAsset()) {
                            RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                            trackInfoTask = task;
                            try {
                                String address = track.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                String fullTrackPath;

                                if (folder != null && !"".equals(folder)) {
                                    fullTrackPath = folder + "/" + address;
                                } else {
                                    fullTrackPath = address;
                                }
                                // AssetManager.openFd throws IOException for a missing asset or
                                // one stored compressed; the catch then clears the fetch state and
                                // removes the spinner without showing info.
                                AssetFileDescriptor descriptor = getAssets().openFd(fullTrackPath);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                            trackInfoTask = task;
                            // Remote and other non-asset tracks are read from their URI.
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, the spinner
                    // is removed; the removal is posted so it runs after the current show
                    // finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and that playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        boolean enabled;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            enabled = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackIndex != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context group from requestStoragePermission; on grant the parked row
     * gets that sound type. The parked values are cleared whatever the outcome, including for
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case TRACK_CONTEXT_SET_AS_RINGTONE:
                // An empty results array, which Android delivers when the request is interrupted,
                // counts as denied.
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TRACK_CONTEXT_SET_AS_NOTIFICATION:
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TRACK_CONTEXT_SET_AS_ALARM:
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestGroup = -1;
        pendingRequestId = -1;
    }

    /**
     * Expandable playlists are refreshed on return: a manager status of EXPANDED starts a new
     * expansion, SAVED reloads with the one-day age limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast25731_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();

    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retained instance is being handed over; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and menu flags that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
     * Reads the play mode, binds the audio and cache services and registers the four receivers.
     * Each step is guarded by a flag or a null field, so a repeated onStart without onStop does
     * not bind or register twice.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed; the START action
            // rides in the intent, but binding does not run onStartCommand.
            Intent bindIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(bindIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts: status changes and loads redraw rows, downloads may autoplay,
            // deletions and errors show toasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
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
            // Playback broadcasts; AudioServiceReceiver acts on them only while the service plays
            // this playlist.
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

        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results; LOADED and EXPANDED install the new playlist, NOT_LOADED
            // starts an expansion.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the reconcile task, unbinds both services and unregisters the receivers.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast25731_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops the cache before the cache service is unbound, so rows drawn later do
        // not query it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

        // Views are looked up again on next use; a null seekBar also ends the progressUpdater
        // loop.
        trackTitleView = null;

        seekBar = null;

        // Also clears progressPending, so a spinner request does not survive a stop.
        hideRefreshProgress();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int color, int colorCode) {
        // -1 means no color was found, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored. The episode screen starts through AdManager.showInterstitial,
     * so an interstitial may appear first.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent trackIntent = new Intent(this, Podcast25731_Episode.class);
            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackIntent.putExtra("TRACK_INDEX", trackIndex);

            // The episode screen gets only an index by extra; the playlist itself goes through the
            // manager's static slot set here.
            Podcast25731_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.showInterstitial(this, new AdLaunchCallback(this, trackIntent));
        }
    }

    /**
     * Builds the row's context menu with the action as group and the position as item id. Download
     * and playback entries need a bound cache service; share depends only on shareMenuEnabled.
     * Rows outside the playlist get no menu entries at all.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Two branches follow: a remote track that is not a local file and not yet
                // downloaded, or anything else, such as a local, asset or downloaded track.
                boolean trackNeedsDownload = track != null && track.isRemote() && !track.isLocalFile();
                boolean trackAlreadyDownloaded = false;
                if (trackNeedsDownload) {
                    trackAlreadyDownloaded = audioCacheService != null && audioCacheService.isDownloaded(track.uri);
                }
                if (trackNeedsDownload && !trackAlreadyDownloaded) {
                    if (debugCacheEnabled) {
                        boolean trackDoesNotHaveInterimStatus;
                        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(track.uri) : CacheItem.CacheStatus.QUEUED;
                        trackDoesNotHaveInterimStatus = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (trackDoesNotHaveInterimStatus) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(TRACK_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(TRACK_CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the download is running.
                    boolean trackDownloading = audioCacheService != null && audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (trackDownloading) {
                        menu.add(TRACK_CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean trackDoesNotHaveInterimStatus;
                    CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(track.uri) : CacheItem.CacheStatus.STREAMING;
                    trackDoesNotHaveInterimStatus = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (trackDoesNotHaveInterimStatus) {
                        menu.add(TRACK_CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean playingThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(position);
                    // Pause and stop use the service's live state for the current row; rewind
                    // appears for the current row when the service position is past 0, and for
                    // other rows when the saved progress is past 0.
                    if (trackIsCurrent && audioService.isPlaying()) {
                        menu.add(TRACK_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(TRACK_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(TRACK_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int trackPosition = audioCacheService.getProgress(track.uri);
                        if (trackPosition > 0) {
                            menu.add(TRACK_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean playingThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(position);
                    // Here the state comes from playlist.state, which syncPlaylist copies from the
                    // service. Play is hidden only for the current row while Playing; pause shows
                    // while Playing or Preparing; stop shows unless Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (!(trackIsCurrent && state == AudioService.PlaybackState.Playing)) {
                        menu.add(TRACK_CONTEXT_PLAY_OPTION, position, 0, R.string.audio_context_menu_play);
                    }
                    if (trackIsCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(TRACK_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(TRACK_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(TRACK_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int trackPosition = audioCacheService.getProgress(track.uri);
                        if (trackPosition > 0) {
                            menu.add(TRACK_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when a downloaded copy exists.
                    trackAlreadyDownloaded = track != null && audioCacheService.isDownloaded(track.uri);
                    if (trackAlreadyDownloaded) {
                        menu.add(TRACK_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            boolean trackCanBeShared = shareMenuEnabled;
            if (trackCanBeShared) {
                menu.add(TRACK_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both the service and the playlist are set and the service plays the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    /**
     * True when the cache service's path for the address names an existing file; CacheStatusTask
     * uses it to find saved entries whose file is gone.
     */
    private boolean isCachedFile(String address) {
        return audioCacheService != null && address != null && address.length() > 0
                && new File(audioCacheService.getPath(address)).exists();
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.LOAD", null, this, Podcast25731_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls only swap in the playlist and, when bound, the cache. It then restores the saved
     * scroll row and runs a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25731)
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_POSITION_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPlaylistPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // A service paused on this playlist is left as it is, but the pending flag is
                // still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                refreshPlaylistPending = false;
            }
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address gives false, so no
     * stream query starts for it.
     */
    private boolean isNewBadHtml(String address) {
        boolean isNewBadHtml = false;

        if (address != null && !address.equals(lastBadHtml)) {
            isNewBadHtml = true;
        }

        return isNewBadHtml;
    }

    /**
     * Order comes from the local playlist first, then from the service, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder orderMode = null;

        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.playbackOrder;
            } else if (audioService != null) {
                orderMode = audioService.getPlaybackOrder();
            } else {
                orderMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    private void savePlaylistPosition() {
        int listIndex;

        if (layoutManager != null) {
            // First fully visible row; -1, when no row is fully visible or the list is empty, is
            // stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_PREF, listIndex);
                    if (playlist != null) {
                        // State and current index are stored beside the scroll position; commit
                        // writes synchronously.
                        editor.putString(PLAYER_STATE_PREF, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the service starts, since the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.SAVE", null, this, Podcast25731_PlaylistManager.class);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast25731_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The manager's slot first gets a playlist built from an expander carrying this
     * activity's path, source, order, repeat and detail class, with no tracks added. The spinner
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25731_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = SAVED_PLAYLIST_PATH;
        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = EPISODE_CLASS_NAME;

        Podcast25731_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25731_track_files);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25731_track_titles);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25731_track_descriptions);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25731_track_types);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * Remembers the text for instance state and writes it to the view, looking the view up lazily
     * since onStop and playTrack clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Without the menu item yet, the request is parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * First step of the set-as-sound chain on Android M and later: parks the request and explains;
     * OK opens the system write-settings screen for this package with WRITE_SETTINGS_REQUEST_CODE,
     * whose return is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int trackContextMenuItem, int itemId) {
        pendingRequestGroup = trackContextMenuItem;
        pendingRequestId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
               DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Binds unless already bound or binding; bindService with BIND_AUTO_CREATE creates the service
     * when needed but does not deliver the START intent to onStartCommand. The connection callback
     * finishes the setup.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Each call starts a new reconcile pass on the AsyncTask executor and keeps it in
     * cacheStatusTask for onStop to cancel.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has the item and the service is set, installs
     * this playlist in the service and sends a play intent. Without a service only the cursor
     * moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                // Resumes from saved progress: any value of 0 or more is sent as SEEK_TO, so a
                // rewound track sends 0, while a negative value sends no seek.
                int trackPosition = audioCacheService.getProgress(track.uri);
                if (trackPosition >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", trackPosition);
                }
            }

            startService(serviceIntent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;

            // If the service connection was lost, the play intent also rebinds it.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone radio. The work is then done by SetRingtoneService, which receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // No phone radio is assumed only when TelephonyManager exists and reports
                    // PHONE_TYPE_NONE; notification and alarm sounds are allowed either way.
                    boolean hasPhoneService = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                    if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneIntent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, and setTrackAsSound passes only the three.
     */
    private String soundTypeName(int type) {
        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE in a
     * shared preferences file; a null or empty message, as passed by the options menu, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(toastMessage);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the spinner for the filled
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the song title after two line breaks, and the
     * shoutcast section lists, one per line, online status (serverStatus other than 0 means
     * online), current and unique listeners, peak, maximum and bitrate. Without it, only the item
     * title shows. Artist, album and year are always cleared for streams.
     */
    private void populateTrackInfo(final AudioItem item,
                                   final StreamInfo result) {
        String listenerInfo = null;

        // StreamInfo.empty() is compared by reference, so this branch is skipped only for that
        // exact object or for null.
        if (result != null && result != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            String title = result.getSongTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + title;
            } else {
                trackInfoTitle = item.title;
            }

            listenerInfo = (result.serverStatus != 0 ?
                    getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            listenerInfo = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = listenerInfo;
        trackInfoDescription = item.description;
    }

    /*
     * SetRingtoneReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the new playlist goes to the
                // service only if it has none or was playing the old one.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder orderMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot; repeat is reset to OFF
                // and the previous shuffle order kept.
                Playlist refreshedPlaylist = Podcast25731_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = orderMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Saved back after loading; the EXPANDED branch skips this because
                    // expandPlaylist asked the manager to save.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder orderMode = getShuffleMode();
                Playlist refreshedPlaylist = Podcast25731_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = orderMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner hides even when the manager's slot held no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app667319.Podcast25731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * Aligns a new playlist with the service. If the service's playlist differs from the field but
     * is the same playlist, the new playlist's current index is moved to the track the service is
     * actually playing; then the service's state is copied and the new playlist is given to the
     * service. A different playlist in the service ends the method early with nothing changed.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.init();
                // Callers pass the field itself, so this compares the service's playlist with the
                // same object as the parameter.
                if (!currentPlaylist.isEqualTo((Object) Podcast25731.this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int i = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept if its item matches the service's current
                    // item; otherwise the track is searched for by item and then by URI. Example:
                    // the service is on index 3 but its current track now sits at index 5 of the
                    // new list, so index 5 is set.
                    if (i == -1 || !AudioItem.areSame(currentPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            i = playlist.indexOf(currentTrack);
                            if (i == -1) {
                                i = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }

                    // A failed search leaves -1, and isValidIndex then keeps the new playlist's
                    // own index.
                    if (playlist.isValidIndex(i)) {
                        playlist.setCurrentIndex(i);
                    }
                }

                // Copies the service state so the rows and the context menu, which read
                // playlist.state, match what is really playing.
                AudioService.PlaybackState state = audioService.getState();
                playlist.state = state;
            }

            // Also reached when the service had no playlist, so the new one is installed then too.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Updates the seek bar and time label from the service, then schedules itself again after 1000
     * ms while the service is playing; it stops when playback stops or seekBar is null. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * AudioServiceReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each broadcast is ignored unless the service plays this playlist. A state change redraws
         * the rows, a position change moves the seek bar, and an error message replaces the status
         * text.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.formatTime(seekPosition));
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
     * Toggles the time label between visible and invisible on each tick.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = timeBlinkState ? false : true;
            }
        }
    });

    /*
     * CacheStatusTask
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Reconciles cache entries with disk and playback in the background. For each track it
         * marks saved entries whose file is gone as unsaved, starts downloads for queued remote
         * non-live tracks, sets PLAYING or STREAMING entries that are not the current track to
         * STOPPED, and sets the current track to STREAMING, PLAYING or PAUSED from the service. It
         * returns whether anything changed, and onPostExecute redraws only then.
         */
        public CacheStatusTask() {
        }

        protected final Object doInBackground(Object params[]) {
            boolean updated = false;

            if (playlist != null && audioCacheService != null) {
                boolean sdCardAvailable = StorageUtils.isStorageAvailable();
                boolean sdCardStreaming = StorageUtils.isStorageAvailable();
                AudioItem track;

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist the current track is
                    // AudioItem.empty() and playingCurrentTrack is false, so no status is set from
                    // the service.
                    AudioItem currentTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    String address;
                    boolean isCurrentTrack;
                    boolean hasItem;
                    CacheItem.CacheStatus cacheStatus;
                    boolean playingCurrentTrack;

                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each track so onStop's cancel(true) ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        track = playlist.getItem(i);
                        if (track != null) {
                            address = track.uri;

                            isCurrentTrack = track.isSameItem(currentTrack);
                            hasItem = audioCacheService.hasItem(address);
                            playingCurrentTrack = playingThisPlaylist && isCurrentTrack;

                            if (hasItem) {
                                CacheItem item = audioCacheService.getItem(address);
                                if (item.saved) {
                                    boolean storageFound = sdCardAvailable && isCachedFile(address);
                                    if (!storageFound) {
                                        // no longer on sd card, but was never deleted in
                                        // cache service
                                        audioCacheService.setSaved(address, false);
                                        updated = true;
                                    }
                                }

                                cacheStatus = item.status;
                                // Queued remote non-live tracks start downloading only when
                                // StorageUtils.isStorageAvailable allows it. Live streams are never
                                // queued for download.
                                if (sdCardStreaming && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.downloadFile(track.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // A playing or streaming mark on a track that is not current
                                    // is reset to STOPPED.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(address, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            if (playingCurrentTrack) {
                                // A stopped current track keeps its status.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(address, CacheItem.CacheStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(address, CacheItem.CacheStatus.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(address, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk check runs.
                    int trackCount = playlist.size();
                    String address;

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        track = playlist.getItem(i);

                        if (track != null) {
                            address = track.uri;
                            boolean hasItem = audioCacheService.hasItem(address);

                            if (hasItem && audioCacheService.getItem(address).saved) {
                                boolean storageFound = sdCardAvailable && isCachedFile(address);
                                if (!storageFound) {
                                    // no longer on sd card, but was never deleted in
                                    // cache service
                                    audioCacheService.setSaved(address, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag travels to onPostExecute as the task result.
            return new Boolean(updated);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled pass never redraws.
         */
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*
     * AudioCacheServiceReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache broadcasts; downloads, deletions and loads act only for URIs in this
         * playlist or for this activity's cache file.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String address = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if (address != null && address.length() > 0) {
                    int position = -1;
                    if (playlist != null) {
                        position = playlist.indexOfUri(address);
                    }
                    // A URI not in this playlist is ignored, so downloads for other screens do not
                    // start playback here.
                    if (position != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);

                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }
                            // Plays by index through a PLAY intent, then binds if needed so the
                            // screen gets the connection callback.
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null, Podcast25731.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String address = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");

                if (address != null && address.length() > 0) {
                    int position = -1;
                    if (playlist != null) {
                        position = playlist.indexOfUri(address);
                    }
                    if (position != -1) {
                        Toast.makeText(Podcast25731.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                // LOADED for another cache file is ignored.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25731.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
