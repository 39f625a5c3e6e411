package com.alveTra;

/** One entry of an AudioCacheMap. SKELETON */
public class CacheItem
{
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean pinned;
	public String fileName;
	public CacheState state = CacheState.NONE;
	public int progress;
	public String partialPath;

	public static CacheItem empty() { return new CacheItem(); }
}
