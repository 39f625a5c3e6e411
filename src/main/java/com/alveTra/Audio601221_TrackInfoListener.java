/*
 * Copies a track-info result into the activity. Artist, album and year come from the result, while
 * title and description come from the item; it then swaps dialog 3 for dialog 2.
 */
package com.alveTra;

final class Audio601221_TrackInfoListener
	implements TrackInfoCallback
{
	Audio601221_TrackInfoListener(
		Audio601221 activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item =item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
    	activity.removeDialog(3);
        activity.infoLoadTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves the same blank fields as Audio601221_InfoLoadFailedRunnable.
        if (trackInfo != null)
        {
	        activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
        }
        else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset, so the new info is shown from the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);	
	}
	
	final Audio601221 activity;
	final AudioItem item;
}
