package com.alveTra;

final class Audio600322$17 implements TrackInfoCallback {

	Audio600322$17(Audio600322 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		activity.removeDialog(3);
		Audio600322.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with the item's title and description and empty
		// artist, album and year.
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
				Audio600322.updateTrackInfoViews(activity);
				activity.showingTrackInfo = true;
				// Fields and views are filled before the dialog is prepared and shown.
				Audio600322.prepareTrackInfoDialog(activity);
				activity.showDialog(2);
		}

	final AudioItem item;
    final Audio600322 activity;
}
