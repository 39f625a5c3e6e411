package com.alveTra;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The cache settings, read from the "AudioCacheService" preferences, and the cache directory.
 * AudioCacheService.onCreate calls init before anything asks.
 */
public final class CachePrefs
{
	static final String KEY_CACHE_ENABLED = "cache_enabled";
	static final String KEY_AUTO_DOWNLOAD = "auto_download";

	private static Context appContext;
	private static File cacheDirectory;

	private CachePrefs() { }

	/** Keeps the application context and picks the cache directory: external app files, else internal. */
	public static synchronized void init(Context context)
	{
		appContext = context.getApplicationContext();
		File dir = appContext.getExternalFilesDir("audio_cache");
		cacheDirectory = dir != null ? dir : new File(appContext.getFilesDir(), "audio_cache");
	}

	/** The cache directory's path, or "" before init. */
	static synchronized String getCacheDirectory()
	{
		return cacheDirectory != null ? cacheDirectory.getPath() : "";
	}

	/** True when the cache directory exists (or can be made) and can be written. */
	public static synchronized boolean isCacheAvailable()
	{
		return cacheDirectory != null && (cacheDirectory.isDirectory() || cacheDirectory.mkdirs())
				&& cacheDirectory.canWrite();
	}

	/** Default true. */
	public static boolean isCacheEnabled()
	{
		return getBoolean(KEY_CACHE_ENABLED, true);
	}

	/** Default false. */
	public static boolean isAutoDownloadEnabled()
	{
		return getBoolean(KEY_AUTO_DOWNLOAD, false);
	}

	private static synchronized boolean getBoolean(String key, boolean defaultValue)
	{
		if (appContext == null) return defaultValue;
		SharedPreferences preferences = appContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultValue);
	}
}
