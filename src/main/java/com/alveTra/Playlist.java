package com.alveTra;

import android.content.Context;

import java.io.IOException;

/** An ordered list of tracks with a current index, repeat mode and play order. SKELETON */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlayOrder { SEQUENTIAL, SHUFFLE }
	public enum PlaylistSource { AUTOMATIC }
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	public String description;
	public String folder;
	public String category;
	public String imageUrl;
	public String language;
	public String version;
	public String created;
	public String sourceUri;
	public String sourceKind;
	public String sourceType;
	public String sourceTag;
	public PlaylistSource source;
	public String storageKey;
	public String owner;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/** True when the types array holds a podcast entry that the playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) { return false; }
	public static void clearCache() { }

	public int size() { return 0; }
	public boolean matches(Playlist other) { return false; }
	public boolean isSameAs(Playlist other) { return false; }
	public void shuffle() { }
	public void setCurrentIndex(int index) { }
	public int getCurrentIndex() { return -1; }
	public AudioItem getCurrentItem() { return null; }
	public boolean isValidIndex(int index) { return false; }
	public boolean isCurrentIndex(int index) { return false; }
	public AudioItem getItem(int index) { return null; }
	public String getUri(int index) { return null; }
	public int indexOf(AudioItem item) { return -1; }
	public int indexOfUri(String uri) { return -1; }
	public void previous() { }
	public boolean next(AdvanceReason reason) { return false; }

	/** Builds a playlist from the four parallel track arrays. */
	public static class PlaylistBuilder
	{
		public String id;
		public String title;
		public String description;
		public String folder;
		public String category;
		public String imageUrl;
		public String language;
		public String version;
		public String created;
		public String sourceUri;
		public String sourceKind;
		public String sourceType;
		public String sourceTag;
		public PlaylistSource source;
		public String storageKey;
		public String owner;
		public PlayOrder playOrder;
		public RepeatMode repeatMode;

		public PlaylistBuilder(Context context) { }
		public PlaylistBuilder(String id, String title) { }
		public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) { return this; }
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		public Playlist build() { return null; }
		public boolean isPending() { return false; }
		public boolean isBuilding() { return false; }
		public boolean isCancelled() { return false; }
		public void cancel() { }
	}

	/** Loads and saves a playlist as JSON in the app's private files. */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		public long lastModified;

		public PlaylistLoader() { }
		public PlaylistLoader(Playlist playlist) { }
		public void load(Context context, String fileName) throws IOException { }
		public Playlist getPlaylist(Context context) { return null; }
		public void save(Context context, String fileName) throws IOException { }
		public boolean isLoading() { return false; }
		public boolean isSaving() { return false; }
		public boolean isCancelled() { return false; }
		public boolean isFailed() { return false; }
	}
}
