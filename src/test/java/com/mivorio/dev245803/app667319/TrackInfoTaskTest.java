/*
 * Tests two AsyncTasks: StreamInfoTask, which fetches a status page over HTTP, and RemoteInfoTask,
 * which reads tags from an asset file descriptor. A local HttpServer answers with the page text
 * and status held in fields that each test sets before starting a task. The shared listener
 * appends every callback to results, info objects and "url code" strings alike, and the tests
 * assert on what landed there. deliver waits for the background work, then idles the main looper,
 * because the callbacks are only delivered there.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	/**
	 * Volatile because the server handler reads these on the server's own thread while the test
	 * thread writes them.
	 */
	private volatile int status = 200;
	private volatile String page;
	private String url;
	/**
	 * Each test gets a new instance, so results starts empty for every test.
	 */
	private final List<Object> results = new ArrayList<>();

	private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only the /7.html path is served, while the url handed to the tasks ends in /stream.
		server.createContext("/7.html", exchange -> {
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The content length is set from the encoded byte count, so the response has a fixed
			// length.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * get waits for doInBackground and throws TimeoutException after 10 s. Cancelling after that
	 * but before the looper runs makes AsyncTask deliver onCancelled instead of onPostExecute, so
	 * the listener is never called.
	 */
	private void deliver(android.os.AsyncTask<?, ?, ?> task, boolean cancel) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		if (cancel) {
			task.cancel(false);
		}
		// Runs the result message posted to the main looper, which is where the listener gets
		// called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fetch(String answer, int code, boolean cancel) throws Exception {
		page = answer;
		status = code;
		deliver(new StreamInfoTask(listener).execute(url), cancel);
	}

	@Test
	public void statusLineGivesItsSevenFields() throws Exception {
		// The fields are current 12, status 1, peak 40, max 100, unique 9, bitrate 128. The
		// expected title keeps its comma, so the seventh field is everything after the sixth
		// comma.
		fetch("<html><head></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>", 200, false);
		final StreamInfo info = (StreamInfo) results.get(0);
		assertEquals("12 1 40 100 9 128 Artist - Song, Live", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners
				+ " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
	}

	@Test
	public void pageThatIsNoStatusLineGivesMinusOneWithTheUrl() throws Exception {
		fetch("<html><body>It works!</body></html>", 200, false);
		assertEquals(url + " -1", results.get(0));
	}

	@Test
	public void non200AnswerGivesMinusThree() throws Exception {
		// The body would parse, yet a 404 must give -3, so the status is checked before the body.
		fetch("<body>1,1,1,1,1,1,x</body>", 404, false);
		assertEquals(url + " -3", results.get(0));
	}

	@Test
	public void cancelBeforeDeliveryMeansNoCallback() throws Exception {
		fetch("<body>1,1,1,1,1,1,x</body>", 200, true);
		assertEquals(0, results.size());
	}

	@Test
	public void assetTagsReachInfoCallback() throws Exception {
		final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Podcast25721/silence.wav");
		// The shadow keys metadata by DataSource. Building it from the same descriptor, offset and
		// length makes it match a retriever given this asset range.
		final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		deliver(new RemoteInfoTask(info -> results.add(info)).execute(afd), false);
		final TrackInfo info = (TrackInfo) results.get(0);
		// The album is empty rather than null, hence the double space; a null would print "null".
		assertEquals("Title Artist  2001", info.title + " " + info.artist + " " + info.album + " " + info.year);
		// The task must close the descriptor it was given.
		assertFalse(afd.getFileDescriptor().valid());
	}

	@Test
	public void untaggedFileGivesNull() throws Exception {
		// No metadata is registered for this asset, so the callback still fires once but with
		// null.
		deliver(new RemoteInfoTask(info -> results.add(info)).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Podcast25722/silence.wav")), false);
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
