package com.alveTra;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * The common type of the three track-info tasks, so a screen can hold and cancel whichever one
 * runs. Results reach the callbacks in onPostExecute, on the main thread; a cancelled task calls
 * none.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** The tags of a remote file (uri) or else of an asset, or null when none could be read. */
	static TrackInfo readTags(String uri, AssetFileDescriptor file)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri != null)
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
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
		}
	}
}
