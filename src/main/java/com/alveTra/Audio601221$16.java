package com.alveTra;

final class Audio601221$16
	implements StreamInfoTask.FetchCallback 
{
	Audio601221$16(
		Audio601221 activity,
		AudioItem item) 
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		outer.showTrackInfoDialog(
			item,
			result);
	}

	@Override
	public final void onFetchError(String cacheFileName, int errCode)
	{
        // Only error codes -3 and -1 record the cache file in lastBadHtml; other codes are
        // ignored.
        if (errCode == -3 ||
        	errCode == -1)
        {
            outer.lastBadHtml = cacheFileName;
        }
	}

    final Audio601221 outer;
    final AudioItem item;
}
