/*
 * Runs playlist loading, expanding and saving as an IntentService, one intent at a time on a
 * worker thread, and reports results as local broadcasts. LOAD reads a playlist file through a
 * loader and checks its age; EXPAND builds a full playlist from string-array resources, starting
 * from the in-memory playlist; SAVE writes that playlist to a file. The static current playlist is
 * the state these actions share: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Every
 * status change is also written to SharedPreferences, so other components can query progress
 * through the static read helpers. CANCEL is handled on the main thread, and it reaches the
 * running work through the loader and builder fields.
 */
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
 * Work in onHandleIntent runs on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread, so fields touched by both sides are volatile.
 */
public class Audio601218_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD = "com.alveTra.Audio601218.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.alveTra.Audio601218.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.alveTra.Audio601218.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.alveTra.Audio601218.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME = "com.alveTra.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String PREFS_NAME = "com.alveTra.Audio601218.PlaylistManager";

  /**
   * Shared by all instances and by other components through the two accessors below; it stays set
   * after the service is destroyed.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  /**
   * Holds the value last passed to setStatus, which also persists it; broadcasts report it with
   * status.name(), so it must be set before any broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the most recent loader created by loadPlaylist or savePlaylist, so that code on the main
   * thread can mark it cancelled while the worker is inside load or save.
   */
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Holds the builder of the latest EXPAND; it is kept after that expand ends, so a later LOAD
   * also checks whether it was cancelled.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND intents on the
   * same instance report as cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;


  public Audio601218_PlaylistManager()
  {
    super("Audio601218_PlaylistManager");
  }


  @Override
  public void onCreate()
  {
    super.onCreate();

    // The manager is obtained in onCreate because the service context is not ready in the
    // constructor, and every broadcast method depends on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // a save in progress is left to finish
    if (status != PlaylistStatus.SAVING)
    {
      // cancel PlaylistLoader
      if (storage != null
          && (storage.isLoading() || storage.isSaving()))
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The builder is cancelled whatever the status, unlike the loader, which is spared while a
    // save runs.
    if (expander != null
        && (expander.isPending()
      || expander.isBuilding()))
    {
      // cancel PlaylistBuilder
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // CANCEL has to act here because onHandleIntent would only see it after the current intent's
      // work had finished.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        // cancel PlaylistLoader
        if (storage != null)
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // cancel PlaylistBuilder to shut down expand
        if (expander != null)
          expander.cancel();

        // stopSelf immediately
        stopSelf();
      }
    }

    // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread.
   *
   * @param intent
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default is one day (86,400,000 ms); createLoadIntent passes 0 instead, which
        // removes the age limit.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename ends the load before any loader is created; the error
        // broadcast then has no filename extra when the filename was null.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

          // Cancellation takes priority over a result, so a playlist that was loaded is dropped
          // and currentPlaylist is left unchanged.
          if (cancelled
              || (storage != null
                    && storage.isCancelled())
              || (expander != null
                    && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // put the playlist into memory before it is announced
              setCurrentPlaylist(playlist);
              // put filename as extra
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              // put playlist id as extra
              broadcastIntent.putExtra("com.alveTra.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // STATUS carries whatever loadPlaylist last set: NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // put PlaylistStatus as extra
            broadcastIntent.putExtra("com.alveTra.PlaylistManager.extra.STATUS", status.name());
            // put filename as extra
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy is taken so the playlist being expanded is fixed even if currentPlaylist is
        // replaced later.
        Playlist abbreviatedPlaylist = currentPlaylist;
        Playlist expandedPlaylist;

        if (abbreviatedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = abbreviatedPlaylist.id;

        // Each resource id is 0 when its extra is absent, and all four are passed to
        // getStringArray below.
        final int filesResId = intent.getIntExtra("com.alveTra.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.alveTra.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int typesResId = intent.getIntExtra("com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        // A null filename passes the empty-string test below, so saveAfterExpand can be true;
        // savePlaylist then rejects it and reports ERROR_SAVING.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // an empty filename is taken to mean don't save
        final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        expandedPlaylist = null;

        // Only the cancel flag is checked before the build; a builder cancelled during the build
        // is caught by the check after it.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, abbreviatedPlaylist.id);
          return;
        }
        else if (abbreviatedPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder is stored in the field before tracks are added, so CANCEL or onDestroy
            // can cancel it while it runs.
            expander = new Playlist.PlaylistBuilder(abbreviatedPlaylist.id, abbreviatedPlaylist.title);
            if (expander != null)
            {
              final String[] audioFiles = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] types = resources.getStringArray(typesResId);


              // Metadata is copied from the short playlist to the builder; the tracks come only
              // from the resource arrays.
              expander.description = abbreviatedPlaylist.description;
              expander.category = abbreviatedPlaylist.category;
              expander.imageUrl = abbreviatedPlaylist.imageUrl;
              expander.language = abbreviatedPlaylist.language;
              expandedPlaylist = expander
                                    .addTracks(audioFiles, titles, descriptions, types)
                                    .build();
            }
          }
        }

        // When the builder was cancelled, any playlist it returned is dropped.
        if (expander != null
            && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified first, before currentPlaylist is replaced and the broadcast
          // is sent.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // put the playlist into memory before it is announced
            setCurrentPlaylist(expandedPlaylist);
            // put playlist id as extra
            broadcastIntent.putExtra("com.alveTra.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // The save runs on the same worker thread after the broadcast, so the status goes from
          // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpand)
          {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // handled in onStartCommand
      }
    }
  }


  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist.PlaylistLoader playlistLoader;
    Playlist playlist;

    playlist = null;
    // The loader is published to storage before load starts, so a main-thread cancel can reach it
    // during the read.
    playlistLoader = storage = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The clock is read before load, so time spent reading the file does not count toward the
        // file's age.
        final long timeNow = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        // A cancelled load sets no status here; the caller finds the cancel through storage and
        // reports CANCELLED_LOADING.
        if (playlistLoader.isCancelled()
            || playlistLoader.isFailed())
        {
          // a cancelled load leaves the status to the caller
          if (playlistLoader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // time-stamp read from the file
          final long age = timeNow - playlistLoader.lastModified;

          // check that the time-stamp is no older than maxAgeMilliseconds (no limit if not positive)
          if (maxAgeMilliseconds <= 0
              || (age >= 0
                && age <= maxAgeMilliseconds))
          {
            // Reached when there is no limit or the age fits it: for example, with timeNow 100000
            // and lastModified 40000 the age is 60000, which is within the one-day default of
            // 86400000. A timestamp later than the clock gives a negative age, which counts as
            // STALE unless there is no limit.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * The done flag sends every path that does not complete the write, whether from bad arguments or
   * an IOException, to a single ERROR_SAVING report.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    Playlist.PlaylistLoader playlistLoader;
    boolean done;

    done = false;

    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Set again here because the EXPAND path reaches this method with status EXPANDED, and
      // onDestroy checks for SAVING to leave the save running.
      setStatus(PlaylistStatus.SAVING);

      // The save loader replaces the previous loader in storage, so a CANCEL marks this save
      // loader as cancelled.
      playlistLoader = storage = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader == null)
        return;

      try
      {
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);

        done = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    if (!done)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  /**
   * The field and the persisted value are updated together, so readStatus in other components sees
   * the same state as broadcasts from this service.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;

    saveStatus("STATUS", status);
  }

  private void saveStatus(final String key, final PlaylistStatus status)
  {
    SharedPreferences playlistManagerSettings;
    SharedPreferences.Editor playlistManagerEditor;

    playlistManagerSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (playlistManagerSettings != null)
    {
      playlistManagerEditor = playlistManagerSettings.edit();
      if (playlistManagerEditor != null)
      {
        playlistManagerEditor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the next step of the worker
        // runs.
        playlistManagerEditor.commit();
      }
    }
  }

  /**
   * A missing key gives UNKNOWN, and so does a null contextWrapper result; a stored name that is
   * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistManagerSettings;
    String statusName;

    playlistManagerSettings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (playlistManagerSettings != null)
    {
      if (playlistManagerSettings.contains("STATUS"))
      {
        statusName = playlistManagerSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }

    return status;
  }
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }
  /**
   * These checks read the persisted status, so they report the last recorded state even when no
   * service instance is running.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * The explicit component targets this service directly; the max age of 0 disables the staleness
   * check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio601218_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }




  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // put filename as extra
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  /**
   * The status extra is the status at call time, which is why callers set the error status before
   * calling this method.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.alveTra.Audio601218.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // put PlaylistStatus as extra
    broadcastIntent.putExtra("com.alveTra.PlaylistManager.extra.STATUS", status.name());
    // optionally put filename as extra
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    // optionally put playlist id as extra
    if (playlistId != null)
      broadcastIntent.putExtra("com.alveTra.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Matches the ACTION_ and broadcast action strings; the extras use the shorter
   * com.alveTra.PlaylistManager. prefix and do not start with it.
   */
  public static String getActionPrefix()
  {
    return "com.alveTra.Audio601218.PlaylistManager.";
  }

}
