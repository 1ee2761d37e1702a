/*
 * Shows a podcast's episode list in a RecyclerView and controls playback, download caching and
 * ringtone setting for it through bound and started services. onCreate either asks
 * Podcast25728_PlaylistManager to load or expand the playlist, with the result arriving later as a
 * broadcast to PlaylistManagerReceiver, or builds the playlist at once from resource arrays.
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop
 * unregisters and unbinds them again. The playlist field is shared by every handler and is handed
 * to the service, the adapter and the manager's static holder at different points. CacheSyncTask
 * runs after each service connection or cache load to bring cache statuses into line with the
 * playlist and with playback, and the context-menu group ids added in onCreateItemMenu select the
 * action taken in onContextItemSelected.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * item-menu listener for the list; refreshAdapter passes this as all three when it creates the
 * PlaylistAdapter, so row taps arrive in onItemClick and row menus in onCreateItemMenu.
 */
public class Podcast25728 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    /**
     * Gates the "download" and "download and play" entries in onCreateItemMenu. It is static, so
     * every instance of this activity reads the same value.
     */
    private static boolean downloadEnabled = false;

    /**
     * Shared by all instances; isParentReachable delegates to it with the "material" key.
     */
    private static final MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray () {
        // Parent class names come from a string-array resource, so navigation targets are
        // configured in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 marks "not yet known"; onCreate fills it once from AnalyticsHelper, and it is then passed
     * to AnalyticsHelper.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means no colour was extracted, so the previous toolbarSwatch is kept
        // rather than being overwritten with -1.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    private int toolbarSwatch;
    /**
     * Last text shown in the title view; it is saved in onSaveInstanceState and pushed back into
     * the view by onCreate after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;

    /**
     * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * while a permission flow runs through the settings screen or a runtime request. -1 in either
     * field means nothing is pending; onActivityResult and onRequestPermissionsResult read them
     * and reset both to -1 when the flow ends.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Filled by audioConnection when the bind completes and cleared only in onDestroy, so it can
     * still refer to the service after onStop has unbound; most uses check it for null first.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent cache sync; it is cancelled and dropped in onStop, and each service
     * connection or cache LOADED broadcast replaces it with a new task.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set by cacheConnection; most context-menu actions call it directly when it is set and fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The playlist this screen shows; it is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and on audio connection it may be swapped for the service's own
     * instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Re-read from PodcastPreferences on every onStart, so changes made on the preferences screen
     * apply after returning.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One toast is reused by setRepeatMode, so repeated taps on the repeat indicator replace its
     * text instead of queuing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * startProgress records that the refresh spinner was requested before the menu existed;
     * onCreateOptionsMenu then shows it. needRefreshAction decides whether the refresh item is
     * kept in the menu at all. Both survive recreation through the saved state.
     */
    private boolean startProgress;
    private boolean needRefreshAction;
    /**
     * Kept only while needRefreshAction is true; showRefreshProgress and hideRefreshProgress put
     * the spinner on this item.
     */
    private MenuItem refreshMenuItem;

    /**
     * playlistExpandable says whether the playlist comes from the manager (load or expand) rather
     * than being built directly from resources. refreshPending asks for track 0 to start
     * automatically; it is consumed by refreshAdapter or by the audio connection, whichever runs
     * with a playlist and a service first.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;


    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
     */
    private boolean retainingConfig;

    private int pendingMenuFlags = -536870913;
    private int pendingMenuMask = -536870913;

    /**
     * Switch individual menu entries: the first three gate context-menu groups 1 to 3,
     * shareMenuEnabled gates group 4, and shareAvailable decides whether the options-menu share
     * item is shown as an action or removed. All start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareAvailable = false;

    /**
     * Display rotation captured once in onCreate; -1 means the default display was unavailable.
     */
    private int displayRotation = -1;


    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * audioBindRequested is set as soon as bindService is called and audioConnected when the
     * callback arrives; together they stop startAudioService from binding twice while a bind is in
     * flight. onStop clears both after unbinding.
     */
    private boolean audioConnected = false;
    private boolean audioBindRequested = false;

    /**
     * Same pairing as the audio flags, for AudioCacheService; onStart checks both before binding.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    /**
     * Runs when AudioService finishes binding. It decides whether the service adopts this screen's
     * playlist, keeps playing its own, or is already playing the same one, and then starts a cache
     * sync and any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // serviceReference is dereferenced with get(), and audioService is then checked for
            // null before any use below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioConnected = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: a service with no playlist, or an empty one, adopts ours; a
                // service already playing the same playlist keeps its own instance, which this
                // screen adopts so the current index and state match what is playing; a service on
                // a different playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Every play request in this class sets player type 2 and enables the cache,
                    // so the service is configured the same way whichever path reaches it.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    // The adapter is pointed at the service's instance so rows reflect the current
                    // index the service is advancing.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The sync reads audioService to mark the current item as playing, streaming or
                // paused, so it is rerun now that the service is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }


                // An autoplay request made before the service was bound is honoured here and then
                // cleared so it runs only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the menu so goto_current_track's visibility reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy nulls it.
            audioConnected = false;
        }

    };

    /**
     * Runs when AudioCacheService finishes binding: it selects this screen's cache file, hands the
     * service to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;

            // Points the cache service at this activity's own cache file; when that file finishes
            // loading, the LOADED broadcast for the same filename triggers another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.switchCacheFile("Podcast25728_cache.dat");

            // make sure playback settings match
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setCacheEnabled(true);
            }

            // The adapter may not exist yet if no playlist was built; refreshAdapter passes
            // audioCacheService itself when it creates the adapter later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Statuses from the cache now need checking against the playlist and against files on
            // disk.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheConnected = false;
            // The snapshot and the adapter's cache are cleared together so rows stop reading
            // download status from a disconnected service.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time view between visible and invisible; blinkVisible holds the
     * state the next run will apply, so two runs restore the original visibility. Nothing happens
     * while the view has not been looked up.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    // updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run () {
            // A position of -1 means the service has no position; the bar is still set to -1 and
            // the label reads "0:00". The runnable reposts itself every 1000 ms only while the
            // service reports playing, so it stops once playback stops and has to be posted again
            // to resume.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Called when the activity is first created. This is where you should do all of your normal static set up to create
     * views, bind data to lists, and so on. This method is passed a Bundle object containing the activity's previous
     * state, if that state was captured.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     *            Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it
     *            is null.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25728_activity_title);

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // notifyDataSetChanged calls elsewhere do not resize the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Computed only on the first onCreate of this instance, while the field is still -1.
        if (themeColor == -1) {
            themeColor = AnalyticsHelper.getThemeColor(this);
        }

        // startGetInfo records that a track-info lookup was in progress when the state was saved;
        // together with showingTrackInfo it changes the playlist load's maximum age below.
        boolean startGetInfo = false;
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState; a missing boolean reads
            // as false and a missing string as null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means the info lookup dialog was open; its presence alone sets
            // startGetInfo.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if we first need to load and expand the playlist
        refreshPending = false;
        // When the manager is already loading or expanding, its result will arrive as a broadcast,
        // so no new work is started and only the flags and spinner are set up in the else branch.
        if (Podcast25728_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25728_track_types,
                    R.array.Podcast25728_track_files);
            // An expandable playlist is loaded from the manager's saved file; PLAYLIST_NOT_LOADED
            // later falls back to expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved playlist may be up to DAY_MILLIS old (86,400,000 ms); when
                // the info dialog is showing or about to be fetched, a maximum age of 0 is passed
                // instead.
                long maxAge = (showingTrackInfo || startGetInfo ? 0 : DAY_MILLIS); // 24 hours
                startPlaylistLoad(maxAge);
            }
            else {
                // path, source type, repeat mode and item class must match those set in
                // expandPlaylist, so both paths produce the same kind of playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path matches the one set in expandPlaylist, which the comment above
                // requires.
                expander.path = "Podcast25728/podcast_playlist_667319_245803_25728";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast25728_track_files,
                        R.array.Podcast25728_track_titles,
                        R.array.Podcast25728_track_descriptions,
                        R.array.Podcast25728_track_types);
                resourceExpander.sourceType = Playlist.SourceType.MANUAL;
                resourceExpander.playbackOrder = currentPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25728_Episode";

                // Built synchronously, so refreshAdapter can create the adapter right away without
                // waiting for any broadcast.
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25728_track_types,
                        R.array.Podcast25728_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu is not built yet, showRefreshProgress only sets startProgress and
            // onCreateOptionsMenu shows the spinner later.
            if (Podcast25728_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Only the rotation is read; a null display leaves displayRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item: the title, then artist, album and formatted date in
     * parentheses, separated by commas, followed by the URI, all inserted into the listening_to
     * string. For title "Ep 1", artist "Ann", album "Talks", no date and URI "ep1.mp3" this gives
     * "Ep 1 (Ann, Talks) ep1.mp3" inside listening_to. With no title the URI alone is used, and
     * with neither, an empty label.
     */
    private String buildItemLabel (AudioItem audioItem) {

        String itemLabel = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.date;

                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

                // Parentheses are added only when at least one of artist, album or date is
                // present, so a bare title gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated-month date in the device's locale.
                            itemTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(),
                                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(),
                                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasYear) {
                        itemTitle += DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    itemTitle += ")";
                }

                // The title is non-empty in this branch, so a single space always separates the
                // label from the URI.
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += audioItem.uri;
                itemLabel = itemTitle;
            }
            else {
                // we have no title so let's just call it by its URI (current track may be a live stream)
                String itemUri = audioItem.uri;
                if ((itemUri != null) && (itemUri.length() > 0)) {
                    itemLabel = audioItem.uri;
                }
            }
        }
        // The label is wrapped even when empty, so callers receive the listening_to text rather
        // than an empty string.
        return getString(R.string.listening_to, itemLabel);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // goto_current_track is shown only when the bound service plays the same playlist and that
        // playlist has a current index; with no service or no playlist it is hidden.
        MenuItem showGotoCurrent = menu.findItem(R.id.goto_current_track);
        if (showGotoCurrent != null) {
            // enable only if we have a playlist going using the same files
            // & there is a current track
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                showGotoCurrent.setVisible(samePlaylist && (currentIndex != -1));
            }
            else {
                showGotoCurrent.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When share is kept it is forced onto the action bar with the share icon; otherwise it is
        // removed from the inflated menu.
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists. Storing it lets
        // showRefreshProgress attach the spinner, and a spinner requested before the menu existed
        // (startProgress) is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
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
     * Picks the order from the screen's playlist first, then from the bound service, and defaults
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder currentPlaybackOrder () {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                // default if there isn't one yet
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    @Override
    protected void onRestart () {
        super.onRestart();

        // On return from the background, a manager-backed playlist is brought up to date: an
        // EXPANDED status triggers a fresh expansion, SAVED reloads the saved file if it is at
        // most a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast25728_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onStart () {
        super.onStart();

        // Read on every start so preference changes apply on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // The flag pair prevents a second bind while one is pending or connected; onStop clears
        // both after unbinding.
        if (cacheConnected == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // register cache change broadcast receiver
        if (audioCacheReceiver == null) {
            // Download, status, cache hit, deletion, cache-file load, cancellation and error
            // broadcasts from AudioCacheService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED");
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

        // register playback change broadcast receiver
        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // AudioService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app667319.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // register ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register playlist change broadcast receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager for
            // this screen.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop () {
        super.onStop();

        // A manager-backed playlist is written out on stop unless the manager is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable) {
            if (Podcast25728_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // stop sync task
        if (cacheSyncTask != null) {
            // Cancelling with interruption lets the loops in doInBackground stop at their next
            // isCancelled check, and onPostExecute skips the refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service
        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
        }

        // unbind the audio caching service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
        }

        // unregister receivers
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // help clean up memory
        titleView = null;
        seekBar = null;

        // Also clears startProgress, so a spinner does not reappear when the menu is rebuilt after
        // restart.
        hideRefreshProgress();
    }

    @Override
    protected void onPause () {
        super.onPause();

        // Saving on every pause means refreshAdapter can restore the list position after the
        // activity returns or is recreated.
        savePosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // note: keep in sync with names used in onCreate
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view so the description reopens where
        // it was left.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

        // Cancels an info lookup still running so its callback does not post dialog updates to a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Released only here, not in onStop, so the reference outlives unbinding until
        // destruction.
        audioService = null;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. When the system settings
        // screen grants write access, the stored group and index continue into
        // setSoundWithPermission, which still has to check storage access; when access was refused
        // both are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingGroupId != -1) && (pendingItemId != -1)) {
                    setSoundWithPermission(pendingGroupId, pendingItemId);
                }
            }
            else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups passed to
        // ActivityCompat.requestPermissions, and they map to sound types 1, 2 and 4, the same
        // mapping setSoundWithPermission uses. A first result of 0 is
        // PackageManager.PERMISSION_GRANTED; an empty result array, which means the request was
        // interrupted, sets nothing.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setRingtone(pendingItemId, 1);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setRingtone(pendingItemId, 2);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                setRingtone(pendingItemId, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending selection is cleared on every result, granted or not, so a later grant
        // cannot act on an old choice.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * This hook is called whenever an item in your options menu is selected. The default implementation simply returns
     * false to have the normal processing happen (calling the item's Runnable or sending a message to its Handler as
     * appropriate). You can use this method for any items for which you would like to do processing without those other
     * facilities. Derived classes should call through to the base class for it to perform the default menu handling.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Each handled branch sets handled so the base class is consulted only for items not
        // recognised here.
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            // Saving the scroll position first lets the list return to the same place once the
            // re-expanded playlist is loaded into the adapter.
            savePosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                // The stop action is sent as a started-service command to the service's own class,
                // so it reaches the service whether or not this activity stays bound.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_on: {
            Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
            break;
        }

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

        // Opens the episode screen at the track the service is playing; the playlist is put into
        // the manager's static holder first, and CLEAR_TOP reuses an existing episode screen in
        // the task rather than stacking another.
        case R.id.goto_current_track:
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && (currentIndex != -1)) {
                    intent = new Intent(Podcast25728.this, Podcast25728_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast25728_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        // Share text comes from the service's now-playing text plus the current item's URI while
        // the service is active, ignoring the no_track placeholder; otherwise from the playlist's
        // current item via buildItemLabel; with neither, it names the app.
        case R.id.share:
            String itemLabel = "";
            if ((audioService != null) && audioService.isActive()) {
                String itemTitle = audioService.getNowPlayingText();
                if ((itemTitle != null) && (itemTitle.length() > 0) &&
                            (itemTitle.equals(getString(R.string.no_track)) == false)) {
                    itemLabel = getString(R.string.listening_to, itemTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    // The space is added only when a now-playing label already exists, so a URI
                    // alone has no leading space.
                    itemLabel += (itemLabel.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                itemLabel = buildItemLabel(playlist.getCurrentItem());
            }

            if (itemLabel.length() == 0) {
                itemLabel = getString(R.string.listening_to,
                        AnalyticsHelper.getAppName(this, themeColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, itemLabel);
            startActivity(intent);
            handled = true;
            break;
        }

        // Unhandled items go to the base class.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so it is passed straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateItemMenu, and the item id is the playlist
        // index. Groups 1 to 3 set a ringtone, notification or alarm sound. They need the
        // write-settings permission first, then the storage permission.
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                }
                else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                }
                else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                }
                else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        // Group 4 shares one row: the label is built from that item, falling back to the app name,
        // and a toast reports a missing playlist or item instead.
        case 4:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String itemLabel = buildItemLabel(audioItem);
                        if (itemLabel.length() == 0) {
                            itemLabel = getString(R.string.listening_to,
                                    AnalyticsHelper.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, itemLabel);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Group 6 stores the item and opens the progress dialog; onPrepareDialog then starts the
        // actual lookup for pendingItem.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(ID_DIALOG_GET_TRACK_INFO);
                }
            }
            break;

        // Groups 11 and 12 download a remote, non-live item, with and without autoplay. With the
        // cache service bound the call goes to it directly; otherwise a DOWNLOAD intent carrying
        // the URI and the autoplay flag starts the service.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false)) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false, true);
                        // This break leaves the switch, so the intent fallback below runs only
                        // when the cache service is not bound.
                        break;
                    }
                    Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false)) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false, false);
                        break;
                    }
                    Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
            }
            break;

        // Group 13 cancels a download only through a bound cache service; with none, nothing
        // happens.
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Groups 14 (stream) and 15 (play) both go through playTrack, which resumes from any
        // progress the cache has stored.
        case 14:
            playTrack(itemId);
            break;

        case 15:
            playTrack(itemId);
            break;

        // Groups 16 and 17 pause or stop, but only when the row is the current track of the
        // playlist the service is playing.
        case 16:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Group 18 rewinds: the current track of the playing playlist is sought to 0 and its
        // stored progress reset, while any other track only has its stored progress reset, which
        // needs the cache service. The list is redrawn only when something was rewound.
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean rewound;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    rewound = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    rewound = true;
                }
                else {
                    rewound = false;
                }
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Group 19 deletes the cached file, directly through the bound service or with a DELETE
        // intent otherwise.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                        break;
                    }
                    Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.FROM_URI", audioItem.uri);
                    startService(serviceIntent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its conditions left
        // nothing to do.
        return true;
    }

    // requestCode 1, 2 and 3 stand for ringtone, notification and alarm sounds
    private void setSoundWithPermission (int requestCode, int index) {
        pendingGroupId = requestCode;
        pendingItemId = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingGroupId is read when the button is pressed, so it
                                    // must still hold the group stored above.
                                    ActivityCompat.requestPermissions(Podcast25728.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingGroupId);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            // Group 3 maps to sound type 4, the value soundTypeName accepts for alarms; passing 3
            // there would throw.
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Stores the pending selection and, on OK, opens the system write-settings screen for this
     * package; the result comes back to onActivityResult with request code 50. Cancel and
     * dismissing the dialog both clear the pending pair.
     */
    private void requestWriteSettingsPermission (int requestCode, int index) {
        pendingGroupId = requestCode;
        pendingItemId = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app667319"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingGroupId = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showPermissionDialog (String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, and it tells them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings () {
        // Before API 23 write-settings access is granted at install time, so only newer versions
        // ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for a ringtone (type 1), a device with telephony. Each failure shows its own toast.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the type, and
     * its outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setRingtone (int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a device with a phone, so only a
                        // reported PHONE_TYPE_NONE blocks ringtones.
                        boolean noPhone = (telephony != null)
                                && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (noPhone && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for any other
     * value, so callers must pass the mapped type rather than the menu group.
     */
    private String soundTypeName (int type) {
        String name;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the path, source type, order, repeat mode and detail class is put into the
     * manager's static holder first; the intent then names the four arrays and the save file, and
     * asks for a save after expanding. The finished playlist arrives as PLAYLIST_EXPANDED, handled
     * by PlaylistManagerReceiver.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25728_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast25728/podcast_playlist_667319_245803_25728";
        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.playbackOrder = currentPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev245803.app667319.Podcast25728_Episode";

        Podcast25728_PlaylistManager.setCurrentPlaylist(expander.build());

        // just enumerate the needed resource arrays
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25728_track_files);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25728_track_titles);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25728_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25728_track_types);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25728_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * With the menu built, the spinner is attached now; before that only startProgress is set, and
     * onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshProgress () {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    private void hideRefreshProgress () {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved playlist
     * younger than maxAgeMillis exists, which makes the receiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad (long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.LOAD", null, this,
                Podcast25728_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25728_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist () {
        // NOTE: assumes that the Playlist object has been initialized before this & is up-to-date
        Intent intent = new Intent("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.action.SAVE", null, this,
                Podcast25728_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app667319.PlaylistManager.extra.FILENAME", "Podcast25728_playlist.json");
        // The playlist is passed through the manager's static holder rather than in the intent;
        // only the filename travels in the intent.
        Podcast25728_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int, so computing it in int arithmetic
     * before widening to long does not overflow.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Stores the first fully visible row (-1 from RecyclerView.NO_POSITION becomes 0), the
     * playlist's state name and its current index in this activity's private preferences.
     * refreshAdapter reads listIndex back to restore scrolling; commit writes synchronously before
     * returning.
     */
    private void savePosition () {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", position);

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
     * The first call creates the adapter with this activity as its three listeners; later calls
     * swap in the current playlist and, when bound, the cache service. It then restores the saved
     * scroll position and may start autoplay.
     */
    private void refreshAdapter () {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast25728);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCache(audioCacheService);
                }
            }

            // Scrolls to the row saved by savePosition, or to row 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // auto-play when starting up
            if ((refreshPending) && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts the first track only when the service is stopped, or is paused on
                // another playlist. refreshPending is cleared either way, so this happens at most
                // once per request.
                if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false))) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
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
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn so the
                // highlighted row follows.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                Playlist.PlaybackOrder order = currentPlaybackOrder();
                String toastText = null;
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap then switches
                // to ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // cycle modes in round robin manner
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
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named shared-preferences file, and shows the message through the reused toast when one is
     * given; menu calls pass null, so they show nothing.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app667319.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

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

    /**
     * True when the bound service's playlist is the same playlist as this screen's, whatever the
     * playback state; false with no service or no playlist.
     */
    private boolean isPlayingThisPlaylist () {
        boolean samePlaylist = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = ((playlist != null) && playlist.isSamePlaylist(servicePlaylist));
        }
        return samePlaylist;
    }

    /**
     * Binds only, with BIND_AUTO_CREATE creating the service if needed; the flags keep repeated
     * calls from stacking binds while one is pending.
     */
    private void startAudioService () {
        if ((audioConnected == false) && (audioBindRequested == false)) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the current index, reads the item through the adapter, so the adapter must already
     * exist, and asks the service to play that index. A stored cache progress of 0 or more is sent
     * as SEEK_TO so playback resumes where it stopped. With no adapter, item or service, only the
     * index changes.
     */
    private void playTrack (int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app667319.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Dropping the title view reference makes setStatusText look it up again.
            titleView = null;

            // If the service is not yet connected, binding with the play intent lets
            // audioConnection set the playlist once the bind completes.
            if (audioConnected == false) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Group ids added here are the ones onContextItemSelected dispatches on, and the item id is
     * the row's playlist index. Playback and cache entries appear only with the cache service
     * bound: a remote, non-local, not yet downloaded item gets download, cancel, stream and
     * control entries, and any other item gets play, control and delete entries. Share is added
     * independently of the cache.
     */
    @Override
    public void onCreateItemMenu (ContextMenu menu, int itemId) {
        if ((playlist != null) && (playlist.isValidIndex(itemId))) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if ((audioItem != null) && (audioItem.isRemote())
                            && (audioItem.isLocalFile() == false) && (audioCacheService.isDownloaded(audioItem.uri)
                            == false)) {
                    if (downloadEnabled) {
                        boolean downloadable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                            // An item that is already queued, downloading, downloaded or playing
                            // cannot be downloaded again, and "download and play" is also withheld
                            // while it is streaming.
                            downloadable = (status != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (downloadable) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = ((audioCacheService != null) && (audioCacheService.getStatus(audioItem.uri)
                                == CacheItem.CacheStatus.DOWNLOADING));
                    if (downloading) {
                        menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        streamable = (status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (streamable) {
                        menu.add(14, itemId, 0, R.string.audio_context_menu_stream);
                    }

                    boolean samePlaylist = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                    boolean isCurrent = (samePlaylist  && playlist.isCurrentIndex(itemId));
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need the track to be the current one and playing or paused,
                    // and rewind also needs a position above 0; a track that is not current can
                    // still be rewound when the cache holds progress for it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemId, 0,R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean samePlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrent = (samePlaylist && playlist.isCurrentIndex(itemId));
                    // The playlist's state is the one syncServicePlaylist copies from the service,
                    // so these entries follow the last synced playback state.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered for every row except the current track while it is playing.
                    if ((isCurrent == false) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, itemId, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache reports as downloaded.
                    if ((audioItem != null) && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The item whose info is being fetched; it survives recreation through the saved state and is
     * cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Values shown by the track-info dialog; onPrepareDialog reads them, and they are saved and
     * restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * showingTrackInfo is set when the info dialog opens and cleared by its OK button or cancel;
     * trackInfoScrollY is the description's scroll position to restore.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    Cancelable pendingTask;

    /**
     * URL of the last live stream whose status page gave no usable data; volatile so a write made
     * on one thread is seen by readers on another.
     */
    volatile String lastBadHtml;

    /**
     * Runs every time one of the two dialogs is shown. For the info dialog it fills each section
     * and hides a section's heading, divider and text when its value is empty. For the progress
     * dialog it starts the lookup for pendingItem, so each showDialog call starts a fresh one.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ID_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        label.setText(trackInfoTitle);
                    }
                    else {
                        label.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // album
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                label = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // year
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                label = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // description
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                label = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the view has been laid out with the
                        // new text; called directly it would be applied before the content has a
                        // height.
                        final ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (view != null) {
                            view.post(new Runnable() {

                                @Override
                                public void run () {
                                    // restore the saved scroll position once the view is laid out
                                    view.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ID_DIALOG_GET_TRACK_INFO) {
            // Live streams go through StreamInfoTask, except a URL recorded in lastBadHtml, which
            // skips straight to empty info; files and assets go through RemoteInfoTask. With no
            // pendingItem the progress dialog is removed on the next main-thread turn.
            if (pendingItem != null) {
                boolean isLive = pendingItem.type.isLiveStream();
                if (isLive) {
                    if (hasNewBadHtml(pendingItem.uri)) {
                        final AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;
                        StreamInfoTask.ResultListener receiver = new StreamInfoTask.ResultListener() {

                            @Override
                            public void onStreamInfo (StreamInfo result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError (String url, int code) {
                                // -1 and -3 mean the stream has no usable status page.
                                if ((code == -1) || (code == -3)) {
                                    // remember the stream that sent no usable html
                                    lastBadHtml = url;
                                }
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }

                        };

                        StreamInfoTask task = new StreamInfoTask(receiver);
                        pendingTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        // we already know the stream has no html being sent for the current info field
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                }
                else {
                    final AudioItem audioItem = pendingItem;
                    pendingItem = audioItem;
                    InfoCallback receiver = new InfoCallback() {

                        @Override
                        public void onTrackInfo (final TrackInfo result) {
                            // The tags read from the file fill artist, album and year; with none
                            // read, they stay empty.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        removeDialog(ID_DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = (result != null ? result.artist : "");
                                        trackInfoAlbum = (result != null ? result.album : "");
                                        trackInfoYear = (result != null ? result.year : "");
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(ID_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                    };

                    // Asset paths join the playlist folder and the URI, so folder "audio" with URI
                    // "ep1.mp3" opens "audio/ep1.mp3"; a null or empty folder uses the URI alone.
                    // If the asset cannot be opened, the pending state is cleared and the progress
                    // dialog removed.
                    if (pendingItem.isAsset()) {
                        RemoteInfoTask task = new RemoteInfoTask(receiver);
                        pendingTask = task;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        removeDialog(ID_DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(receiver);
                        pendingTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run () {
                        removeDialog(ID_DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }

        // else other dialog not being updated
    }

    /**
     * True when the URI is not the last one that failed; a null URI returns false, so a stream
     * without a URI is shown with empty info and no lookup.
     */
    private boolean hasNewBadHtml (String uri) {
        return ((uri != null) && (uri.equals(lastBadHtml) == false));
    }

    /**
     * Clears the pending lookup at once, then on the main thread replaces the progress dialog with
     * the info dialog filled from the item and the stream result.
     */
    void showTrackInfo (final AudioItem audioItem, final StreamInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(ID_DIALOG_GET_TRACK_INFO);

                    String endl = System.getProperty("line.separator");
                    // With a result, the title gets the fetched song title after a blank line,
                    // for example "Ep 1", a blank line, then "Live show". The status block lists
                    // online state, current and unique listeners, peak, maximum and bitrate, one
                    // per line. Artist, album and year are always cleared, and the scroll resets
                    // to the top.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + endl + endl + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A serverStatus of 0 shows as offline and any other value as online.
                        String statusText = (result.serverStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        statusText += endl +
                                getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        statusText += endl + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        statusText += endl + getString(R.string.metadata_max_listeners, result.maxListeners);
                        statusText += endl + getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = statusText;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(ID_DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it, looking the title view up again if
     * onStop or playTrack dropped it.
     */
    private void setStatusText (String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up once and reuses it; nothing is shown if the layout has no elapsed-time
     * view.
     */
    private void setTimeText (String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // keeps the service's playlist and current track in step with a newly loaded playlist
    private void syncServicePlaylist (Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // Called after the field has been replaced, so this compares the service's
                // playlist with the new one; if they are equal, no index needs moving and only the
                // state is copied.
                if (oldPlaylist.isEqualTo(playlist) == false) {
                    if (oldPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // Example: the old playlist says index 3 but the service is playing a
                    // different item; that item is looked up in the new playlist, found at 5, and
                    // 5 becomes the current index. Not found by item or URI gives -1, which
                    // isValidIndex rejects, so the index is left unchanged.
                    if ((index == -1) || (AudioItem.areSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem()) == false)) {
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
                // The state is copied from the service so onCreateItemMenu's play, pause and stop
                // entries match actual playback.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each dialog is built once and reused until removeDialog discards it; onPrepareDialog fills
     * it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
        case ID_DIALOG_GET_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            // Cancelling the progress dialog stops the running lookup and discards the dialog;
            // with no task running, nothing here changes.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(ID_DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;

        case ID_DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(Podcast25728.this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(Podcast25728.this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                    // OK and back both clear showingTrackInfo, so saved state no
                                    // longer reports the dialog as open.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel (DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public void onItemClick (int itemId) {
        // Negative ids carry no row and are ignored. The playlist goes into the manager's static
        // holder, and the episode intent is passed to AdManager.showInterstitial wrapped in an
        // AdLaunchCallback.
        if (itemId >= 0) {
            Intent intent = new Intent(this, Podcast25728_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemId);
            Podcast25728_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.showInterstitial(this, new AdLaunchCallback(this, intent));
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the info dialog and 3
     * the progress dialog shown while info is fetched.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;

    private static final int ID_DIALOG_GET_TRACK_INFO = 3;

    // keeps the cache's saved and playback status in step with the playlist
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        public CacheSyncTask () {
        }

        @Override
        protected Object doInBackground (Object ... things) {
            boolean updated = false;

            if (playlist != null && audioCacheService != null) {
                boolean savedAvailable = StorageUtils.isStorageAvailable();
                boolean networkAllowed = StorageUtils.isStorageAvailable();

                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so isSameItem compares against that placeholder instead of the
                    // service's item.
                    AudioItem currentItem = (currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    // isCancelled is checked on every iteration so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; (i < count) && (isCancelled() == false); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            // if in the cache, keep saved status in sync with physical presence on device
                            boolean hasItem = audioCacheService.hasItem(uri);
                            if (hasItem) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A saved item whose file is missing, or whose storage is
                                // unavailable, is marked unsaved so rows stop offering it as
                                // downloaded.
                                if (cacheItem.saved) {
                                    boolean fileExists = (savedAvailable
                                            && audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(audioCacheService.getPath(uri)).exists());
                                    if (fileExists == false) {
                                        audioCacheService.setSaved(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are requested again only when storage is writable,
                                // and never for live streams.
                                if (networkAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    // see if downloads aren't started yet, and try em again
                                    if (item.isRemote() && (item.type.isLiveStream() == false)) {
                                        audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (currentPlaylist == false || isCurrentItem == false)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's status follows the service: streaming while
                            // playing a stream, playing while playing otherwise, paused while
                            // paused; a stopped service leaves the status as it is.
                            if (currentPlaylist && isCurrentItem) {
                                // this is the current item, and the service is setup to play the same playlist
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved-versus-present check can be made.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (isCancelled() == false); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // if in the cache, keep saved status in sync with physical presence on device
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).saved) {
                                boolean fileExists = (savedAvailable
                                        && audioCacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && new File(audioCacheService.getPath(uri)).exists());
                                if (fileExists == false) {
                                    audioCacheService.setSaved(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute (Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task skips the redraw even if it changed statuses before stopping.
            if ((isCancelled() == false) && updated.booleanValue() == true) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled () {
        }

    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the screen's, keeps
     * the current playback order, resets repeat to OFF, is synced into the service and shown in
     * the adapter; loaded playlists are also saved, and an expansion hides the spinner. A
     * not-loaded result starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one this screen showed before the update.
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // grab changes like repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = currentPlaybackOrder();
                // The manager passes the new playlist through its static holder, not through the
                // broadcast.
                final Playlist newPlaylist = Podcast25728_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // grab changes like repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = currentPlaybackOrder();
                final Playlist newPlaylist = Podcast25728_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev245803.app667319.Podcast25728.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev245803.app667319.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Registered in onStart for the ringtone service's success and error broadcasts; both are
     * matched and take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app667319.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives playback broadcasts but acts only while the service plays this screen's playlist. A
     * state change redraws the list, a position change moves the seek bar and elapsed time, and an
     * error message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is null after onStop and until it is looked up again, in which
                    // case position updates are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app667319.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev245803.app667319.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app667319.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Receives cache broadcasts: status changes redraw the list; a finished or already cached
     * download starts playback when autoplay was requested; a deleted file in this playlist shows
     * a toast; loading this screen's cache file resyncs and redraws; error messages are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app667319.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The URI is matched against this screen's playlist, so downloads belonging to
                    // other playlists are ignored.
                    int index = (playlist != null ? playlist.indexOfUri(fromUri) : -1);
                    if (index != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app667319.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }

                            // let streaming audio service know that it needs to start up & let it know what to play
                            Intent serviceIntent = new Intent("com.mivorio.dev245803.app667319.audio.action.PLAY", null,
                                    Podcast25728.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev245803.app667319.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast25728.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app667319.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
                // Only this activity's cache file triggers a sync; loads of other cache files are
                // ignored.
                if ((filename != null) && (filename.equals("Podcast25728_cache.dat"))) {
                    // sync to get things marked as saved as needed
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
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
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast25728.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

}
