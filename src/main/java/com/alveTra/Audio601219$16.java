package com.alveTra;

final class Audio601219$16 implements StreamInfoTask.FetchCallback
{

    Audio601219$16(Audio601219 audio601219, AudioItem audioitem)
    {
        this$0 = audio601219;
        item = audioitem;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        this$0.loadTrackInfo(item, fetchresult);
    }

    @Override
    public final void onFetchError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastHtml; every other code is ignored.
        switch (i)
        {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastHtml = s;
            break;
        }
    }

    final AudioItem item;
    final Audio601219 this$0;
}
