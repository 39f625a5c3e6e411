/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and shoutcast; no scroll position is reset here.
 */
package com.alveTra;

final class Audio601218_InfoLoadFailedRunnable implements Runnable
{

	Audio601218_InfoLoadFailedRunnable(Audio601218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio601218 activity;
}
