package com.alveTra;

/** Cache entries by URI. SKELETON */
public class AudioCacheMap
{
	public interface DeleteCallback { void onDelete(String key, String path, boolean isSuccess); }

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;

	public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) { }
	public void merge(AudioCacheMap other) { }
	public boolean contains(String key) { return false; }
	public boolean isQueued(String key) { return false; }
	public String getFilePath(String key) { return ""; }
	public String getCacheDirectory() { return ""; }
	public String createPartialPath(String key) { return ""; }
	public void setPartialPath(String key, String path) { }
	public String getPartialPath(String key) { return null; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public CacheItem.CacheState getStatus(String key) { return CacheItem.CacheState.NONE; }
	public void setStatus(String key, CacheItem.CacheState state) { }
	public void setPinned(String key, boolean pinned) { }
	public void setProgress(String key, int progress) { }
	public void setProgressStatus(String key, int progress, CacheItem.CacheState state) { }
}
