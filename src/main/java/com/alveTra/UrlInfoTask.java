package com.alveTra;

/** Reads the tags of a remote audio file; the callback gets null when none could be read. */
public class UrlInfoTask extends LoaderTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public UrlInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		return readTags(uris[0], null);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfo(trackInfo);
	}
}
