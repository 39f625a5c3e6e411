package com.alveTra;

import android.widget.Toast;

final class Audio601221$19
	implements Runnable
{
	Audio601221$19(Audio601221 activity)
	{
		outer = activity;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(
			outer, 
			R.string.unable_to_get_track_info, 
			1).show();
	}
	
	final Audio601221 outer;
}
