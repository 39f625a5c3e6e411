package com.alveTra;

/** Marks a part that loads or syncs a screen's playlist data in the background. */
public interface PlaylistLoadTask
{
}
