package com.alveTra;

import android.widget.Toast;

final class Audio600322$19 implements Runnable
{

	Audio600322$19(Audio600322 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio600322 activity;
}
