/*
 * Shows one playlist of audio tracks with player controls. Playback runs through a bound
 * AudioService, and each row's download state is kept in step with a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays or, when Playlist.isExpandable says so,
 * asks Audio600322_PlaylistManager to load or expand it; the manager's local broadcasts then hand
 * the list back through PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so every service field may be null between those calls
 * and each action checks for that. Player state comes back by broadcast into AudioServiceReceiver,
 * which updates the seek bar, title, play/pause buttons and blinking time; context menu choices
 * are routed by group id to ringtone, share, download and track-info handling.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio600322 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; here it is only asked whether
	 * the parent screen is reachable under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/*
	 *
     * THEME SUPPORT
     *
     */

	int themeIndex = -1;

	/*
	 *
     * CONTEXT MENU
     *
     */

	private int pendingType = -1;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex carry one request across
	 * the explanation dialog, the runtime permission prompt and the system settings screen. -1 in
	 * either means nothing is pending, and the two are always reset together.
	 */
	private int pendingIndex = -1;

	// Context menu items that can be offered
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag gates both adding its entry in onCreateContextMenu and acting on that entry in
	 * onContextItemSelected, so turning one off removes the whole path.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// The Share item of the options menu
	private boolean shareMenuEnabled = true;

	/*
	 *
     * PLAYER
     *
     */

	private LocalBroadcastManager localBroadcast;

	// Background color of the music controls, taken from the toolbar swatch.
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether the title should
	 * be refreshed or cleared.
	 */
	private String statusText;

	// If the activity is launched from a notification, the track index that the notification passed to us.
	private int autoPlayIndex = -1;
	/**
	 * Works with autoPlayIndex: whichever applies is played once, after the service connects or
	 * the list refreshes, and then cleared so a reconnect does not restart playback.
	 */
	private boolean playFirstTrack;

	// Updates the cache states of the playlist items in the background
	private CacheSyncTask syncTask;

	// Player mode from the podcast preferences.
	private PlayerMode playerMode = PlayerMode.STREAM;

	// Toast
	private Toast toast = null;

	// Theme-dependent color for play/pause and shuffle/repeat indicator icons
	private int accentColor = -536870913;
	/**
	 * Used for the shuffle and repeat indicators while they are off; applyThemeColor recomputes
	 * both colors from the toolbar theme or from the toolbar swatch.
	 */
	private int accentColorDim = -536870913;

	// Rotation of the display
	private int rotation = -1;

	/*
	 *
     * PLAYER SERVICE
     *
     */

	// The audio player service
	private AudioService audioService;
	private boolean playerBound = false;
	/**
	 * Set before bindService returns a connection, so a second onStart while the first bind is
	 * pending does not bind twice; onStop clears both flags so the next onStart binds again.
	 */
	private boolean bindRequested = false;

	// The audio cache service.
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	/**
	 * Holds the value bindService returned, so a bind that failed is tried again on the next
	 * onStart, and onStop only unbinds after a bind that succeeded.
	 */
	private boolean cacheBindRequested = false;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask cacheMonitor;

	/*
	 *
     * RECYCLER VIEW
     *
     */

	// The playlist
	private Playlist playlist;

	// Adapter drives the RecyclerView
	protected RecyclerView recyclerView;

	// Layout Manager
	protected LinearLayoutManager layoutManager;

	/*
	 *
     * MENU SUPPORT
     *
     */

	// The refresh menu item is saved so we can start/stop the progress indicator
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu starts the animation once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; decides whether the refresh item stays in the options
	 * menu.
	 */
	private boolean needRefresh;

	/*
	 *
     * PLAYLIST MANAGER
     *
     */

	// True if playlist should be expandable.
	private boolean playlistExpandable;

	// Receiver receives status broadcasts from the playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	/*
	 *
     * AUDIO SERVICE
     *
     */

	// Receiver receives status broadcasts from AudioService
	private AudioServiceReceiver audioServiceReceiver;

	/*
	 *
     * RINGTONES
     *
     */

	// Receiver receives status broadcasts from SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;

	/*
	 *
     * BACKGROUND
     *
     */

	// True while the activity is being retained for a configuration change.
	private boolean retainingInstance;

	/*
	 *
     * TRACK INFO DIALOG
     *
     */

	// Tracks which track info is currently being fetched
	AudioItem gettingItem;
	/**
	 * The running fetch for gettingItem. It is cancelled from the progress dialog or in onDestroy,
	 * and nulled once results arrive or the fetch fails.
	 */
	LoaderTask loaderTask;

	// Last HTML that could not be parsed.
	volatile String lastBadHtml;

	// Remember that we're showing track info dialog.
	boolean showingTrackInfo;
	/**
	 * Inflated by onCreateDialog(2). While the dialog shows, its scroll offset is saved to
	 * trackInfoScrollY and restored after the description has been laid out.
	 */
	View trackInfoView;
	int trackInfoScrollY;

	// Information for the current track
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	/**
	 * trackShoutcast holds the multi-line stream status built in showTrackInfo. That method also
	 * sets artist, album and year to empty, so their rows stay hidden unless the values came from
	 * saved state.
	 */
	String trackShoutcast;
	String trackDescription;

	/*
	 *
     * UI
	 *
     */

	// Controls
	private ImageButton playButton;
	/**
	 * Play and pause share one spot: setPlayVisible shows exactly one of them at a time.
	 */
	private ImageButton pauseButton;

	/*
	 *
     * DELAYED SEEK BAR UPDATE SUPPORT
     *
     */

	// Handle progress updates
	private final Handler handler = new Handler();
	/**
	 * updateSeekBar looks the seek bar up again on each call, and onStop nulls it, so the progress
	 * updater stops touching it after the activity stops.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private boolean blinkOn = false;
	/**
	 * Each tick flips blinkOn and shows or hides the current time, so the time flashes while our
	 * playlist is paused in the service. Nothing happens until currentTimeView has been looked up
	 * by setCurrentTime.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				// Shown when blinkOn is true, then the flag flips, so the next tick hides it.
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Runs as soon as we get a connection to the player service.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// audioService is checked for null below rather than assumed set, because the binder's
			// reference is read through get().
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			playerBound = true;
			updateSeekBar();

			// If our playlist is paused in the service, blink the time.
			if (audioService != null && isServicePlaylist()) {
				// A paused service playing our list shows the time blinking right away.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null)
						blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				/*
				 * Get the audio service's playlist.  If it matches ours, use the service's instance.
				 */
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with ours, so the controls act
				// on this list at once.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					// When both lists describe the same tracks, the service's instance is adopted
					// and handed to the adapter, so the rows and the player share one position and
					// state. A different list in the service is left alone, and the controls then
					// treat our list as inactive.
					boolean sameList = playlist.matches(audioServicePlaylist);
					if (sameList) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// A notification launch wins over playFirstTrack. Both are one-shot and cleared
				// after use, so a later reconnect does not restart playback.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Icons follow the stored preferences, which getPlayOrder and getRepeatMode read
			// first.
			updateShuffleIcon(getPlayOrder());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			playerBound = false;
		}
	};

	// Runs as soon as we get a connection to the cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			// The shared cache file is selected first, then this activity's own cache file is merged into it.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio600322_cache.dat");
			// Called here because the sync needs the cache service; refreshList makes the same
			// call when the playlist is the part that arrives last.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Cleared on disconnect along with the bound flag.
			cacheMonitor = null;
		}
	};

	// Tell the seek bar to keep tracking the player progress
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					// Call to getCurrentPosition is expensive.  Call it just once and store it.
					int currentPosition = audioService.getPosition();
					// getPosition reports -1 when there is no position; the time label then shows
					// 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					// If the audio is still playing, keep the seek bar updating
					if (audioService.isPlaying()) {
						// Reposts itself once a second only while playing, so the loop ends by
						// itself on pause or stop; updateSeekBar starts it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio600322_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Left empty and without a super call, so nothing runs when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600322_activity_title);

		// Inflate the music controls.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Controls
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
		// Only play and pause are kept in fields, because setPlayVisible switches between them;
		// the remaining controls just need this activity as click listener.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// The LayoutManager lays out the rows
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read once per instance; the theme index is later used to get the app title for share
		// text.
		if (themeIndex == -1) {
			themeIndex = AppSettings.getThemeIndex(this);
		}

		// True if track info is shown or being fetched.
		boolean trackInfoPending = false;

		// Restore prior state.
		if (savedInstanceState != null) {

			// trackInfoPending becomes true if the dialog was showing or a fetch was under way.
			// Further down it forces the playlist to be reloaded with a max age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState character for character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is put back on screen before any service connection exists.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			// Restored so the checks below and onRestart know whether the list comes from the
			// playlist manager.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If launched from a notification, we have to start playback as soon as we're bound to the audio service.
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 when the launch intent carries no track, which means nothing is auto-played.
			autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		// If the manager is still busy with an earlier request, no new one is made; its broadcast
		// will reach the receiver registered in onStart.
		if (!Audio600322_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600322_track_types,
					R.array.Audio600322_track_files);
			if (playlistExpandable) {

				// The playlist manager loads the playlist and broadcasts the result to this activity.
				needRefresh = true;
				// Reload at once if track info is pending, else accept a playlist up to one day old.
				long maxAge = (trackInfoPending || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				requestLoad(maxAge);

			} else {

				// Build the playlist from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same storage key, so both routes name the same playlist.
				builder.storageKey = "Audio600322/playlist_0";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio600322_track_files,
						R.array.Audio600322_track_titles, R.array.Audio600322_track_descriptions,
						R.array.Audio600322_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Play order and repeat mode are read from the saved preferences first, so a newly
				// built list keeps the user's last choice.
				tracksBuilder.playOrder = getPlayOrder();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.owner = getClass().getName();
				playlist = tracksBuilder.build();
				// Fills the list at once, since no manager broadcast is involved for a list built
				// from resources.
				refreshList();
			}

		} else {
			// PlaylistManager is still working.
			if (savedInstanceState == null) {
				// With no saved state to go by, expandability is worked out again and needRefresh
				// follows it, so the refresh item appears for expandable lists.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600322_track_types,
						R.array.Audio600322_track_files);
			}
			// The animation runs only for an expansion, not for a plain load.
			if (Audio600322_PlaylistManager.isExpanding(this)) {
				// Start the progress indicator.
				startRefreshAnimation();
			}
		}

		// Adjust volume buttons to configure music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display, so we know its rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks for the accent color taken from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * @param color The accent color for icons and text, or -1 for the color derived from the toolbar theme.
	 */
	private void applyThemeColor(int color)
	{
		// With color -1 the accent comes from the toolbar theme's primary color; when the theme
		// attribute is missing (id 0), accentColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, toolbarThemeResId));
			}
		} else {
			accentColor = color;
		}

		// The dim color starts equal to the accent and is replaced only when the toolbar style
		// supplies a secondary color derived from that accent.
		accentColorDim = accentColor;
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColorDim = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarThemeResId), accentColor);
		}

		ImageView controlView = (ImageView) findViewById(R.id.play);
		if (controlView != null) {
			// SRC_IN tints every opaque pixel of the icon with the color and keeps its shape.
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.pause);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		controlView = (ImageView) findViewById(R.id.prev);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.next);
		if (controlView != null) {
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlView != null) {
			// Shuffle and repeat start dim; updateShuffleIcon and updateRepeatIcon switch them to
			// the full accent when they are on.
			controlView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlView != null) {
			controlView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * primary -1 means no swatch color, so the controls keep their background. primaryDark becomes
	 * the accent, and if it is -1 applyThemeColor falls back to the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark)
	{
		// For colored toolbar
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(primaryDark);
	}

	private static String analyticsEvent()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    /*
     *
     * EVENT HANDLERS
     *
     */

	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		// Bind to the audio service.
		if (!playerBound && !bindRequested) {
			// The flag is set before the bind call so the guard holds even while the connection is
			// pending.
			bindRequested = true;
			Intent playerIntent = new Intent("com.alveTra.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service.
		if (!cacheBindRequested) {
			// BIND_AUTO_CREATE starts the cache service if needed; cacheConnection then switches
			// it to the shared cache file and starts a sync.
			cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so registration matches the start/stop cycle one to one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alveTra.broadcast.STATE_CHANGED");
			filter.addAction("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alveTra.broadcast.POSITION_CHANGED");
			filter.addAction("com.alveTra.broadcast.TRACK_CHANGED");
			filter.addAction("com.alveTra.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alveTra.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alveTra.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alveTra.Audio600322.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service state is known; before the connection
		// arrives this shows the idle state with 0:00 times.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists reload here; a list built from resources stays as it was created.
		if (playlistExpandable) {

			AdManager.refresh();

			// If the playlist was expanded, expand it again; if it was saved, reload it.
			PlaylistStatus status = Audio600322_PlaylistManager.getStatus(this);
			// EXPANDED starts a new expansion and returns; SAVED reloads the file if it is at most
			// one day old; any other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Remember the list position and player state.
		saveState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The list is handed over for saving unless the manager is already saving or expanding, so
		// a save does not overlap an expansion that also saves to the same file.
		if (playlistExpandable && !Audio600322_PlaylistManager.isSavingOrExpanding(this)) {
			requestSave();
		}

		// Cancelled so a sync does not keep calling the services after they are unbound below.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding happens once a bind was asked for, connected or not. Both flags are reset so
		// onStart binds again.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are looked up again after a restart; a null titleView also makes
		// updateSeekBar rewrite the title from the service.
		titleView = null;
		seekBar = null;

		// The time blinks again when the player reconnects paused.
		stopBlink();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch and dropping gettingItem keeps a late result from posting dialogs
		// to a destroyed activity.
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		gettingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called to retrieve the persistent state object for use with Loaders, etc.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only during a fetch; onCreate treats a restored item as a pending track-info
		// request.
		if (gettingItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

    /*
     *
     *  PLAYLIST MANAGER INTENT SERVICE FOR EXPANDABLE PLAYLISTS
     *
     */

	/**
	 * Starts the playlist manager expanding the playlist from the resource files.
	 * Only called for expandable playlists.
	 */
	private void expandPlaylist()
	{
		// The builder gets identity and mode settings but no tracks; the manager receives the
		// resource arrays in the extras. With SAVE_AFTER_EXPANDING it writes the result under the
		// same file name that requestLoad reads.
		Intent startIntent = new Intent("com.alveTra.Audio600322.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio600322_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio600322/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playOrder = getPlayOrder();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();

		// The playlist is set on the manager before startService is called, so it is in place
		// before the intent is delivered.
		Audio600322_PlaylistManager.setCurrentPlaylist(builder.build());

		startIntent.putExtra("com.alveTra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600322_track_files);
		startIntent.putExtra("com.alveTra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600322_track_titles);
		startIntent.putExtra("com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio600322_track_descriptions);
		startIntent.putExtra("com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio600322_track_types);
		startIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio600322_playlist.json");
		startIntent.putExtra("com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		// Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Called during onCreate and from receivers, so it returns quietly if the list view is not
		// yet set up.
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only hand the new playlist to it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600322));
		} else {
			AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied after the rows change, then the cache states are
		// checked again for the new list.
		restoreScroll();
		startCacheSync();

		if (playlist != null && audioService != null) {
			// A pending notification index plays only when the service is stopped, or paused on a
			// different list, so an already playing same list is not restarted. The index is
			// cleared either way.
			if (autoPlayIndex >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// The same rule applies to track 0 when playFirstTrack is set; without it nothing
				// more happens.
				if (!playFirstTrack) {
					return;
				}
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			playFirstTrack = false;
		}
	}

	// Brings the rows' cache states in line with the cache service, once it is bound.
	private void startCacheSync()
	{
		// Needs both the cache service and a playlist; whichever arrives last triggers the sync. A
		// running task is cancelled first, and its onPostExecute then skips the adapter refresh,
		// so only the newest task updates the rows.
		if (cacheService == null || playlist == null)
			return;
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/*
     *
     * AUDIO SERVICE
     *
     */

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means no row and is ignored.
		if (index < 0)
			return;

		playTrack(index);

		// Analytics
		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int trackIndex)
	{
		// The current index is set on our list first, so the list handed to the service below
		// already has this track selected.
		if (playlist != null) {
			// Select the track in our playlist.
			playlist.setCurrentIndex(trackIndex);
		}

		// Nothing is sent when the adapter has no item at this index or the service is not bound
		// yet.
		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (audioAdapter != null ? audioAdapter.getItem(trackIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Force an update of the title.
			titleView = null;

			// If not bound, the same intent is used to bind, and onServiceConnected then refreshes
			// the seek bar; otherwise it is refreshed now.
			if (!playerBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Any code opening this same file name sees the same REPEAT_MODE and PLAYLIST_MODE values.
		return getSharedPreferences("com.alveTra.AudioActivity", Context.MODE_PRIVATE);
	}

	/*
	* Sets the Repeat Mode
	*/
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// The mode goes to the service, our list, the icon and the preferences in that order. A
		// null or empty text skips the toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode reads the new value straight
				// after.
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/*
	* Sets the Shuffle / Sequential Play Order
	*/
	private void setPlayOrder(Playlist.PlayOrder order, String text)
	{
		if (playlist != null) {
			playlist.playOrder = order;
			// Choosing shuffle reshuffles our list every time, even if it was already shuffled.
			if (order == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = order;
			// The service list gets its own shuffle only when isSameAs says it is not our list; if
			// it is ours, the shuffle above already covered it.
			if (order == Playlist.PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	// Gets the repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference always wins. loadRepeatMode returns OFF when nothing is saved, so
		// the playlist and service fallbacks only run when the preferences object is null.
		Playlist.RepeatMode mode = loadRepeatMode();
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

	private Playlist.PlayOrder getPlayOrder()
	{
		// Same order of sources as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.PlayOrder order = loadPlayOrder();
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.PlayOrder loadPlayOrder()
	{
		Playlist.PlayOrder order = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String orderName = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			order = Playlist.PlayOrder.valueOf(orderName);
		}
		return order;
	}

    /*
     *
     * SHARED PREFERENCES
     *
     */

	private void restoreScroll()
	{
		// Uses the activity's own preferences, separate from the file in getPrefs; 0 when nothing
		// has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveState()
	{
		if (layoutManager != null) {
			// Gives -1 when no row is fully visible, for example in an empty list; 0 is stored
			// instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Remember the player state and the current track.
					if (playlist != null) {
						// The player state and current track are stored next to the scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The Share menu item should appear in the toolbar
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when refreshes are possible; an animation requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Configure the Shuffle/Sequential menu item.
		MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (miShuffleMode != null) {
			SubMenu subMenuShuffle = miShuffleMode.getSubMenu();
			if (subMenuShuffle != null) {
				// The checked item is set again each time the menu opens, so changes made with the
				// toolbar buttons show up.
				MenuItem shuffleOrderItem =
						subMenuShuffle.findItem(getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleOrderItem != null) {
					shuffleOrderItem.setChecked(true);
				}
			}
		}

		// Configure the Repeat Off/All/One menu item.
		MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (miRepeatMode != null) {
			SubMenu subMenuRepeat = miRepeatMode.getSubMenu();
			if (subMenuRepeat != null) {
				Playlist.RepeatMode aRepeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				// Any mode other than ONE_TRACK or ALL_TRACKS leaves the Off item checked.
				switch (aRepeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = subMenuRepeat.findItem(resId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat choices do nothing without a playlist and fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Shuffle choices leave handled false, so super receives the item as well.
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
				break;
			// Saves the scroll position, then rebuilds the list from resources through the
			// manager.
			case R.id.refresh:
				saveState();
				expandPlaylist();

				// Analytics
				analyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.share:
				// The text comes from the service's now-playing text plus the URI of a remote
				// current track, else from our current item, else from the app title. Example: now
				// playing "Song" on a remote item with URI u gives the listening_to string for
				// "Song", a space, then u.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {

					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem aTrack = audioService.getCurrentItem();
					if (aTrack != null && aTrack.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + aTrack.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppSettings.getTitle(this, themeIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Sends the stop action to whichever service class is bound.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item always shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// True if the audio service plays our playlist.
	private boolean isServicePlaylist()
	{
		// Decides throughout whether service events and controls apply to this screen; false while
		// either side is missing.
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Builds a context menu for one item in the list of tracks.
	 *
	 * @param menu     The context menu to fill.
	 * @param position The position of the item, in the list of tracks.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position and its group id names the action, which
		// onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The group id tells which action was chosen
			if (ringtoneEnabled && canSetRingtone()) {
				// The ringtone entry is offered only where canSetRingtone reports a phone.
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids here are row positions, so -1 means no row.
		int index = item.getItemId();
		if (index != -1) {
			// The group id tells which action was chosen
			int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm share one path: write-settings access first
				// (through the settings screen if needed), then storage permission, then
				// setRingtone.
				case 1: // ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							ensureWriteSettings(1, index);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							ensureWriteSettings(2, index);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							ensureWriteSettings(3, index);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								String text = describeItem(item2);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppSettings.getTitle(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// showDialog(3) shows the progress dialog; its onPrepareDialog starts the fetch
				// for gettingItem.
				case 6: { // track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							gettingItem = item2;
							showDialog(3);
						}
					}
					break;
				}
				// Builds a play PendingIntent for the cache service to use when it finishes
				// downloading. It carries the playlist id, the manager prefix and a second
				// PendingIntent that reloads the saved JSON playlist.
				case 11: { // download and play when done
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
							// Each PendingIntent takes its own code from RequestCodes.next(), so
							// the two are not matched as one.
							int requestCode = RequestCodes.next();
							Playlist list = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.alveTra.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
							if (list != null) {
								playIntent.putExtra("com.alveTra.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.alveTra.extra.PLAYLIST_MANAGER_PREFIX",
									Audio600322_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.alveTra.extra.TITLE", title);
							}
							Intent loadIntent = Audio600322_PlaylistManager.createLoadIntent(this,
									"Audio600322_playlist.json");
							playIntent.putExtra("com.alveTra.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPending != null) {
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD intent starts the service with the same
								// play PendingIntent.
								if (cacheService != null) {
									cacheService.queueDownload(item2.uri, false, true, playPending);
								} else {
									Intent downloadIntent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.alveTra.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY_INTENT", playPending);
									startService(downloadIntent);
								}
								// Analytics
								analyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Same eligibility as case 11, but without autoplay.
				case 12: { // download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item2.uri);
							} else {
								Intent downloadIntent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.alveTra.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.alveTra.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; otherwise the choice is ignored.
				case 13: { // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				// Both ids play the row, like a tap on it.
				case 14: // play
				case 15: // play
					playTrack(index);
					// Analytics
					analyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when this row is the current track of the list the
				// service is playing.
				case 16: // pause
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// If this row is playing in the service, the player seeks to 0. The stored
				// progress is reset to 0 whenever the cache service is bound, and the rows then
				// redraw.
				case 18: { // back to the start
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Without the bound cache service, the deletion is sent as a DELETE intent that
				// starts the service.
				case 19: { // delete download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item2.uri);
							} else {
								Intent deleteIntent = new Intent("com.alveTra.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.alveTra.extra.FROM_URI", item2.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Unknown groups go to super.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void ensureStoragePermission(int requestType, int requestIndex)
	{
		// The request is recorded first so the dialog, the runtime prompt and
		// onRequestPermissionsResult can finish it. When permission is already granted, the action
		// runs at once and the pending state is cleared.
		pendingType = requestType;
		pendingIndex = requestIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio600322.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							// Cancel and any other button drop the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
				case 1:
					setRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveClick,
			DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one listener, which tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositiveClick)
				.setNegativeButton(android.R.string.cancel, onPositiveClick).setOnCancelListener(onCancel).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 match pendingType values, and pendingIndex carries the row.
		switch (requestType) {
			case 1:
				// If request was cancelled, the array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Go to the settings app to allow setting Write permission
	 */
	private void ensureWriteSettings(int requestType, int requestIndex)
	{
		// Shows an explanation; OK opens the system write-settings screen with request code 50,
		// and onActivityResult continues with ensureStoragePermission once access is granted.
		pendingType = requestType;
		pendingIndex = requestIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.alveTra"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * @return true if Write settings is permitted
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no write-settings grant to check, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	void showTrackInfo(final AudioItem item, final FetchResult result)
	{
		// The fetch state is cleared at once; the UI work is posted to the handler, which was
		// created with the activity.
		loaderTask = null;
		gettingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is built.
					removeDialog(3);
					// Comparing with FetchResult.empty() uses reference equality, so only that
					// exact instance counts as "no data".
					if (result == null || result == FetchResult.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else {
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune".
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + crlf + crlf + result.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// streamStatus 0 picks the offline string; any other value picks online.
						trackShoutcast =
								getString((result.streamStatus == 0 ? R.string.metadata_status_offline
										: R.string.metadata_status_online))
										+ crlf + getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + crlf
										+ getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
										+ getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
										+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Artist, album and year are emptied, so their sections are hidden in the
					// dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// onPrepareDialog(2) fills the view from the fields set above.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Clears the fetch state once the track info has arrived.
	void clearTrackInfo()
	{
		loaderTask = null;
		gettingItem = null;
	}

	// Drops the last track info dialog, so that showDialog(2) builds it anew.
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	private boolean isNewHtml(String html)
	{
		// True for a non-null value that differs from lastBadHtml; null gives false. Item URIs are
		// passed in, and onPrepareDialog uses false to show an empty result instead of fetching.
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

    /*
     *
     * DIALOGS
     *
     */

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			// The view is kept in trackInfoView for onPrepareDialog; OK and cancel both clear
			// showingTrackInfo, so the dialog is not restored after recreation.
			case 2: // track info
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// Cancelling stops the running fetch and removes this dialog; with no task running
			// nothing is done.
			case 3: // getting track info
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (loaderTask != null) {
							loaderTask.cancel(true);
							loaderTask = null;
							gettingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // track info
				// Filled only while showingTrackInfo is set and the view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title_text != null) {
						// An empty or null title shows the no-title string.
						if (trackTitle != null && trackTitle.length() > 0) {
							title_text.setText(trackTitle);
						} else {
							title_text.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional section (artist, album, year, stream status, description)
					// shows its heading, divider and text only when its value is non-empty;
					// otherwise all three are hidden.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist_text = null;
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (artist_text != null) {
							artist_text.setText(trackArtist);
							artist_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (artist_text != null) {
							artist_text.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album_text = null;
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (album_text != null) {
							album_text.setText(trackAlbum);
							album_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (album_text != null) {
							album_text.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year_text = null;
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (year_text != null) {
							year_text.setText(trackYear);
							year_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (year_text != null) {
							year_text.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast_text = null;
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (shoutcast_text != null) {
							shoutcast_text.setText(trackShoutcast);
							shoutcast_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (shoutcast_text != null) {
							shoutcast_text.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description_text = null;

					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (description_text != null) {
							description_text.setText(trackDescription);
							description_text.setVisibility(View.VISIBLE);

							// Once internal layout is updated, scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text is laid out;
							// earlier, the content height would still be the old one.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (description_text != null) {
							description_text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: // getting track info
				// Live streams fetch stream status by URI unless isNewHtml says the URI equals
				// lastBadHtml, which shows the empty result at once. Other items read tags from an
				// asset file or from the URL.
				if (gettingItem != null) {
					if (gettingItem.type.isLiveStream()) {
						if (!isNewHtml(gettingItem.uri)) {
							showTrackInfo(gettingItem, FetchResult.empty());
						}
						else {
							final AudioItem item = gettingItem;
							StreamInfoTask task = new StreamInfoTask(new Audio600322_StreamFetchListener(this, item));
							loaderTask = task;
							task.execute(new String[] { item.uri });
						}
					} else {
						final AudioItem item = gettingItem;
						TrackInfoCallback listener = new Audio600322_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							loaderTask = task;
							try {
								String path = item.uri;
								// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
								// null or empty folder uses the URI as is.
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								// A failed openFd drops the fetch state and posts a failure
								// runnable instead of leaving the progress dialog waiting.
								e.printStackTrace();
								loaderTask = null;
								gettingItem = null;
								if (handler != null) {
									handler.post(new Audio600322_InfoLoadFailedRunnable(this, item));
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(listener);
							loaderTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					if (handler != null) {
						// With no item to fetch, a runnable is posted to the handler instead.
						handler.post(new Audio600322_MissingItemRunnable(this));
					}
				}
				break;
		}
	}

	// Called when you return from Settings, after granting or denying WRITE permission.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from ensureWriteSettings. With access granted and a request
		// pending, it continues to the storage step; without access, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					ensureStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canSetRingtone()
	{
		TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE gives false; a missing TelephonyManager counts as a phone.
		if (telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private void setRingtone(int index, int mode)
	{
		// Checks in order: storage mounted, a playlist, a valid row, not a live stream, and for
		// the ringtone type a phone; the first check that fails shows its toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds skip the phone check.
						if (canSetRingtone() || mode != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alveTra.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.alveTra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alveTra.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(intent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(mode)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(mode)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int mode)
	{
		String type;
		// Any type besides the three RingtoneManager constants throws, so callers pass only those.
		switch (mode) {
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
		}
		return type;
	}

	private static boolean isExternalStorageMounted()
	{
		// MEDIA_MOUNTED is the read-write state, so read-only storage fails this check.
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

    /*
     *
     * HELPERS
     *
     */

	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, year)", leaving out missing parts, adds the URI for remote
		// items, and uses the URI alone when there is no title.
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				// Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
				// 1999)"; with none of the three the title stands alone.
				if (gotArtist || gotAlbum || gotYear) {
					name = name + " (";
					if (gotArtist) {
						name = name + artist;
						if (gotAlbum) {
							name = name + ", " + album;
						}
						if (gotYear) {
							name = name + ", " + year;
						}
					} else if (gotAlbum) {
						name = name + album;
						if (gotYear) {
							name = name + ", " + year;
						}
					} else if (gotYear) {
						name = name + year;
					}
					name = name + ")";
				}
				text = name;
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one comes back as "",
		// so callers can use the app title instead.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	// True if the cached file with this name exists.
	private boolean cachedFileExists(String fileName)
	{
		// False without the cache service or a file name; otherwise the file is looked up in the
		// service's cache directory.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newList)
	{
		// Does nothing until the service is bound and a list is given.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The playlist cache is cleared before the lists are compared.
				Playlist.clearCache();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					// When the service holds a different list that matches newList, its playing
					// track is found in newList by item, then by URI, and selected there. A
					// service list that does not match returns early, leaving the service
					// untouched.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// newList takes the service's playback state whenever the service had a list.
				newList.playerState = audioService.getState();
			}
			// newList replaces the service list, including when the service had none.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		// A null view was returned before this point.
		int id = view.getId();
		// Play always hands our list to the service and starts at our current index (0 without a
		// playlist), even when the service was playing another list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alveTra.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Analytics
				analyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays our list, the service changes track; otherwise only our
			// selection moves and the rows redraw.
			if (isServicePlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
				// Toggles between the two orders and shows the matching toast.
				setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat mode. Repeat mode has three steps: Off, One Track, All Tracks.
			Playlist.RepeatMode aRepeatMode = getRepeatMode();
			// Example: OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (aRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the progress indicator; before the menu
		// exists the request is remembered in startProgressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// The pending request is cleared even when there is no menu item to collapse.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// Looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or a service playing another list, the controls go to the idle
			// state and the rows redraw.
			if (audioService == null || !isServicePlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view was reset, nothing
					// was shown yet, or it still reads no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 from the service shows as progress 0 and 0:00.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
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
					// Starts the once-a-second progress loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call; only user drags seek, and only while the
				// service plays our list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar s) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar s) {
					}

					@Override
					public final void onProgressChanged(SeekBar s, int pos, boolean fromUser) {
						// The time label follows the drag even when no seek is sent.
						if (fromUser && audioService != null) {
							if (isServicePlaylist())
								audioService.seekTo(pos);
							setCurrentTime(TimeFormat.format(pos));
						}
					}
				});
				setPlayVisible(audioService.isPlaying());
			}
		}
	}

	// Asks the playlist manager to load the playlist file.
	private void requestLoad(long maxAge)
	{
		// The max age goes to the manager, which judges whether the saved file is fresh enough.
		Intent startIntent = new Intent("com.alveTra.Audio600322.PlaylistManager.action.LOAD", null, this,
				Audio600322_PlaylistManager.class);

		startIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio600322_playlist.json");
		startIntent.putExtra("com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(startIntent);
	}

	// Transfer our playlist to the playlist manager so it can save it.
	private void requestSave()
	{
		Intent startIntent = new Intent("com.alveTra.Audio600322.PlaylistManager.action.SAVE", null, this,
				Audio600322_PlaylistManager.class);

		startIntent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio600322_playlist.json");

		// The playlist reaches the manager through the static setter before the intent is sent, as
		// in expandPlaylist.
		Audio600322_PlaylistManager.setCurrentPlaylist(playlist);

		startService(startIntent);
	}

	private void setPlayVisible(boolean playing)
	{
		// Playing another list counts as not playing here, so play is shown unless our list is the
		// one playing.
		playing = (playing && isServicePlaylist());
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

	// Shuffled = (order == Playlist.PlayOrder.SHUFFLE)
	private void updateShuffleIcon(Playlist.PlayOrder order)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE only retints with the full accent and keeps the current drawable; other
			// orders reset the drawable and use the dim color.
			switch (order) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// RepeatMode = ONE_TRACK (repeat same track)
	// RepeatMode = ALL_TRACKS (repeat entire list)
	// RepeatMode = OFF (neither)
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					// The last color filter call, the accent with SRC_IN, is the one that stays.
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			// One Toast is created and reused, so quick toggles update its text instead of making
			// a new toast each time.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/*
	 *
	 * PRIVATE METHODS
     * Also called by the broadcast receivers
     *
     */

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			// The view is looked up on first use and then kept.
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view cannot be found, so saved state and later
		// checks still see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Stops blinking the current time and leaves it shown.
	private void stopBlink()
	{
		// Whatever blink phase it was in, the time is left visible.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 *
     * RECEIVERS AND HANDLERS
     *
     */

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alveTra.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.alveTra.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's playlist, apply the stored repeat mode
			// and play order, sync the service and refresh the rows; LOADED also asks for a save
			// and refreshes the seek bar and blink.
			if ("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Is the audio service currently set to our playlist?
				Playlist.RepeatMode repeatMode;
				Playlist.PlayOrder playOrder;
				// Worked out before the playlist is replaced, so it compares the service list with
				// the old one; a service with no list counts as in use.
				boolean serviceInUse = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Copy the old state.
				repeatMode = getRepeatMode();
				playOrder = getPlayOrder();

				// Attach the playlist and update the list.
				Playlist loadedList = Audio600322_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {

					// The old list's modes are applied to the new one, so a reload does not reset
					// the user's choices.
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					// Syncing first keeps the service's current track selected in the new list
					// before the rows redraw.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getPlayOrder());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager.
					requestSave();

					if (serviceInUse) {
						// The service uses our list, so give it the new one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Make sure status is accurate.
					updateSeekBar();

					// Make sure the timer is running if it is supposed to.
					if (audioService != null && isServicePlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
			} else if ("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// With no saved list to load, the list is built again from resources.
				expandPlaylist();

			} else if ("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Is the audio service currently set to our playlist?
				boolean serviceInUse = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Copy the old state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getPlayOrder();

				// Attach the playlist and update the list.
				Playlist loadedList = Audio600322_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {

					// Same hand-over as for LOADED, without the save and the seek bar refresh.
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getPlayOrder());
					updateRepeatIcon(getRepeatMode());

					if (serviceInUse) {
						// The service uses our list, so give it the new one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the indicator even if no list came back.
				stopRefreshAnimation();

			} else if ("com.alveTra.Audio600322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.alveTra.Audio600322.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI, by stopping the refresh animation.
				String value = intent.getStringExtra("com.alveTra.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isServicePlaylist()) {
				// If our list is not the audio service list, ignore the event.
				return;
			}

			// The state name in the extra is turned back into a PlaybackState.
			if ("com.alveTra.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.alveTra.extra.STATE");
				intent.getIntExtra("com.alveTra.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows pause, stops the blink and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar is looked up if needed, and the title is cleared unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayVisible(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateSeekBar restarts the progress loop for the new track.
					case Playing:
						updateSeekBar();
						setPlayVisible(true);
						stopBlink();
						break;
					// Paused shows play and starts the time blinking.
					case Paused:
						setPlayVisible(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}
				// Rows redraw after any state change, so they show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.alveTra.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored once onStop has nulled the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.alveTra.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.alveTra.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty one is blanked while the
				// player is stopped, unless the title already reads no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Clear the title while the player is stopped.
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.alveTra.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.alveTra.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title.
				String text = intent.getStringExtra("com.alveTra.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set before execute; the task reads the playlist and services through it.
		 */
		Audio600322 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			// Runs on a background thread and calls the cache service from there; only
			// onPostExecute touches the views.
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {

				// The cache and auto-download preferences are read once per run.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// Checks whether the service plays this list; otherwise no row counts as
					// current.
					boolean isServiceList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// each row's isCurrentItem is computed against it.
					AudioItem currentItem = isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String uri = item.uri;
							// Each loop pass first checks isCancelled, so a cancelled task stops
							// between rows.
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.containsCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry is unpinned when caching is off or its file is
								// gone; an unpinned DOWNLOADED entry is pinned if its file exists,
								// or else drops back to NONE.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries start downloading when auto-download is on;
								// PLAYING or STREAMING marks on any row other than the service's
								// current one become STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!isServiceList || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row then gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its state as it was.
							if (isServiceList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the pin and download checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The rows redraw only when something changed and the task was not cancelled by a
			// newer sync or by onStop.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
