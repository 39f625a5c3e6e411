package com.alveTra;

final class Audio601219_TrackInfoListener implements TrackInfoCallback
{

    Audio601219_TrackInfoListener(Audio601219 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio601219.DIALOG_GET_TRACK_INFO);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on every call, whether or not trackInfo is null.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio601219.DIALOG_SHOW_TRACK_INFO);
    }

    final AudioItem item;
    final Audio601219 activity;
}
