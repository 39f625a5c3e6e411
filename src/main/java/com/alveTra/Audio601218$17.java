package com.alveTra;

final class Audio601218$17 implements TrackInfoCallback {

	Audio601218$17(Audio601218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		activity.removeDialog(3);
		Audio601218.clearTrackInfo(activity);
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
				Audio601218.updateTrackInfoViews(activity);
				activity.showingTrackInfo = true;
				// Fields and views are filled before the dialog is prepared and shown.
				Audio601218.prepareTrackInfoDialog(activity);
				activity.showDialog(2);
		}

	final AudioItem item;
    final Audio601218 activity;
}
