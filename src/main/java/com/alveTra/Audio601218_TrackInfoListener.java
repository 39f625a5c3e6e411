/*
 * Copies the item's title and description and any TrackInfo artist, album and year into the
 * activity, then swaps dialog 3 for dialog 2.
 */
package com.alveTra;

final class Audio601218_TrackInfoListener implements TrackInfoCallback {

	Audio601218_TrackInfoListener(Audio601218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year become empty strings, matching the failure
		// runnable, so the dialog never receives null for them.
		if(trackInfo!=null)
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
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.showingTrackInfo = true;
				// Fields are set before the dialog is prepared and shown; showing it fills the views.
				activity.prepareTrackInfoDialog();
				activity.showDialog(2);
		}

	final AudioItem item;
    final Audio601218 activity;
}
