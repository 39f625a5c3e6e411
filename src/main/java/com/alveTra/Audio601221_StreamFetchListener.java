/*
 * Hands a stream-info fetch for one item back to the Audio601221 screen: a result goes to
 * showTrackInfoDialog with that item, and a failure may only record the returned HTML.
 */
package com.alveTra;

final class Audio601221_StreamFetchListener
	implements StreamInfoTask.FetchCallback 
{
	Audio601221_StreamFetchListener(
		Audio601221 activity,
		AudioItem item) 
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		activity.showTrackInfoDialog(
			item,
			result);
	}

	@Override
	public final void onFetchError(String html, int errorCode)
	{
        // Only HTTP and unparseable-answer errors record the HTML in lastBadHtml; other codes are
        // ignored.
        if (errorCode == StreamInfoTask.ERROR_HTTP ||
        	errorCode == StreamInfoTask.ERROR_UNPARSEABLE)
        {
            // Overwritten each time, so it keeps the newest failing answer.
            activity.lastBadHtml = html;
        }
	}

    final Audio601221 activity;
    final AudioItem item;
}
