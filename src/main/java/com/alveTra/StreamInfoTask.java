package com.alveTra;

/** Fetches a live stream's Shoutcast status line. SKELETON */
public class StreamInfoTask extends LoaderTask<String, FetchResult>
{
	public interface FetchCallback
	{
		void onFetchError(String html, int errorResId);
		void onFetched(FetchResult result);
	}

	public StreamInfoTask(FetchCallback callback) { }

	@Override protected FetchResult doInBackground(String... uris) { return null; }
}
