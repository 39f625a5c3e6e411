package com.alveTra;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast player's preferences. */
public final class PodcastPreferences
{
	/** The "player_mode" preference (a PlayerMode name), STREAM when unset. */
	public static PlayerMode getPlayerMode(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_mode", PlayerMode.STREAM.name());
		return PlayerMode.valueOf(name);
	}
}
