package com.alveTra;

final class Audio601221_InfoLoadFailedRunnable
	implements Runnable
{
	Audio601221_InfoLoadFailedRunnable(
		Audio601221 activity,
		AudioItem item)
	{
		outer = activity;
		this.item =item;
	}
	
	@Override
	public final void run()
	{
		// Used when there is no track info: only item's title and description are shown, and every
		// other field is blanked before showDialog(2).
		outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

	final Audio601221 outer;
	final AudioItem item;
}
