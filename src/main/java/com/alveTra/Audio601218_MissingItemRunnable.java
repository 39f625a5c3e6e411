/*
 * Ends a track-info request on the Audio601218 screen without showing details: no track fields are
 * set and dialog 2 never opens.
 */
package com.alveTra;

import android.widget.Toast;

final class Audio601218_MissingItemRunnable implements Runnable
{

	Audio601218_MissingItemRunnable(Audio601218 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Closes dialog 3 and shows a long toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio601218 activity;
}
