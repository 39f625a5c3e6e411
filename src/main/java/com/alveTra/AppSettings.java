package com.alveTra;

import android.content.Context;

/** App-wide settings. The app has one theme, index 0. */
public final class AppSettings
{
	public static int getThemeIndex(Context context) { return 0; }
	/** The app's title. */
	public static String getTitle(Context context, int themeIndex) { return context.getString(R.string.app_name); }
}
