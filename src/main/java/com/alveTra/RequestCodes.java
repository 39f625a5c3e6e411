package com.alveTra;

/** Unique PendingIntent request codes. SKELETON */
public final class RequestCodes
{
	public static int next() { return 0; }
}
