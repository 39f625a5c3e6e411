package com.alveTra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides a service for performing asynchronous
 * operations on Playlist objects.
 *
 */
public class Audio600322_PlaylistManager extends IntentService
{
	public Audio600322_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio600322_PlaylistManager");
	}

	// package-level providers
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Status is read from shared preferences, so it can be queried while no service instance
	 * exists. valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// read the persisted status from shared preferences, defaulting to Unknown
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER_STORAGE, Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains(STORED_KEY_STATUS))
		{
			String storedStatus = prefs.getString(STORED_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retStatus = PlaylistStatus.valueOf(storedStatus);
		}
		return retStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status);
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist. Without this extra, the age limit
	 * defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio600322_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		// make sure we don't reject a playlist based on its age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
     * Name of the shared preferences instance
     */
    private static final String PREFS_PLAYLIST_MANAGER_STORAGE
    	= "com.alveTra.Audio600322.PlaylistManager";

	/**
	 * Runs on the single worker thread, one intent at a time, in the order received.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// do nothing if we don't have an intent
		if(null == intent) return;
		
		// handle the requested action
		String actionName = intent.getAction();
		if(ACTION_LOAD.equals(actionName))
		{
			// indicate that we are loading
			setStatus(PlaylistStatus.LOADING);
			
			// try to load the playlist file; the maximum age defaults to one day
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename reports ERROR_LOADING without attempting a load.
			if(null != filename && !"".equals(filename))
			{	
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load finishes, so a cancelled request reports
				// CANCELLED_LOADING even if the file was read.
				if(!this.cancelRequested
						&& (null == playlistStore || !playlistStore.isCancelled())
						&& (null == playlistBuilder || !playlistBuilder.isCancelled()))
				{
					// advise that the playlist has been loaded
					if(null != loadedPlaylist)
					{
						if(null != loadedPlaylist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// not loaded (e.g. stale or missing); send an intent to advise this fact
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
						broadcastManager.sendBroadcast(broadcastIntent);	
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(actionName))
		{
			// indicate that we are expanding
			setStatus(PlaylistStatus.EXPANDING);
			
			// expand the currently loaded playlist into a new playlist
			Playlist playlist = currentPlaylist;
			if(null != playlist)
			{
				Playlist builtPlaylist = null;
				boolean saveFile = false;
				String playlistId = playlist.id;
				// All four array ids must be supplied. A missing one stays 0, which names no
				// resource, and getStringArray then throws.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int track_filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				String savePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null path passes this test; savePlaylist then reports ERROR_SAVING.
				saveFile = (!"".equals(savePath))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// make sure we don't attempt an expansion with any object missing
				if(this.cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(null != playlist)				
				{
					Resources resources = getResources();
					if(null != resources)
					{
						// Kept in a field so onStartCommand and onDestroy can cancel it from the
						// main thread.
						this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(null != playlistBuilder)
						{
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							String[] track_files = null;
							
							// read the track arrays
							track_files = resources.getStringArray(track_filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copies the source fields so the expanded playlist keeps the
							// original's source.
							this.playlistBuilder.sourceUri = playlist.sourceUri;
							this.playlistBuilder.sourceKind = playlist.sourceKind;
							this.playlistBuilder.sourceType = playlist.sourceType;
							this.playlistBuilder.sourceTag = playlist.sourceTag;
							builtPlaylist = this.playlistBuilder
									.addTracks(track_files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// make sure we aren't being cancelled
				if(null != playlistBuilder && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (null != builtPlaylist)
				{
					// expansion complete; send an intent to advise this fact and
					// save the expanded playlist if requested
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(builtPlaylist);
					
					if (null != builtPlaylist)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced by the expanded one before the
						// broadcast is sent.
						setCurrentPlaylist(builtPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast and moves status to SAVING, then
					// to SAVED or ERROR_SAVING.
					if(saveFile)
						savePlaylist(builtPlaylist, savePath);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(actionName))
		{
			// indicate that we are saving 
			setStatus(PlaylistStatus.SAVING);

			// try to save the playlist file
			Playlist playlist = currentPlaylist;
			String savePath = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current. A null playlist or empty path gives ERROR_SAVING and an
			// error broadcast.
			savePlaylist(playlist, savePath);
		}
		else if(ACTION_CANCEL.equals(actionName))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public void onCreate()
	{	
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it and
		// stays within this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel any loading or expansion still in progress,
		// but let a save that is under way finish
		if(status != PlaylistStatus.SAVING
				&& null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// An expansion still in progress is always cancelled, regardless of status.
		if(null != playlistBuilder && (playlistBuilder.isPending() || playlistBuilder.isBuilding()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running load or
	 * expansion at once instead of waiting behind it. cancelRequested stays true for the rest of
	 * this instance's life, so later loads and expansions in it report cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle the cancel key early
		if(null != intent && "com.alveTra.Audio600322.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// set the flag to indicate that we're being cancelled;
			// also notify any objects performing operations
			// that cancel has been requested
			cancelRequested = true;
			
			if(null != playlistStore)
			    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(null != playlistBuilder)
				playlistBuilder.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Loads the argument playlist from a given restored data file, checking for file expiry.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxFileAgeMillisecs)
	{		
		Playlist loadedPlaylist = null;
		// A new loader per call replaces the field, so a cancel targets the current load.
		playlistStore = new Playlist.PlaylistLoader();
		if(null != playlistStore)
		{
			try
			{
				// Time is taken before loading, so the time spent loading does not count toward
				// the file's age.
				long playlistFileLoadTime = System.currentTimeMillis();
				playlistStore.load(this, playlistFileName);
				// A cancelled load returns null and leaves status at LOADING; a failed one is
				// ERROR_LOADING.
				if(!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// With a one-day limit of 86400000 ms, a file modified 25 hours ago is
					// 90000000 ms old and is STALE. A modification time in the future gives a
					// negative age and is also STALE.
					long playlistFileAge = playlistFileLoadTime - playlistStore.lastModified;
					if(maxFileAgeMillisecs > 0			
							&& (playlistFileAge < 0 || playlistFileAge > maxFileAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if(playlistStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}	
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return loadedPlaylist;
	}
	
	/*
	 * Saves the argument playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// make sure we have a playlist to save
		if(null != playlist && null != filename && !"".equals(filename))
		{
			// do the save
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets onDestroy see that a save is under way.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(null != playlistStore)
			{	
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}	
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status of this Playlist Manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The existing playlist, if it has been loaded
	 */
	private static Playlist currentPlaylist;
	
	/**
	 *  The object used to load the playlist from storage
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 *  The object used to rebuild a loaded playlist (expanding it)
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
		
	/**
     * Whether this Playlist Manager is being cancelled
     */
    private volatile boolean cancelRequested;
	
	/**
	 * Broadcast manager for PlaylistLoaded / Saved and Errors
	 */
	private LocalBroadcastManager broadcastManager;
    
    /*
	 * Set status and persist it
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds broadcasts, and the preference feeds getStatus; both must change
		// together.
		this.status = newStatus;
		persistStatus(STORED_KEY_STATUS, newStatus);
	}
	 
	/*
     * Write a status entry to the preferences so that the
     * status can be read back later.
     */
    private void persistStatus(String keyName, PlaylistStatus value)
    {
    	// write the value
    	SharedPreferences prefs
			= getSharedPreferences(PREFS_PLAYLIST_MANAGER_STORAGE, MODE_PRIVATE);
    	if(null != prefs)
    	{
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if(null != prefsEditor)
    		{
    			prefsEditor.putString(keyName, value.name());
    			// commit writes synchronously, so a following getStatus sees the new value. It
    			// blocks the worker thread, not the main thread.
    			prefsEditor.commit();
    		}
    	}
    }

	/**
	 * Persisted shared preferences entry for the status.
	 */
	private static final String STORED_KEY_STATUS = "STATUS";
	
	/**
	 * The action prefix of this class, available by calling
	 * {@link #getActionPrefix()}.
	 */
	private static final String ACTION_PREFIX = "com.alveTra.Audio600322.PlaylistManager.";
	
	/**
	 * Returns the action prefix of this class, allowing the action
	 * string to be extended by clients.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * The action of loading or reloading an existing playlist.
	 */
	 private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	 /**
	 * The action of cancelling the service task; this may not guarantee immediate
	 * result.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	 
	 /**
	 * The action of expanding a loaded playlist.
	 */
	 private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	 /**
	 * The action of saving a loaded, optionally expanded, playlist.
	 */
	 private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	 /**
	 * A playlist filename which may be being loaded, or loaded from,
	 * or saved to.
	 */
	 private static final String EXTRA_FILENAME = "com.alveTra.PlaylistManager.extra.FILENAME";

	 /**
	 * Used with ACTION_LOAD to set the maximum valid age of the loaded file; a value of
	 * 0 disables the age check. Defaults to one day.
	 */
	 private static final String EXTRA_MAX_AGE_MILLISECS = "com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 
	 /**
	 * Used with the broadcasts to indicate the associated playlist.
	 */
	 private static final String EXTRA_PLAYLIST_ID = "com.alveTra.PlaylistManager.extra.PLAYLIST_ID";
	 
	 /**
	  * Used with ACTION_EXPAND to indicate the ResId of the
	  * string array holding the track titles
	  */
	 private static final String EXTRA_TITLES_RES_ID = "com.alveTra.PlaylistManager.extra.TITLES_RES_ID";
	 
	 /**
	  * Used with ACTION_EXPAND to indicate the ResId of the
	  * string array holding the track descriptions
	  */
	 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	 
	 /**
	  * Used with ACTION_EXPAND to indicate the ResId of the
	  * string array holding the track types
	  */
	 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	 
	 /**
	  * Used with ACTION_EXPAND to indicate the ResId of the
	  * string array holding the track file names
	  */
	 private static final String EXTRA_FILES_RES_ID = "com.alveTra.PlaylistManager.extra.FILES_RES_ID";
	 
	 /**
	  * Used with ACTION_EXPAND to indicate that a save should
	  * occur when expansion completes 
	  */
	 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 
	 /**
	 * Used with ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED to indicate
	 * the current status.
	 */
	 private static final String EXTRA_STATUS
		= "com.alveTra.PlaylistManager.extra.STATUS";

	 /**
	 * Broadcast when the playlist requested with {@link #ACTION_LOAD}
	 * has been loaded.
	 */
	 private static final String ACTION_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	 /**
	 * Broadcast when the current playlist has been expanded
	 * following an {@link #ACTION_EXPAND}.
	 */
	 private static final String ACTION_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	 /**
	 * Broadcast when a playlist has been saved.
	 */
	 private static final String ACTION_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	 /**
	 * Broadcast when the playlist requested with {@link #ACTION_LOAD}
	 * could not be loaded, e.g. because it is stale or missing.
	 */
	 private static final String ACTION_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	 /**
	 * Broadcast when an action fails or is cancelled.
	 */
	 private static final String ACTION_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";

	 /**
	 * Broadcast that a playlist has been saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	 /**
	 * Broadcast an error occurred for the argument
	 * action and status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the time of the call, so callers set the status before
		// broadcasting the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	 }
	
}
