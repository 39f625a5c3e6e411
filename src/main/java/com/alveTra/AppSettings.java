package com.alveTra;

import android.content.Context;

/** App-wide settings. SKELETON */
public final class AppSettings
{
	public static int getThemeIndex(Context context) { return 0; }
	/** The app's title. */
	public static String getTitle(Context context, int themeIndex) { return null; }
}
