package com.alveTra;

/** How the podcast player plays a track. */
public enum PlayerMode { STREAM }
