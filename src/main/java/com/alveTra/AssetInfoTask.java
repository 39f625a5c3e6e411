package com.alveTra;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file and closes its descriptor; the callback gets null when
 * none could be read.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		try {
			return readTags(null, files[0]);
		} finally {
			try {
				files[0].close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfo(trackInfo);
	}
}
