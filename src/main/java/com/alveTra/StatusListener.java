package com.alveTra;

/** Told of every change of a cache entry (status, pin, stored position), with the entry's status. */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}
