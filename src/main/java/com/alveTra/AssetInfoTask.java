package com.alveTra;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
			try {
				file.close();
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
