package com.alveTra;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique PendingIntent request codes, so that no two PendingIntents of the app share one. */
public final class RequestCodes
{
	private static final AtomicInteger counter = new AtomicInteger();

	public static int next() { return counter.incrementAndGet(); }
}
