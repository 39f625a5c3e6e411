package com.alveTra;

final class Audio601219$16 implements Fetcher.FetchCallback
{

    Audio601219$16(Audio601219 audio601219, AudioItem audioitem)
    {
        this$0 = audio601219;
        item = audioitem;
    }

    @Override
    public final void onLoaded(FetchResult fetchresult)
    {
        Audio601219.access$2900(this$0, item, fetchresult);
    }

    @Override
    public final void onError(String s, int i)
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
