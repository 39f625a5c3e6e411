package com.alveTra;

final class Audio600322$16 implements StreamInfoTask.FetchCallback
{

	Audio600322$16(Audio600322 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetchError(String html, int errorResId)
	{
		// Only error codes -3 and -1 store the returned HTML in lastBadHtml; other errors leave it
		// unchanged.
		if (errorResId == -3 || errorResId == -1)
			activity.lastBadHtml = html;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		activity.showTrackInfo(item, result);
	}

	final AudioItem item;
	final Audio600322 activity;
}
