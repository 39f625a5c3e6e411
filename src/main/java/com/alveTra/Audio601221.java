/*
 * Runs a playlist screen for audio: rows sit in a RecyclerView, playback is handed to a bound
 * AudioService and downloads to a bound AudioCacheService, and the on-screen controls mirror what
 * those services report. The list is either built directly from resource arrays or, when
 * Playlist.isExpandable holds, obtained from Audio601221_PlaylistManager. LOAD, EXPAND and SAVE
 * intents go to the manager, and its answers return as local broadcasts. AudioServiceReceiver
 * turns playback broadcasts into UI changes, but only while isPlaylistPlaying shows the service
 * holds a list matching this one. Bindings and receivers are made in onStart and released in
 * onStop. Ringtone, notification and alarm actions pass a settings-write check and then a
 * storage-permission check, and the pendingPermission fields carry the choice between those
 * callbacks.
 */
package com.alveTra;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.alveTra.AudioService.PlaybackState;
import com.alveTra.CacheItem.CacheState;
import com.alveTra.Playlist.AdvanceReason;
import com.alveTra.Playlist.PlayOrder;
import com.alveTra.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to AudioListAdapter as the item-click and context-menu listener, so row taps reach
 * onItemClick and row menus reach onCreateContextMenu with the row position; it also receives the
 * control-button clicks through onClick.
 */
public class Audio601221 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Last swatch colour from onToolbarSwatchReady other than -1; it becomes the background of the
     * music controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601221_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide R.id.recycler, because onCreate uses the list view
        // without a null check; the other controls are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /* package */ int accentIndex = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, or
     * -1 when nothing is waiting; it also serves as the request code passed to requestPermissions.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row that the waiting permission request applies to, or -1;
     * onRequestPermissionsResult and onActivityResult read it back because those callbacks carry
     * no row.
     */
    private int pendingPermissionPosition = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The empty body means the superclass's onUserLeaveHint is never run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * The list shown in the rows; it may be replaced by the manager's loaded or expanded list, or
     * by the service's own list object when the two match on connection.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created once by showMessage and reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;

    /**
     * Start values only; applyToolbarColors overwrites both from the theme or the swatch before
     * the indicators use them.
     */
    private int defaultColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Looked up lazily and cached; setPlayPauseVisible keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared in onStop and found again by refreshPlaybackUi; while it is null, position
     * broadcasts and the progress updater leave the bar alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and playTrackAt as a signal: refreshPlaybackUi reloads the title from
     * the service whenever this is null.
     */
    private TextView titleView;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;

    /**
     * Set when the player connection delivers the service and cleared only in onDestroy, so it
     * still holds the last reference after onStop unbinds.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the bindService result for the cache service; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * serviceBound turns true in onServiceConnected; bindPending is true from the bindService call
     * until onStop, so a start that comes before the connection does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Whether the list comes from the playlist manager; it is saved in the state bundle so a
     * recreated activity keeps it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the connection callback plays the first row once both a
     * list and the service are present, then clears it.
     */
    private boolean pendingAutoPlay;

    /**
     * Feature switches: each one both adds a context-menu entry or share action and guards the
     * matching handler.
     */
    private boolean showShareOption = true;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareMenuItem = true;

    // Blinks the current time while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkOn decides this tick's visibility and is then flipped, so successive runs
                // alternate the current time between shown and hidden.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Phase of the blink; resetBlink does not reset it and only forces the view visible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here run on that
     * thread's looper, the UI thread for an activity.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;

    /* package */ boolean showingTrackInfo;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ int trackInfoScrollY;
    /* package */ volatile String lastBadHtml;

    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /* package */ LoaderTask infoLoadTask;
    /* package */ AudioItem trackInfoItem;

    /**
     * Refresh menu item; null before the menu exists or when needRefreshAction removed it, which
     * is why the spinner methods check it.
     */
    private MenuItem refreshItem;
    /**
     * At most one cache sync runs: syncCacheState cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheStateSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart and set back to null after unregistering in onStop, so null means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved in the
     * bundle and compared with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Set when the refresh spinner should show but the menu item is not there yet;
     * onCreateOptionsMenu expands the item later, and the flag survives recreation through the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for manager-backed lists.
     */
    private boolean needRefreshAction;

    /**
     * Row to play from the AutoPlayTrack intent extra, or -1; it is used once and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Order matters: views and the list layout exist before the saved state is read, the saved
     * flags are restored before deciding how to load the playlist, and colours are applied last
     * once every control has been found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601221_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub swaps itself for the music_controls layout the first time this runs; the
        // buttons found below live in that layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout file.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = AppSettings.getThemeIndex(this);
        }

        // restoring becomes true when the track-info dialog was showing or its fetch was still
        // running; either case asks for a fresh playlist load below.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects and
            // refreshPlaybackUi decides whether to keep it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set up the playlist, unless the playlist manager is already loading or expanding it.
        pendingAutoPlay = false;
        // If the manager is idle, the list is either requested from it or built here; if it is
        // busy, nothing is built and the list is left to the manager's broadcasts.
        if (!Audio601221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio601221_track_types, R.array.Audio601221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age handed to the manager: 0 ms when the dialog state is being restored,
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = (restoring || showingTrackInfo) ? 0L : 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                // A plain list is built at once from the four parallel resource arrays and shown
                // immediately, with the modes read from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio601221/playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this,
                                R.array.Audio601221_track_files,
                                R.array.Audio601221_track_titles,
                                R.array.Audio601221_track_descriptions,
                                R.array.Audio601221_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // playlist is still null here, so getShuffleMode and getRepeatMode answer from the
                // saved preferences.
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.owner = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; on recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio601221_track_types, R.array.Audio601221_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner, or marks it to be shown
            // once the menu exists.
            if (Audio601221_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the theme.
        applyToolbarColors(-1);
    }

    /**
     * A swatchvalue of -1 takes the main colour from the toolbar theme's primary colour; any other
     * value becomes the main colour directly. Transport buttons, title and times use defaultColor,
     * while the shuffle and repeat indicators start in tintColor, the theme's secondary colour,
     * until their update methods mark an active mode with defaultColor.
     */
    private void applyToolbarColors(int swatchvalue) {
        if (swatchvalue == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the attribute is absent, so defaultColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        } else {
            defaultColor = swatchvalue;
        }
        tintColor = defaultColor;

        int tintTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // tintColor falls back to defaultColor when the theme has no secondary colour; with no
        // theme at all it simply equals defaultColor.
        if (tintTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, tintTheme), defaultColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(defaultColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(defaultColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(defaultColor);
        }
    }

    /**
     * The light swatch, when present, paints the controls background; the dark swatch colours the
     * icons and text, and a dark swatch of -1 sends applyToolbarColors back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchvalue, int darkSwatchValue) {
        if (swatchvalue != -1) {
            toolbarColor = swatchvalue;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkSwatchValue);
    }

    // Events

    private static String getEventTag() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Lifecycle handlers

    @Override
    public void onStart() {
        // Runs at every start: binds both services if not already bound, registers the three local
        // receivers, and redraws the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // Both flags are checked so a second start before the connection callback does not issue
        // another bind.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.alveTra.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the service reference and
            // serviceBound arrive later in playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // When this bind fails, cacheBound stays false and cacheService stays null, so cache
            // actions use startService intents instead.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts only reach receivers in this process; each receiver is registered once,
        // and its field marks that state until onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alveTra.broadcast.STATE_CHANGED");
            filter.addAction("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alveTra.broadcast.POSITION_CHANGED");
            filter.addAction("com.alveTra.broadcast.TRACK_CHANGED");
            filter.addAction("com.alveTra.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alveTra.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alveTra.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alveTra.Audio601221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws from whatever audioService holds now; onServiceConnected redraws once the binding
        // completes.
        refreshPlaybackUi();
    }

    /**
     * Only manager-backed lists are checked. An EXPANDED status starts another expansion, a SAVED
     * status asks for a load of a file no older than 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio601221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Every pause stores the scroll row and the current track, so restoreListScroll can return to
     * the same place.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        // Ends the state set by onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the work tied to this screen: it saves a manager-backed list, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expansion started by expandPlaylist already saves afterwards, so a save is
            // requested only when the manager is neither saving nor expanding.
            if (!Audio601221_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) also makes isCancelled return true, which ends the loop in
            // doInBackground at the next row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens once a bind was asked for, connected or not. bindPending is reset with
        // it so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // cacheService is cleared along with the binding, so later code takes the intent route or
        // skips cache-only steps.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that refreshPlaybackUi finds fresh views and reloads the title on the next
        // start.
        titleView = null;
        seekBar = null;
        // The time blinks again when the player reconnects paused.
        resetBlink();
        // Collapses the spinner and clears any deferred request for it.
        collapseRefreshAction();
    }

    /**
     * Cancels a running info fetch and clears references, so a late result finds nothing to show.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only raises configChanging; the retained object is whatever the superclass returns.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names here must match those read in onCreate. The dialog scroll offset is read live from
     * the scroll view only while the dialog is showing; otherwise the key is left out and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running, so onCreate can tell a pending fetch from a
        // finished one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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

    /**
     * Only calls super; the saved fields are read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // Expand / contract

    private void expandPlaylist() {
        // Sets an empty list, built with the shared storage key, modes and owner, as the manager's
        // current list. It then asks the manager to fill that list from the four resource arrays
        // and save it afterwards; the result returns as PLAYLIST_EXPANDED or ERROR.
        Intent serviceIntent = new Intent("com.alveTra.Audio601221.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio601221_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio601221/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist newlist = builder.build();
        // The manager receives the new list through this static setter before the EXPAND intent is
        // sent.
        Audio601221_PlaylistManager.setCurrentPlaylist(newlist);

        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601221_track_files);
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601221_track_titles);
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601221_track_descriptions);
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601221_track_types);
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601221_playlist.json");
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
        expandRefreshAction();
    }

    /**
     * Puts the current list into the adapter, creating the adapter the first time, then syncs
     * cache states, restores the scroll row and handles one pending autoplay. A requested row
     * plays only when the service is stopped, or paused on a different list; for example, with the
     * service paused on this same list nothing plays, yet autoPlayTrack is still cleared.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // The activity is also passed as the item-click and context-menu listeners.
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio601221);
            playlistView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCacheState();

        restoreListScroll();

        // Without a list or a service the autoplay request stays in place; onServiceConnected
        // picks it up when the binding completes.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            Playlist other = audioService.getPlaylist();
            boolean matchesServicePlaylist = playlist.matches(other);
            boolean shouldPlay = (audioService.isStopped()
                    || (audioService.isPaused() && !matchesServicePlaylist));
            if (shouldPlay) {
                playTrackAt(autoPlayTrack);
            }

            // Cleared whether or not it played, so the intent's request runs at most once here.
            autoPlayTrack = -1;
        } else {
            if (!pendingAutoPlay) {
                return;
            }
            Playlist other = audioService.getPlaylist();
            boolean matchesServicePlaylist = playlist.matches(other);
            boolean shouldPlay = (audioService.isStopped()
                    || (audioService.isPaused() && !matchesServicePlaylist));
            if (shouldPlay) {
                playTrackAt(0);
            }
        }
        pendingAutoPlay = false;
    }

    // Brings the rows' cache states in line with the cache service, once it is bound and a list
    // is there.
    private void syncCacheState() {
        if (cacheService == null || playlist == null) {
            return;
        }
        // Cancelling the earlier task keeps only one pass over the list running at a time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheStateSyncTask();
        // doInBackground reads everything through this field, so it is set before execute.
        cacheSyncTask.activity = this;
        // Runs with no parameters; the task takes its inputs from the activity.
        cacheSyncTask.execute();
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        String eventTag = getEventTag();
        String context = getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current, then hands the whole list to the service and sends its play action
     * with the row index; without a service only the local index changes. startIndex 0 and
     * autoResume false are set before the play intent goes out, and the title view is dropped so
     * the next refresh reloads the title.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Relies on playlistView existing, as onCreate ensures; a row with no item leaves the
        // index set but starts nothing.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", position);
            startService(playIntent);

            titleView = null;
            // If the connection dropped, the play intent also serves to bind again; the connection
            // callback then redraws the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file shared by every caller that opens the same name; it stores
     * REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences loadPrefs() {
        return this.getSharedPreferences("com.alveTra.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores its name with
     * commit, which writes before returning. A null or empty announcement shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = loadPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showMessage(announcement);
        }
    }

    /**
     * Reshuffles the local list when switching to SHUFFLE. The service's list gets the same mode,
     * and its own shuffle runs only when isSameAs says it is not the activity's list, which was
     * just shuffled, so one list is not shuffled twice.
     */
    private void setShuffleMode(PlayOrder mode, String announcement) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
            boolean matchesAudioActivityPlaylist = (playlist != null) ? servicePlaylist.isSameAs(playlist) : false;
            if ((mode == PlayOrder.SHUFFLE) && !matchesAudioActivityPlaylist) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = loadPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showMessage(announcement);
        }
    }

    /**
     * The saved preference comes first; the list and then the service are consulted only when
     * loadSavedRepeatMode yields null, and OFF is the last default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private PlayOrder getShuffleMode() {
        PlayOrder mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else {
                mode = (audioService != null) ? audioService.getPlayOrder() : PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF; a stored string that is not a RepeatMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = loadPrefs();
        return (prefs != null) ? (RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())))
                : null;
    }

    /**
     * A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private PlayOrder loadSavedShuffleMode() {
        SharedPreferences prefs = loadPrefs();
        return (prefs != null) ? (PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name())))
                : null;
    }

    private void restoreListScroll() {
        // Reads the activity's own preferences, not the "com.alveTra.AudioActivity" file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when saveListState has not stored anything yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's player state and current index, in the
     * activity's own preferences; nothing is written without a layout manager.
     */
    private void saveListState() {
        int firstVisibleItem = -1;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example with an empty list, and is stored
            // as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Option menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon, or removed. The refresh item
        // stays only when needRefreshAction is set, and a spinner deferred by expandRefreshAction
        // starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // refreshItem is captured here so that expandRefreshAction and collapseRefreshAction can
        // act on it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display, so the checked entries follow the current modes. Any shuffle mode
     * other than SEQUENTIAL checks the on entry; a repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean isShuffleOff = (getShuffleMode() == PlayOrder.SEQUENTIAL);
                int subItemId = isShuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int subItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for actions handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row is stored before the list is rebuilt, so restoreListScroll can
                // return to it.
                saveListState();
                expandPlaylist();

                String eventTag = getEventTag();
                String context = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds the text from the service's now-playing text when it has a track, skipping
            // the no_track placeholder and appending the URI of a remote item; otherwise it
            // describes the list's current item. For a remote track titled Song at uri U, the text
            // is listening_to(Song), a space, then U. Empty text falls back to the app title.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = describeItem(item2);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppSettings.getTitle(this, accentIndex));
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            // The three repeat entries act only when a list exists; with none, handled stays false
            // and the superclass receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The shuffle entries leave handled false, so after setShuffleMode the superclass
            // handler also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    // Context menu

    private boolean isPlaylistPlaying() {
        // True when the service holds a list matching this one, whether or not audio is sounding;
        // most UI updates depend on it.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, and
     * onContextItemSelected reads both back. Group 6 (track info) is added only when the row has
     * an item, and the ringtone group also needs a device with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // The sound-setting groups first need write-settings access. Without it the system
                // settings screen is offered, and the flow resumes in onActivityResult.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares one row through ACTION_SEND, describing it with describeItem and falling back
            // to the app title when that text is empty.
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String shareText = describeItem(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppSettings.getTitle(this, accentIndex));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the row's item, then shows the progress dialog; onPrepareDialog for id 3
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download-and-play, skipped for non-cacheable items and live streams. The play intent
            // carries the row, the list id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist file. The play intent is then wrapped in a
            // PendingIntent and given to the cache service as its autoplay intent.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }
                    if (!item2.isCacheable() || item2.type.isLiveStream()) {
                        break;
                    }
                    // With flags 0, an existing PendingIntent with an equal intent and request
                    // code would be reused with its old extras; a new code per request keeps this
                    // row's extras.
                    int requestCode = RequestCodes.next();

                    Playlist oldList = playlist;
                    String oldTitle = item2.title;

                    Intent playIntent = new Intent("com.alveTra.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
                    if (oldList != null) {
                        playIntent.putExtra("com.alveTra.extra.PLAYLIST_ID", oldList.id);
                    }
                    playIntent.putExtra("com.alveTra.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio601221_PlaylistManager.getActionPrefix());
                    if (oldTitle != null && !oldTitle.isEmpty()) {
                        playIntent.putExtra("com.alveTra.extra.TITLE", oldTitle);
                    }
                    // Intent that reloads the playlist
                    Intent loadPlaylistIntent = Audio601221_PlaylistManager.createLoadIntent(this, "Audio601221_playlist.json");
                    PendingIntent loadPlaylistOnDeath = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                    playIntent.putExtra("com.alveTra.extra.PLAYLIST_LOAD_INTENT", loadPlaylistOnDeath);

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent
                    // carries the URI, the autoplay flag and the PendingIntent.
                    if (cacheService != null) {
                        cacheService.queueDownload(item2.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.alveTra.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }

                    String eventTag = getEventTag();
                    String context = getActivityTitleForAnalytics();
                }
                break;
            }
            // Download without autoplay; the same cacheable and non-live checks apply.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }
                    if (!item2.isCacheable() || item2.type.isLiveStream()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.download(item2.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.alveTra.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent route for it.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14: {
                playTrackAt(position);

                String eventTag = getEventTag();
                String context = getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(position);

                String eventTag = getEventTag();
                String context = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service
            // holds; other rows are ignored.
            case 16: {
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Resets listening progress. For the row now on the service it also seeks to 0; for
            // other rows it only clears the stored progress, which needs the cache service. The
            // rows redraw only when something was reset.
            case 18: {
                if ((audioService != null) &&
                        playlist != null) {
                    boolean progressReset = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly through the bound service or with a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.alveTra.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.alveTra.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    // Permission requests

    private void ensureStoragePermission(int type, int position) {
        // Records the request, then takes one of three routes: permission already held, act now;
        // rationale advised, ask in a dialog and request on OK; otherwise request straight away.
        // The request code equals the menu group, so the result maps back; group 3 (alarm), for
        // example, returns as code 3 and calls setAsType with 4.
        boolean requestPermission;
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        if ((ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermission = false;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the group set on entry, so it
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Audio601221.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                // Returns here; the dialog's buttons or its cancel decide what follows.
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                requestPermission = true;
            }
        } else {
            requestPermission = false;
        }
        if (requestPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The result arrives in onRequestPermissionsResult().
        } else {
            // Groups 1, 2 and 3 become setAsType types 1, 2 and 4, the values getTypeLabel
            // accepts.
            switch (type) {
                case 1:
                    setAsType(position, 1);
                    break;
                case 2:
                    setAsType(position, 2);
                    break;
                case 3:
                    setAsType(position, 4);
                    break;
                default:
                    break;
            }
            // Cleared after acting, so a later result or a return from settings cannot repeat the
            // action.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                              DialogInterface.OnClickListener listener,
                                              DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An empty grantResults, which happens when the request is interrupted, counts as denied. The
     * row comes from pendingPermissionPosition, and both pending fields are cleared after every
     * result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingPermissionPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingPermissionPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingPermissionPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Remembers the request, then asks in a dialog whether to open the system screen that grants
     * this app write-settings access; the return arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alveTra"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Access is judged by calling canWriteSettings again rather than from resultCode, and only
        // when it is granted does the saved request move on to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionPosition != -1)) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M), write-settings access is not granted at run time, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /* package */ void showTrackInfoDialog(AudioItem item, FetchResult info) {
        // Clears the running fetch and the pending item, then does all dialog work in a runnable
        // posted to the handler, so the UI changes happen on the main thread whichever thread
        // calls this.
        infoLoadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem showingItem = item;
            final FetchResult showingInfo = info;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    // The empty result is compared by identity, so only the exact
                    // FetchResult.empty() object counts as no data.
                    if (showingInfo != null && showingInfo != FetchResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a song title, the heading reads the item title, a blank line, then
                        // the song; for example "Station", the separator twice, then "Track".
                        if (showingInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = showingItem.title + sep + sep + showingInfo.getSongTitle();
                        } else {
                            trackInfoTitle = showingItem.title;
                        }
                        // Any non-zero streamStatus reads as online; the listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        String shoutcast = getString(showingInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                shoutcast +
                                        sep +
                                        getString(R.string.metadata_current_listeners,
                                                showingInfo.currentListeners,
                                                showingInfo.uniqueListeners) +
                                        sep +
                                        getString(R.string.metadata_peak_listeners,
                                                showingInfo.peakListeners) +
                                        sep +
                                        getString(R.string.metadata_max_listeners,
                                                showingInfo.maxListeners) +
                                        sep +
                                        getString(R.string.metadata_bitrate,
                                                showingInfo.bitrate);
                    } else {
                        trackInfoTitle = showingItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = showingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(2);
                    isNewStatus(showingItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewStatus(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: id 2 is the track-info sheet and id 3 the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated fresh each time the dialog is created, and kept so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // Closing either way clears showingTrackInfo, so the dialog is not
                                // restored after recreation.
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
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog;
                        // with no task recorded nothing happens.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 every section is filled from the
     * trackInfo fields, and a section with empty text hides its heading, rule and text together.
     * For id 3 it starts the info fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                       text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the offset is applied after layout, when the scroll view
                            // knows its content height; the offset is restored only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are fetched as stream metadata unless their URI equals lastBadHtml, in
            // which case the empty result is shown at once; other items read their tags from a URL
            // or from an asset file.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        trackInfoItem = item;
                        Audio601221_StreamFetchListener listener = new Audio601221_StreamFetchListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoLoadTask = task;
                        String url = item.uri;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfoDialog(item, FetchResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio601221_TrackInfoListener listener = new Audio601221_TrackInfoListener(this, item);
                    if (!item.isAsset()) {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        infoLoadTask = task;
                        String url = item.uri;
                        task.execute(new String[]{url});
                    } else {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoLoadTask = task;
                        try {
                            String trackFile = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The asset path joins the list folder and the file: folder "music"
                            // with file "a.mp3" gives "music/a.mp3", while a null or empty folder
                            // gives "a.mp3".
                            String asset = ((folder == null) || (folder.equals(""))) ? trackFile :
                                    (folder + "/" + trackFile);
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the fetch state is then cleared and the failure runnable
                            // posted.
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio601221_InfoLoadFailedRunnable(this, item));
                            }
                        }
                    }
                }
            } else {
                // With no stored item, a runnable that reports the missing item is posted.
                if (handler != null) {
                    handler.post(new Audio601221_MissingItemRunnable(this));
                }
            }
        }
    }

    /**
     * Without a TelephonyManager the device is treated as a phone; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * type is 1 for ringtone, 2 for notification, 4 for alarm. It refuses when external storage is
     * not mounted, the row is invalid, the item is a live stream, or a ringtone is requested on a
     * device without telephony; otherwise SetRingtoneService receives the item, the list folder
     * and the type.
     */
    private void setAsType(int position, int type) {
        if (!Audio601221.isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() &&
                        (type == 1)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.alveTra.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.alveTra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.alveTra.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException, and every caller
     * here passes one of those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /* package */ boolean isCachedFileOnDisk(String fromUri) {
        // False without a cache service or a track URI. Otherwise checks whether the path from
        // getFilePath exists.
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getFilePath(fromUri)).exists();
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alveTra.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alveTra.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service holds a list matching this one, so playback of
     * another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.alveTra.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alveTra.extra.STATE");
                intent.getIntExtra("com.alveTra.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops the blink, and zeroes the bar and
                    // the time for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and the time and shows play; a real title is blanked,
                    // while the no_track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which also starts the once-a-second progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    // Paused leaves the position shown and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their playing marks stay current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alveTra.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as between onStop and the
                // next refresh.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.alveTra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.alveTra.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and the title shown is
                // not no_track, the new text is replaced by a blank one.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        (audioService.getState() == PlaybackState.Stopped) &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.alveTra.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alveTra.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.alveTra.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // A service list that is neither this list nor a match for the new list is left alone.
        // When it matches, the service's current track is found again in the new list: by its own
        // index if that still holds the same item, else by item, else by URI. For example, a
        // service at index 5 whose item now sits at index 2 leaves the new list current at 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    boolean positionIsValid = (serviceTrack != -1) &&
                            AudioItem.areEqual(
                                    servicePlaylist.getItem(serviceTrack),
                                    audioService.getCurrentItem()
                            );

                    if (!positionIsValid) {
                        AudioItem trackInService = audioService.getCurrentItem();
                        if (trackInService != null) {
                            int trackIndex = newPlaylist.indexOf(trackInService);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackInService.uri);
                            }
                            serviceTrack = trackIndex;
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The new list takes the service's playback state; when the service has no list,
                // the new list is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the manager's results: a loaded or expanded list replaces this one, a failed load
     * falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean wasPlaying;
            RepeatMode preservedRepeatMode;
            PlayOrder preservedPlayOrder;
            Playlist otherPlaylist;

            if ("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Rebuild the list view and all its metadata.

                wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // wasPlaying, computed before the swap, is true when the service has no list or
                // its list matches the old one; the modes are read now and written onto the new
                // list so the new list keeps them.
                preservedRepeatMode = getRepeatMode();
                preservedPlayOrder = getShuffleMode();
                otherPlaylist = Audio601221_PlaylistManager.getCurrentPlaylist();

                if (otherPlaylist != null) {

                    playlist = otherPlaylist;

                    playlist.repeatMode = preservedRepeatMode;
                    playlist.playOrder = preservedPlayOrder;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    requestPlaylistSave();

                    // Hands the new list over again, even when attachPlaylistToService returned
                    // early, as long as the service was on the old list or had none.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded makes the list get rebuilt from resources.
                expandPlaylist();
            } else if ("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but no save is requested, since the expansion was started
                // with saving turned on, and the spinner is collapsed afterwards.
                wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                preservedRepeatMode = getRepeatMode();
                preservedPlayOrder = getShuffleMode();
                otherPlaylist = Audio601221_PlaylistManager.getCurrentPlaylist();

                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.playOrder = preservedPlayOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("com.alveTra.Audio601221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alveTra.Audio601221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.alveTra.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts the spinner when the menu item exists; otherwise records the request so that
     * onCreateOptionsMenu starts it.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when no menu item exists.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh; without it nothing is drawn. When the service is absent or on
     * another list, the controls go idle: the bar is disabled and zeroed, play is shown, the times
     * read 0:00, the title reads no_track and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // A position or duration of -1 is shown as 0:00.
        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);

            // The title is reloaded only when there is no title view yet or it shows no_track, so
            // text set by broadcasts is kept.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormat.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // The updater re-posts itself once a second for as long as the service reports
            // playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service is on this list; the time label follows
        // the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved list file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylistLoad(long maxAgeInMillisecs) {
        Intent serviceIntent = new Intent("com.alveTra.Audio601221.PlaylistManager.action.LOAD",
                null, this, Audio601221_PlaylistManager.class);
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601221_playlist.json");
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(serviceIntent);
    }

    /**
     * The list goes to the manager through its static setter before the SAVE intent starts, since
     * the intent carries only the file name.
     */
    private void requestPlaylistSave() {
        Intent serviceIntent = new Intent("com.alveTra.Audio601221.PlaylistManager.action.SAVE",
                null, this, Audio601221_PlaylistManager.class);
        serviceIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601221_playlist.json");

        Audio601221_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Runs every 1000 ms on the seek bar's queue while playing, and stops once the service stops
     * playing or seekBar is null. A position of -1 is passed to the bar, which clamps it to its
     * minimum, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Shows pause while playing and play otherwise, but playing counts only when the service holds
     * this list, so playback of another list shows the play button here.
     */
    private void setPlayPauseVisible(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and marks it with defaultColor; SEQUENTIAL and any other mode
     * reset the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in tintColor, ALL_TRACKS shows the same icon in
     * defaultColor, and ONE_TRACK shows the repeat-one icon in defaultColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttributeColor(Audio601221.this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up lazily; with no such view the call does nothing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup; the view found here is also the one that resetBlink and the blink runnable
     * act on.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even without a view, so the text still reaches the bundle and the
     * no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blink and
     * leaves the time visible.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connection it takes the service from the binder, marks it bound, redraws, and starts
     * blinking if paused on this list, then reconciles the lists. An empty service list takes this
     * list; a matching one is adopted, list object and adapter included, so both sides share its
     * state; a different list is left playing. With a list present, a pending row then plays
     * unconditionally, as does the first row when pendingAutoPlay is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            refreshPlaybackUi();
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getState() == PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound changes; audioService and bindPending keep their values, so
            // onStart does not bind again before onStop.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache is switched to "audio_cache.dat", and this screen's
     * "Audio601221_cache.dat" is passed to mergeAndDelete before the rows are synced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601221_cache.dat");
            syncCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference here; onStop clears it.
            cacheBound = false;
            pendingInfoTask = null;
        }
    };

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service and plays its current index, which may be -1 when
        // none is current; with no list, index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventTag = getEventTag();
                String context = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this list; otherwise they only
            // move the local current row and redraw.
            if (isPlaylistPlaying()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
            PlayOrder mode = getShuffleMode();
            if (mode == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and with what the service plays,
     * off the main thread. It returns a Boolean saying whether the rows must redraw, and
     * onPostExecute redraws them.
     */
    final class CacheStateSyncTask extends AsyncTask {

        Audio601221 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean dataSetChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {

                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueingEnabled = CachePrefs.isAutoDownloadEnabled();

                // When the service plays another list, rows are compared with AudioItem.empty()
                // instead of the service's current item.
                if (activity.audioService != null) {
                    boolean playlistIsOnService = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem itemOnService = (playlistIsOnService) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isTrackOnService = track.isSameTrack(itemOnService);
                        // Only URIs that the cache service already knows are reconciled.
                        if (activity.cacheService.isQueued(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            // A pinned entry whose file is gone, or whose cache is disabled, is
                            // unpinned; an unpinned DOWNLOADED entry is pinned when its file
                            // exists and reset to NONE when it does not.
                            if (item.pinned) {
                                boolean fileExists = cacheEnabled && activity.isCachedFileOnDisk(uri);
                                if (!fileExists) {
                                    activity.cacheService.setPinned(uri, false);
                                    dataSetChanged = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && activity.isCachedFileOnDisk(uri);
                                if (fileExists) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                            CacheState trackState = item.state;
                            // With auto-download on, queued cacheable non-live rows start
                            // downloading; a PLAYING or STREAMING mark on a row the service is not
                            // playing becomes STOPPED.
                            if (queueingEnabled && (trackState == CacheState.QUEUED)) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri);
                                }
                            } else if ((trackState == CacheState.PLAYING) ||
                                    (trackState == CacheState.STREAMING)) {
                                if (!playlistIsOnService || !isTrackOnService) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                        // The row the service is on is marked STREAMING, PLAYING or PAUSED; in any
                        // other state it is skipped without counting as a change.
                        if (playlistIsOnService && isTrackOnService) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            dataSetChanged = true;
                        }
                    }
                } else {
                    // Without the service, only the pin and file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.cacheService.isQueued(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.pinned) {
                                if (cacheEnabled && activity.isCachedFileOnDisk(uri)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(uri, false);
                            } else {
                                if (item.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileOnDisk(uri)) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            }
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows redraw only when something changed and the task
            // was not cancelled.
            boolean dataSetChanged = (Boolean) result;

            if (!isCancelled()) {
                if (dataSetChanged) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, joined by commas, or
     * the bare title when none are present, then appends the URI for remote items; without a title
     * the URI alone is used. For example, title Song, artist Band and year 1999 give Song (Band,
     * 1999). Non-empty text is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // An empty info stays empty, so the callers fall back to the app title.
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }
}
