package com.alveTra;

/** Reads the tags of a remote audio file. SKELETON */
public class UrlInfoTask extends LoaderTask<String, TrackInfo>
{
	public UrlInfoTask(TrackInfoCallback callback) { }

	@Override protected TrackInfo doInBackground(String... uris) { return null; }
}
