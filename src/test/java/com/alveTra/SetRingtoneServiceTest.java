/*
 * Robolectric tests of SetRingtoneService that call onHandleIntent directly with an AudioItem, a
 * folder and a RingtoneManager type. They then check the local broadcast it sends (set or error),
 * the file it copies into the public folder for that type, the MediaStore insert and the default
 * sound for the type. setUp creates the service and registers a receiver that records every
 * matching broadcast, so the helpers read the newest one. tearDown stops any local Station and
 * resets the cache map registration under the name that the cache test uses.
 */
package com.alveTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private SetRingtoneService service;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Station station;

	@Before
	public void setUp()
	{
		// create() runs the service's onCreate; the tests then call onHandleIntent on the test
		// thread instead of starting the service.
		service = Robolectric.buildService(SetRingtoneService.class).create().get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver only appends, so a test reads the action and extras of the newest entry.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
		}, filter);
	}

	@After
	public void tearDown()
	{
		if (station != null) station.stop();
		AudioCacheService.registerMap("audio_cache.dat", null);
	}

	/** Runs the service on one request the way a screen sends it; returns the broadcast action. */
	private String set(AudioItem item, int type)
	{
		Intent intent = new Intent(service, SetRingtoneService.class);
		intent.putExtra("com.alveTra.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.alveTra.SetRingtoneService.AUDIO_FOLDER", "");
		intent.putExtra("com.alveTra.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent runs synchronously here; idling the main looper lets
		// LocalBroadcastManager deliver the broadcast before the list is read, and with no
		// broadcast the final get fails with an index of -1.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	private ContentValues lastInsert()
	{
		// The shadow resolver records each insert, and only the newest one is used.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(service.getContentResolver()).getInsertStatements();
		return inserts.get(inserts.size() - 1).getContentValues();
	}

	@Test
	public void setsEachTypeFromAnAsset() throws Exception
	{
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		// The three arrays are aligned by index: type, public folder and MediaStore flag for that
		// type.
		for (int i = 0; i < types.length; i++) {
			AudioItem item = new AudioItem("tone_b.wav", "Tone B", "", AudioItem.TrackType.ASSET);
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set(item, types[i]));

			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_b.wav");
			byte[] asset = service.getAssets().open("tone_b.wav").readAllBytes();
			// The copy must match the asset byte for byte and keep the asset's file name.
			assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
			ContentValues values = lastInsert();
			// The inserted row points at the copied file by its absolute path.
			assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(values.getAsBoolean(flags[i]));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
			assertNotNull(sound);
			// The default sound for the type must be a row under the external audio content uri.
			assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		}
	}

	@Test
	public void itemsThatCantBeCopiedAreErrors()
	{
		AudioItem missing = new AudioItem("no_such_tone.wav", "Missing", "", AudioItem.TrackType.ASSET);
		AudioItem stream = new AudioItem("http://127.0.0.1:8765/stream", "Live", "", AudioItem.TrackType.STREAM);
		for (AudioItem item : new AudioItem[] { missing, stream }) {
			// The missing asset and the stream item must each end in ACTION_ERROR with a message
			// extra.
			assertEquals(SetRingtoneService.ACTION_ERROR, set(item, RingtoneManager.TYPE_ALARM));
			assertNotNull(broadcasts.get(broadcasts.size() - 1).getStringExtra("com.alveTra.extra.ERROR_MESSAGE"));
		}
		// A failed copy leaves no file behind, and no default alarm is set.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "no_such_tone.wav").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void remoteFileIsDownloaded() throws Exception
	{
		// The station serves station_three.wav from the folder whose copy the test compares
		// against.
		station = Station.start(0, new File("stubs/station/files"));
		String uri = "http://127.0.0.1:" + station.getPort() + "/files/station_three.wav";
		AudioItem item = new AudioItem(uri, "Station three", "", AudioItem.TrackType.URL);
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set(item, RingtoneManager.TYPE_RINGTONE));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "station_three.wav");
		assertArrayEquals(Files.readAllBytes(new File("stubs/station/files/station_three.wav").toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadedTrackIsCopiedFromTheCache() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket again gives a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// the server is gone: only the cached file can give the audio
		String uri = "http://127.0.0.1:" + port + "/files/cached_tone.wav";
		CachePrefs.init(service);
		AudioCacheMap cacheMap = new AudioCacheMap(10, null);
		// Once the uri is marked as downloaded, getFilePath gives the location where the test
		// writes the cached bytes.
		cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
		File cached = new File(cacheMap.getFilePath(uri));
		cached.getParentFile().mkdirs();
		// Made-up bytes that no server could give, so a byte-identical copy shows the audio came
		// from the cache.
		byte[] audio = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		Files.write(cached.toPath(), audio);
		// Registered under the same name that tearDown resets.
		AudioCacheService.registerMap("audio_cache.dat", cacheMap);

		AudioItem item = new AudioItem(uri, "Cached", "", AudioItem.TrackType.URL);
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set(item, RingtoneManager.TYPE_RINGTONE));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "cached_tone.wav");
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
	}
}
