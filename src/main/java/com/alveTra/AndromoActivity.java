package com.alveTra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: the screen's content view, the toolbar as action bar, the toolbar's colours, the
 * delayed ad load and the up navigation to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen's parent screen can be reached. */
	public static class ActivityHelper
	{
		/** True when the screen's getParentClassNamesArray() names a class that exists. */
		public boolean isReachable(Activity activity, String flavor)
		{
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(Activity activity)
		{
			if (!(activity instanceof AndromoActivity))
				return null;
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					if (name == null || name.length() == 0)
						continue;
					try {
						return Class.forName(name, false, activity.getClassLoader());
					} catch (ClassNotFoundException e) {
						// try the next name
					}
				}
			}
			return null;
		}
	}

	private final Handler handler = new Handler();
	private boolean adLoadPosted;

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	protected boolean isParentReachable() { return new ActivityHelper().isReachable(this, "material"); }
	public String[] getParentClassNamesArray() { return new String[0]; }
	protected String getActivityTypeForAnalytics() { return null; }
	protected String getActivityTitleForAnalytics() { return null; }
	protected boolean isDetailActivity() { return false; }
	protected boolean isToolbarEnabled() { return true; }
	protected boolean getHandleCustomWindowColor() { return false; }

	/** Sets the screen's layout; called first in onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		// The toolbar's look comes from the toolbar_theme attribute (see audio_main).
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The toolbar's background colour; the second colour is left to the screen's theme.
		int primary = -1;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				primary = ((ColorDrawable) background).getColor();
			}
		}
		onToolbarSwatchReady(primary, -1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!adLoadPosted) {
			adLoadPosted = true;
			handler.post(delayedAdLoad);
		}
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId)
	{
		// With the toolbar as action bar, the activity title is shown in it.
		setTitle(titleResId);
	}

	/**
	 * Called once the screen's views exist, with the toolbar's colours; -1 stands for a colour the toolbar
	 * does not have.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) { }

	/** Called once after the first onResume, when the screen may load its ad. */
	public void onDelayedAdLoad() { }

	/** The screens' menu hook: there are no default items to add. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) { return true; }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ActivityHelper.getParentClass(this);
			if (parent != null && isParentReachable()) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
