/*
 * Fills the activity's track fields from the item and an optional TrackInfo, then removes dialog 3
 * and shows dialog 2.
 */
package com.alveTra;

final class Audio600322_TrackInfoListener implements TrackInfoCallback {

	Audio600322_TrackInfoListener(Audio600322 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and year empty rather than null, as the failure
		// runnable does.
		if(trackInfo!=null)
		{
			activity.trackArtist = trackInfo.artist;
		     activity.trackAlbum = trackInfo.album;
		     activity.trackYear = trackInfo.year;
			} else
			{
			    activity.trackArtist = "";
			     activity.trackAlbum = "";
			     activity.trackYear = "";
				}
				activity.trackShoutcast = "";
				activity.trackDescription = item.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				// Prepared only after every field is assigned and the scroll is reset.
				activity.prepareTrackInfoDialog();
				activity.showDialog(2);
		}

	final AudioItem item;
    final Audio600322 activity;
}
