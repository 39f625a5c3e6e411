package com.alveTra;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable every 500 ms on the main thread while started (the paused time label blinks). */
public class BlinkController
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean started = false;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	/** A second start while running changes nothing. */
	public void start()
	{
		if (!started) {
			started = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop()
	{
		started = false;
		handler.removeCallbacks(loop);
	}
}
