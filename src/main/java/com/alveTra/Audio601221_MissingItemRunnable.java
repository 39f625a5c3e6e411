/*
 * Ends a track-info request on the Audio601221 screen by closing dialog 3 and showing a long
 * toast; no details dialog opens.
 */
package com.alveTra;

import android.widget.Toast;

final class Audio601221_MissingItemRunnable
	implements Runnable
{
	Audio601221_MissingItemRunnable(Audio601221 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
        Toast.makeText(
			activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
	
	final Audio601221 activity;
}
