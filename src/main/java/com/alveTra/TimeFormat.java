package com.alveTra;

import java.util.Locale;

/** Milliseconds as "m:ss". */
public final class TimeFormat
{
	/** Negative times read "0:00"; minutes are not wrapped into hours. */
	public static String format(int msec)
	{
		int seconds = Math.max(msec, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
