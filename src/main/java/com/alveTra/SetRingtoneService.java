package com.alveTra;

import android.app.IntentService;
import android.content.Intent;

/** Copies a track to public storage and sets it as ringtone, notification or alarm sound. SKELETON */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override protected void onHandleIntent(Intent intent) { }
}
