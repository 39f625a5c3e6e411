package com.alveTra;

/** Told of every status change of a cache entry. */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}
