package com.alveTra;

final class Audio601218_StreamFetchListener implements StreamInfoTask.FetchCallback
{

	Audio601218_StreamFetchListener(Audio601218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetchError(String html, int errorCode)
	{
		// Only HTTP and unparseable-answer errors store the returned HTML in lastBadHtml; other
		// errors leave it unchanged.
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_UNPARSEABLE)
			activity.lastBadHtml = html;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		activity.fetchTrackInfo(item, result);
	}

	final AudioItem item;
	final Audio601218 activity;
}
