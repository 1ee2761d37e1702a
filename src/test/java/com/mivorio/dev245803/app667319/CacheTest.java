/*
 * Robolectric tests for the download cache, run against a local HttpServer. AudioCacheService
 * queues work by starting FileDownloader, AudioCacheSaver or AudioCacheLoader, and the test runs
 * each one itself by taking its intent with nextStarted. It then checks status, files on disk and
 * broadcasts after idling the main looper. The /slow path and the release latch let one test
 * cancel while the body is halfway through.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String X = "com.mivorio.dev245803.app667319.";
	/**
	 * The Content-Length declared for every response, sent in two halves.
	 */
	private static final int SIZE = 100000;
	/**
	 * Blocks the /slow handler between the two halves until the test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and url() reads the actual port back from the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in ".html" are answered as HTML and everything else as audio, which the
			// refusal test relies on.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[SIZE / 2]);
				// For /slow paths, the first half is flushed before waiting, so the client sees
				// progress and reaches DOWNLOADING before the rest arrives.
				if (path.startsWith("/slow")) {
					out.flush();
					release.await();
				}
				out.write(new byte[SIZE / 2]);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets a blocked /slow handler finish, so it does not hang the
		// server during stop.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent nextStarted(Class<?> type) {
		// Started-service intents are consumed in order, and any intent for another class is
		// thrown away on the way to the match.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(type.getName()))
				return i;
		throw new AssertionError("not started: " + type);
	}

	private List<Intent> sent(String action) {
		// Idles the main looper first so broadcasts still pending are delivered before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> found = new java.util.ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found.add(i);
		return found;
	}

	private void download(String uri) {
		// downloadFile returns true once the download is queued. The downloader's intent is then
		// handled synchronously on this thread.
		assertTrue(service.downloadFile(uri, false, false));
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadReportsProgressAndDeleteRemovesFile() throws Exception {
		String uri = url("/episode.mp3");
		download(uri);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
		File file = new File(service.getPath(uri));
		assertEquals(SIZE, file.length());
		// A cache map with no entries builds the same file path the service reports, so the path
		// depends only on the URI.
		assertEquals(file.getPath(), AudioCacheMap.EMPTY.createFilePath(uri));
		List<Intent> progress = sent(X + "FileDownloader.broadcast.PROGRESS");
		Intent last = progress.get(progress.size() - 1);
		// The last progress broadcast carries both the full byte count and the declared total.
		assertEquals(SIZE, last.getLongExtra(X + "extra.PROGRESS_BYTES", 0));
		assertEquals(SIZE, last.getLongExtra(X + "extra.TOTAL_BYTES", 0));

		assertTrue(service.deleteFile(uri));
		// Deletion is confirmed by a later broadcast, so the test polls up to 500 times 10 ms
		// (about 5 s) for it.
		for (int i = 0; i < 500 && sent(X + "AudioCache.broadcast.DELETED").isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(uri, sent(X + "AudioCache.broadcast.DELETED").get(0).getStringExtra(X + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void htmlAnswerIsRefused() {
		String uri = url("/page.html");
		download(uri);
		// An HTML answer produces an ERROR broadcast for the URI with a message, leaves status
		// ERROR and removes the partial file.
		Intent error = sent(X + "AudioCache.broadcast.ERROR").get(0);
		assertEquals(uri, error.getStringExtra(X + "extra.FROM_URI"));
		assertNotNull(error.getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		final String uri = url("/slow.mp3");
		assertTrue(service.downloadFile(uri, false, false));
		final Intent start = nextStarted(FileDownloader.class);
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The download runs on its own thread because the server blocks mid-body, which frees this
		// thread to cancel it.
		Thread worker = new Thread(() -> downloader.onHandleIntent(start));
		worker.start();
		// Polls for up to about 5 s, idling the looper each time so the status update is applied.
		for (int i = 0; i < 500 && service.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.cancelDownload(uri);
		// The cancel arrives as a second FileDownloader intent. It is passed to the same running
		// instance through onStartCommand, as the service would receive it.
		downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
		// Unblocking the server only after the cancel makes the worker see the cancel before the
		// body ends.
		release.countDown();
		worker.join(10000);
		assertEquals(uri, sent(X + "AudioCache.broadcast.CANCELLED").get(0).getStringExtra(X + "extra.FROM_URI"));
		// A cancel must produce exactly one CANCELLED broadcast from the downloader and no ERROR,
		// and the partial file must be gone.
		assertEquals(1, sent(X + "FileDownloader.broadcast.CANCELLED").size());
		assertTrue(sent(X + "FileDownloader.broadcast.ERROR").isEmpty());
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void indexSurvivesSaveAndReload() {
		String uri = url("/episode.mp3");
		// Marks an unfinished download so the saved index holds both its progress and its status.
		service.setProgressWithStatus(uri, 1234, CacheItem.CacheStatus.DOWNLOADING);
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE")
				.putExtra(X + "extra.FILENAME", "test_cache.dat"), 0, 1);
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));

		AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
		// The reloaded service points at the saved file and then runs the loader it started.
		reloaded.switchCacheFile("test_cache.dat");
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1234, reloaded.getProgress(uri));
		// Progress comes back as 1234, but a download that was in progress is reloaded as QUEUED
		// rather than DOWNLOADING.
		assertEquals(CacheItem.CacheStatus.QUEUED, reloaded.getStatus(uri));
	}
}
