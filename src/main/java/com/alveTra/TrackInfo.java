package com.alveTra;

/** Tags read from an audio file. */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
