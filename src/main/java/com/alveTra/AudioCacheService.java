/*
 * Keeps a cache of downloaded audio keyed by source URI. The cache is held in one current
 * AudioCacheMap tied to a cache file name, and this service drives the helper services that
 * download files, save and load maps, and record downloads for other cache files. Work is handed
 * off by intents, and each result comes back as a local broadcast; the four inner receivers turn
 * these into map status changes and re-broadcast them as AudioCache events. Every status change
 * stamps lastChangeTime and a confirmed save sets lastSavedTime, so hasChanged decides when a save
 * is due. Maps are kept by file name in a static registry reached through registerMap and getMap.
 * activeDownloads and pendingUrls decide when the foreground notification ends.
 */
package com.alveTra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Static, so it outlives any one service instance. It is created on the first registerMap and
     * holds one map per cache file name; registering a null map removes the name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;
    /**
     * Counts queued downloads that hold the service in the foreground. It is raised in
     * startForegroundNotification, lowered as pending downloads end, and clamped at zero, where
     * the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. It becomes null rather than empty once its last entry is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to. While it is empty, switchCache carries
     * the map's entries into the next cache.
     */
    private String currentFilename = "";
    /**
     * Name whose save is in flight, or empty. saveFile skips a second save of the same name until
     * a SAVED, CANCELLED or ERROR reply for it clears this.
     */
    private String savingFilename;
    /**
     * The same guard for loads: loadFile skips a name that is already being loaded.
     */
    private String loadingFilename;
    /**
     * A name to load once the running save ends. Each saver outcome loads it and clears it, and
     * loadFile clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    /**
     * Stamped on every status change and after a load; hasChanged compares it with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /** When the save in flight was asked for: the changes up to then are in it. */
    private long savingTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Reports each map deletion result as a DELETED or ERROR broadcast. It is attached to every
     * map this service makes current.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (key, path, isSuccess)->{
        if(isSuccess) broadcastDeleted(key, path);
        else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Built at construction, so the accessors work before onCreate. Every map built here gets the
     * same 1024 argument.
     */
    private AudioCacheMap currentCacheMap = new AudioCacheMap(1024, deleteCallback);
    private LocalBroadcastManager localBroadcastManager;
    /**
     * An extra listener that, when set, is called after the broadcast for each status change.
     */
    private StatusListener statusListener;
    /**
     * Attached to every map made current. Each change stamps lastChangeTime, so a later
     * saveIfChanged or ONLY_IF_CHANGED request writes the map, then goes out as a STATUS_CHANGE
     * broadcast with the state name and the key.
     */
    private StatusListener broadcastStatusListener = (key, status)->{
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.alveTra.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alveTra.extra.STATUS", status.name());
        intent.putExtra("com.alveTra.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
        if(statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Each bind returns a new binder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind when a client binds again after all clients have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache settings and the cache directory that every map uses.
        CachePrefs.init(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // builder's channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or AudioCacheMap.EMPTY, so the listener below is attached to a map
        // this service owns.
        if(currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
            currentCacheMap = new AudioCacheMap(1024, deleteCallback);
        currentCacheMap.statusListener = broadcastStatusListener;
        // Each receiver is built and registered once; onDestroy unregisters it and sets it back to
        // null.
        if(downloaderReceiver == null) {
            IntentFilter fileIntentFilter = new IntentFilter("com.alveTra.FileDownloader.broadcast.DOWNLOADED");
            fileIntentFilter.addAction("com.alveTra.FileDownloader.broadcast.DOWNLOADING");
            fileIntentFilter.addAction("com.alveTra.FileDownloader.broadcast.PROGRESS");
            fileIntentFilter.addAction("com.alveTra.FileDownloader.broadcast.CANCELLED");
            fileIntentFilter.addAction("com.alveTra.FileDownloader.broadcast.ERROR");
            fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, fileIntentFilter);
        }
        if(saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.alveTra.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.alveTra.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.alveTra.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // An empty name means no save is in flight.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.alveTra.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.alveTra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.alveTra.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.alveTra.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.alveTra.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.alveTra.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.alveTra.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request arrives as an action. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFilename when no FILENAME extra is given, and SET_ITEM does nothing.
        String action = intent.getAction();
        if(action.equals("com.alveTra.AudioCache.action.START")) {
            // nothing to do, the service is just started
		}
		else if(action.equals("com.alveTra.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a status change came after the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.alveTra.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChanged())
                saveCache(fileName);
		}
        else if(action.equals("com.alveTra.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // loadFile ignores an empty name, so a load with no name and no current cache does
            // nothing.
            loadFile(fileName);
        }
		else if(action.equals("com.alveTra.AudioCache.action.SET_ITEM")) {
            // not handled
		}
		else if(action.equals("com.alveTra.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alveTra.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alveTra.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alveTra.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.alveTra.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
			deleteCache(fromUri);
		}
        // With START_NOT_STICKY, Android does not recreate a killed service on its own; it starts
        // again only for a new intent.
        return START_NOT_STICKY;
    }

    /**
     * Raises the count before going to the foreground. Because the notification id is fixed, all
     * queued downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current name only; with an empty currentFilename, saveFile does nothing.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            saveFile(currentFilename, currentCacheMap);
        }
    }

	private void saveCache(String fileName) {
		saveFile(fileName, currentCacheMap);
	}
	
	/**
	 * Registers the map under the name before starting the saver as a foreground service, so the
	 * map can be found by name through getMap. savingTime records the moment of this request, and
	 * only a SAVED reply for the same name moves lastSavedTime to it.
	 */
	private void saveFile(String fileName, AudioCacheMap cacheMap) {
		if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(fileName, cacheMap);
			intent.putExtra("com.alveTra.extra.FILENAME", fileName);
			savingFilename = fileName;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Starts the loader for one name. Its reply arrives as a LOADED, FILE_NOT_FOUND, CANCELLED or
	 * ERROR broadcast, which AudioCacheLoaderReceiver handles.
	 */
	final void loadFile(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alveTra.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);
            if(fileName.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * A null or empty name does nothing.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if(fileName != null && fileName.length() > 0) {
            if(audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if(audioCacheMaps != null) {
                if(cacheMap != null)
                    audioCacheMaps.put(fileName, cacheMap);
                else
                    audioCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or for a name with no map.
     */
    public static AudioCacheMap getMap(String fileName) {
        if(fileName != null && fileName.length() > 0 && audioCacheMaps != null)
            return audioCacheMaps.get(fileName);
        return null;
    }

    /**
     * fileName must not be null. The current name and names already marked not found are skipped.
     * Otherwise it asks the loader to read another cache file in merge mode; the LOADED reply
     * folds the current entries into that map, makes it current under currentFilename and deletes
     * its file.
     */
    public final void mergeAndDelete(String fileName) {
        if(fileName.length() > 0 && !isMarkedNotFound(this, fileName) &&
          !fileName.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alveTra.extra.FILENAME", fileName);
            intent.putExtra("com.alveTra.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * fileName must not be null; an empty name is ignored and the current name returns at once. A
     * named current map is saved before it is left. An unnamed one sets mergeFirst, so its entries
     * carry into the new cache. After onDestroy, currentCacheMap is null and nothing is merged.
     */
    public final void switchCache(String fileName) {
        if(fileName.length() > 0) {
            boolean mergeFirst = false;
            if(currentCacheMap != null) {
                if(fileName.equals(currentFilename)) return;
                if(currentFilename != null && currentFilename.length() > 0) {
                    // save the current cache
                    persistCurrent();
                }
                else mergeFirst = true;
            }
            selectCache(fileName, mergeFirst);
        }
    }

	/**
	 * A name with no registered map gets a new map, registered at once and filled by a load; with
	 * mergeFirst it starts with the current entries. When LOADED arrives for this current name,
	 * this runs again with mergeFirst set and takes the map then registered. A map already
	 * registered is reused and given this service's listeners.
	 */
	private void selectCache(String fileName, boolean mergeFirst) {
        AudioCacheMap selectedMap = getMap(fileName);
        if(selectedMap == null) {
            AudioCacheMap previousMap = currentCacheMap;
            currentCacheMap = new AudioCacheMap(1024, deleteCallback);
            if(mergeFirst) currentCacheMap.merge(previousMap);
            currentCacheMap.statusListener = broadcastStatusListener;
            registerMap(fileName, currentCacheMap);
            loadFile(fileName);
        }
        else {
            selectedMap.deleteCallback = deleteCallback;
            selectedMap.statusListener = broadcastStatusListener;
            if(mergeFirst && currentCacheMap != null && selectedMap != currentCacheMap) {
                // merge global cache with this cache
                selectedMap.merge(currentCacheMap);
            }
            currentCacheMap = selectedMap;
        }
        // Set after loadFile has started the loader. The LOADED reply is matched against this
        // name, so a load for a name switched away from is ignored.
        currentFilename = fileName;
	}

    /**
     * Example: lastChangeTime 5000 and lastSavedTime 4000 give true. A SAVED confirmation of a
     * save asked for at 6000 makes it false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }
	
	/**
	 * Registers the current map under its name, then saves it; an empty name makes the save do
	 * nothing.
	 */
	private void persistCurrent() {
	    registerMap(currentFilename, currentCacheMap);
	    saveCache(currentFilename);
	}
	
	/**
	 * Creates the set on demand, because it is null whenever no URI is pending.
	 */
	private void addPendingUrl(String fromUri) {
		if(pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<>();
		pendingUrls.add(fromUri);
	}
	
	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	/**
	 * Queues with no overwrite and no autoplay, and returns queueDownload's result.
	 */
	public final boolean download(String fromUri) {
	    return queueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Later setContentText and setProgress calls change this same builder,
     * so the text of the last update stays until the next one.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
            .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or newly
	 * queued. Returns false for a null or empty URI, after onDestroy, or when the cache is not
	 * available.
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight is not queued twice and does not raise activeDownloads again.
        if(isPending(fromUri)) return true;
	    // CHECK IF THE FILE IS ALREADY IN THE CACHE
		if(currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
			if(!overwrite && currentCacheMap.contains(fromUri)) {
				String filePath = currentCacheMap.getFilePath(fromUri);
				File file = new File(filePath);
				// An entry whose file was removed from disk skips this block and falls through to
				// a new download.
				if(file.exists()) {
					currentCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					if(autoplay && autoplayIntent != null) {
						// A cancelled PendingIntent is ignored; the URI still counts as being in
						// the cache.
						try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) { }
					}
					return true;
				}
			}
			if(CachePrefs.isCacheAvailable()) {
				// Through the status listener, this change also stamps lastChangeTime.
				currentCacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// QUEUE TO BE DOWNLOADED
				File dir = new File(currentCacheMap.getCacheDirectory());
				dir.mkdirs();
				// The partial path is stored in the map; the downloader gets only the final path
				// as TO_PATH.
				String partialPath = currentCacheMap.createPartialPath(fromUri);
				currentCacheMap.setPartialPath(fromUri, partialPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.alveTra.extra.FROM_URI", fromUri);
				intent.putExtra("com.alveTra.extra.TO_PATH",
                    currentCacheMap.getFilePath(fromUri));
				intent.putExtra("com.alveTra.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.alveTra.extra.AUTOPLAY", autoplay);
				// Tags the request with the cache it was queued for. The receiver compares the
				// reply's tag with currentFilename to decide whether the current map records it.
				intent.putExtra("com.alveTra.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.alveTra.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra("com.alveTra.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always sent false here. The overwrite argument only decides
				// whether the in-cache check above runs.
				intent.putExtra("com.alveTra.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.alveTra.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Foreground starts only for a queued download, and each one adds to activeDownloads.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				addPendingUrl(fromUri);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled. The result comes back as a CANCELLED
	 * broadcast, which clears the pending state and lowers the foreground count.
	 */
	public final void cancelDownload(String fromUri) {
		if(currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = currentCacheMap.getStatus(fromUri);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.alveTra.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.alveTra.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.alveTra.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.alveTra.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns true whenever the current map holds the URI and the cache is available, even when
	 * the path is empty and nothing is removed. The file deletion runs in the background and
	 * reports later through a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCache(final String fromUri) {
		if(currentCacheMap != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isCacheAvailable() &&
				currentCacheMap.contains(fromUri)) {
			final AudioCacheMap cacheMap = currentCacheMap;
			final String path = currentCacheMap.getFilePath(fromUri);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					FileDeleteTask.DeleteResultListener onDeletedCache = new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleted(boolean isDeleted) {
                            if(isDeleted) {
                                // Runs after the background delete, on the map the entry was
                                // deleted from.
                                cacheMap.setPinned(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    };
                    FileDeleteTask deleter = new FileDeleteTask(onDeletedCache);
					deleter.execute(path);
				}
				else {
					// With no file on disk, the entry is unpinned and set READY at once, and no
					// DELETED broadcast is sent.
					currentCacheMap.setPinned(fromUri, false);
					currentCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This and the accessors below forward to the current map. Once onDestroy has cleared it, they
	 * return an empty string, false or an empty CacheItem.
	 */
	public final String getCacheDirectory() {
		if(currentCacheMap != null) return currentCacheMap.getCacheDirectory();
		return "";
	}

    public final CacheItem getItem(String fromUri) {
        if(currentCacheMap != null)
            return currentCacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

	public final boolean isQueued(String fromUri) {
	    if(currentCacheMap != null)
	        return currentCacheMap.isQueued(fromUri);
	    return false;
	}
	
	public final boolean containsCache(String fromUri) {
	    if(currentCacheMap != null)
		    return currentCacheMap.contains(fromUri);
		return false;
	}

	public final void setPinned(String fromUri, boolean pinned) {
	    if(currentCacheMap != null)
            currentCacheMap.setPinned(fromUri, pinned);
    }

    public final void setProgress(String fromUri, int progress) {
        if(currentCacheMap != null)
            currentCacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if(currentCacheMap != null)
            currentCacheMap.setStatus(fromUri, state);
    }

    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState state) {
        if(currentCacheMap != null)
            currentCacheMap.setProgressStatus(fromUri, progress, state);
    }

	public final String getFilePath(String fromUri) {
	    if(currentCacheMap != null)
            return currentCacheMap.getFilePath(fromUri);
	    return "";
	}

	public final String getPartialPath(String fromUri) {
        if (currentCacheMap != null)
            return currentCacheMap.getPartialPath(fromUri);
        return "";
    }
	
	/**
	 * Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
	 * see it, and each carries CATEGORY_DEFAULT.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.alveTra.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alveTra.extra.FROM_URI", fromUri);
		intent.putExtra("com.alveTra.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.alveTra.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alveTra.extra.FROM_URI", fromUri);
		intent.putExtra("com.alveTra.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
	    Intent intent = new Intent();
	    intent.setAction("com.alveTra.AudioCache.broadcast.LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alveTra.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
	    Intent intent = new Intent();
	    intent.setAction("com.alveTra.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alveTra.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alveTra.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alveTra.extra.FROM_URI", fromUri);
        intent.putExtra("com.alveTra.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Sends an empty FILE and no ERROR_MESSAGE, which is how it differs from
	 * broadcastErrorMessage.
	 */
	final void broadcastError() {
	    Intent intent = new Intent();
	    intent.setAction("com.alveTra.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.alveTra.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.alveTra.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alveTra.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.alveTra.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late helper reply changes state during shutdown.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before the map is dropped; saveFile registers the map by name, so it stays in the
        // static registry.
        saveIfChanged();
        // A registered map outlives this instance in the static registry, so its listeners are
        // cleared to stop it calling back into a destroyed service.
        if(currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteCallback = null;
        }
        currentCacheMap = null;
        super.onDestroy();
    }
	
	@Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
    /**
     * Records in private preferences that a cache file is gone, under "notfound_" plus the name.
     * apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or a name never marked. No code here clears a mark, so a marked name
     * stays skipped by mergeAndDelete.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(preferences != null) return preferences.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * The same number passed as the first argument to each AudioCacheMap built in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

	/**
	 * Turns downloader replies into status changes on the current map and re-broadcasts them. A
	 * reply applies when it is tagged with currentFilename or when the current map still has the
	 * URI queued; each reply matches only one action branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.alveTra.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued under cache "a" and answered after switchCache("b") gives
            // false here.
            boolean isCurrentCacheFileName = cacheFileName != null && cacheFileName.equals(currentFilename);
			if("com.alveTra.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCacheFileName || currentCacheMap.isQueued(fromUri))) {
					String toPath = intent.getStringExtra("com.alveTra.extra.TO_PATH");
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// A download seen here marks the URI pending, so queueDownload will not start
					// it again and its end is counted against activeDownloads.
					addPendingUrl(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.alveTra.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.alveTra.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.alveTra.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if("com.alveTra.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
				    // The current map pins the entry and marks it DOWNLOADED only when the reply
				    // belongs here.
				    boolean recordedHere = isCurrentCacheFileName || currentCacheMap.isQueued(fromUri);
				    if(recordedHere) {
                        String toPath = intent.getStringExtra("com.alveTra.extra.TO_PATH");
                        currentCacheMap.setPinned(fromUri, true);
                        currentCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("com.alveTra.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alveTra.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // clean up
                        boolean wasPending = isCurrentCacheFileName || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            // The count is clamped at zero. Only at zero is the map saved if
                            // changed and the foreground notification removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!isCurrentCacheFileName) {
                        // the download belongs to another cache file, let the updater record it
                        String toPath = intent.getStringExtra("com.alveTra.extra.TO_PATH");
                        if(cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // The copied extras keep AUTOPLAY_INTENT. The updater's reply comes
                            // back as an AudioCacheUpdater broadcast, which
                            // AudioCacheUpdaterReceiver handles.
                            Intent updateIntent = new Intent("com.alveTra.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            // Autoplay has already run above when this map recorded it too.
                            if(recordedHere)
                                updateIntent.removeExtra("com.alveTra.extra.AUTOPLAY");
                            updateIntent.putExtra("com.alveTra.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.alveTra.extra.KEY", fromUri);
                            updateIntent.putExtra("com.alveTra.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
				}
			}
			if("com.alveTra.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCacheFileName || currentCacheMap.isQueued(fromUri))) {
				    long progressBytes = intent.getLongExtra("com.alveTra.extra.PROGRESS_BYTES", 0);
				    long totalBytes = intent.getLongExtra("com.alveTra.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.alveTra.extra.TO_PATH");
					String fileName = "";
					if(toPath != null) {
						// Example: a TO_PATH of "/cache/song.mp3" gives "song.mp3"; a path with
						// neither separator is shown whole.
						int filePos = toPath.lastIndexOf('/');
						if(filePos < 0) filePos = toPath.lastIndexOf('\\');
						if(filePos >= 0) fileName = toPath.substring(filePos + 1);
						else fileName = toPath;
					}
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    notificationBuilder = notificationBuilder.setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false);
                    android.app.Notification notification = notificationBuilder.build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if("com.alveTra.FileDownloader.broadcast.CANCELLED".equals(action)) {
			    String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
			    if(fromUri != null && fromUri.length() > 0 && (isCurrentCacheFileName || currentCacheMap.isQueued(fromUri))) {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Ends the download as DOWNLOADED does, without pinning: the URI leaves
                    // pendingUrls and the count falls.
                    if(isCurrentCacheFileName || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
			    }
			}
			if("com.alveTra.FileDownloader.broadcast.ERROR".equals(action)) {
			    String fromUri = intent.getStringExtra("com.alveTra.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isCurrentCacheFileName || currentCacheMap.isQueued(fromUri))) {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.alveTra.extra.ERROR_MESSAGE");
                    // A reply with a message goes out through broadcastErrorMessage; one without
                    // gets the plain ERROR with an empty FILE.
                    if(error != null && error.length() > 0)
                        broadcastErrorMessage(fromUri, error);
                    else
                        broadcastError();
                    if(isCurrentCacheFileName || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
			}
		}
	}
	
	/**
	 * Ends a save started by saveFile. Replies for a name other than savingFilename are ignored.
	 * Each outcome clears savingFilename so the name can be saved again, then loads any
	 * pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.alveTra.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFilename)) {
                    // The time the save was asked for, so changes made while it ran still count;
                    // hasChanged compares against it.
                    lastSavedTime = savingTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.alveTra.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.alveTra.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					// load any pending cache
					if(pendingFilename != null && pendingFilename.length() > 0) {
					    loadFile(pendingFilename);
					    pendingFilename = "";
					}
				}
			}
			// A cancelled save leaves lastSavedTime alone, so hasChanged stays true and the next
			// saveIfChanged writes the map again.
			if("com.alveTra.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFilename)) {
					broadcastCancelled(fileName);
					savingFilename = "";
                    // load any pending cache
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
				}
			}
			// A failed save also leaves lastSavedTime alone, for the same reason.
			if("com.alveTra.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
                    // load any pending cache
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
				}
			}
		}
	}
	
	/**
	 * Handles loader replies. A LOADED in merge mode absorbs another cache file into the current
	 * one; a plain LOADED counts only for the current name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.alveTra.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
				if(intent.getBooleanExtra("com.alveTra.extra.MERGE_AND_DELETE", false)) {
					if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
						AudioCacheMap mergedMap = getMap(fileName);
						if(mergedMap != null) {
							mergedMap.deleteCallback = deleteCallback;
							mergedMap.statusListener = broadcastStatusListener;
							// The current entries are merged into the loaded map. That map then
							// becomes current and is registered under currentFilename, not under
							// the loaded name.
							if(mergedMap != currentCacheMap && currentCacheMap != null)
								mergedMap.merge(currentCacheMap);
							currentCacheMap = mergedMap;
							registerMap(currentFilename, currentCacheMap);
							// The merged file lives in the app's private files directory. Its
							// deletion runs in the background, and CacheDeleteListener reports
							// only a failure.
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if(file.exists()) {
								FileDeleteTask deleter = new FileDeleteTask(new CacheDeleteListener(AudioCacheService.this, path));
								deleter.execute(path);
                            }
                            // Marked so later mergeAndDelete calls skip this name, and removed
                            // from the registry since its entries now live in the current map.
                            markNotFound(AudioCacheService.this, fileName);
                            if(fileName != null && fileName.length() > 0 && audioCacheMaps != null)
                                audioCacheMaps.remove(fileName);
                            // The merged entries are unsaved, so this makes hasChanged true.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
                else {
                    // selectCache with mergeFirst takes the map now registered for the name and
                    // merges the entries gathered meanwhile into it.
                    if(fileName != null && fileName.length() > 0 && fileName.equals(currentFilename)) {
                        selectCache(fileName, true);
                        if(fileName.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
			}
			if("com.alveTra.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
                    loadingFilename = "";
                }
			}
			if("com.alveTra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
			    String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
			    // In merge mode, a missing file is only marked so mergeAndDelete does not ask for
			    // it again; no error goes out.
			    if(intent.getBooleanExtra("com.alveTra.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
				else if(fileName != null && fileName.equals(loadingFilename)) {
					broadcastError();
                    loadingFilename = "";
                }
			}
			if("com.alveTra.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alveTra.extra.FILENAME");
                // Errors in merge mode are dropped; only the plain load in progress reports one.
                if(!intent.getBooleanExtra("com.alveTra.extra.MERGE_AND_DELETE", false)) {
                    if(fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
		}
	}
	
	/**
	 * Handles replies from the updater that recorded a download for another cache file, and
	 * settles that download's pending state here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.alveTra.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alveTra.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.alveTra.extra.PATH");
                    // When the current map has already run autoplay, the forwarded intent lacks
                    // AUTOPLAY, so autoplay fires only once.
                    if (intent.getBooleanExtra("com.alveTra.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alveTra.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }
                    // A true isPending means pendingUrls is not null here. DOWNLOADED is broadcast
                    // either way, but only a pending URI lowers activeDownloads.
                    if (isPending(fromUri)) {
                        // remove the pending status
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(fromUri, toPath);
                }
            }
            // Cancelled and failed updates end only URIs still pending here, with the same count
            // handling as a finished download.
            if("com.alveTra.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alveTra.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("com.alveTra.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alveTra.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
