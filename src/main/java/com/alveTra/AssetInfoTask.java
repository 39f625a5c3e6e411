package com.alveTra;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset audio file. SKELETON */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, TrackInfo>
{
	public AssetInfoTask(TrackInfoCallback callback) { }

	@Override protected TrackInfo doInBackground(AssetFileDescriptor... files) { return null; }
}
