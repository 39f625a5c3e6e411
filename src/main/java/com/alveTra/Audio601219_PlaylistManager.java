/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named file through a
 * PlaylistLoader and rejects it as stale when its modification time is older than the requested
 * maximum age. An expand builds a full playlist from string-array resources using the current
 * playlist's metadata, and a save writes the current or just-expanded playlist through a
 * PlaylistLoader. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so static helpers can query progress without a service instance. A cancel intent is
 * handled on the main thread in onStartCommand, which marks the active loader and builder
 * cancelled so that the worker's checks after loading or building report a cancellation.
 */
package com.alveTra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio601219_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so the broadcast helpers work only after the service has been created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy.
     * broadcastError reports its current value, so each error path sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and by callers. It is set directly by setCurrentPlaylist or by a
     * successful load or expand broadcast, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist; 
    
    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
     * mark it cancelled on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and checked by the load and expand paths once their work returns.
     */
    private volatile boolean cancelled;
        
    static void setCurrentPlaylist(Playlist cp) {
    	currentPlaylist = cp;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    public Audio601219_PlaylistManager() {
        super("Audio601219_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this); 
    }   
    
    @Override 
    public void onDestroy() {
    	// When status is SAVING the loader is left alone, so destroying the service does not
    	// cancel a save in progress; a loader still loading is marked cancelled.
    	if ((status != PlaylistStatus.SAVING) 
    		&& (loader != null) 
    		&& (loader.isLoading() || loader.isSaving()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) &&
    		(expander.isPending() ||
    		 expander.isBuilding()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
    	// builder while onHandleIntent is still busy with an earlier intent rather than waiting
    	// its turn.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	// Every intent, a cancel included, is still passed on and queued for onHandleIntent, where
    	// a cancel does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	long maxAgeMillisecs = 
            		intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS,
            			86400000L);
                // ERROR_LOADING is set before broadcastError because the broadcast carries the
                // current status.
                if ((filename == null) || ("".equals(filename))) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                	return;
                }
            	// With the one-day default, a file last modified two days before the load has an
            	// age of 172800000 ms, which exceeds 86400000. loadPlaylist then sets STALE and
            	// returns null, and broadcastNotLoaded reports STALE.
            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            	// Cancellation is tested before the result, so a playlist that finished loading
            	// just before a cancel is reported as cancelled, not loaded.
            	if (cancelled ||
        			((loader != null) && (loader.isCancelled())) ||
        			((expander != null) && (expander.isCancelled())))
        		{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
        		}
        		else if (loadedPlaylist != null) {
        			broadcastLoaded(filename, loadedPlaylist);
                }
            	else {
            		// The status sent is whatever loadPlaylist left, such as STALE or NOT_FOUND.
            		broadcastNotLoaded(status, filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so that a later replacement of the static field does not
            	// change this expansion.
            	Playlist cp = currentPlaylist; 
                if (cp == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                	return;
                }
	            // The id is kept apart because broadcastExpanded replaces currentPlaylist with the
	            // expanded playlist.
	            String cpId = cp.id;
	            Playlist expandedPlaylist = null;
            	boolean saveAfterExpanding = false;
    			int filesResId = 
    				intent.getIntExtra(
    					EXTRA_FILES_RES_ID, 0);
    			int titlesResId = 
    				intent.getIntExtra(
    					EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = 
    				intent.getIntExtra(
    					EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = 
    				intent.getIntExtra(
    					EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = 
        			intent.getStringExtra(EXTRA_FILENAME);
    			// A save follows the expand only when the boolean extra is true and the filename
    			// is not empty.
    			saveAfterExpanding = 
                	(!(("".equals(filename))) &&
                	 intent.getBooleanExtra(
                			EXTRA_SAVE_AFTER_EXPANDING, false));
            	// A cancel received before this point skips building entirely.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
					return;
            	}
            	else {
	            	Resources res = getResources();
	            	if (res != null) {
		            	// Assigned to the field before any tracks are added, so a cancel from the
		            	// main thread can reach the builder during addTracks and build.
		            	expander = 
		            		new Playlist.PlaylistBuilder(
		               			cp.id, cp.title);

		                // parallel arrays of values
		                // [i] values describe ith item in list
		                String[] files = res.getStringArray(filesResId);
		                String[] titles = res.getStringArray(titlesResId);
		                String[] descriptions = 
		                    res.getStringArray(descriptionsResId);
		                String[] trackTypes = 
		                	res.getStringArray(trackTypesResId);
		   
		                // The new builder already has the current id and title; these copies carry
		                // over the remaining metadata so the expanded playlist describes the same
		                // playlist.
		                expander.description = cp.description;
		                expander.source = cp.source;
		                expander.imageUrl = cp.imageUrl;
		                expander.category = cp.category;

		           		expandedPlaylist =
		           			expander.
		           				addTracks(files, titles, descriptions, trackTypes).
		           				build();     
	            	}
            	}

                // Builder cancellation wins over a built result.
                if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cpId);
            	}
                else if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
    				// AudioService is notified before the broadcast and before any save.
    				AudioService.onPlaylistExpanded(expandedPlaylist);
        			broadcastExpanded(cpId, expandedPlaylist);
        			if (saveAfterExpanding) {
    	            	// savePlaylist sets SAVING and then SAVED or ERROR_SAVING and sends its
    	            	// own broadcast, so after an expand-and-save the stored status is a save
    	            	// status, not EXPANDED.
    	            	savePlaylist(expandedPlaylist, filename);
        			}
            	}
            	else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, cpId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
            	// broadcasts an error instead of writing.
            	savePlaylist(currentPlaylist, 
            		      	 intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load is neither cancelled nor failed and the file is fresh. Sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(
    	String filename, 
   		long maxAgeMillisecs) 
    {	 
    	Playlist retPlaylist = null;
    	long ageInMillisec;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
	        try {
	        	// The time is taken before loading, so the read itself does not add to the file's
	        	// age.
	        	long current = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (!loader.isCancelled() &&
	        		!loader.isFailed())
	        	{
		        	ageInMillisec = (current - loader.lastModified); // difference
			        // A maximum age of zero or less turns the check off, as createLoadIntent does
			        // by passing 0. A negative age, meaning a modification time after the start
			        // time, counts as stale.
			        if ((maxAgeMillisecs > 0) &&
			        	((ageInMillisec < 0) || 
			        	 (ageInMillisec > maxAgeMillisecs)))
			        {
			        	setStatus(PlaylistStatus.STALE);
		        	}
		        	else {
		        		// Only this branch produces a playlist, and AudioService is told before
		        		// the caller broadcasts it.
		        		retPlaylist = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(retPlaylist);
		        	}
	        	}
	        	else if (loader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
	        	// file might not exist in some cases
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

	    return retPlaylist; 
    }
    
    private void savePlaylist(Playlist p, String filename) {
    	if ((p == null) || 
    		(filename == null) ||
    		("".equals(filename)))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}
    	// SAVING is recorded before the field is replaced, so onDestroy sees SAVING and leaves
    	// this loader running.
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(p);
    	if (loader == null) {
    		return;
    	}
        
        try {
            loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
 

    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// Mirrored into preferences so the static status helpers can read it without a service
    	// instance.
    	writeStatusPref(PREF_STATUS, newStatus);
	}

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
        	PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(key, value.name());
	        	// commit writes synchronously, so the status is stored before the worker moves to
	        	// its next step.
	        	editor.commit();
	        }
        }
    }
 
    /**
     * Reads the persisted status, not the field; it gives UNKNOWN when no status has ever been
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
        		c.getSharedPreferences(
        				PREFS_NAME, 
	        			Context.MODE_PRIVATE);
        String statusName = null;
        if ((prefs != null) && 
    		prefs.contains(PREF_STATUS)) 
        {
        	statusName = prefs.getString(
        			PREF_STATUS, 
        			PlaylistStatus.UNKNOWN.name());
        	ret = PlaylistStatus.valueOf(statusName);
        }
        return ret;
	}
    
    static boolean isExpanding(ContextWrapper c) {
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c); 
    	return (( ps == PlaylistStatus.LOADING ) ||
      	        ( ps == PlaylistStatus.EXPANDING ));    
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus ps = readStatus(c); 
    	return (( ps == PlaylistStatus.SAVING ) ||
      	        ( ps == PlaylistStatus.EXPANDING ));    
    }
    
    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file is loaded whatever
     * its age.
     */
    static Intent createLoadIntent(Context c, String filename) 
    {
		Intent intent = 
			new Intent(
				ACTION_LOAD,
		        null,
		        c,
		        Audio601219_PlaylistManager.class);
        intent.putExtra(
        	EXTRA_FILENAME, 
        	filename);
	    intent.putExtra(
	    	EXTRA_MAX_AGE_MILLISECS, 
	    	0L); 

    	return intent;
    }
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastLoaded(String filename, Playlist p) 
    {
    	if (p != null) {
	    	Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Replaced before sending, so receivers that call getCurrentPlaylist get the playlist
        	// just loaded.
        	currentPlaylist = p;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	        broadcaster.sendBroadcast(intent);
    	}
    }

    private void broadcastExpanded(String cpId, Playlist p) 
    {
    	if (p != null) {
	    	Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Replaced before sending, so receivers see the expanded playlist as current.
        	currentPlaylist = p;
	        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	        broadcaster.sendBroadcast(intent);
    	}
    }

    private void broadcastNotLoaded(
   		PlaylistStatus code, 
   		String filename, 
   		String playlistId) 
   	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers pass the status explicitly, unlike broadcastError, which reads the field.
        intent.putExtra(EXTRA_STATUS, code.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) { 
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever setStatus last stored, so callers set the failure or cancel status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) { 
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Returns "com.alveTra.Audio601219.PlaylistManager.", the common start of every action and
     * broadcast name.
     */
    public static String getActionPrefix() {
    	return TOP_PREFIX + "PlaylistManager.";
    }

    private static final String PACKAGE_PART = "Audio601219";

    private static final String TOP_PREFIX =
    	"com.alveTra." + PACKAGE_PART + ".";

    /**
     * Name of the private preferences file; PREF_STATUS is the single key holding the status name.
     */
    private static final String PREFS_NAME =
    	TOP_PREFIX + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
            
    /**
     * Load, expand and save are dispatched in onHandleIntent; cancel is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = 
        TOP_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        TOP_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            TOP_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
   		TOP_PREFIX + "PlaylistManager.action.CANCEL";

    // broadcast from Playlist Manager indicating success or failure of 
    // playlist operation, or cancelled operation
    private static final String BROADCAST_PLAYLIST_LOADED = 
		TOP_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		TOP_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
		TOP_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
		TOP_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
		TOP_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * These keys serve both incoming request intents and the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
    	"com.alveTra.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
    	"com.alveTra.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
    	"com.alveTra.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    	"com.alveTra.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
    	"com.alveTra.PlaylistManager.extra.STATUS";
}
