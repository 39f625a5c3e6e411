/*
 * Hands a stream-info fetch for one item back to the Audio601219 screen: a result goes to
 * loadTrackInfo with that item, and a failure may only record the returned HTML.
 */
package com.alveTra;

final class Audio601219_StreamFetchListener implements StreamInfoTask.FetchCallback
{

    Audio601219_StreamFetchListener(Audio601219 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result)
    {
        activity.loadTrackInfo(item, result);
    }

    @Override
    public final void onFetchError(String html, int errorCode)
    {
        // Only HTTP and unparseable-answer errors keep the HTML in lastHtml; every other code is ignored.
        switch (errorCode)
        {
        default:
            break;

        case StreamInfoTask.ERROR_HTTP:
        case StreamInfoTask.ERROR_UNPARSEABLE:
            // Each such error overwrites it, so it holds the HTML of the newest failure.
            activity.lastHtml = html;
            break;
        }
    }

    final AudioItem item;
    final Audio601219 activity;
}
