package com.alveTra;

/** A live stream's status from its server's /7.html line. SKELETON */
public class FetchResult
{
	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;

	/** One shared instance that marks "no stream info"; compared by reference. */
	public static FetchResult empty() { return null; }
	public String getSongTitle() { return ""; }
}
