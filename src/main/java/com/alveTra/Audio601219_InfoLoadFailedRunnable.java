/*
 * Ends a track-info request for one item on the Audio601219 screen when the info could not be
 * loaded, and still opens the details dialog, filled from the item's own title and description.
 */
package com.alveTra;

final class Audio601219_InfoLoadFailedRunnable implements Runnable
{

    Audio601219_InfoLoadFailedRunnable(Audio601219 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the track-info callback, but with artist, album and year always
        // empty.
        activity.removeDialog(Audio601219.DIALOG_GET_TRACK_INFO);
        // Cleared so the screen holds no finished task or pending item once the result is shown.
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio601219.DIALOG_SHOW_TRACK_INFO);
    }

    final AudioItem item;
    final Audio601219 activity;
}
