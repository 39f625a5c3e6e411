package com.alveTra;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** An ordered list of tracks with a current index, repeat mode and play order. */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlayOrder { SEQUENTIAL, SHUFFLE }
	public enum PlaylistSource { AUTOMATIC }
	/** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The track type value that marks an entry to expand from its RSS feed. */
	private static final String TYPE_PODCAST = "podcast";

	/** Per playlist, each uri's first index, filled by indexOfUri. */
	private static final Map<Playlist, Map<String, Integer>> uriIndexCache = new WeakHashMap<Playlist, Map<String, Integer>>();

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

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** The shuffled play order: track indexes in the order they play; null until first needed. */
	private int[] shuffleOrder;

	public Playlist() { }

	/** True when the types array holds a podcast entry that the playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PODCAST.equalsIgnoreCase(types[i]) && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/** Drops the uri lookups indexOfUri has kept. */
	public static void clearCache()
	{
		synchronized (uriIndexCache) {
			uriIndexCache.clear();
		}
	}

	public int size() { return items.size(); }

	/** The same playlist (same id), whether or not the same instance. */
	public boolean matches(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** The same instance. */
	public boolean isSameAs(Playlist other) { return this == other; }

	/** Makes a new random play order; the current track comes first in it. */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		int[] newOrder = new int[order.size()];
		for (int i = 0; i < newOrder.length; i++)
			newOrder[i] = order.get(i);
		shuffleOrder = newOrder;
	}

	/** Sets the current index: a valid index, or -1 for none. */
	public void setCurrentIndex(int index)
	{
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public int getCurrentIndex() { return currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of an equal item (AudioItem.areEqual), or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areEqual(items.get(i), item))
				return i;
		}
		return -1;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(String uri)
	{
		synchronized (uriIndexCache) {
			Map<String, Integer> indexes = uriIndexCache.get(this);
			if (indexes == null) {
				indexes = new HashMap<String, Integer>();
				for (int i = items.size() - 1; i >= 0; i--)
					indexes.put(items.get(i).uri, i);
				uriIndexCache.put(this, indexes);
			}
			Integer index = indexes.get(uri);
			return index != null ? index : -1;
		}
	}

	/** Moves to the previous track in the play order; from the first it wraps only while repeating. */
	public void previous()
	{
		int count = items.size();
		if (count == 0)
			return;
		int position = positionOf(currentIndex);
		if (position > 0)
			currentIndex = indexAt(position - 1);
		else
			currentIndex = indexAt(repeatMode == RepeatMode.OFF ? 0 : count - 1);
	}

	/**
	 * Moves to the next track in the play order. A completed track plays again under ONE_TRACK;
	 * past the last track the list wraps unless repeat is OFF. Returns false when there is no next
	 * track (the index is then left as it was).
	 */
	public boolean next(AdvanceReason reason)
	{
		int count = items.size();
		if (count == 0)
			return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int position = positionOf(currentIndex) + 1;
		if (position >= count) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** The place of a track index in the play order; -1 for none. */
	private int positionOf(int index)
	{
		if (!isValidIndex(index))
			return -1;
		if (playOrder != PlayOrder.SHUFFLE)
			return index;
		int[] order = getShuffleOrder();
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	/** The track index at a place in the play order. */
	private int indexAt(int position)
	{
		return playOrder == PlayOrder.SHUFFLE ? getShuffleOrder()[position] : position;
	}

	private int[] getShuffleOrder()
	{
		if (shuffleOrder == null)
			shuffle();
		return shuffleOrder;
	}

	private static String jsonString(JSONObject json, String key)
	{
		return json.isNull(key) ? null : json.optString(key);
	}

	/** Builds a playlist from the four parallel track arrays. */
	public static class PlaylistBuilder
	{
		/** How long a podcast feed may take to connect and to answer each read. */
		private static final int FEED_TIMEOUT_MILLIS = 15000;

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
		/** Where the playlist is kept, e.g. "Audio600322/playlist_0"; the id of a list built from a Context. */
		public String storageKey;
		/** The class name of the screen the list belongs to. */
		public String owner;
		public PlayOrder playOrder;
		public RepeatMode repeatMode;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean building;
		private volatile boolean built;
		private volatile boolean cancelled;

		/** A builder for a screen's list; its id is the storage key set afterwards. */
		public PlaylistBuilder(Context context)
		{
			owner = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the four resource arrays; podcast entries are left to the playlist manager. */
		public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
		{
			Resources resources = context.getResources();
			addEntries(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
					resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId), false);
			return this;
		}

		/** Adds the tracks of the four arrays, expanding each podcast entry into the items of its feed. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			addEntries(files, titles, descriptions, types, true);
			return this;
		}

		/** The playlist, or null once cancelled. */
		public Playlist build()
		{
			building = true;
			try {
				if (cancelled)
					return null;
				Playlist playlist = new Playlist();
				playlist.id = (id != null ? id : storageKey);
				playlist.title = title;
				playlist.description = description;
				playlist.folder = folder;
				playlist.category = category;
				playlist.imageUrl = imageUrl;
				playlist.language = language;
				playlist.version = version;
				playlist.created = created;
				playlist.sourceUri = sourceUri;
				playlist.sourceKind = sourceKind;
				playlist.sourceType = sourceType;
				playlist.sourceTag = sourceTag;
				playlist.source = source;
				playlist.storageKey = storageKey;
				playlist.owner = owner;
				if (playOrder != null)
					playlist.playOrder = playOrder;
				if (repeatMode != null)
					playlist.repeatMode = repeatMode;
				playlist.items.addAll(items);
				return cancelled ? null : playlist;
			} finally {
				building = false;
				built = true;
			}
		}

		/** Not built yet: tracks may still be being added. */
		public boolean isPending() { return !built && !building && !cancelled; }
		public boolean isBuilding() { return building; }
		public boolean isCancelled() { return cancelled; }

		/**
		 * May be called from another thread: the adding of tracks stops at its next step (a feed
		 * being fetched adds nothing), and build then returns null.
		 */
		public void cancel()
		{
			cancelled = true;
		}

		private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
		{
			for (int i = 0; i < files.length && i < types.length && !cancelled; i++) {
				String title = (i < titles.length ? titles[i] : null);
				String description = (i < descriptions.length ? descriptions[i] : null);
				AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
				if (type == AudioItem.TrackType.PODCAST) {
					if (expand)
						addFeed(files[i]);
				} else if (type != null) {
					items.add(new AudioItem(files[i], title, description, type));
				}
			}
		}

		/** Adds each feed item that has an enclosure as a url track; a feed that fails adds nothing. */
		private void addFeed(String feedUrl)
		{
			List<AudioItem> feedItems = new ArrayList<AudioItem>();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(FEED_TIMEOUT_MILLIS);
				connection.setReadTimeout(FEED_TIMEOUT_MILLIS);
				if (cancelled || connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return;
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String title = null, description = null, enclosureUrl = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("item".equals(name)) {
							inItem = true;
							title = description = enclosureUrl = null;
						} else if (inItem && "title".equals(name)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(name)) {
							enclosureUrl = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						if (enclosureUrl != null && enclosureUrl.length() > 0)
							feedItems.add(new AudioItem(enclosureUrl, title, description, AudioItem.TrackType.URL));
					}
				}
				if (!cancelled)
					items.addAll(feedItems);
			} catch (IOException | XmlPullParserException e) {
				Log.w("Playlist", "Feed not added: " + feedUrl, e);
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
	}

	/** Loads and saves a playlist as JSON in the app's private files. */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** The playlist file's last-modified time (ms), set by load and save. */
		public long lastModified;

		private Playlist playlist;

		public PlaylistLoader() { }

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the playlist file; FileNotFoundException when it is missing. A cancelled load keeps no playlist. */
		public void load(Context context, String fileName) throws IOException
		{
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.LOADING;
			File file = context.getFileStreamPath(fileName);
			String text;
			try (InputStream in = context.openFileInput(fileName)) {
				lastModified = file.lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; )
					bytes.write(buffer, 0, n);
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				if (state != LoaderState.CANCELLED)
					state = LoaderState.FAILED;
				throw e;
			}
			if (state == LoaderState.CANCELLED)
				return;
			Playlist loaded;
			try {
				loaded = fromJson(new JSONObject(text));
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
			if (state == LoaderState.CANCELLED)
				return;
			playlist = loaded;
			state = LoaderState.DONE;
		}

		/** The loaded playlist (or the one given to save); null when none was loaded. */
		public Playlist getPlaylist(Context context)
		{
			return (state == LoaderState.CANCELLED ? null : playlist);
		}

		public void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.SAVING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			lastModified = context.getFileStreamPath(fileName).lastModified();
			if (state == LoaderState.SAVING)
				state = LoaderState.DONE;
		}

		public boolean isLoading() { return state == LoaderState.LOADING; }
		public boolean isSaving() { return state == LoaderState.SAVING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean isFailed() { return state == LoaderState.FAILED; }

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("folder", playlist.folder);
			json.put("category", playlist.category);
			json.put("imageUrl", playlist.imageUrl);
			json.put("language", playlist.language);
			json.put("version", playlist.version);
			json.put("created", playlist.created);
			json.put("sourceUri", playlist.sourceUri);
			json.put("sourceKind", playlist.sourceKind);
			json.put("sourceType", playlist.sourceType);
			json.put("sourceTag", playlist.sourceTag);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("storageKey", playlist.storageKey);
			json.put("owner", playlist.owner);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playOrder", playlist.playOrder.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				jsonItem.put("type", item.type != null ? item.type.name() : null);
				jsonItem.put("artist", item.artist);
				jsonItem.put("album", item.album);
				jsonItem.put("year", item.year);
				items.put(jsonItem);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.id = jsonString(json, "id");
			playlist.title = jsonString(json, "title");
			playlist.description = jsonString(json, "description");
			playlist.folder = jsonString(json, "folder");
			playlist.category = jsonString(json, "category");
			playlist.imageUrl = jsonString(json, "imageUrl");
			playlist.language = jsonString(json, "language");
			playlist.version = jsonString(json, "version");
			playlist.created = jsonString(json, "created");
			playlist.sourceUri = jsonString(json, "sourceUri");
			playlist.sourceKind = jsonString(json, "sourceKind");
			playlist.sourceType = jsonString(json, "sourceType");
			playlist.sourceTag = jsonString(json, "sourceTag");
			String source = jsonString(json, "source");
			playlist.source = (source != null ? PlaylistSource.valueOf(source) : null);
			playlist.storageKey = jsonString(json, "storageKey");
			playlist.owner = jsonString(json, "owner");
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject jsonItem = items.getJSONObject(i);
				AudioItem item = new AudioItem(jsonString(jsonItem, "uri"), jsonString(jsonItem, "title"),
						jsonString(jsonItem, "description"), AudioItem.TrackType.fromString(jsonString(jsonItem, "type")));
				item.artist = jsonString(jsonItem, "artist");
				item.album = jsonString(jsonItem, "album");
				item.year = jsonString(jsonItem, "year");
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
