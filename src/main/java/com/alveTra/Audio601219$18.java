package com.alveTra;

final class Audio601219$18 implements Runnable
{

    Audio601219$18(Audio601219 audio601219, AudioItem audioitem)
    {
        this$0 = audio601219;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the track-info callback, but with artist, album and year always
        // empty.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio601219 this$0;
}
