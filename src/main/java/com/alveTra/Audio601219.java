/*
 * Runs an audio player screen: a RecyclerView list of tracks whose playback is handed to a bound
 * AudioService, with a bound AudioCacheService keeping records of downloaded copies. onCreate
 * builds the list straight from resource arrays, or, when those arrays are expandable, asks
 * Audio601219_PlaylistManager for it; the manager's load, expand and error results come back as
 * local broadcasts to PlaylistManagerReceiver, which installs the new list and passes it to the
 * service. onStart binds both services and registers three receivers, and onStop releases each of
 * them, so bindings and receivers live from one start to the matching stop. Buttons, the options
 * menu and the per-track context menu become service intents, shuffle and repeat settings kept in
 * shared preferences, permission chains for setting sounds, or track-info dialogs filled by
 * background tasks. CacheSyncTask reconciles the cache records with the list off the main thread.
 */
package com.alveTra;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio601219 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
    private static boolean initialized = true;

    /**
     * Theme index for AppSettings lookups; -1 means it has not been read yet, and onCreate fills
     * it once. The share actions use it to get the app title when no track text is available.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Last text put on the track title line by setTrackTitle, kept even when the view is missing.
     * It is saved across recreation, and updateSeekAndTimes and the receivers compare it with the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Row layout handed to AudioListAdapter when refreshPlaylistView creates the adapter for the
     * first time.
     */
    private static final int DEFAULT_LIST_ITEM_RESOURCE = R.layout.audio_list_row_audio601219;
    /**
     * Managed dialog ids for showDialog. Id 3 is the indeterminate progress shown while a fetch
     * runs, and onPrepareDialog for it starts the fetch; id 2 shows the fetched fields.
     * loadTrackInfo removes 3 before it shows 2.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track position parked while a
     * permission step is outstanding; -1 in both means nothing is pending. Every dialog outcome,
     * permission result and settings result resets them, and onActivityResult resumes only when
     * both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until audioConnection connects. It is not cleared in onStop, only in onDestroy, so code
     * running between those two calls can still see the last service object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Takes bindService's return value, so a bind the system refused leaves it false and onStop
     * then skips unbindService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601219_activity_title);
    }
    /**
     * All three receivers register with this local manager, so they only get broadcasts sent
     * through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved while the dialog shows, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 for each fresh fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is parcelled into
     * the saved state so a recreated screen can fetch again. It is cleared when the result
     * arrives, when the progress dialog is cancelled, when the asset cannot be opened, and when
     * the screen is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, a StreamInfoTask, AssetInfoTask or UrlInfoTask. The progress
     * dialog's cancel listener and onDestroy cancel it with interruption.
     */
    LoaderTask metadataTask;
    /**
     * Compared with a stream's URI in isNewTrackInfo to decide whether stream data is fetched
     * again. Being volatile, a write from any thread is visible to the main thread.
     */
    volatile String lastHtml;

    /**
     * True when the track arrays need the playlist manager to build the list. It gates the refresh
     * action, the reload in onRestart and the save in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and both a list and a bound service are present, track 0 is played once and the
     * flag is cleared; autoPlayTrack, when set, takes precedence.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when the framework asks for the retained non-configuration instance, which it does only
     * when the screen is being recreated for a configuration change, between onStop and onDestroy.
     * onPause clears it again.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from PodcastPreferences on every onStart, so a mode changed elsewhere applies when
     * the screen returns.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast that showToast creates once and reuses for every message.
     */
    private Toast toast = null;

    /**
     * Start values that applyThemeColors replaces in onCreate. primaryColor tints the main
     * controls and any indicator whose mode is on; secondaryColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set only in onServiceConnected. serviceBinding is set whenever a bind is
     * requested and cleared only in onStop. Together they keep onStart from binding again while a
     * connection is pending, and they let onStop unbind even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Refresh item of the options menu, present only when needRefreshAction kept it and null
     * otherwise, so show and hide requests then only change flags.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed;
     * onCreateOptionsMenu applies it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * These four flags, together with shareActionEnabled, decide which context-menu entries and
     * which share action appear. All of them start true, and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    // The core data: the list
    boolean showingTrackInfo;
    /**
     * The list shown on screen and handed to the service. It can be replaced by the instance the
     * service already holds (onServiceConnected) or by the manager's list
     * (PlaylistManagerReceiver), so other code should not keep its own reference across those
     * events.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;

    // Additional UI fields (initially null)
    private ImageButton playButton;
    /**
     * View references that their setters look up lazily. onStop clears titleView and seekBar, and
     * playTrack clears titleView, so the next update finds them again.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Current phase of the time-view blink, flipped on each tick of blinkController.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loadTrackInfo and the fetch failure paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything registers receivers; onStart depends on this field being set.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio601219_activity_title);

        // The player controls live in a ViewStub. It is inflated before the button lookups below,
        // so any control inside the stub's layout is found by them.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of
            // receiving one from the stub. onToolbarSwatchReady later looks the controls up by
            // R.id.music_controls and casts the result to LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set up the global click handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button, including those wired below, routes to onClick, which tells
            // them apart by view id. A button missing from the layout is left unwired.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton rewButton = (ImageButton) findViewById(R.id.prev);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }
        final ImageButton ffButton = (ImageButton) findViewById(R.id.next);
        if (ffButton != null) {
            ffButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check here, so the layout must contain R.id.recycler. The fixed-size
        // flag tells RecyclerView that item changes never resize the list view itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Read only once per instance and kept for the rest of the screen's life.
        if (themeIndex == -1) {
            themeIndex = AppSettings.getThemeIndex(this);
        }

        // Restore the instance state if there is one
        boolean restartedTrackInfoFetch = false;
        // Restores what onSaveInstanceState wrote; the keys here must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running when the old screen went away.
            // restartedTrackInfoFetch then makes the playlist load below use a zero max age, the
            // same as when the info dialog is showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restartedTrackInfoFetch = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the previous title text back right away, before any service state is known.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-progress and refresh-action flags come back before the playlist branch
            // below, which may override needRefreshAction and playlistExpandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent, if there is one
        Intent intent = getIntent();

        // AutoPlayTrack is a track position to start once the list and the service are both ready,
        // or -1 when absent. refreshPlaylistView or onServiceConnected consumes it, whichever
        // first sees both.
        if (intent != null) {
            // Get the "AutoPlayTrack" extra from the intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false when the screen is created.
        pendingAutoPlay = false;
        // If playlist manager is not loading or expanding...
        if (!Audio601219_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only when the manager is idle, so the decision is made now. Expandable
            // arrays lead to a manager load; otherwise the list is built synchronously from the
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio601219_track_types, R.array.Audio601219_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept any saved playlist while track info is shown or being fetched, otherwise one up to a day old
                final long maxAgeMillis = showingTrackInfo || restartedTrackInfoFetch ? 0 : 60 * 60 * 1000 * 24;
                // 60 * 60 * 1000 * 24 is 86,400,000 ms, or 24 hours. It is computed in int
                // arithmetic, far below the int limit of about 2.1 billion, and only then widened
                // to long.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same storage key as expandPlaylist, so both paths name one stored list.
                builder.storageKey = "Audio601219/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio601219_track_files, R.array.Audio601219_track_titles, R.array.Audio601219_track_descriptions, R.array.Audio601219_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getShuffleMode and getRepeatMode read preferences first, so the user's last
                // choice applies even before any service is bound.
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                // The service and cache fields are still null at this point, so
                // refreshPlaylistView only installs the adapter and restores the scroll position.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy loading or expanding, and its broadcast will deliver the list.
            // The flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio601219_track_types, R.array.Audio601219_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress while an expansion is running, or defers it until the options
            // menu exists.
            if (Audio601219_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        // On this screen the hardware volume keys adjust the music stream, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's color rather than a palette swatch.
        applyThemeColors(-1);
    }

    /**
     * A swatch of -1 takes primaryColor from the toolbar theme, and primaryColor stays unchanged
     * if the theme attribute is absent; any other value is used as given. secondaryColor is then
     * derived from the theme and primaryColor. Controls are tinted with SRC_IN, which repaints
     * each icon in the color while keeping its alpha shape.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, toolbarThemeId));
            }
        } else {
            primaryColor = swatch;
        }
        // secondaryColor starts equal to primaryColor, so a missing toolbar theme gives the
        // shuffle and repeat indicators the same color as the other controls.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarThemeId), primaryColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // The indicators start in secondaryColor; updateShuffleIndicator and
            // updateRepeatIndicator switch them to primaryColor when their mode is on.
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        // -1 means there is no toolbar swatch, and the controls' background is left untouched.
        // textSwatch goes on to applyThemeColors, where -1 likewise falls back to the theme color.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textSwatch);
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint(){}

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService, so a second onStart that comes before the connection does
            // not bind twice.
            serviceBinding = true;
            // The START action and player type 0 travel on the bind intent. Binding hands this
            // intent to the service's onBind, not to onStartCommand.
            Intent audioIntent = new Intent("com.alveTra.audio.action.START", null, this, AudioService.class);
            // Pass the player type to the service
            audioIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
            // The connection arrives asynchronously in audioConnection, so audioService is still
            // unset when onStart continues.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the AudioCacheService beside the player
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. That leaves cacheBound
            // false, and onStop then skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcast events from the AudioService
        if (audioReceiver == null) {
            // Each receiver is created once per start, because onStop sets it back to null after
            // unregistering it.
            IntentFilter filter = new IntentFilter("com.alveTra.broadcast.STATE_CHANGED");
            filter.addAction("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alveTra.broadcast.POSITION_CHANGED");
            filter.addAction("com.alveTra.broadcast.TRACK_CHANGED");
            filter.addAction("com.alveTra.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match; broadcasts without categories match regardless.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        // Register to receive broadcast events from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alveTra.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alveTra.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register to receive broadcast events from the PlaylistManager
        if (playlistReceiver == null) {
            // The manager's actions carry this screen's name in their prefix. PLAYLIST_SAVED is
            // accepted, but the receiver takes no action on it.
            IntentFilter filter = new IntentFilter("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alveTra.Audio601219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start the service is not connected yet, so this pass shows the stopped
        // state; onServiceConnected calls it again once the service arrives.
        updateSeekAndTimes();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built lists are re-synced on return. An EXPANDED status runs the expansion
        // again, SAVED reloads a copy up to a day old, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {

            AdManager.refresh();

            final PlaylistStatus status = Audio601219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 86,400,000 ms (24 h) age limit that onCreate uses on a fresh start.
                final long maxAgeMillis = 60 * 60 * 1000 * 24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list index
        saveListIndex();
        // Cleared on every pause; it is set again only if the framework later retains state for a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // If playlist manager is not saving or expanding...
        if (playlistExpandable && !Audio601219_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so a second request is not
            // started on top of the running one.
            savePlaylist();
        }
        if (syncTask != null) {
            // Cancelled before the service fields below are cleared. cancel(true) interrupts the
            // worker thread, and the loop in doInBackground stops at its next isCancelled check.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // The unbind covers a bind that is still pending as well as a completed one.
            // onServiceDisconnected is not called for an explicit unbind, so the flags are reset
            // here.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is nulled here, unlike audioService, which is kept until onDestroy.
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks these views up again; hideRefreshMenuItem also clears
        // any deferred progress request.
        titleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            // A fetch still running is interrupted, and pendingItem no longer names it.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink timer would otherwise go on ticking for the destroyed screen.
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Stored only while a fetch is under way; onCreate treats its presence as a fetch to
            // restart.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read only while the info dialog is showing. Otherwise no offset
            // is saved, and onCreate restores 0.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null strings are stored as null, and getString returns null for them on restore.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The expansion runs in the manager service. A list built without addTracks, carrying this
        // screen's storage key, modes and owner, goes into the manager's static slot. The intent
        // names the four resource arrays and the file to use. The result arrives as
        // PLAYLIST_EXPANDED or as an ERROR broadcast.
        Intent audioIntent = new Intent("com.alveTra.Audio601219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601219_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio601219/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio601219_PlaylistManager.setCurrentPlaylist(builder.build());
        // Pass the playlist arrays and "fall back" filename to PlaylistManager
        audioIntent.putExtra("com.alveTra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601219_track_files);
        audioIntent.putExtra("com.alveTra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601219_track_titles);
        audioIntent.putExtra("com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601219_track_descriptions);
        audioIntent.putExtra("com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601219_track_types);
        audioIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601219_playlist.json");
        // Asks the manager to write the expanded list to the file named in FILENAME once it is
        // built.
        audioIntent.putExtra("com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(audioIntent);
        // Progress stays on until PLAYLIST_EXPANDED arrives or an ERROR with ERROR_EXPANDING hides
        // it.
        showRefreshMenuItem();
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both the click listener and the
        // context-menu listener; later calls only swap the list into it.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, DEFAULT_LIST_ITEM_RESOURCE));
        } else {
            AudioListAdapter a = (AudioListAdapter)playlistView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        // Scrolls back to the saved position and, when the cache service is bound, starts a cache
        // sync for the new list.
        restoreListIndex();
        startCacheSync();
        // Both the list and the service are needed. If either is missing, autoPlayTrack and
        // pendingAutoPlay are left for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list. Example: if
                // the service is paused on this same list, its track is kept, but autoPlayTrack is
                // still reset to -1, so the request is not tried again.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // Automatically tell the service to play the specified track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // Automatically tell the service to play track 0
                    playTrack(0);
                }
            } else {
                // No play request is pending, so nothing else changes.
                return;
            }
            // Reached after either request branch, so a pending request is dropped once it has
            // been looked at, whether or not it played.
            pendingAutoPlay = false;
        }
    }

    private int autoPlayTrack = -1;

    // Click handler for the playlist items
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // Set the selected position
        if (playlist != null) {
            // The list's current index moves even when no service is bound, so the list itself
            // records the choice.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without an adapter row or a bound service nothing is sent, but the index set above
        // stays.
        if (item == null || audioService == null) {
            return;
        }
        // Tell the audio service to start playing the selected track
        audioService.setPlaylist(playlist);
        // The service gets this list before the play intent, so the TRACK_INDEX below refers to
        // positions in this list.
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        // The play action string comes from the service instance. The intent is started rather
        // than bound, so onStartCommand receives the track index.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing titleView makes the next updateSeekAndTimes take the title from the service,
        // because that method refreshes the title whenever titleView is null.
        titleView = null;
        // if the service is not bound...
        if (!serviceBound) {
            // When not yet bound, the play intent itself is used to bind. The connection callback
            // then refreshes the controls, so updateSeekAndTimes runs here only on the bound path.
            serviceBinding = true;
            // BIND_AUTO_CREATE starts the service if it's not already running
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekAndTimes();
        }
    }

    // Persist the repeat and shuffle mode settings
    private SharedPreferences getPrefs() {
        // The file name is fixed rather than derived from this class, so REPEAT_MODE and
        // PLAYLIST_MODE are read and written under that one name.
        return getSharedPreferences("com.alveTra.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set the repeat mode on the audio service
        if (audioService != null) {
            // The mode is applied to the service, this list, the indicator and the preferences, in
            // that order. commit writes synchronously on the UI thread, so the stored value is in
            // place before the method returns.
            audioService.setRepeatMode(mode);
        }
        // Set the repeat mode of the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        // Persist the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                // Choosing SHUFFLE reshuffles this list each time, even when it was already
                // shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
            // If the shuffle mode is SHUFFLE and the current list is not the service's list...
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                // The service's list is reshuffled only when isSameAs says it differs from this
                // screen's list, so a list both of them hold is not shuffled a second time.
                final boolean notSameAsService = playlist == null || !servicePlaylist.isSameAs(playlist);
                if (notSameAsService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // getSavedRepeatMode returns null only when getPrefs does, because a missing key defaults
        // to OFF. The list and service fallbacks therefore matter only when there are no
        // preferences.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf accepts only exact RepeatMode names; any other stored text throws
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlayOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The same rule holds for PlayOrder: the stored text must be an exact constant name, and a
        // missing key reads as SEQUENTIAL.
        return prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }

    private void restoreListIndex() {
        // Uses getPreferences, a file private to this activity class, not the shared file from
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // Saves the first fully visible row. -1 comes back when no row is fully visible, such
            // as on an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor  editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are saved next to the scroll position
                        // whenever a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon; when sharing is off, the item is
        // removed instead.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only when the refresh action is wanted, and a progress
        // request made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the radio entries that match the modes
        // getShuffleMode and getRepeatMode report at that moment.
        final MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (miShuffleMode != null) {
            final SubMenu smShuffleMode = miShuffleMode.getSubMenu();
            if (smShuffleMode != null) {
                final Playlist.PlayOrder shuffle = getShuffleMode();
                // Any order other than SEQUENTIAL checks the "on" entry.
                final MenuItem miShuffleRadio = smShuffleMode.findItem(shuffle == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (miShuffleRadio != null) {
                    miShuffleRadio.setChecked(true);
                }
            }
        }

        final MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
        if (miRepeatMode != null) {
            final SubMenu smRepeatMode = miRepeatMode.getSubMenu();
            // If there is a sub-menu...
            if (smRepeatMode != null) {
                final Playlist.RepeatMode repeat = getRepeatMode();
                final int resId;
                // OFF and any unlisted mode check the "off" entry.
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem miRepeatRadio=  smRepeatMode.findItem(resId);
                if (miRepeatRadio != null) {
                    miRepeatRadio.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for the shuffle entries, so super.onOptionsItemSelected also sees them after
        // the mode is set.
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String listeningText = "";
                // The share text is chosen in this order: the service's now-playing text (unless
                // it is the no_track placeholder) followed by a remote item's URI; else the
                // current item of this list through formatListeningText; else the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing text "Song" with a remote item gives listening_to with
                    // "Song", then a space and the URI; a local item adds no URI.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = formatListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    // Fallback when neither the service nor the list produced text, for example
                    // when nothing is selected.
                    listeningText = getString(R.string.listening_to, AppSettings.getTitle(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                wasHandled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a started intent using the service's own stop action.
                    // Without a bound service the tap is still reported as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                wasHandled = true;
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                wasHandled = false;
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                wasHandled = false;
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // The repeat entries are handled only when a list is present; without one they
                    // go on to the superclass.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
            } break;

            case R.id.refresh: {
                saveListIndex();

                // The scroll position is saved first, because the expansion will replace the list
                // and refreshPlaylistView restores that position afterwards.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
            } break;

            case R.id.goto_current_track: {
                // This entry always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
            } break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this screen has a list, and matches says the
        // service holds it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // If there is a list and the index is valid...
        if (playlist != null && playlist.isValidIndex(position)) {
            // The group id encodes the action and the item id carries the track position, which
            // onContextItemSelected reads back. An invalid position adds no entries.
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only for a non-null item; the other entries are added
                // either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // If we're allowed to have a "set ringtone" menu item...
            if (ringtoneMenuEnabled) {
                // ...and we're running on a phone...
                final boolean hasPhone = hasTelephony();
                // The ringtone entry needs telephony; the notification and alarm entries do not.
                if (hasPhone) {
                    // ...then include a menu item to set this item as the ringtone
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            // If we're allowed to have a "set notification sound" menu item...
            if (notificationMenuEnabled) {
                // ...then include a menu item to set this item as the notification sound
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // If we're allowed to have a "set alarm" menu item...
            if (alarmMenuEnabled) {
                // ...then include a menu item to set this item as the alarm sound
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // If we're allowed to have a "share track" menu item...
            if (shareContextEnabled) {
                // ...then include a menu item to share this item
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu. An id of -1 and unknown
     * groups go to the superclass. Groups 11 to 19 cover per-track playback and cache actions.
     * Every handled group returns true, even when a null check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The chosen item is parked in pendingItem. Showing the progress dialog
                        // triggers onPrepareDialog, which reads pendingItem and starts the
                        // matching fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            } break;

            case 4: {
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Empty text from formatListeningText means the item had neither a
                            // title nor a URI, so the app title is shared instead.
                            String listeningText = formatListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppSettings.getTitle(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } break;

            case 1: {
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first
                    if (canWriteSettings()) {
                        // Write-settings access is already granted, so the chain goes straight to
                        // the storage permission, which sets the sound once granted. Without that
                        // access, requestWriteSettingsPermission opens the system screen and
                        // onActivityResult continues from there.
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            } break;

            case 2: {
                if (notificationMenuEnabled) {
                    // Setting a sound needs write-settings access first
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            } break;

            case 3: {
                if (alarmMenuEnabled) {
                    // Setting a sound needs write-settings access first
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            } break;

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean resetSuccessful = false;
                    // When the item is the service's current track of this list, playback also
                    // seeks to 0. Otherwise only the cached progress is reset, which needs the
                    // cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        resetSuccessful = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        resetSuccessful = true;
                    }
                    // Redraws every row so the reset progress shows.
                    if (resetSuccessful) {
                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // Groups 14 and 15 both just play the track.
            case 14: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case 15: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case 16: {
                // Pause is sent only when this row is the service's current track of this list;
                // other rows are ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } break;

            case 17: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;

            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Without a bound cache service, the delete is sent instead as a
                            // started intent carrying the URI.
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.alveTra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alveTra.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;

            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        cacheService.cancelDownload(url);
                    }
                }
            } break;

            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded. AUTOPLAY false in the
                    // fallback intent asks for the download alone.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alveTra.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        // Every PendingIntent here gets a fresh request code from RequestCodes.
                        // With flags 0, reusing a code for an intent that differs only in extras
                        // would return the earlier PendingIntent with its old extras, and the
                        // wrong track index would play.
                        final int requestId = RequestCodes.next();
                        Playlist _playlist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track, the player type, the playlist id, the
                        // manager prefix and the title, so it carries everything needed to start
                        // this track later.
                        Intent playIntent = new Intent("com.alveTra.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
                        if (_playlist != null) {
                            playIntent.putExtra("com.alveTra.extra.PLAYLIST_ID", _playlist.id);
                        }
                        playIntent.putExtra("com.alveTra.extra.PLAYLIST_MANAGER_PREFIX", Audio601219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.alveTra.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio601219_PlaylistManager.createLoadIntent(this, "Audio601219_playlist.json");
                        // A second PendingIntent wraps the manager's load intent for the saved
                        // file, and it takes its own fresh request code as well.
                        playIntent.putExtra("com.alveTra.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alveTra.extra.FROM_URI", audioItem.uri);
                                // The fallback intent sets AUTOPLAY true and carries the same
                                // PendingIntent that the queued call above receives.
                                downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
        }
        return true;
    }

    private void requestStoragePermission(int menuGroup, int position) {
        // The group and position are parked first, so the rationale dialog's positive button and
        // onRequestPermissionsResult can find them later.
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears when the platform says one is due. Its positive button
            // sends the real request using pendingRequestCode; cancelling it or pressing the
            // negative button clears the parked values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the menu group (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Audio601219.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            // Permission has already been granted
            switch (menuGroup) {
                // The permission is already granted, so the sound is set at once and the parked
                // values are cleared.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, which the platform reports when a request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int menuGroup, int position) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = position;
        // The dialog asks first. Only its positive button opens the system write-settings screen
        // for this package, and the result returns to onActivityResult under request code 50.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permIntent.setData(Uri.parse("package:com.alveTra"));
                            // ACTIVITY_REQUEST_MODIFY_WRITE_SETTINGS ties the returning result to
                            // this request.
                            startActivityForResult(permIntent, ACTIVITY_REQUEST_MODIFY_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Write-settings access became a special grant at API 23; earlier releases always allow it
        // here.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request code for the write-settings screen; onActivityResult matches on it.
     */
    private static final int ACTIVITY_REQUEST_MODIFY_WRITE_SETTINGS = 50;

    void loadTrackInfo(final AudioItem item, final FetchResult result) {
        // The fetch state is dropped at once, and the display work is posted to the main-thread
        // handler, so this method can be called from any thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Only null or the very FetchResult.empty() instance counts as empty, because
                    // == compares references. An empty result shows the item's title alone and
                    // clears the stream status text.
                    if (result == null || result == FetchResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // On Android line.separator is "\n", so a title and song title come out
                        // as "Title\n\nSong", with one blank line between them.
                        final String newLine = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus reads as online. The text then has five lines:
                        // the status, current and unique listeners, the peak, the maximum and the
                        // bitrate.
                        int strResId = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(strResId) + newLine
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every result this method builds.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String url) {
        // A null URI, or one equal to lastHtml, counts as already seen; anything else is new.
        if (url == null || url.equals(lastHtml)) {
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The managed-dialog mechanism creates this once per id. onPrepareDialog fills in the
            // text on every show, so this only builds the frame.
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
                            // stops saving the scroll offset.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                } break;

                case DIALOG_GET_TRACK_INFO: {
                    // An indeterminate progress dialog. Cancelling it stops the fetch only while a
                    // task is still set.
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    // Removing the dialog rather than dismissing it discards it,
                                    // so the next showDialog builds a fresh one through
                                    // onCreateDialog.
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                    );
                } break;

                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
            return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each of the five sections below shows its heading, divider and text only when its
            // string is non-empty, and hides all three otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text is laid out. It
                            // is restored only when a description is shown.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // onPrepareDialog for the progress dialog is where the fetch starts, so every
            // showDialog with this id starts one.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastHtml is not fetched again; it shows the title
                    // alone through an empty result.
                    boolean isNewStream = isNewTrackInfo(item.uri);

                    // If this is a different stream than the last time...
                    if (isNewStream) {

                        pendingItem = item;

                        // Kick off an asynchronous task to get the data
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio601219_StreamFetchListener(this, item));
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // This goes through loadTrackInfo, which posts its work, so the progress
                        // dialog is removed only after this method returns.
                        loadTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    // Read the track's metadata
                    pendingItem = item;
                    // Bundled assets are read through an AssetFileDescriptor; other items are
                    // fetched by URI.
                    if (item.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(new Audio601219_TrackInfoListener(this, item));
                        this.metadataTask = metadataTask;
                        try {
                            String assetPath = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty
                            // or null folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch drops the fetch state and shows the info
                            // dialog with the title and description only.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio601219_InfoLoadFailedRunnable(this, item));
                            }
                        }

                    } else {
                        UrlInfoTask metadataTask = new UrlInfoTask(new Audio601219_TrackInfoListener(this, item));
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // There is no item to fetch, so the posted runnable deals with the missing
                    // item on the main thread.
                    handler.post(new Audio601219_MissingItemRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case ACTIVITY_REQUEST_MODIFY_WRITE_SETTINGS: {
                // Back from the system screen: with access granted, the parked request goes on to
                // the storage permission; without it, the parked values are cleared.
                if (canWriteSettings()) {
                    // If we've pended a menu item and track index...
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }
        // Every request code reaches the superclass; this one reaches it after being handled.
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE says
        // otherwise.
        if (telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    // Send the file to the SetRingtoneService
    private void setAsSound(int index, int ringtoneType) {
        // If there is no external storage...
        if (!isExternalStorageMounted()) {
            // The checks run in order: external storage mounted, a list present, a valid index,
            // not a live stream, and telephony for ringtones. The first failure shows its toast
            // and stops.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (playlist == null) {
            // If there is no playlist...
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            // Set the ringtone in a service to avoid locking up the UI thread
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    // The item, the list's folder and the ringtone type go to SetRingtoneService,
                    // which does the work outside this screen.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.alveTra.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.alveTra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.alveTra.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types have names, and setAsSound is only ever called with
        // those three.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text from the title, then whichever of album, artist and year are present,
     * in brackets and comma-separated, then the URL. Example: title "Song", artist "Band", year
     * "1999" and a URL give "Song (Band, 1999) " followed by the URL, placed inside listening_to.
     * Without a title only the URL is used; with neither the text is empty.
     */
    private String formatListeningText(AudioItem audioItem) {
        String base = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                base = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket lists album, artist and year in that order, skipping the missing
                // ones. Example: album "LP" and year "1999" without an artist give "Song (LP,
                // 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    base = base + " (";
                    if (haveAlbum) {
                        base = base + album;
                        if (haveArtist) {
                            base = base + ", " + artist;
                        }
                        if (haveYear) {
                            base = base + ", " + year;
                        }
                    } else if (haveArtist) {
                        base = base + artist;
                        if (haveYear) {
                            base = base + ", " + year;
                        }
                    } else if (haveYear) {
                        base = base + year;
                    }
                    base = base + ")";
                }
                // The URI is appended, after a space, only for remote items.
                if (audioItem.isRemote()) {
                    if (base.length() > 0) {
                        base = base + " ";
                    }
                    base = base + audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used, and only if it is non-empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    base = audioItem.uri;
                }
            }
        }
        // Empty text is returned unwrapped, so callers can test its length and substitute their
        // own fallback.
        return base.length() > 0 ? getString(R.string.listening_to, base) : base;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the list to the service and asks for the list's current index, or 0 when
        // there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", playlist!= null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this list. Otherwise the
            // list's own cursor moves and the rows are redrawn, without playing anything.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder shuffle = getShuffleMode();
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (shuffle == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            switch (repeat) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                } break;
            }
        }
    }

    // Shows progress on the refresh menu item, or remembers to do so once the item exists
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Ends progress on the refresh menu item, if there is one
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekAndTimes() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // If the seek bar is in the layout...
        if (seekBar != null) {
            // If the audio service holds this playlist...
            if (audioService != null && isPlayingThisPlaylist()) {
                // The active branch needs the service to hold this list; otherwise every control
                // is reset to the stopped look.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service only when the view was dropped, no title
                    // was set, or the title shows no_track. An error message or other text
                    // therefore stays until something else replaces it.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    final int position = audioService.getPosition();
                    // -1 means the position is unknown, and it shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, the progress updater is scheduled one second ahead, and
                        // it keeps rescheduling itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }

                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Seek bar, play/pause, time and title
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The title shows no_track and the time view starts blinking, then every row is
                // redrawn.
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list. The answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, on which the receiver calls expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask PlaylistManager to load the data
        Intent loadIntent = new Intent("com.alveTra.Audio601219.PlaylistManager.action.LOAD", null, this, Audio601219_PlaylistManager.class);
        loadIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601219_playlist.json");
        loadIntent.putExtra("com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Asks the PlaylistManager to save the current playlist
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.alveTra.Audio601219.PlaylistManager.action.SAVE", null, this, Audio601219_PlaylistManager.class);
        saveIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601219_playlist.json");
        // The intent carries only the file name; the list itself goes through the manager's static
        // slot, which is set just before the service starts.
        Audio601219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Show or hide the Pause button
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this screen's list is playing; when both buttons exist, exactly
        // one of them is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder shuffle) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable the button has and only switches its tint to
                    // primaryColor.
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeat) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the plain icon in
                    // primaryColor, and OFF the plain icon in secondaryColor.
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // If we are not toasting yet...
        if (toast == null) {
            // Created once with empty text; later calls reuse it.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view cannot be found, so saved state and later
        // comparisons see the text.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void startTitleBlink() {
        // Starts only when the time view has already been looked up. The view is made visible at
        // once, so the blink begins from the shown state.
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.clearCache runs whenever the service has a list, before any comparison.
                Playlist.clearCache();
                // When the service's list differs from this screen's list and does not match the
                // new one either, the new list is not handed over at all.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if the item there equals
                    // the service's current item. Otherwise that item is looked up in the new
                    // list, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays an item that sits at position 5 of the
                            // new list; indexOf finds 5, and the new list's current index is set
                            // to it. A track found nowhere gives -1, and the current index is left
                            // as it was.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Every hand-over to the service also sets startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works for a service in this process. The code below allows for
            // service.get() returning null.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            // Get the audio service, which runs in the same process
            audioService = (AudioService) audioServiceBinder.service.get();
            serviceBound = true;
            // The first refresh of the controls that has the service available.
            updateSeekAndTimes();
            // If this playlist is paused in the service...
            if (audioService != null) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                // A service paused on this list stops any blink that is still running.
                if (isPlayingThisPlaylist && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.stop();
                    }
                }
            }
            // If we have a playlist...
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this list. A matching service list is adopted
                // instead, so the screen and the service share one list object, and index changes
                // made by either show in both.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter a = (AudioListAdapter)playlistView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track takes precedence over pendingAutoPlay, and both are cleared
                // after the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn now that the service can supply modes when there are no
            // preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes: audioService keeps the last object, and serviceBinding stays
            // as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheServiceBinder.service.get();
            // switchCache runs before mergeAndDelete and before the sync, so both of those see the
            // cache file it selected.
            cacheBound = true;
            // Switch to the cache file name for this audio activity
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601219_cache.dat");
            // Starts a sync only if a list is already present; refreshPlaylistView covers the case
            // where the list arrives later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value here; only onStop clears it.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Reconciles the cache with the list once both are there; a running sync is replaced
    private void startCacheSync() {
        // Needs both the cache service and a list. It is called from the cache connection and from
        // refreshPlaylistView, so whichever of the two arrives last starts the sync.
        if (cacheService != null && playlist != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    // Toggles the current-time view to make it blink
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips visibility: with blinkVisible false the view is hidden and the
                // flag becomes true, so the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // ProgressBar clamps progress into its range, so -1 shows as 0 while the
                        // label reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling stops as soon as the service reports it is not playing;
                    // updateSeekAndTimes starts the chain again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records with the list. Entries whose file vanished are
     * unpinned or reset, downloaded files get pinned, queued items auto-download, stale playing
     * states are reset, and the service's current track gets its live state. It returns whether
     * any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute; the worker reads this screen's fields through it.
         */
        Audio601219 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute is not called for a cancelled task, and onCancelled does nothing, so a
            // cancelled sync leaves the rows as they are.
            Boolean needToRefresh = (Boolean) result;
            // If the cache changed and we have a UI...
            if (!isCancelled() && needToRefresh && activity.playlistView != null) {
                // Refresh the view
                final RecyclerView.Adapter a = activity.playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needToRefresh = false;
            // If we have a playlist and a cache...
            if (activity.playlist != null && activity.cacheService != null) {

                // The preferences are read once per run. With the cache disabled no file counts as
                // existing, so every pinned entry is unpinned and every downloaded entry is reset
                // to NONE.
                final boolean isCacheEnabled = CachePrefs.isCacheEnabled();
                final boolean isAutoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                // If we have a service...
                if (activity.audioService != null) {
                    // If our playlist is being held by the service...
                    final boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service holds another list, the isSameTrack checks compare against
                    // AudioItem.empty() rather than the service's item.
                    AudioItem serviceItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel takes effect between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // isQueued gates all the cache work below. Items unknown to the cache
                            // only get the current-track state update further down.
                            final boolean isTrackCurrent = audioItem.isSameTrack(serviceItem);
                            // If this URL in the cache...
                            if (activity.cacheService.isQueued(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry keeps its pin only while its file exists;
                                // otherwise it is unpinned and a redraw is requested.
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = false;
                                    // If this item is in the cache, check that the file still exists
                                    if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String absolutePath = activity.cacheService.getFilePath(url);
                                        File f = new File(absolutePath);
                                        boolean exists = f.exists();
                                        if (exists) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.cacheService.setPinned(url, false);
                                        needToRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned entry is pinned when its file exists
                                    // and set back to NONE when it does not; either way a redraw
                                    // is requested.
                                    boolean cachedFileExists = false;
                                    // If this item is in the cache, check that the file still exists
                                    if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String absolutePath = activity.cacheService.getFilePath(url);
                                        File f = new File(absolutePath);
                                        boolean exists = f.exists();
                                        if (exists) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (cachedFileExists) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needToRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // If auto-download is enabled and the item is queued...
                                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // If the item is able to be downloaded...
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Auto-download runs only for queued entries that are
                                        // cacheable and not live streams.
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // If we are not currently playing this item and the cache thinks we are...
                                    if (!isPlayingThisPlaylist || !isTrackCurrent) {
                                        // Reset the state in the cache
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        // A PLAYING or STREAMING entry is reset to STOPPED unless
                                        // it is the service's current track of this list.
                                        needToRefresh = true;
                                    }
                                }
                            }
                            if (isPlayingThisPlaylist) {
                                // If this is the service's current track...
                                if (isTrackCurrent) {
                                    // The current track's state mirrors the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused. A stopped
                                    // service leaves the entry unchanged.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        needToRefresh = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        needToRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // If the audio service is not available

                    // For each audio URL...
                    int size = activity.playlist.size();
                    // With no service bound, only the file checks for pinned and downloaded
                    // entries run.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // If this URL in the cache...
                            if (activity.cacheService.isQueued(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = false;
                                    // If this item is in the cache, check that the file still exists
                                    if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String absolutePath = activity.cacheService.getFilePath(url);
                                        File f = new File(absolutePath);
                                        boolean exists = f.exists();
                                        if (exists) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        activity.cacheService.setPinned(url, false);
                                        needToRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = false;
                                    // If this item is in the cache, check that the file still exists
                                    if (isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String absolutePath = activity.cacheService.getFilePath(url);
                                        File f = new File(absolutePath);
                                        boolean exists = f.exists();
                                        if (exists) {
                                            cachedFileExists = true;
                                        }
                                    }
                                    if (cachedFileExists) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return needToRefresh;
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast, errors included, is ignored unless the service holds this screen's
            // list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.alveTra.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.alveTra.extra.STATE");
                intent.getIntExtra("com.alveTra.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed with PlaybackState.valueOf, so it must be an exact
                // constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the now-playing text and the pause button, resets the
                        // time to 0:00 and makes it blink.
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekAndTimes();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and stops the blink.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again if onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // Stopped clears a real title to empty text but leaves the no_track
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                // Redraw the list to highlight the currently playing item
                RecyclerView.Adapter a = playlistView.getAdapter();
                // Every state change redraws all rows.
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.alveTra.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int newPosition = intent.getIntExtra("com.alveTra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.alveTra.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. With the service stopped and a real
                // title showing, the new text is blanked instead. Example: service stopped,
                // statusText "Song", incoming "Next": the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.alveTra.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alveTra.broadcast.ERROR".equals(action)) {
                // An error replaces the title line with its message; a null message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.alveTra.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alveTra.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alveTra.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: it is true when the service has no list or
                // its list matches the old one, and in that case the new list is handed to the
                // service again below.
                final boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Keep the repeat and shuffle modes
                final Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                // The modes are captured with preferences first and then copied onto the loaded
                // list, so values stored in the file do not override the user's current choice.
                final Playlist.PlayOrder existingShuffle = getShuffleMode();

                // The manager's static slot holds the loaded list; null leaves everything
                // unchanged.
                Playlist savedPlaylist = Audio601219_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.playOrder = existingShuffle;
                    // The service is synced before the adapter refresh, so refreshPlaylistView
                    // compares against the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekAndTimes();

                    // If this playlist is paused in the service...
                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                        if (isPlayingThisPlaylist && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }
                }
            } else if ("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the arrays are expanded instead. This
                // continues the chain: LOAD, then PLAYLIST_NOT_LOADED, then EXPAND, then
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here (the
                // manager was asked to save after expanding) and the seek bar is not refreshed.
                // Refresh progress ends whether or not a list arrived.
                final boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Keep the repeat and shuffle modes
                final Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                final Playlist.PlayOrder existingShuffle = getShuffleMode();

                Playlist savedPlaylist = Audio601219_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.playOrder = existingShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenuItem();
            } else if ("com.alveTra.Audio601219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alveTra.Audio601219.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.alveTra.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf needs an exact constant name; a missing STATUS extra
                    // skips the switch.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error ends refresh progress; save and load errors
                            // change nothing on screen.
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
