package com.alveTra;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under AUDIO_CACHE_FILENAME (or read from that file, or a new one) gets KEY pinned and
 * DOWNLOADED and is saved. Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY. Started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.alveTra.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.alveTra.extra.KEY");
		Intent broadcast = new Intent("com.alveTra.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				AudioCacheService.registerMap(fileName, map);
			}
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
			broadcast = new Intent("com.alveTra.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.alveTra.extra.PATH", intent.getStringExtra("com.alveTra.extra.PATH"));
			broadcast.putExtra("com.alveTra.extra.AUTOPLAY", intent.getBooleanExtra("com.alveTra.extra.AUTOPLAY", false));
			broadcast.putExtra("com.alveTra.extra.AUTOPLAY_INTENT",
					(Parcelable)intent.getParcelableExtra("com.alveTra.extra.AUTOPLAY_INTENT"));
		} catch (IOException e) {
			// reported as ERROR
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alveTra.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
