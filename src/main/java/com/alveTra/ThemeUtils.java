package com.alveTra;

import android.content.Context;
import android.content.res.Resources;

/** Colours from the app's theme. SKELETON */
public final class ThemeUtils
{
	/** The resource id that a theme attribute points at, or 0. */
	public static int getAttributeResourceId(Context context, int attr) { return 0; }
	/** A theme made from the given style resource. */
	public static Resources.Theme getStyle(Context context, int styleResId) { return null; }
	/** The style's primary (text and icon) colour. */
	public static int getPrimaryColor(Resources.Theme style) { return 0; }
	/** The style's secondary colour, or a dimmed primaryColor when it has none. */
	public static int getSecondaryColor(Resources.Theme style, int primaryColor) { return 0; }
	/** The colour of a theme attribute such as colorPrimary. */
	public static int getAttributeColor(Context context, int attr) { return 0; }
}
