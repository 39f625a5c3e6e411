package com.alveTra;

final class Audio601219$17 implements TrackInfoCallback
{

    Audio601219$17(Audio601219 audio601219, AudioItem audioitem)
    {
        this$0 = audio601219;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year set to empty strings.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call, whether or not trackinfo is null.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio601219 this$0;
}
