package com.alveTra;

import android.widget.Toast;

final class Audio601219$19 implements Runnable
{

    Audio601219$19(Audio601219 audio601219)
    {
        this$0 = audio601219;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio601219 this$0;
}
