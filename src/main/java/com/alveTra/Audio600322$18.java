package com.alveTra;

final class Audio600322$18 implements Runnable
{

	Audio600322$18(Audio600322 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; artist, album, year and
		// shoutcast are empty.
		activity.removeDialog(3);
		Audio600322.clearTrackInfo(activity);
		// Here the dialog is prepared before the fields are set.
		Audio600322.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio600322.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio600322 activity;
}
