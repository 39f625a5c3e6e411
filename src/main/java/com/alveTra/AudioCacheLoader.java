package com.alveTra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerMap) before broadcasting LOADED. A missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.alveTra.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alveTra.extra.FILENAME", fileName);
		broadcast.putExtra("com.alveTra.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.alveTra.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
