/*
 * Work runs on the IntentService worker thread, one intent at a time. onHandleIntent turns the
 * ringtone type into a public folder, a MediaStore flag column and a display name. copy then fills
 * the target file, a MediaStore row is inserted with that flag, and the row's uri becomes the
 * default sound. Outcomes go out as local broadcasts through send, which sendError also uses.
 */
package com.alveTra;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and sets it as the default ringtone, notification or alarm sound. The audio comes
 * from the assets, from the downloaded file in the audio cache, or is downloaded. Broadcasts
 * RINGTONE_SET when done, else ERROR with an error message.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.alveTra.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.alveTra.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.alveTra.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.alveTra.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.alveTra.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.alveTra.extra.ERROR_MESSAGE";

	// the screens' current cache (they all switch to it)
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When the extra is absent, the type defaults to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String directory;
		String flagColumn;
		int typeNameResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				// An unknown type stops here, before any folder or file is touched.
				sendError("Invalid type: " + type);
				return;
		}
		if (item.type.isLiveStream()) {
			sendError(getString(R.string.unable_to_set_live_stream, getString(typeNameResId)));
			return;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The file is named after the uri's last path segment, so "a/b/song.mp3" becomes
		// "song.mp3" in the chosen folder. A file of that name already there is overwritten by
		// copy.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		try {
			// The result of mkdirs is not checked. If the folder is missing, opening the output in
			// copy throws an IOException, which the catch below handles.
			dir.mkdirs();
			copy(item, folder, file);

			ContentResolver resolver = getContentResolver();
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(flagColumn, true);
			Uri ringtoneUri = resolver.insert(contentUri, values);
			// A refused insert becomes an IOException so that the catch below also deletes the
			// copied file.
			if (ringtoneUri == null)
				throw new IOException("MediaStore refused " + file.getName());
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		} catch (IOException | RuntimeException e) {
			// This removes the partial or orphaned copy. If copying never created the file, delete
			// just returns false.
			file.delete();
			sendError(e.toString());
			return;
		}
		send(new Intent(ACTION_RINGTONE_SET));
	}

	/** Copies the item's audio from the assets, the audio cache or its server into file. */
	private void copy(AudioItem item, String folder, File file) throws IOException
	{
		InputStream in;
		HttpURLConnection connection = null;
		// The map may be null, in which case the cache branch is skipped. Sources are tried in
		// order: assets, then a downloaded cache file, then the server.
		AudioCacheMap cacheMap = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
		if (item.isAsset()) {
			String path = item.uri;
			// An empty folder means no prefix. Otherwise folder "tracks" and uri "a.mp3" open the
			// asset "tracks/a.mp3".
			if (folder != null && !"".equals(folder))
				path = folder + "/" + path;
			in = getAssets().open(path);
		} else if (item.isCacheable() && cacheMap != null
				&& cacheMap.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADED) {
			in = new FileInputStream(cacheMap.getFilePath(item.uri));
		} else if (item.isRemote()) {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The finally block below is not reached yet, so the connection is closed here
				// before throwing.
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
			in = connection.getInputStream();
		} else {
			throw new IOException("No audio to copy for " + item.uri);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			// The input is closed whether or not writing succeeded. Any connection is disconnected
			// only after its stream is closed.
			in.close();
			if (connection != null)
				connection.disconnect();
		}
	}

	private void sendError(String message)
	{
		Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(intent);
	}

	private void send(Intent intent)
	{
		// The default category is added to every broadcast this service sends.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
