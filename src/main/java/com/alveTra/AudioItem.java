package com.alveTra;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	/** The kind of a track, from the values of the screens' track types arrays. */
	public enum TrackType
	{
		ASSET, URL, STREAM, PODCAST;

		public boolean isLiveStream() { return this == STREAM; }

		/** The type named by a track types array value ("asset", "url", "stream", "podcast"); null if none. */
		public static TrackType fromString(String value)
		{
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(value))
					return type;
			}
			return null;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A file or live stream fetched over the network. */
	public boolean isRemote() { return type == TrackType.URL || type == TrackType.STREAM; }
	/** Only remote files can be downloaded to the cache; a live stream has no end. */
	public boolean isCacheable() { return type == TrackType.URL; }
	public boolean isAsset() { return type == TrackType.ASSET; }

	/** The same track: same uri and type. */
	public boolean isSameTrack(AudioItem other)
	{
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	/** An item with no track, standing in where there is no current item. */
	public static AudioItem empty() { return new AudioItem("", "", "", TrackType.ASSET); }

	/** Null-safe: two nulls are equal; otherwise the same track with the same title and description. */
	public static boolean areEqual(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
			return a == b;
		return a.isSameTrack(b) && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description);
	}

	@Override public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type != null ? type.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.fromString(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
