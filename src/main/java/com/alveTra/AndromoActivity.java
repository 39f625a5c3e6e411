package com.alveTra;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of the screens: toolbar, content view hook and parent navigation. SKELETON */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen's parent screen can be reached. */
	public static class ActivityHelper
	{
		public boolean isReachable(Activity activity, String flavor) { return false; }
	}

	protected boolean isParentReachable() { return false; }
	public String[] getParentClassNamesArray() { return new String[0]; }
	protected String getActivityTypeForAnalytics() { return null; }
	protected String getActivityTitleForAnalytics() { return null; }
	protected boolean isDetailActivity() { return false; }
	protected boolean isToolbarEnabled() { return true; }
	protected boolean getHandleCustomWindowColor() { return false; }
	protected abstract void setContentView();
	protected void setToolbarTitle(int titleResId) { }
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) { }
	public void onDelayedAdLoad() { }
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) { return true; }
}
