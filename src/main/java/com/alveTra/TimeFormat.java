package com.alveTra;

/** Milliseconds as "m:ss". SKELETON */
public final class TimeFormat
{
	public static String format(int msec) { return null; }
}
