package com.alveTra;

/**
 * One entry of an AudioCacheMap. fileName is the name of the final file inside the cache
 * directory (AudioCacheMap.getFilePath gives the full path); progress is the stored resume
 * position in ms.
 */
public class CacheItem
{
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean pinned;
	public String fileName;
	public CacheState state = CacheState.NONE;
	public int progress;
	public String partialPath;

	/** A blank item, for a key that has no entry. */
	public static CacheItem empty() { return new CacheItem(); }
}
