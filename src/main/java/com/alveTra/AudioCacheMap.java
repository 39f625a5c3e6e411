package com.alveTra;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URI, oldest first. Past maxEntries the oldest unpinned entry is dropped and its
 * file deleted, reported through deleteCallback. A URI's final file is a stable hash of the URI
 * plus the URI's extension, inside the cache directory (CachePrefs); its partial file is that path
 * plus ".part", which FileDownloader derives the same way from TO_PATH. Every change of an entry
 * (status, pin, stored position) is told to statusListener, so it gets saved. The maps are shared
 * by the service, the screens' tasks and the IntentServices, so every method is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteCallback { void onDelete(String key, String path, boolean isSuccess); }

	/** A sentinel for "no map"; nothing is stored in it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;

	private final int maxEntries;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback)
	{
		this.maxEntries = maxEntries;
		this.deleteCallback = deleteCallback;
	}

	/** Copies the other map's entries into this one. The other map is the newer: it wins on shared keys. */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this) return;
		Map<String, CacheItem> newer;
		synchronized (other) {
			newer = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(newer);
			evict(null);
		}
	}

	public synchronized boolean contains(String key) { return items.containsKey(key); }

	/** True while the entry waits for or runs its download. */
	public synchronized boolean isQueued(String key)
	{
		CacheItem.CacheState state = getStatus(key);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	/** The final file's path, derived from the URI, whether or not the entry or the file exists. */
	public String getFilePath(String key) { return new File(getCacheDirectory(), fileNameOf(key)).getPath(); }

	public String getCacheDirectory() { return CachePrefs.getCacheDirectory(); }

	public String createPartialPath(String key) { return getFilePath(key) + ".part"; }

	public synchronized void setPartialPath(String key, String path) { item(key).partialPath = path; }

	public synchronized String getPartialPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.partialPath : null;
	}

	/** The entry itself, or a blank item for an unknown key. */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The setters create a missing entry. */
	public synchronized void setStatus(String key, CacheItem.CacheState state)
	{
		item(key).state = state;
		changed(key);
	}

	public synchronized void setPinned(String key, boolean pinned)
	{
		item(key).pinned = pinned;
		changed(key);
	}

	/** progress is the stored resume position in ms. */
	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
		changed(key);
	}

	public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state)
	{
		CacheItem item = item(key);
		item.progress = progress;
		item.state = state;
		changed(key);
	}

	/** Writes the entries to the app's private file of that name. */
	synchronized void save(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.pinned);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
	}

	/** Reads a map written by save. Throws FileNotFoundException when the file is missing. */
	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.pinned = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = fileNameOf(key);
			items.put(key, item);
			evict(key);
		}
		return item;
	}

	private void changed(String key)
	{
		StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, items.get(key).state);
	}

	/** Drops the oldest unpinned entries (never the one just added) until the map fits. */
	private void evict(String addedKey)
	{
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > maxEntries && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			if (entry.getValue().pinned || entry.getKey().equals(addedKey)) continue;
			it.remove();
			File file = new File(getFilePath(entry.getKey()));
			if (file.exists()) {
				boolean isDeleted = file.delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null) callback.onDelete(entry.getKey(), file.getPath(), isDeleted);
			}
		}
	}

	/** A stable 64-bit hash of the URI in hex, plus the extension of the URI's last path segment. */
	private static String fileNameOf(String key)
	{
		String uri = key != null ? key : "";
		long hash = 1125899906842597L;
		for (int i = 0; i < uri.length(); i++) hash = 31 * hash + uri.charAt(i);
		String path = uri.replaceFirst("[?#].*$", "");
		int dot = path.lastIndexOf('.');
		String extension = dot > path.lastIndexOf('/') && path.length() - dot <= 6 ? path.substring(dot) : "";
		return Long.toHexString(hash) + extension;
	}
}
