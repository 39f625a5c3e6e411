/*
 * Robolectric tests for the tasks that fetch track info. StreamInfoTask reads a server's status
 * and reports through FetchCallback, while AssetInfoTask and UrlInfoTask read tags through
 * MediaMetadataRetriever, whose shadow returns only the metadata registered per data source. Every
 * callback value is appended to calls in order, so tests check entries by position. finish waits
 * for the background work and then idles the main looper so the results reach the callback.
 * tearDown stops whichever local server a test started.
 */
package com.alveTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private Station station;
	private HttpServer server;
	private final List<Object> calls = new ArrayList<>();

	private final StreamInfoTask.FetchCallback fetchCallback = new StreamInfoTask.FetchCallback() {
		// An error records the code and then the html; the error tests also expect onFetched to
		// add FetchResult.empty() as a third entry.
		@Override public void onFetchError(String html, int code) { calls.add(code); calls.add(html); }
		@Override public void onFetched(FetchResult result) { calls.add(result); }
	};

	@After
	public void tearDown()
	{
		if (station != null) station.stop();
		if (server != null) server.stop(0);
	}

	/** Waits for a started task, then runs its onPostExecute on the main looper. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception
	{
		// get returns once the background work ends, or throws after 20 seconds, but onPostExecute
		// is posted to the main looper, so the idle is needed too.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamInfoGivesTheStationsListenersAndTitle() throws Exception
	{
		station = Station.start(0, new File("stubs/station/files"));
		station.setTitle("Artist - Song, live, again");
		String stream = "http://127.0.0.1:" + station.getPort() + "/stream";
		// Reading one byte keeps a listener connected, so the station reports one current listener
		// while the task runs; the stream closes when the try ends.
		try (InputStream listener = new URL(stream).openStream()) {
			listener.read();
			finish(new StreamInfoTask(fetchCallback).execute(stream));
		}
		assertEquals(1, calls.size());
		FetchResult result = (FetchResult) calls.get(0);
		assertEquals(1, result.currentListeners);
		assertEquals(1, result.streamStatus);
		assertEquals(Station.MAX_LISTENERS, result.maxListeners);
		assertEquals(Station.BITRATE, result.bitrate);
		// The status line reads "1,1,1,32,1,64,Artist - Song, live, again", so the commas after
		// the sixth field must stay part of the title.
		assertEquals("Artist - Song, live, again", result.getSongTitle());
	}

	@Test
	public void unparseableAnswerIsAnErrorWithItsHtml() throws Exception
	{
		String page = "<html><body>Server busy</body></html>";
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /7.html is served, so receiving this page shows the task asked for /7.html even
		// though it was given the /;stream.mp3 url.
		server.createContext("/7.html", ex -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		finish(new StreamInfoTask(fetchCallback).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"));
		// -1 marks an answer that could not be parsed, and its page is passed to the callback.
		assertEquals(-1, calls.get(0));
		assertEquals(page, calls.get(1));
		assertSame(FetchResult.empty(), calls.get(2));
	}

	@Test
	public void unreachableServerIsAnHttpError() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		finish(new StreamInfoTask(fetchCallback).execute("http://127.0.0.1:" + port + "/stream"));
		// -3 marks a server that could not be reached, and the html is empty.
		assertEquals(-3, calls.get(0));
		assertEquals("", calls.get(1));
		assertSame(FetchResult.empty(), calls.get(2));
	}

	@Test
	public void assetTagsReachTheCallback() throws Exception
	{
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
		// The shadow matches tags by data source, so this one is built from the asset's
		// descriptor, offset and length.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// no year tag: the year comes from the date
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
		finish(new AssetInfoTask(calls::add).execute(file));
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Tone Maker", info.artist);
		assertEquals("Tones", info.album);
		// With no year tag, the test expects "2008" from the date 20080101T000000.000Z.
		assertEquals("2008", info.year);
	}

	@Test
	public void urlTagsReachTheCallback() throws Exception
	{
		String uri = "http://127.0.0.1:8765/files/station_one.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		finish(new UrlInfoTask(calls::add).execute(uri));
		TrackInfo info = (TrackInfo) calls.get(0);
		// A missing artist tag comes back as an empty string, not null.
		assertEquals("", info.artist);
		assertEquals("Station", info.album);
		assertEquals("2021", info.year);
	}

	@Test
	public void untaggedFileGivesNull() throws Exception
	{
		finish(new UrlInfoTask(calls::add).execute("http://127.0.0.1:8765/files/station_two.wav"));
		assertEquals(1, calls.size());
		// No tags are registered for this uri, so the callback is called exactly once, with null.
		assertNull(calls.get(0));
	}
}
