package com.alveTra;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Colours from the app's theme. */
public final class ThemeUtils
{
	/** The resource id that a theme attribute points at, or 0. */
	public static int getAttributeResourceId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** A theme made from the given style resource. */
	public static Resources.Theme getStyle(Context context, int styleResId)
	{
		Resources.Theme style = context.getResources().newTheme();
		style.setTo(context.getTheme());
		style.applyStyle(styleResId, true);
		return style;
	}

	/** The style's primary (text and icon) colour. */
	public static int getPrimaryColor(Resources.Theme style)
	{
		TypedArray values = style.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/** The style's secondary colour, or a dimmed primaryColor when it has none. */
	public static int getSecondaryColor(Resources.Theme style, int primaryColor)
	{
		TypedArray values = style.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = values.hasValue(0) ? values.getColor(0, primaryColor)
				: Color.argb(Color.alpha(primaryColor) * 54 / 100, Color.red(primaryColor), Color.green(primaryColor),
						Color.blue(primaryColor));
		values.recycle();
		return color;
	}

	/** The colour of a theme attribute such as colorPrimary. */
	public static int getAttributeColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
