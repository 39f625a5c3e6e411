/*
 * Robolectric tests for Playlist: building one from local entries plus podcast feeds served by a
 * local Station, cancelling a pending builder from another thread, saving and reloading through
 * PlaylistLoader, load failures, and next/previous under each repeat mode and under shuffle. The
 * builder and addTracks helpers give every test the same three local entries (asset, url, stream)
 * at indexes 0 to 2, with any feed entries after them. A test that starts a Station keeps it in
 * the field, so stopStation shuts it down even when an assertion fails.
 */
package com.alveTra;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The Robolectric application context; the save and load tests read and write files in its
	 * private storage.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by tests that start a local server, and null otherwise, which stopStation checks.
	 */
	private Station station;

	@After
	public void stopStation()
	{
		if (station != null)
			station.stop();
	}

	/** Three local entries, then a podcast entry for each feed url. */
	private static Playlist.PlaylistBuilder builder(String... feedUrls)
	{
		// Both helpers share addTracks, so the cancel test can pass in a builder it keeps a
		// reference to.
		return addTracks(new Playlist.PlaylistBuilder("Test/playlist", "Test"), feedUrls);
	}

	private static Playlist.PlaylistBuilder addTracks(Playlist.PlaylistBuilder builder, String... feedUrls)
	{
		int n = 3 + feedUrls.length;
		// Arrays.copyOf pads the three fixed entries with nulls up to n, and the loop below fills
		// those slots; with two feed urls, n is 5 and indexes 3 and 4 become podcast entries.
		String[] files = Arrays.copyOf(new String[] { "tone_a.wav", "http://127.0.0.1:1/files/a.wav", "http://127.0.0.1:1/stream" }, n);
		String[] types = Arrays.copyOf(new String[] { "asset", "url", "stream" }, n);
		for (int i = 3; i < n; i++) {
			files[i] = feedUrls[i - 3];
			types[i] = "podcast";
		}
		// The title and description arrays always have five entries, which covers the three local
		// tracks plus up to two feeds; with no feeds they are two longer than files and types.
		return builder.addTracks(files,
				new String[] { "Tone", "File", "Stream", "Feed", "Feed" }, new String[] { "d0", "d1", "d2", "d3", "d4" }, types);
	}

	@Test
	public void podcastEntryExpandsIntoFeedItems() throws Exception
	{
		// Port 0 lets the system pick a free port, and the station lists the episode_*.wav files
		// in this folder in its feed.
		station = Station.start(0, new File("stubs/station/files"));
		String base = "http://127.0.0.1:" + station.getPort();
		// The assertions that follow run right after build, so the test expects the feed to be
		// fetched and expanded by the time build returns.
		Playlist playlist = builder(base + "/feed.xml").build();

		// the three local entries, then the feed's two items with an enclosure (its text-only post is left out)
		assertEquals(5, playlist.size());
		// The stream keeps index 2, so local entries stay in their order ahead of the feed's
		// items.
		assertEquals("Stream", playlist.getItem(2).title);
		AudioItem episode = playlist.getItem(3);
		assertEquals(base + "/files/episode_one.wav", episode.uri);
		assertEquals("Episode one", episode.title);
		assertEquals("Episode one of the station podcast.", episode.description);
		// Each enclosure becomes a URL item that the test expects to be cacheable.
		assertSame(AudioItem.TrackType.URL, episode.type);
		assertTrue(episode.isCacheable());
		// Station sorts the episode files by name, so episode_one comes before episode_two.
		assertEquals(base + "/files/episode_two.wav", playlist.getUri(4));
	}

	@Test
	public void cancelFromAnotherThreadStopsAddingTracks() throws Exception
	{
		// a feed host that answers its first request only once the test has cancelled
		final ServerSocket server = new ServerSocket(0);
		// Counted down once the worker's first feed request has connected, so the test knows a
		// fetch is in flight.
		final CountDownLatch accepted = new CountDownLatch(1);
		// Holds back the reply until the test has cancelled, so the cancel lands while the first
		// fetch is blocked.
		final CountDownLatch cancelled = new CountDownLatch(1);
		// The host accepts one connection only, so a fetch of the second feed url would connect
		// but get no answer.
		Thread host = new Thread(() -> {
			try (Socket socket = server.accept()) {
				accepted.countDown();
				cancelled.await();
				// A minimal feed with one item that has an enclosure; Content-Length uses
				// feed.length(), which equals its byte count because the text is ASCII.
				String feed = "<rss><channel><item><title>T</title><enclosure url=\"http://127.0.0.1:1/e.wav\"/></item></channel></rss>";
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + feed.length()
						+ "\r\nConnection: close\r\n\r\n" + feed).getBytes("UTF-8"));
			} catch (Exception e) {
				// closed by the test
			}
		});
		host.start();
		String feedUrl = "http://127.0.0.1:" + server.getLocalPort() + "/feed.xml";
		final Playlist.PlaylistBuilder pending = new Playlist.PlaylistBuilder("Test/playlist", "Test");
		// The same url is passed twice, giving two podcast entries; the worker blocks on the first
		// one.
		Thread worker = new Thread(() -> addTracks(pending, feedUrl, feedUrl));
		worker.start();
		// A pending check only makes sense once the first fetch is known to be waiting on the
		// host.
		assertTrue(accepted.await(5, TimeUnit.SECONDS));
		assertTrue(pending.isPending());

		// Cancel comes before the reply is released, so when the first fetch returns the builder
		// is already cancelled and can stop before the second entry.
		pending.cancel();
		cancelled.countDown();
		// the second feed (never answered) is not fetched
		worker.join(5000);
		// The worker must end within five seconds; blocking on the second, unanswered feed would
		// keep it alive.
		assertFalse(worker.isAlive());
		assertTrue(pending.isCancelled());
		// The test expects a cancelled builder to give null from build.
		assertNull(pending.build());
		server.close();
	}

	@Test
	public void savedPlaylistLoadsBackTheSame() throws Exception
	{
		// With no feed urls the playlist holds only the three local entries.
		Playlist playlist = builder().build();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
		playlist.setCurrentIndex(1);
		playlist.getItem(1).artist = "Artist";
		// Built with a playlist it acts as the saver; the no-argument loader below reads the file
		// back.
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.save(context, "test_playlist.json");
		assertTrue(saver.lastModified > 0);

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.getPlaylist(context);
		// The loader reports the same lastModified that the saver recorded.
		assertEquals(saver.lastModified, loader.lastModified);
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++)
			assertTrue(AudioItem.areEqual(playlist.getItem(i), loaded.getItem(i)));
		// The artist set before saving is checked on its own, next to the areEqual comparison
		// above.
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(1, loaded.getCurrentIndex());
		assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertSame(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
		// The test expects the reloaded copy to pass matches but not isSameAs against the
		// original, so the two checks differ.
		assertTrue(loaded.matches(playlist));
		assertFalse(loaded.isSameAs(playlist));
		// The stream entry is found by its uri at index 2 after reloading.
		assertEquals(2, loaded.indexOfUri("http://127.0.0.1:1/stream"));
	}

	@Test
	public void missingOrBrokenFileFailsToLoad() throws Exception
	{
		try {
			// A file that does not exist must give FileNotFoundException.
			new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// A truncated JSON array that must fail with an IOException and leave the loader
			// marked as failed.
			out.write("{\"items\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(context, "broken.json");
			fail();
		} catch (IOException expected) {
			assertTrue(loader.isFailed());
		}
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = builder().build();

		// OFF: stops at either end
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// Under OFF, previous at the first entry stays at index 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// At the last entry under OFF, a completed track returns false and the index stays at 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS: wraps both ways
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, next from index 2 wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK: a completed track plays again, the user still moves on
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// Under ONE_TRACK, COMPLETED stays on index 1, while MANUAL moves on to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledNextPlaysEachTrackOnce()
	{
		Playlist playlist = builder().build();
		playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
		// The current index is set before shuffle; the final assertion shows that index 1 then
		// comes first in the shuffled order.
		playlist.setCurrentIndex(1);
		playlist.shuffle();

		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		// The loop runs until next returns false under the default repeat mode; each add must be
		// new, so no track plays twice.
		while (playlist.next(Playlist.AdvanceReason.COMPLETED))
			assertTrue(played.add(playlist.getCurrentIndex()));
		assertEquals(3, played.size());
		int last = playlist.getCurrentIndex();
		// previous followed by next returns to the last track in the shuffled order.
		playlist.previous();
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, playlist.getCurrentIndex());

		// ALL_TRACKS starts the same order again with the track that came first
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// At the end of the order, ALL_TRACKS restarts with index 1, the track that was current
		// when shuffle ran.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
	}
}
