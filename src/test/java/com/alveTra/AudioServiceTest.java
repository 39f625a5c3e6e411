/*
 * Tests AudioService by sending it action intents through onStartCommand, calling its setters
 * directly and recording the local broadcasts it sends in order. setUp gives each playlist track a
 * ShadowMediaPlayer duration and preparation delay. run() moves the main looper's clock forward so
 * that preparation, completion and scheduled errors happen at known times. Each test builds a
 * fresh three-track playlist, starts playback with command() or playPrepared(), and then checks
 * the service state, the playlist's index and the recorded event list. The last two tests check
 * TimeFormat and BlinkController, which need only the looper.
 */
package com.alveTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: its action intents, its calls and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * ShadowMediaPlayer matches data sources by exact string, so these must equal the uris in
	 * playlist() for the media info registered in setUp to apply.
	 */
	private static final String URL_1 = "http://127.0.0.1:8765/files/station_a.wav";
	private static final String URL_2 = "http://127.0.0.1:8765/files/station_b.wav";
	private static final String STREAM = "http://127.0.0.1:8765/stream";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Each broadcast is recorded as its action suffix, then ":state", then ":error message" when
	 * those extras are present, so whole sequences can be compared with List.of.
	 */
	private final List<String> events = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			// For example, STATE_CHANGED carrying state Playing is recorded as
			// "STATE_CHANGED:Playing".
			String name = intent.getAction().substring("com.alveTra.broadcast.".length());
			if (intent.hasExtra("com.alveTra.extra.STATE"))
				name += ":" + intent.getStringExtra("com.alveTra.extra.STATE");
			if (intent.hasExtra("com.alveTra.extra.ERROR_MESSAGE"))
				name += ":" + intent.getStringExtra("com.alveTra.extra.ERROR_MESSAGE");
			// A filter category does not stop an intent that has no categories from matching, so
			// such a broadcast still arrives; recording it as "NO CATEGORY" makes any ordered
			// assertion fail.
			events.add(intent.hasCategory(Intent.CATEGORY_DEFAULT) ? name : "NO CATEGORY");
		}
	};
	private AudioService service;

	@Before
	public void setUp() throws Exception
	{
		// An asset plays from a file descriptor; name those data sources by their offset alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The asset is opened only to learn its start offset, which gives the same "asset@offset"
		// key the player produces; MediaInfo(1000, 0) means 1000 ms long with no preparation
		// delay.
		AssetFileDescriptor asset = context.getAssets().openFd("tone_a.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		asset.close();
		// Url tracks take 50 ms to prepare, so the service stays Preparing until the clock has
		// moved at least that far.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_1), new ShadowMediaPlayer.MediaInfo(1000, 50));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_2), new ShadowMediaPlayer.MediaInfo(1000, 50));

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR" })
			filter.addAction("com.alveTra.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		service = Robolectric.buildService(AudioService.class).create().get();
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// The service was built without a controller, so it must be destroyed by hand;
		// DataSource.reset drops the descriptor transform set in setUp.
		service.onDestroy();
		DataSource.reset();
	}

	/**
	 * Three tracks: the asset titled "Tone A", URL_1 with an empty title and URL_2 titled "B". The
	 * owner is the class that the notification's content intent opens, and the id lets tests tell
	 * lists apart.
	 */
	private Playlist playlist(String id)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tones");
		builder.owner = "com.alveTra.Audio600322";
		return builder.addTracks(new String[] { "tone_a.wav", URL_1, URL_2 }, new String[] { "Tone A", "", "B" },
				new String[] { "", "", "" }, new String[] { "asset", "url", "url" }).build();
	}

	/**
	 * Passing -2 sends no TRACK_INDEX extra at all; -1 and other values are sent as given.
	 */
	private void command(String action, int index)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (index != -2)
			intent.putExtra("com.alveTra.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
	}

	// Runs the main looper, letting the players' clock move on by ms.
	private void run(long ms)
	{
		// idleFor advances the looper clock, unlike idle(), so delayed player callbacks come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The 100 ms run covers the 50 ms url preparation, so on return the track is playing about 50
	 * ms in.
	 */
	private void playPrepared(Playlist list, int index)
	{
		service.setPlaylist(list);
		service.startIndex = 0;
		command(service.getPlayAction(), index);
		run(100);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void playsATrackByIndexFromAssetsAndUrls()
	{
		Playlist list = playlist("p");
		service.setPlaylist(list);
		command(service.getPlayAction(), 0);
		run(0);
		// With no preparation delay, run(0) brings both state changes, and the track and text
		// broadcasts come first.
		assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
				"STATE_CHANGED:Playing"), events);
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals(R.id.audio_player_notification, shadowOf(service).getLastForegroundNotificationId());
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.alveTra.Audio600322", open.getComponent().getClassName());
		// The notification's intent asks its screen not to auto-play, with -1.
		assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));

		// A url track with no title shows its uri.
		command(service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals(URL_1, service.getNowPlayingText());
		// While the track prepares, the position reads -1 and the text has switched to the new
		// track.
		assertEquals(-1, service.getPosition());
		run(100);
		assertTrue(service.isPlaying());
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void pausesAndResumesTheSameTrack()
	{
		Playlist list = playlist("p");
		playPrepared(list, 1);
		run(300);
		command(service.getPauseAction(), -2);
		run(0);
		// Pausing also takes the service out of the foreground.
		assertEquals("STATE_CHANGED:Paused", events.get(events.size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
		int paused = service.getPosition();
		events.clear();
		// The play button sends the list's current index: the paused track goes on where it was.
		command(service.getPlayAction(), list.getCurrentIndex());
		run(0);
		// Resuming the same index sends only the state change: no TRACK_CHANGED and no
		// preparation, and the position is kept.
		assertEquals(List.of("STATE_CHANGED:Playing"), events);
		assertEquals(paused, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist list = playlist("p");
		playPrepared(list, 2);
		// Index 2 is the last track, so with repeat off, next has nowhere to go.
		command(service.getNextAction(), -2);
		assertTrue("off: past the last track playback stops", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		playPrepared(list, 2);
		// ALL_TRACKS wraps next from 2 to 0 ("Tone A"), and previous wraps back to 2 ("B").
		command(service.getNextAction(), -2);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("Tone A", service.getNowPlayingText());
		command(service.getPreviousAction(), -2);
		assertEquals("B", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getNextAction(), -2);
		assertEquals("a manual next moves on", 0, list.getCurrentIndex());

		list.playOrder = Playlist.PlayOrder.SHUFFLE;
		// Shuffle picks from the list, so the check is only that the service and the list agree on
		// the item.
		command(service.getNextAction(), -2);
		assertSame(list.getCurrentItem(), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
	}

	@Test
	public void completionMovesOnAsTheRepeatModeSays()
	{
		Playlist list = playlist("p");
		playPrepared(list, 1);
		events.clear();
		// URL_1 lasts 1000 ms, so it completes and "B" starts, with exactly one TRACK_CHANGED.
		run(1000);
		assertEquals("B", service.getCurrentItem().title);
		assertEquals(1, events.stream().filter("TRACK_CHANGED"::equals).count());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// 1100 ms covers "B"'s 50 ms preparation and its 1000 ms. ONE_TRACK replays it, staying at
		// index 2 but broadcasting TRACK_CHANGED again.
		run(1100);
		assertEquals(2, list.getCurrentIndex());
		assertEquals(2, events.stream().filter("TRACK_CHANGED"::equals).count());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat off, completion of the last track stops playback.
		run(1100);
		assertTrue(service.isStopped());
		assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
	}

	@Test
	public void aPlayerErrorIsBroadcast()
	{
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// This replaces URL_2's media info: the track prepares at once and fails 200 ms into
		// playback, before the 300 ms run ends.
		failing.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_2), failing);
		playPrepared(playlist("p"), 2);
		run(300);
		// The error text names the track by its title.
		assertTrue(events.contains("ERROR:Unable to play B"));
		assertTrue(service.isStopped());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirst()
	{
		playPrepared(playlist("p"), 0);
		Intent load = new Intent("com.alveTra.Audio600322.PlaylistManager.action.LOAD");
		load.setClassName(context, "com.alveTra.Audio600322_PlaylistManager");
		Intent play = new Intent("com.alveTra.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.alveTra.extra.TRACK_INDEX", 1);
		play.putExtra("com.alveTra.extra.PLAYLIST_ID", "other");
		play.putExtra("com.alveTra.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		// Started services are cleared so that the next one recorded is the load that the pending
		// intent starts.
		shadowOf(context).clearStartedServices();
		service.onStartCommand(play, 0, 2);
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

		// Another list loading changes nothing; the awaited one is taken and its track played.
		AudioService.onPlaylistLoaded(playlist("third"));
		// A loaded list with a different id leaves the current playlist alone.
		run(0);
		assertEquals("p", service.getPlaylist().id);
		Playlist other = playlist("other");
		AudioService.onPlaylistLoaded(other);
		// The awaited list is adopted, and index 1 (URL_1) is prepared within 100 ms.
		run(100);
		assertSame(other, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals(1, other.getCurrentIndex());
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCacheAndKeepsItsPosition()
	{
		final CacheItem cached = new CacheItem();
		cached.state = CacheItem.CacheState.DOWNLOADED;
		cached.progress = 400;
		// The fake cache map reports URL_1 as downloaded with a saved position of 400 ms and
		// records writes back into the same item; any other key reads as empty.
		AudioCacheService.registerMap("audio_cache.dat", new AudioCacheMap(10, null)
		{
			@Override public CacheItem getItem(String key) { return URL_1.equals(key) ? cached : CacheItem.empty(); }
			@Override public String getFilePath(String key) { return "/cache/a.wav"; }
			@Override public void setProgress(String key, int progress) { cached.progress = progress; }
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/a.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		try {
			service.setAutoResume(true);
			playPrepared(playlist("p"), 1);
			// Auto-resume starts at the saved 400 ms, and 100 ms of playback gives 500.
			assertEquals(500, service.getPosition());
			run(200);
			command(service.getStopAction(), -2);
			// Stopping writes the position back: 500 + 200 = 700.
			assertEquals(700, cached.progress);
		} finally {
			// Unregistering the fake map keeps later tests from reading it.
			AudioCacheService.registerMap("audio_cache.dat", null);
		}
	}

	@Test
	public void timesReadAsMinutesAndSeconds()
	{
		assertEquals("0:00", TimeFormat.format(-5));
		// 65999 ms truncates to 65 s, read as 1:05; 4500000 ms is 75 minutes and is not split into
		// hours.
		assertEquals("1:05", TimeFormat.format(65999));
		assertEquals("75:00", TimeFormat.format(4500000));
	}

	@Test
	public void blinkTicksEveryHalfSecondUntilStopped()
	{
		int[] ticks = { 0 };
		// A one-element array acts as a counter that the lambda can change.
		BlinkController blink = new BlinkController(() -> ticks[0]++);
		blink.start();
		// A second start adds no second timer: 1000 ms at one tick per 500 ms gives 2.
		blink.start();
		run(1000);
		assertEquals(2, ticks[0]);
		blink.stop();
		run(1000);
		assertEquals(2, ticks[0]);
	}
}
