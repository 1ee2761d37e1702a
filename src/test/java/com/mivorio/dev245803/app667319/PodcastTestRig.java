package com.mivorio.dev245803.app667319;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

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
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(podcast + "/podcast_playlist_667319_245803_" + podcast.substring(7), null);
		expander.expand(new String[] {"silence.wav", url("/episode1.mp3")}, new String[] {"Silence", "Episode 1"},
				new String[] {"A short silent track.", "The first episode."}, new String[] {"ASSET", "REMOTE"});
		new Playlist.PlaylistFile(expander.build()).save(app, podcast + "_playlist.json");
		new File(app.getFilesDir(), podcast + "_playlist.json").setLastModified(System.currentTimeMillis() - ageMillis);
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

	void stop() {
		server.stop(0);
	}
}
