package com.alveTra;

import android.media.MediaMetadataRetriever;

/** Tags read from an audio file. */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads artist, album and year (the year, else the first four characters of the date) from a
	 * retriever whose data source is set. Missing tags are "". Returns null when none is there.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null) {
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// Dates come as 20080101T000000.000Z.
			year = (date != null && date.length() > 4) ? date.substring(0, 4) : date;
		}
		if (artist == null && album == null && year == null)
			return null;
		TrackInfo info = new TrackInfo();
		info.artist = artist != null ? artist : "";
		info.album = album != null ? album : "";
		info.year = year != null ? year : "";
		return info;
	}
}
