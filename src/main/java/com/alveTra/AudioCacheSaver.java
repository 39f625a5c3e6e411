package com.alveTra;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to the app's private
 * file of that name, then broadcasts SAVED, or ERROR when no map is registered or the write fails.
 * Started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
	/** The id of the small notification that AudioCacheSaver and AudioCacheUpdater run under. */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(this);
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
		String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent("com.alveTra.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alveTra.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Puts the service in the foreground under a small notification on the "audio_cache" channel. */
	static void startForeground(Service service)
	{
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE).setOnlyAlertOnce(true).setShowWhen(false)
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}
}
