/*
 * Fallback when track info fails to load. It fills the activity's track-info fields from the
 * item's own title and description, leaves artist, album, year and shoutcast blank, and then shows
 * dialog 2.
 */
package com.alveTra;

final class Audio601221_InfoLoadFailedRunnable
	implements Runnable
{
	Audio601221_InfoLoadFailedRunnable(
		Audio601221 activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item =item;
	}
	
	@Override
	public final void run()
	{
		// Clearing infoLoadTask and trackInfoItem marks the load as finished before the dialog
		// appears.
		activity.removeDialog(3);
        activity.infoLoadTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

	final Audio601221 activity;
	final AudioItem item;
}
