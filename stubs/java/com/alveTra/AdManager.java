package com.alveTra;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the app's ad calls land here and the ad area stays empty.
 */
public final class AdManager
{
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
