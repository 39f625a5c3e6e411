package com.alveTra;

final class Audio601221_TrackInfoListener
	implements TrackInfoCallback
{
	Audio601221_TrackInfoListener(
		Audio601221 activity,
		AudioItem item)
	{
		outer = activity;
		this.item =item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
    	outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.trackInfoItem = null;
        // Title and description always come from item, never from trackInfo.
        outer.trackInfoTitle = item.title;
        // With no trackInfo, artist, album and year are blanked so values from an earlier track
        // never show.
        if (trackInfo != null)
        {
	        outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        }
        else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);	
	}
	
	final Audio601221 outer;
	final AudioItem item;
}
