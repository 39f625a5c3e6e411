package com.alveTra;

/** Receives the tags of a track, or null when none could be read. */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
