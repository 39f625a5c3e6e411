package com.alveTra;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. SKELETON */
public class AudioItem implements Parcelable
{
	/** The kind of a track, from the values of the screens' track types arrays. */
	public enum TrackType
	{
		ASSET, URL, STREAM, PODCAST;

		public boolean isLiveStream() { return this == STREAM; }
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) { }

	public boolean isRemote() { return false; }
	public boolean isCacheable() { return false; }
	public boolean isAsset() { return false; }
	public boolean isSameTrack(AudioItem other) { return false; }
	public static AudioItem empty() { return null; }
	public static boolean areEqual(AudioItem a, AudioItem b) { return false; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel out, int flags) { }
	public static final Parcelable.Creator<AudioItem> CREATOR = null;
}
