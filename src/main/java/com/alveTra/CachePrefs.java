package com.alveTra;

/** The cache settings. SKELETON */
public final class CachePrefs
{
	public static boolean isCacheAvailable() { return false; }
	public static boolean isCacheEnabled() { return false; }
	public static boolean isAutoDownloadEnabled() { return false; }
}
