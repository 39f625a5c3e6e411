package com.alveTra;

import android.content.Context;

/** The podcast player's preferences. SKELETON */
public final class PodcastPreferences
{
	public static PlayerMode getPlayerMode(Context context) { return PlayerMode.STREAM; }
}
