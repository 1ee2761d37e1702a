package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * What a podcast screen needs around it in a test: an episode server on loopback, the asset's media
 * info, and the services it starts and binds, run on the test thread (AsyncTasks too).
 */
final class PodcastTestRig {
	static final String X = "com.mivorio.dev245803.app667319.";
	final Application app = RuntimeEnvironment.getApplication();
	final HttpServer server;
	final AudioCacheService cache;
	final AudioService audio;
	/** Hits on the live stream's status page, and the code it answers with. */
	final AtomicInteger statusHits = new AtomicInteger();
	volatile int statusCode = 200;
	private final Map<String, Service> services = new HashMap<>();

	PodcastTestRig(String folder) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 4000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[4000]);
			}
		});
		server.start();
		try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/silence.wav")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(1500, 0));
		}
		cache = service(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		audio = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Media info for a streamed url or a downloaded copy, both played from a path. */
	static void media(String source, int millis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** A saved list of the asset and the episode on loopback, as the PlaylistManager keeps it, ageMillis old. */
	void saveList(String podcast, long ageMillis) throws Exception {
		saveList(podcast, new String[] {"silence.wav", url("/episode1.mp3")}, new String[] {"Silence", "Episode 1"},
				new String[] {"A short silent track.", "The first episode."}, new String[] {"ASSET", "REMOTE"});
		new File(app.getFilesDir(), podcast + "_playlist.json").setLastModified(System.currentTimeMillis() - ageMillis);
	}

	/** A saved list of the live stream on loopback alone. */
	void saveLiveList(String podcast, String description) throws Exception {
		saveList(podcast, new String[] {url("/live")}, new String[] {"Live"}, new String[] {description}, new String[] {"LIVE_STREAM"});
	}

	/** A saved list of the asset and the live stream on loopback. */
	void saveAssetAndLiveList(String podcast, String assetDescription, String liveDescription) throws Exception {
		saveList(podcast, new String[] {"silence.wav", url("/live")}, new String[] {"Silence", "Live"},
				new String[] {assetDescription, liveDescription}, new String[] {"ASSET", "LIVE_STREAM"});
	}

	private void saveList(String podcast, String[] sources, String[] titles, String[] descriptions, String[] types) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(podcast + "/podcast_playlist_667319_245803_" + podcast.substring(7), null);
		expander.expand(sources, titles, descriptions, types);
		new Playlist.PlaylistFile(expander.build()).save(app, podcast + "_playlist.json");
	}

	/** Serves the live stream's Shoutcast status page (/7.html) with line as its body, answering statusCode. */
	void statusPage(String line) {
		server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(statusCode, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
	}

	void downloadMode() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
	}

	/** The error the audio service broadcasts when a track can't be played. */
	void broadcastError(String message) throws Exception {
		app.sendBroadcast(new Intent(X + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "extra.ERROR_MESSAGE", message));
		pump();
	}

	/**
	 * Runs every service intent started so far, and the main looper, until nothing is left. Robolectric
	 * lists bind intents among the started ones: those (bare, or with a START action) are skipped.
	 */
	@SuppressWarnings("unchecked")
	void pump() throws Exception {
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			if (intent.getAction() == null ? intent.getExtras() == null : intent.getAction().endsWith("action.START"))
				continue;
			Service s = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
			if (s instanceof IntentService) {
				Method handle = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(s, intent);
			} else {
				s.onStartCommand(intent, 0, n);
			}
		}
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		Service s = services.get(type.getName());
		if (s == null)
			services.put(type.getName(), s = Robolectric.buildService(type).create().get());
		return (S) s;
	}

	/** Starts a list screen as the launcher does, runs what it starts and lays its rows out. */
	<A extends Activity> A start(Class<A> screen) throws Exception {
		A list = Robolectric.buildActivity(screen).setup().get();
		pump();
		rows(list);
		return list;
	}

	/** The list's rows, laid out afresh. */
	static RecyclerView rows(Activity list) {
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return rows;
	}

	/** The uri of the list's item at position. */
	static String uri(Activity list, int position) {
		return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(position)).uri;
	}

	/** Opens a screen with the intent and runs what it starts. */
	<A extends Activity> A open(Class<A> screen, Intent intent) throws Exception {
		A opened = Robolectric.buildActivity(screen, intent).setup().get();
		pump();
		return opened;
	}

	/** Taps the list's row at position and opens the episode screen it starts. */
	<E extends Activity> E openEpisode(Activity list, int position, Class<E> episode) throws Exception {
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(position).performClick();
		return open(episode, shadowOf(list).getNextStartedActivity());
	}

	void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		pump();
	}

	/** The row menu the list makes for position, as its adapter asks for it. */
	static <L extends Activity & PlaylistAdapter.ItemMenuListener> RoboMenu menuOf(L list, int position) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateItemMenu(contextMenu(menu), position);
		return menu;
	}

	static <L extends Activity & PlaylistAdapter.ItemMenuListener> void choose(L list, int position, int titleRes) {
		list.onContextItemSelected(entry(menuOf(list, position), titleRes));
	}

	/** Long-presses a row through its view holder, picks the entry titled titleRes and runs what it starts. */
	void rowMenu(Activity list, int position, int titleRes) throws Exception {
		RoboMenu menu = new RoboMenu();
		((View.OnCreateContextMenuListener) rows(list).findViewHolderForAdapterPosition(position)).onCreateContextMenu(contextMenu(menu), null, null);
		list.onContextItemSelected(entry(menu, titleRes));
		pump();
	}

	/** Group 6 is each screen's track-info action, though most row menus never offer it. */
	void trackInfo(Activity list, int position) throws Exception {
		list.onContextItemSelected(new RoboMenu(list).add(6, position, 0, "Track info"));
		pump();
	}

	/** Plays the first row from its menu, pauses, skips forth and back and stops, as the list's buttons and menu do. */
	<L extends Activity & PlaylistAdapter.ItemMenuListener> void playPauseSkipAndStop(L list) throws Exception {
		choose(list, 0, R.string.audio_context_menu_play);
		pump();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		click(list, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		click(list, R.id.next);
		assertEquals(1, audio.currentTrackIndex);
		assertTrue(audio.isStreaming());
		click(list, R.id.prev);
		assertEquals(0, audio.currentTrackIndex);
		shadowOf(list).clickMenuItem(R.id.stop);
		pump();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
	}

	// Scenarios that two screens of the same make run alike, each through its own code: the tests pass
	// their screen and what the screen names differently.

	/** The list's jobs through its row menu, buttons and options menu, up to opening an episode and the preferences. */
	<L extends Activity & PlaylistAdapter.ItemMenuListener> void listScreenRunsItsJobsFromRowMenus(Class<L> screen,
			Class<? extends Activity> episodeScreen) throws Exception {
		String podcast = screen.getSimpleName();
		saveList(podcast, 0);
		media(url("/episode1.mp3"), 60000);
		L list = start(screen);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());
		assertEquals("Episode 1", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

		playPauseSkipAndStop(list);

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", list.getSharedPreferences(X + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));

		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), current.getComponent().getClassName());
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		rows.getChildAt(1).performClick();
		assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** Track info of a live stream shows its status page; once the page fails, the stream's page is not asked for again. */
	<L extends Activity & PlaylistAdapter.ItemMenuListener> void liveStreamInfoShowsTheStatusPageAndSkipsAStreamWithoutOne(Class<L> screen,
			Function<L, String> title, Function<L, String> shoutcast, Function<L, String> lastBadHtml) throws Exception {
		String podcast = screen.getSimpleName();
		statusPage("12,1,40,100,9,128,Song A");
		saveAssetAndLiveList(podcast, "", "");
		L list = start(screen);

		trackInfo(list, 1);
		assertEquals("Live\n\nSong A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString()
				.contains(list.getString(R.string.metadata_current_listeners, 12, 9)));

		// Robolectric prepares a managed dialog only when it creates it, so the next results are read
		// from the fields the dialog is filled from.
		statusCode = 404;
		trackInfo(list, 1);
		assertEquals("Live", title.apply(list));
		assertEquals("", shoutcast.apply(list));
		assertEquals(url("/live"), lastBadHtml.apply(list));
		int hits = statusHits.get();
		trackInfo(list, 1);
		assertEquals("Live", title.apply(list));
		assertEquals(hits, statusHits.get());
	}

	<L extends Activity & PlaylistAdapter.ItemMenuListener> void refreshKeepsTheTrackTheServiceIsPlaying(Class<L> screen) throws Exception {
		saveList(screen.getSimpleName(), 0);
		L list = start(screen);
		choose(list, 0, R.string.audio_context_menu_play);
		pump();
		Playlist before = audio.getPlaylist();

		shadowOf(list).clickMenuItem(R.id.refresh);
		pump();
		Playlist after = audio.getPlaylist();
		assertFalse(before == after);
		assertEquals(0, after.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, after.state);
	}

	/** The episode screen downloads, plays and deletes the copy through its own options menu. */
	<L extends Activity & PlaylistAdapter.ItemMenuListener> void episodeDownloadsInDownloadModeThenPlaysAndDeletesTheCopy(Class<L> screen,
			Class<? extends Activity> episodeScreen) throws Exception {
		String podcast = screen.getSimpleName();
		downloadMode();
		saveList(podcast, 0);
		String uri = url("/episode1.mp3");
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		media(copy, 60000);
		L list = start(screen);
		Activity episode = openEpisode(list, 1, episodeScreen);
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

		click(episode, R.id.play);
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertFalse(audio.isStreaming());
		click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());

		shadowOf(episode).clickMenuItem(R.id.delete);
		pump();
		assertFalse(new File(copy).exists());
		assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	/** The list's jobs through a row's long press, its buttons and options menu, from a stale list and then a fresh one. */
	<L extends Activity & PlaylistAdapter.ItemMenuListener> void listScreenRunsItsJobsFromLongPresses(Class<L> screen,
			Class<? extends Activity> episodeScreen, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
		String podcast = screen.getSimpleName();
		// A list older than a day is stale: the manager expands the arrays and saves them.
		saveList(podcast, 2 * 86400000L);
		ActivityController<L> controller = Robolectric.buildActivity(screen).setup();
		L list = controller.get();
		pump();
		assertEquals("https://podcasts.example.org/" + podcast.toLowerCase() + "/episode1.mp3", uri(list, 1));
		assertEquals(PlaylistStatus.SAVED, status.apply(list));

		// Back on screen after a save, a fresh saved list is loaded.
		controller.pause().stop();
		pump();
		saveList(podcast, 0);
		controller.restart().start().resume();
		pump();
		String episode = url("/episode1.mp3");
		assertEquals(episode, uri(list, 1));
		assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

		rowMenu(list, 0, R.string.audio_context_menu_play);
		assertTrue(audio.isPlaying());
		assertEquals("Silence", audio.getCurrentItem().title);
		click(list, R.id.pause);
		assertTrue(audio.isPaused());
		click(list, R.id.play);
		assertTrue(audio.isPlaying());
		media(episode, 3000);
		click(list, R.id.next);
		assertEquals(1, audio.currentTrackIndex);
		assertTrue(audio.isStreaming());
		click(list, R.id.prev);
		assertEquals(0, audio.currentTrackIndex);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent current = shadowOf(list).getNextStartedActivity();
		assertEquals(episodeScreen.getName(), current.getComponent().getClassName());
		assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		pump();
		assertTrue(audio.isStopped());

		// A row opens its episode through the interstitial stand-in, which runs at once.
		rows(list).getChildAt(1).performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
		Activity details = open(episodeScreen, opened);
		assertEquals("Episode 1", ((TextView) details.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The first episode.", ((TextView) details.findViewById(R.id.description_text)).getText().toString());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		pump();
		assertEquals("https://podcasts.example.org/" + podcast.toLowerCase() + "/episode1.mp3", uri(list, 1));
	}

	<L extends Activity & PlaylistAdapter.ItemMenuListener> void episodeDownloadsThenPlaysAndTheListDeletesTheCopy(Class<L> screen,
			Class<? extends Activity> episodeScreen) throws Exception {
		String podcast = screen.getSimpleName();
		saveList(podcast, 0);
		downloadMode();
		L list = start(screen);
		String episode = url("/episode1.mp3");
		File copy = new File(AudioCacheMap.EMPTY.createFilePath(episode));
		media(copy.getPath(), 3000);

		Activity details = openEpisode(list, 1, episodeScreen);
		click(details, R.id.play);
		assertTrue(copy.exists());
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		pump();
		rowMenu(list, 1, R.string.audio_context_menu_delete);
		// The file is deleted on a background thread.
		for (int i = 0; i < 200 && copy.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(copy.exists());
	}

	<L extends Activity & PlaylistAdapter.ItemMenuListener> void listAndEpisodeRunPlaybackMenusDownloadAndDelete(Class<L> screen,
			Class<? extends Activity> episodeScreen) throws Exception {
		String podcast = screen.getSimpleName();
		downloadMode();
		saveList(podcast, 0);
		String uri = url("/episode1.mp3");
		String copy = AudioCacheMap.EMPTY.createFilePath(uri);
		media(uri, 60000);
		media(copy, 60000);
		L list = start(screen);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals("Episode 1", text(rows.getChildAt(1), R.id.title_text));
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		choose(list, 0, R.string.audio_context_menu_play);
		pump();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		click(list, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		click(list, R.id.next);
		assertEquals(1, audio.currentTrackIndex);
		click(list, R.id.prev);
		assertEquals(0, audio.currentTrackIndex);
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		shadowOf(list).clickMenuItem(R.id.stop);
		pump();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		broadcastError("Unable to play");
		assertEquals("Unable to play", text(shown(list), R.id.track_title));
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The episode opens through the interstitial stand-in, downloads in DOWNLOAD mode, then plays the copy.
		Activity episode = openEpisode(list, 1, episodeScreen);
		assertEquals("Episode 1", text(shown(episode), R.id.title_text));
		click(episode, R.id.play);
		assertTrue(new File(copy).exists());
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertFalse(audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		pump();
		assertEquals(30000, audio.getPosition());
		click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());

		choose(list, 1, R.string.audio_context_menu_delete);
		pump();
		assertFalse(new File(copy).exists());
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	<L extends Activity & PlaylistAdapter.ItemMenuListener> void freshListIsLoadedAndStaleListExpandedThroughThePlaylistManager(Class<L> screen,
			Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current) throws Exception {
		String podcast = screen.getSimpleName();
		saveList(podcast, 0);
		start(screen);
		assertEquals(url("/episode1.mp3"), current.get().getUri(1));

		saveList(podcast, 2 * 86400000L);
		L list = start(screen);
		assertEquals(PlaylistStatus.SAVED, status.apply(list));
		assertEquals("https://podcasts.example.org/" + podcast.toLowerCase() + "/episode1.mp3", current.get().getUri(1));
		assertTrue(System.currentTimeMillis() - new File(list.getFilesDir(), podcast + "_playlist.json").lastModified() < 60000);
	}

	<L extends Activity & PlaylistAdapter.ItemMenuListener> void listDrivesItsJobs(Class<L> screen,
			Class<? extends Activity> episodeScreen, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
		String podcast = screen.getSimpleName();
		saveList(podcast, 0);
		media(url("/episode1.mp3"), 60000);
		L list = start(screen);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		assertEquals("Episode 1", text(rows.getChildAt(1), R.id.title_text));

		choose(list, 0, R.string.audio_context_menu_play);
		pump();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		choose(list, 0, R.string.audio_context_menu_pause);
		pump();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		click(list, R.id.next);
		assertEquals(1, audio.currentTrackIndex);
		assertTrue(audio.isStreaming());
		click(list, R.id.prev);
		assertEquals(0, audio.currentTrackIndex);
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		shadowOf(list).clickMenuItem(R.id.stop);
		pump();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The asset's tags are read, but this screen shows the title alone.
		trackInfo(list, 0);
		assertEquals("Silence", text(dialog(), R.id.title_text));

		Activity episode = openEpisode(list, 1, episodeScreen);
		assertEquals("Episode 1", text(shown(episode), R.id.title_text));
		assertEquals("2 of 2", text(shown(episode), R.id.track_text));
		click(episode, R.id.play);
		assertTrue(audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertEquals("0:30", text(shown(episode), R.id.time_current));
		pump();
		assertEquals(30000, audio.getPosition());
		click(episode, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());

		// Refresh expands the list from the track arrays and saves it.
		shadowOf(list).clickMenuItem(R.id.refresh);
		pump();
		assertEquals(PlaylistStatus.SAVED, status.apply(list));
		assertEquals(3, rows.getAdapter().getItemCount());
	}

	<L extends Activity & PlaylistAdapter.ItemMenuListener> void unreadableStatusPageIsNotAskedForAgain(Class<L> screen,
			Function<L, String> lastBadHtml) throws Exception {
		String podcast = screen.getSimpleName();
		statusCode = 404;
		statusPage("");
		saveLiveList(podcast, "");
		L list = start(screen);

		for (int i = 0; i < 2; i++) {
			trackInfo(list, 0);
			View info = dialog();
			assertEquals("Live", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
		assertEquals(url("/live"), lastBadHtml.apply(list));
		assertEquals(1, statusHits.get());
	}

	/** The repeat button steps from off through one track and all tracks back to off. */
	void repeatButtonCycles(Class<? extends Activity> screen) throws Exception {
		saveList(screen.getSimpleName(), 0);
		Activity list = start(screen);
		for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
			click(list, R.id.indicator_repeat);
			assertEquals(mode, list.getSharedPreferences(X + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		}
	}

	/** After a cancel, the list's refresh ends as cancelled, not as an expand error. */
	void refreshAfterACancelEndsCancelled(Class<? extends Activity> screen, Class<? extends Service> manager,
			Function<ContextWrapper, PlaylistStatus> status) throws Exception {
		String podcast = screen.getSimpleName();
		saveList(podcast, 0);
		Activity list = start(screen);
		service(manager).onStartCommand(new Intent(X + podcast + ".PlaylistManager.action.CANCEL"), 0, 1);
		shadowOf(list).clickMenuItem(R.id.refresh);
		pump();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(list));
	}

	/** The episode screen opened with no track index, as from a notification, stays open while its services connect. */
	void episodeWithoutATrackIndexStaysOpen(Class<? extends Activity> screen, Class<? extends Activity> episodeScreen) throws Exception {
		saveList(screen.getSimpleName(), 0);
		start(screen);
		assertFalse(open(episodeScreen, new Intent(app, episodeScreen)).isFinishing());
	}

	/** Track info of the asset shows the artist tag read from it. */
	void assetTrackInfoShowsItsTags(Class<? extends Activity> screen) throws Exception {
		saveList(screen.getSimpleName(), 0);
		Activity list = start(screen);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		try {
			trackInfo(list, 0);
			assertEquals("The Band", text(dialog(), R.id.artist_text));
		} finally {
			DataSource.reset();
		}
	}

	/** A context menu that keeps what the screen adds, for picking an entry by its title. */
	static ContextMenu contextMenu(RoboMenu menu) {
		return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> method.getDeclaringClass() == Menu.class ? method.invoke(menu, args) : proxy);
	}

	static MenuItem entry(RoboMenu menu, int titleRes) {
		MenuItem item = menu.findMenuItem(RuntimeEnvironment.getApplication().getString(titleRes));
		if (item == null)
			throw new AssertionError("no menu entry " + RuntimeEnvironment.getApplication().getString(titleRes));
		return item;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View shown(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	void stop() {
		server.stop(0);
	}
}
