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
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. It reports results through local broadcasts and persists each status change in shared
 * preferences.
 */
public class Audio601221_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields in onHandleIntent, and the main
	 * thread reads them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Cancellation flag - checked by the service tasks before acting on their results */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Broadcaster used to send in-process broadcasts concerning service tasks
     * such as indicating the playlist has been loaded and upcoming actions
     * should be based upon this.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Constructor of the service
     */
    public Audio601221_PlaylistManager() {
        // The base class uses this name for its worker thread.
        super("Audio601221_PlaylistManager");
    }

    /**
     * Set the currentPlaylist
     * @param playlist the Playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Get the currentPlaylist
     * @return the current Playlist, or null if none
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Standard onCreate override method in service lifecycle
     * Initialize the local, in-process broadcaster used to send messages to
     * receivers registered to accept broadcast messages from this Service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the local, in-process broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Standard onDestroy override method in service lifecycle
     * Attempt to cancel the ongoing task, if it's possible to do so safely.
     * Do nothing further. No broadcasts are sent when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is not marked cancelled while the status is SAVING, so
        // a save in progress is left to finish. A cancel intent in onStartCommand does not make
        // this exception.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if(playlistLoader.isLoading() || playlistLoader.isSaving())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null) {
            if(playlistExpander.isPending() || playlistExpander.isBuilding())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Standard onStartCommand override method in service lifecycle
     * If a cancel intent has been received, set a cancellation flag, and also
     * ask the playlist loader or builder to cancel their activity. Subsequent
     * results of load or expand tasks are then discarded by the cancellation
     * checks in the service's onHandleIntent.
     * @param intent the intent indicating what action to be taken
     * @param flags integer value representing additional data about this startup request
     * @param startId id of the original startup request
     * @return the return value from the base implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, while onHandleIntent may still be
        // busy with an earlier intent on the worker thread. That is why cancellation is applied
        // here and not when the CANCEL intent reaches the queue. Nothing clears the flag, so it
        // stays set for the rest of this service instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // To cancel, 1) sets a cancellation flag for service task checks,
            // and 2) asks the loader or builder to cancel their current
            // activity.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // Calling stopSelf() without a start id stops the service even if other intents are
            // still queued.
            stopSelf();
        }
        // The base implementation queues every intent, including CANCEL, so CANCEL still reaches
        // onHandleIntent later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Standard onHandleIntent override method in service lifecycle
     * Once started by onStartCommand, load, save, expand or cancel as appropriate.
     * @param intent The request to the service indicating what action, with
     *               related data, should be taken
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 h × 60 min × 60 s × 1000 ms = 86400000. This default applies only when the
                // extra is absent. createLoadIntent passes 0L, which disables the age check.
                final long oneDay_inMilliseconds = 86400000;
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDay_inMilliseconds);

                // A missing or empty filename fails with ERROR_LOADING without opening any file.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename,maxAgeInMilliseconds);
                    // Checked after loadPlaylist returns, so a cancel that arrives during open or
                    // load throws away the result. Any of the three sources counts, including a
                    // builder left over from an earlier expand.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The filename is included so receivers can match the error to their load
                        // request.
                        broadcastError(filename, null);
                        return;
                    }
                    /*
                      If the playlist couldn't be loaded, broadcast the
                      appropriate message (using the current status value)
                      and exit.
                     */
                    if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist set last. That is NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        // Broadcast the loaded playlist and exit
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the loaded playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the currently defined playlist
                Playlist currentPlaylist = Audio601221_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before building, so error broadcasts carry the id of the playlist the
                // expansion started from.
                String callingPlaylistId = currentPlaylist.id;

                // Unpack the method input parameters provided in the intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off. savePlaylist also rejects a null filename
                // and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Nothing clears the cancel flag, so after a cancel every later
                    // expand on this instance reports CANCELLED_EXPANDING.
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The playlist expander (a builder) builds a new playlist from the
                        // current playlist's properties and the track resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] itemFilenames = resources.getStringArray(filesResId);
                            String[] itemTitleStrings = resources.getStringArray(titlesResId);
                            String[] itemDescriptionStrings = resources.getStringArray(descriptionsResId);
                            String[] itemTrackTypeStrings = resources.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // its description, folder, version and creation time.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.folder = currentPlaylist.folder;
                            playlistExpander.version = currentPlaylist.version;
                            playlistExpander.created = currentPlaylist.created;
                            newPlaylist = playlistExpander.addTracks(itemFilenames,
                                    itemTitleStrings,
                                    itemDescriptionStrings,
                                    itemTrackTypeStrings)
                                    .build();
                        }
                    }
                }

                // Checked after build() returns, so a cancel during building discards newPlaylist
                // even when the build produced one.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, callingPlaylistId);
                    return;
                }
                if (newPlaylist == null) {
                    // Expansion failed - 1) set and persist the status, 2) broadcast the error,
                    // and 3) exit.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, callingPlaylistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if(newPlaylist != null) {
                    // Broadcast the success and exit
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read the
                    // expanded playlist.
                    Audio601221_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save runs after the expanded broadcast. Its outcome arrives as a separate
                // PLAYLIST_SAVED or ERROR broadcast.
                if (saveAfterExpanding) {
                    // If requested, save the expanded playlist using the given filename.
                    savePlaylist(newPlaylist, filename);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audio601221_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // no-op. Cancel and cleanup actions are handled in
                // onStartCommand, in order to cancel checks being
                // made in this long-running method in case of
                // simultaneous "load" intents.
            }
        }
    }

    /**
     * Load the playlist file into memory if it isn't older than the given maximum age
     * @param filename the name of the playlist file
     * @param maxAgeInMilliseconds the maximum age of the most recent modification against
     *                             which the current Epoch time is compared to determine
     *                             whether the file is still fresh; 0 or less means no limit.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Get the current time, which is subsequently used
                // to calculate how old the lastModified time of the
                // file is.
                long currentTimeInEpochMillis = System.currentTimeMillis();

                // Open the local file and cache its lastModified value.
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Relate the lastModified of the existing file to
                    // the current time, in order to check whether the
                    // locally cached file is too old
                    long ageInMilliseconds = currentTimeInEpochMillis - playlistLoader.lastModified;

                    // A lastModified time later than the current time
                    // counts as stale.
                    if (maxAgeInMilliseconds <= 0L || (ageInMilliseconds >= 0L && ageInMilliseconds <= maxAgeInMilliseconds)) {
                        // The playlist file hasn't exceeded its max age
                        // Proceed to read the file into memory
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // An IOException other than FileNotFoundException is reported as ERROR_LOADING;
                // FileNotFoundException is caught above as NOT_FOUND.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the playlist to a file, using the specified filename
     * @param playlist the playlist to be saved
     * @param filename the name that will be used for the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a playlist loader to encapsulate the methods and fields used to save the passed-in playlist
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid arguments or when save throws IOException; a successful save returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Every status change goes straight to shared preferences, so the static readers in other
     * components see it without binding to the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS, status);
    }
    /**
     * Save the playlist status as a preference to be accessed
     * by future sessions
     * @param prefsKey the preferences key with which to associate this value
     * @param status the current status of the playlist
     */
    private void persistStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                // commit() writes synchronously before returning. A reader right after setStatus
                // therefore gets the new value.
                editor.commit();
            }
        }
    }
    /**
     * Retrieve the preference indicating the playlist's status
     * @param contextWrapper the context to be used opening the shared
     *                       preferences
     * @return the status stored in the preference, or PlaylistStatus.UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Default return value
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value, so it reflects the last status written by any instance. It
        // also survives the service stopping: a process killed during LOADING leaves LOADING
        // stored.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * Static convenience method to determine whether the playlist is currently
     * being expanded, based upon the status
     * @param contextWrapper the context to be passed to readStatus (q.v.)
     * @return whether the Playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based only on the persisted status, not on whether the service is running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Static convenience method to determine whether the playlist is currently
     * being loaded or expanded, based upon the status
     * @param contextWrapper the context to be passed to readStatus (q.v.)
     * @return whether the Playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Static convenience method to determine whether the playlist is currently
     * being saved or expanded, based upon the status
     * @param contextWrapper the context to be passed to readStatus (q.v.)
     * @return whether the Playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an intent asking this service to load the given playlist file
     * regardless of its age
     * @param context the context used to address the service
     * @param filename the name of the playlist file
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Uses a max age of 0 so the file is loaded whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio601221_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast that the playlist was saved
     * @param filename the name of the saved playlist file
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error along with the current status
     * @param filename the playlist file concerned, or null
     * @param playlistId the id of the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the prefix for the actions that must be defined as receivable
     * in order to register and receive broadcasts from the playlist manager service.
     * @return the prefix used to define the actions
     */
    public static String getActionPrefix() {
        // All action and broadcast names are built from this prefix. The extras use a separate
        // "com.alveTra.PlaylistManager.extra." prefix, so the two must not be assumed to match.
        return "com.alveTra.Audio601221.PlaylistManager.";
    }
    /**
     * Name of the shared preferences holding the persisted status
     */
    private static final String PREFS_NAME = "com.alveTra.Audio601221.PlaylistManager";
    /**
     * Service action intent filter indicator causing the service to load
     * a playlist, if it isn't older than the requested maximum age
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Service intent filter extra for use with ACTION_LOAD giving the
     * maximum age for the playlist file in milliseconds. A file older than
     * this is not loaded; 0 or less means no limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Broadcast message key indicating the playlist was successfully loaded
     * and will be used for subsequent playlist-related actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast message key indicating the playlist could not be loaded,
     * for the reason given by the EXTRA_STATUS value.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Service action intent filter indicator causing the service to save
     * the current playlist to the file indicated via the EXTRA_FILENAME key.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Service intent filter extra and broadcast extra holding the
     * playlist filename.
     */
    private static final String EXTRA_FILENAME = "com.alveTra.PlaylistManager.extra.FILENAME";
    /**
     * Broadcast message key indicating the playlist was successfully saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Service intent filter action constant that asks the PlaylistManager
     * to cancel the ongoing expansion or load activity.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Service action intent filter indicator causing the service to
     * expand the current playlist from String array resources, and then save
     * it only if the EXTRA_SAVE_AFTER_EXPANDING key is provided with a value of true.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Service intent filter extra for use with ACTION_EXPAND containing the
     * resource id of the track filenames array.
     * Used in expanding the currently loaded playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.alveTra.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Service intent filter extra for use with ACTION_EXPAND containing the
     * resource id of the track titles array.
     * Used in expanding the currently loaded playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.alveTra.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Service intent filter extra for use with ACTION_EXPAND containing the
     * resource id of the track descriptions array.
     * Used in expanding the currently loaded playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Service intent filter extra for use with ACTION_EXPAND containing the
     * resource id of the track types array.
     * Used in expanding the currently loaded playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Service intent filter extra for use with ACTION_EXPAND containing
     * a boolean value determining whether the playlist should be saved after
     * it has been expanded, using the filename given via EXTRA_FILENAME.
     * If not present, the playlist will not be saved.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast message key indicating the playlist was successfully expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast message key indicating a load, expand or save task failed
     * or was cancelled, as indicated by the EXTRA_STATUS value.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Broadcast extra holding the id of the playlist concerned.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.alveTra.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key of the persisted status inside the PREFS_NAME preferences file; both setStatus and
     * readStatus use it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Carries status.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = "com.alveTra.PlaylistManager.extra.STATUS";

}
