package com.alveTra;

/** Runs a Runnable over and over while started. SKELETON */
public class BlinkController
{
	public BlinkController(Runnable tick) { }
	public void start() { }
	public void stop() { }
}
