/*
 * Tests a playlist manager by calling onHandleIntent directly on the test thread with LOAD,
 * EXPAND, SAVE and CANCEL intents. handle() collects the local broadcasts that each intent
 * produces. The manager keeps its list in a JSON file in app storage, and the playlist set with
 * setCurrentPlaylist is shared statically. EXPAND builds the list from resource arrays and adds
 * feed entries fetched from a station on port 8765. tearDown stops the station and clears the
 * shared list so no test sees another's list.
 */
package com.alveTra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.Station;

/** Audio601218's manager, driven with the intents its screen sends; its arrays name the station on port 8765. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * PREFIX is followed by "action." for requests and by "broadcast." for replies.
	 */
	private static final String PREFIX = "com.alveTra.Audio601218.PlaylistManager.";
	private static final String EXTRA = "com.alveTra.PlaylistManager.extra.";
	private static final String FILE = "Audio601218_playlist.json";
	/**
	 * 24 × 60 × 60 × 1000 ms.
	 */
	private static final long DAY = 86400000L;

	private Audio601218_PlaylistManager manager;
	private final List<String> received = new ArrayList<String>();
	private Station station;

	@Before
	public void setUp()
	{
		// onHandleIntent is called directly, so no worker thread is involved and each call
		// finishes before handle() reads the results.
		manager = Robolectric.buildService(Audio601218_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is recorded
				// as "PLAYLIST_NOT_LOADED:NOT_FOUND".
				received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		if (station != null)
			station.stop();
		// Clearing the shared list matters: saveWithoutPlaylistFails depends on there being none.
		Audio601218_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs one intent on the manager and returns the broadcasts it sent, as "ACTION[:STATUS]". */
	private List<String> handle(Intent intent)
	{
		received.clear();
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so it must idle before the
		// received list is copied.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(received);
	}

	private Intent intent(String action)
	{
		// Every request names the same storage file, so a load reads what the last save wrote.
		return new Intent(PREFIX + "action." + action, null, manager, Audio601218_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent load(long maxAge)
	{
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The screen's template list, handed over as the current playlist, and its EXPAND intent. */
	private Intent expand()
	{
		// The template comes from the same four arrays that the EXPAND extras name, so the
		// expanded list can be checked with matches().
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager).addTracks(manager, R.array.Audio601218_track_files,
				R.array.Audio601218_track_titles, R.array.Audio601218_track_descriptions, R.array.Audio601218_track_types);
		builder.storageKey = "Audio601218/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		Audio601218_PlaylistManager.setCurrentPlaylist(builder.build());
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio601218_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio601218_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio601218_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio601218_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void loadExpandSaveAndMaxAge() throws Exception
	{
		station = Host.startStation();
		// No file exists yet, so the first load reports NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(load(DAY)));

		Intent expand = expand();
		Playlist template = Audio601218_PlaylistManager.getCurrentPlaylist();
		// the player holds the list being expanded, its second track playing, and no screen hands the new list over
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		template.setCurrentIndex(1);
		player.setPlaylist(template);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
		assertSame(PlaylistStatus.SAVED, Audio601218_PlaylistManager.readStatus(manager));
		Playlist expanded = Audio601218_PlaylistManager.getCurrentPlaylist();
		// The manager swapped the player's list itself and kept the playing index 1.
		assertSame(expanded, player.getPlaylist());
		assertEquals(1, expanded.getCurrentIndex());
		// asset, url, stream, then the feed's two episodes
		assertEquals(5, expanded.size());
		assertEquals("http://127.0.0.1:8765/files/episode_two.wav", expanded.getUri(4));
		// matches() holds in both directions here: template to expanded now, and loaded to
		// template below.
		assertTrue(template.matches(expanded));

		// The file was just written, so it is within a day and reads as FRESH.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(DAY)));
		assertSame(PlaylistStatus.FRESH, Audio601218_PlaylistManager.readStatus(manager));
		Playlist loaded = Audio601218_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, loaded.size());
		assertTrue(loaded.matches(template));

		// a day and an hour old: stale for the one-day limit, loaded with no limit
		File file = manager.getFileStreamPath(FILE);
		assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(load(DAY)));
		// The intent from createLoadIntent sets no age limit, so the stale file still loads.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio601218_PlaylistManager.createLoadIntent(manager, FILE)));

		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE")));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(DAY)));

		// without the station the feed adds nothing and the local entries stay
		station.stop();
		station = null;
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
		// Only the three local entries remain.
		assertEquals(3, Audio601218_PlaylistManager.getCurrentPlaylist().size());
	}

	/** Audio601221's manager hands its expanded list to the player that holds the list it expanded. */
	@Test
	public void expandedListReplacesTheOneThePlayerHolds()
	{
		Audio601221_PlaylistManager other = Robolectric.buildService(Audio601221_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(other);
		builder.storageKey = "Audio601221/playlist_3";
		// This template has no tracks; the test checks only the handover to the player.
		Playlist template = builder.build();
		Audio601221_PlaylistManager.setCurrentPlaylist(template);
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(template);
		// This intent carries no file name and no save flag.
		other.onHandleIntent(new Intent("com.alveTra.Audio601221.PlaylistManager.action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio601221_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio601221_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio601221_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio601221_track_types));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Audio601221_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		Audio601221_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void cancelledManagerReportsCancelledOnce()
	{
		// CANCEL goes through onStartCommand, so it takes effect before the later requests are
		// handled.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, manager, Audio601218_PlaylistManager.class), 0, 1);
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), handle(expand()));
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(load(DAY)));
		// The cancellation is also stored, so readStatus reports it after the broadcasts.
		assertSame(PlaylistStatus.CANCELLED_LOADING, Audio601218_PlaylistManager.readStatus(manager));
	}

	@Test
	public void saveWithoutPlaylistFails()
	{
		// There is no current playlist at this point, so SAVE reports ERROR_SAVING.
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), handle(intent("SAVE")));
	}
}
