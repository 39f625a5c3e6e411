/*
 * Shows dialog 2 after removing dialog 3, using only the item's title and description and leaving
 * the other track fields empty.
 */
package com.alveTra;

final class Audio600322_InfoLoadFailedRunnable implements Runnable
{

	Audio600322_InfoLoadFailedRunnable(Audio600322 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Here the dialog is prepared before the fields are assigned, while the listener prepares
		// it afterwards.
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// Resets the scroll so dialog 2 opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio600322 activity;
}
