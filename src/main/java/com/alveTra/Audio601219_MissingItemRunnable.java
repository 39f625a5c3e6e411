/*
 * Ends a track-info request on the Audio601219 screen with only an error toast; metadataTask,
 * pendingItem and the track fields are left as they are.
 */
package com.alveTra;

import android.widget.Toast;

final class Audio601219_MissingItemRunnable implements Runnable
{

    Audio601219_MissingItemRunnable(Audio601219 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio601219.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio601219 activity;
}
