/*
 * Runs an audio player screen. A RecyclerView shows the playlist, AudioService handles playback,
 * AudioCacheService handles downloads, and the seek bar, time labels, title and play/pause buttons
 * follow the player's state. A plain playlist is built in onCreate from resource arrays. An
 * expandable one is requested from Audio601218_PlaylistManager, and PlaylistManagerReceiver picks
 * up the result, swaps it in and refreshes the list. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the playlist, unbinds and unregisters them.
 * Shuffle and repeat modes are kept in a shared-preferences file and applied to both this screen's
 * playlist and the service's. Context menu actions open a track info dialog, set ringtones after
 * permission checks, share, and drive cache downloads; CacheSyncTask reconciles cache entries with
 * the playlist in the background.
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

/**
 * The activity is its own click listener for the player control buttons and receives row clicks
 * and context-menu requests from AudioListAdapter through the two adapter interfaces.
 */
public class Audio601218 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	protected RecyclerView recyclerView;
	/**
	 * Kept in a field because saveScrollPosition and restoreScrollPosition read and set the first
	 * visible row through it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown on screen. It is replaced by the service's playlist in onServiceConnected
	 * when the two match, and by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected. It is not cleared in onStop or
	 * onServiceDisconnected, only in onDestroy, so a restarted screen still holds the earlier
	 * instance until the new connection arrives.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in the cache connection's onServiceConnected. Menu actions call it directly when set and
	 * otherwise fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * One Toast is created lazily and reused by showToast, so each new message is written into the
	 * same toast with setText before show.
	 */
	private Toast toast = null;
	/**
	 * The running cache reconciliation. syncCache cancels any earlier task before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null until onCreateOptionsMenu runs, and null when the refresh item is removed.
	 * startRefreshAnimation then sets progressWhenReady so the animation starts once the menu
	 * exists.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. It is saved in the instance
	 * state, and the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog. fetchTrackInfo fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog hides each section whose text
	 * is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Both connections are created once at field initialisation, because unbindService must
	 * receive the same object that was passed to bindService.
	 */
	private ServiceConnection playerConnection = createPlayerConnection();
	private ServiceConnection cacheConnection = createCacheConnection();
	/**
	 * Compared with a live stream's uri in isNewTrack. When the uri equals it, onPrepareDialog
	 * skips the network fetch and shows the info with an empty result. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private static boolean defaultFlag = true;

	/**
	 * The last text passed to setTrackTitle. It is saved and restored, and the player UI and
	 * receivers compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;

	/**
	 * These five flags decide which context-menu entries are added and whether their handlers act.
	 * All start out true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Asks the shared static helper whether the parent screen can be reached, passing the
	 * "material" key.
	 */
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio601218_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * The body is empty and super is not called, so the superclass's handling of this callback
	 * does not run for this screen.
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
	 * -1 means not resolved yet. onCreate then reads it from AppSettings.
	 */
	int themeIndex = -1;
	/**
	 * These icon colors are used until applyColors reads the toolbar theme or receives a swatch
	 * color.
	 */
	private int primaryIconColor = 0xDFFFFFFF;
	private int secondaryIconColor = 0xDFFFFFFF;
	/**
	 * True when the track types and files need expanding by the playlist manager instead of being
	 * built directly. It also makes onStop save the playlist and onRestart reload or expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and the service is stopped (or paused on another list), track 0 starts once both
	 * the playlist and the service are available. onCreate resets it to false.
	 */
	private boolean pendingPlay;
	private boolean retainingConfig;
	/**
	 * Set when the refresh animation is requested before the menu item exists. onCreateOptionsMenu
	 * starts the animation when it sees the flag, and it is saved in the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio601218_activity_title);

		// The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
		// keeps the id from its own layout. If inflation yields nothing, the stub is hidden so it
		// takes no space.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null){
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null){
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is required: it is used without a null check here and in playTrack and the
		// receivers. A fixed size lets RecyclerView skip re-measuring itself when item contents
		// change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet known, so it is read from AppSettings. The share actions later pass it
		// to AppSettings.getTitle.
		if (themeIndex == -1) {
			themeIndex = AppSettings.getThemeIndex(this);
		}

		// Becomes true when the info dialog was showing or a fetch was pending before recreation.
		// The playlist load below then passes a maximum age of 0 instead of one day.
		boolean haveTrackInfo = false;
		if (savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// This restored item is what onPrepareDialog case 3 reads when the managed progress
			// dialog is rebuilt on restore, so the fetch starts again for the same track.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				haveTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title at once, before the service reconnects, so the controls
			// don't briefly show an empty title.
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null){
			// The track to start automatically, or -1 when the extra is absent.
			// refreshPlaylistView or onServiceConnected uses it, whichever first has both a
			// playlist and a service, and then resets it to -1.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlay = false;

		// If the manager is idle, the playlist is either loaded from its file (expandable tracks)
		// or built straight from resources. Otherwise an earlier instance's request is still running,
		// and its result arrives through PlaylistManagerReceiver.
		if (!Audio601218_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist must be expanded is decided from the track types and files
			// arrays alone.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio601218_track_types,
					R.array.Audio601218_track_files);
			if (playlistExpandable){
				needRefreshAction = true;
				// Example: on a fresh start with no track info the maximum age is DAY_IN_MILLIS;
				// with the info dialog open or a fetch pending it is 0. The value goes to the
				// manager with the LOAD request.
				long maxAge = (!showingTrackInfo &&
					!haveTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				// Builds the whole playlist on the UI thread from the resource arrays. The storage
				// key and owner are set the same way as in expandPlaylist, and the modes come from
				// the saved preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio601218/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
							R.array.Audio601218_track_files,
							R.array.Audio601218_track_titles,
							R.array.Audio601218_track_descriptions,
							R.array.Audio601218_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playOrder = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();

				// The first call creates the adapter; with audioService still null it returns
				// before any autoplay.
				refreshPlaylistView();
			}
		} else {
			// With saved state, playlistExpandable and needRefreshAction were already restored
			// from the bundle. Only a fresh start recomputes them while the manager is busy.
			if (savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio601218_track_types,
						R.array.Audio601218_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Runs before the menu exists, so startRefreshAnimation only sets progressWhenReady;
			// onCreateOptionsMenu then starts the animation.
			if (Audio601218_PlaylistManager.isExpanding(this)){
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColors read the icon colors from the toolbar theme instead of using a
		// swatch color.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means "read from the theme"; any other value is used directly as the primary color. An
	 * int color of opaque white also equals -1 and takes the theme path. The secondary color is
	 * then derived from the primary through the same theme.
	 */
	private void applyColors(int newColor)
	{
		if (newColor == -1){
			int primaryIconTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (primaryIconTheme != 0){
				primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, primaryIconTheme));
			}
		} else {
			primaryIconColor = newColor;
		}

		// The secondary color starts equal to the primary, so the shuffle and repeat indicators
		// match the other icons when the theme attribute is missing.
		secondaryIconColor = primaryIconColor;
		int secondaryIconTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (secondaryIconTheme != 0){
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, secondaryIconTheme), primaryIconColor);
		}

		// The primary color goes to the play, pause, previous and next buttons and to the text
		// labels. The secondary color goes to the shuffle and repeat indicators, which
		// updateShuffleIcon and updateRepeatIcon re-tint by mode.
		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null){
			trackTitle.setTextColor(primaryIconColor);
		}
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null){
			currentTime.setTextColor(primaryIconColor);
		}
		final ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null){
			totalTimeView.setTextColor(primaryIconColor);
		}
	}

	private int toolbarColor;

	/**
	 * A primaryColor of -1 leaves the controls' background unchanged. secondaryColor goes to
	 * applyColors, so -1 there also falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1){
			toolbarColor = primaryColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null){
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(secondaryColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * bindingService is true from the bindService call until onStop; serviceBound becomes true
	 * only once the connection arrives. onStop unbinds when either is set, so a bind that is still
	 * pending is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;

	/**
	 * Re-reads the player mode, then binds the player service with the START action and player
	 * type 0. The bindingService guard stops a second bind while the first one is still
	 * connecting.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound){
			if (!bindingService){
				bindingService = true;

				Intent intent = new Intent("com.alveTra.audio.action.START",
						null,
						Audio601218.this, AudioService.class);
				intent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound beside the player and unbound in onStop.
		if (!bindingCache){
			// bindService returns true only when the binding was started, so bindingCache stays
			// false and binding is retried on the next start if it failed.
			bindingCache = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop nulls the
		// fields after unregistering, so every onStart registers exactly one instance of each.
		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alveTra.broadcast.STATE_CHANGED");
			filter.addAction("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alveTra.broadcast.POSITION_CHANGED");
			filter.addAction("com.alveTra.broadcast.TRACK_CHANGED");
			filter.addAction("com.alveTra.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alveTra.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alveTra.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null){
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alveTra.Audio601218.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On a restart, audioService still holds the earlier instance, so the controls are filled
		// from it before the new connection arrives. On a first start it is null and the idle
		// state is shown.
		updatePlayerUi();
	}

	/**
	 * The receivers were unregistered while the screen was stopped, so a result finished in the
	 * meantime is picked up here. The saved status is read: EXPANDED triggers a new expansion, and
	 * SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio601218_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * The scroll position is saved on every pause, so restoreScrollPosition can return to the same
	 * row after the list is refreshed or the screen is recreated.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skips saving while the manager is saving or expanding, so two writes of the
		// playlist file never overlap.
		if (playlistExpandable && !Audio601218_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}


		// cancel(true) may interrupt the worker thread. The task checks isCancelled between
		// playlist items, so its loop stops early.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Both services are unbound while stopped, and their receivers are dropped, so broadcasts
		// sent during that time are not seen here.
		if (serviceBound || bindingService){
			unbindService(playerConnection);
			serviceBound = bindingService = false;
		}
		if (bindingCache){
			unbindService(cacheConnection);
			bindingCache = cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next setTrackTitle and updatePlayerUi look the views up again. The null
		// seekBar also ends the progressUpdater chain at its next run.
		trackTitleView = null;
		seekBar = null;

		// The time blinks again when the player reconnects paused.
		stopBlinking();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// The running fetch is cancelled before super.onDestroy, and the pending item and service
		// reference are dropped with the activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read live from the dialog's scroll view only while the dialog is shown.
	 * Otherwise no value is written and onCreate's getInt falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null){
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Hands the manager an empty playlist carrying the storage key, owner and saved modes through
	 * setCurrentPlaylist. It then starts the EXPAND action with the resource ids of the four
	 * arrays and asks for the result to be saved afterwards. PlaylistManagerReceiver receives
	 * PLAYLIST_EXPANDED and adopts the expanded list.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.alveTra.Audio601218.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio601218_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio601218/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playOrder = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.owner = getClass().getName();
		Audio601218_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.alveTra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601218_track_files);
		intent.putExtra("com.alveTra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601218_track_titles);
		intent.putExtra("com.alveTra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601218_track_descriptions);
		intent.putExtra("com.alveTra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601218_track_types);
		intent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601218_playlist.json");
		intent.putExtra("com.alveTra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and afterwards only receives the new playlist. Then the scroll
	 * position is restored and a cache sync is started. Autoplay needs both a playlist and a bound
	 * service; without them, autoPlayIndex and pendingPlay are left for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null){
			adapter = new AudioListAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_audio601218);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;
			if (audioListAdapter != null){
				audioListAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		syncCache();

		if (playlist == null || audioService == null) return;

		// Example: autoPlayIndex 2 with the service paused on another playlist starts track 2.
		// With the service playing anything, or paused on this same playlist, nothing starts, but
		// autoPlayIndex is still reset to -1 so it is not retried.
		if (autoPlayIndex >= 0){
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrack(autoPlayIndex);
			autoPlayIndex = -1;
		} else {
			if (!pendingPlay) return;

			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrack(0);
		}
		pendingPlay = false;
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) return;

		playTrack(index);

		// Analytics hooks; their results are not used.
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The screen's playlist gets the new index even when the service is not connected. Playback
	 * starts only when the adapter has an item at that index and the service is bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null){
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null ? ((AudioListAdapter)adapter)
			.getItem(index) : null);
		if (item == null || audioService == null){
			return;
		}

		// The service is given this screen's playlist before the play intent, so the TRACK_INDEX
		// extra refers to this list.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoResume(false);

		Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this, audioService.getClass());
		intent.putExtra("com.alveTra.extra.TRACK_INDEX", index);

		startService(intent);

		// Cleared so the next setTrackTitle looks the title view up again.
		trackTitleView = null;

		// If the connection was lost, the same play intent is used to bind again, and
		// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
		if (!serviceBound){
			bindingService = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE as enum names. These are read back by readRepeatMode and
	 * readShuffleMode.
	 */
	SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.alveTra.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the screen's playlist and the indicator, then stores it.
	 * commit writes synchronously, so a getSavedRepeatMode call right after sees the new value. An
	 * empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null){
			audioService.setRepeatMode(mode);
		}
		if (playlist != null){
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * The screen's playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
	 * shuffled separately only when there is no screen playlist or isSameAs reports it is a
	 * different list. The mode is then stored synchronously.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String message)
	{
		if (playlist != null){
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE){
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null){
			servicePlaylist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE){
				if (playlist != null ? !servicePlaylist.isSameAs(playlist) : true){
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * The stored preference wins. readRepeatMode returns null only when the preferences object is
	 * null; then the playlist's mode is used, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			mode = (playlist != null ? playlist.repeatMode :
					(audioService != null ? audioService.getRepeatMode()
						: Playlist.RepeatMode.OFF));
		}
		return mode;
	}

	private Playlist.PlayOrder getSavedShuffleMode()
	{
		Playlist.PlayOrder mode = readShuffleMode();
		if (mode == null){
			mode = (playlist != null ? playlist.playOrder :
					(audioService != null ? audioService.getPlayOrder()
						: Playlist.PlayOrder.SEQUENTIAL));
		}
		return mode;
	}

	/**
	 * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode readRepeatMode()
	{
		SharedPreferences prefs = getModePreferences();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.PlayOrder readShuffleMode()
	{
		SharedPreferences prefs = getModePreferences();
		return (prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null);
	}

	/**
	 * getPreferences is the activity's own private preferences file, separate from
	 * getModePreferences. The saved row defaults to 0 when nothing was stored.
	 */
	private void restoreScrollPosition()
	{
		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null){
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	/**
	 * The first completely visible row is stored. When no row is fully visible, for example with
	 * an empty list, NO_POSITION is stored as 0. The player state and current index are written
	 * next to it.
	 */
	private void saveScrollPosition()
	{
		// Save scroll position
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION){
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null){
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar as an action. The refresh item is kept only when
	 * needRefreshAction is set, and a deferred refresh animation is started here once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible){
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady){
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle and repeat submenus are checked from the saved modes each time the menu opens.
	 * Any play order other than SEQUENTIAL checks "shuffle on", and any repeat mode other than
	 * ONE_TRACK and ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null){
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null){
				int shuffleItemId = R.id.shuffle_mode_on;
				Playlist.PlayOrder shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL){
					shuffleItemId = R.id.shuffle_mode_off;
				}
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
				if (shuffleItem != null){
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null){
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null){
				int repeatItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode){
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
				if (repeatItem != null){
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle cases leave result false, so after changing the mode those items also go on to
	 * the superclass. The repeat cases act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId()){
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();

				// Analytics hooks; their results are not used.
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
					.show();
				result = true;
				break;
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getShareText(playlist.getCurrentItem());
				}
				// When nothing else is available, the app title is shared.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppSettings.getTitle(this, themeIndex));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				result = true;
				break;
			case R.id.stop:
				if (audioService != null){
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							Audio601218.this, audioService.getClass());
					startService(intent);
				}

				result = true;
				break;
			default:
				break;
		}

		if (result){
			return result;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True only when the service is bound and its playlist matches this screen's. The controls,
	 * receivers and seek bar use this to decide between driving the service and acting locally.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (
				audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist())
			);
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the track index. onContextItemSelected decodes both, so indexes
	 * outside the playlist add nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is added only on devices that report a phone type; setAsRingtone
			// checks again.
			if (ringtoneMenuEnabled && isPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the track index and the group id selects the action. -1 as an index goes
	 * straight to the superclass. Every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1){
			int groupId = item.getGroupId();
			boolean refreshAdapter = false;
			switch (groupId) {
				// Storing the item and showing the progress dialog starts the fetch, because
				// onPrepareDialog case 3 reads pendingItem and launches the matching task.
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(trackIndex);
						if (pendingItem != null) {
							this.pendingItem = pendingItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Ringtone
					if (ringtoneMenuEnabled) {
						// On API 23 and later the system write-settings grant is needed first.
						// requestWriteSettings stores the type and index and continues through
						// onActivityResult.
						if (canWriteSettings()) {
							requestRingtonePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					// Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					// Share
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(trackIndex);
							if (shareItem != null) {
								String shareText = getShareText(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppSettings.getTitle(this, themeIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Live streams and local items are not downloaded. The play intent carries the
				// playlist id, the manager's action prefix, the title and a PendingIntent that
				// reloads the playlist file, so the service can play the track once the cache
				// service fires it.
				case 11:
					// Download and play when cached
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
							// Separate request codes from RequestCodes.next keep these
							// PendingIntents distinct. PendingIntent matching ignores extras, so
							// with flags 0 a second download with the same code would reuse an
							// existing intent and its old track index.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = cacheItem.title;
							Intent playIntent = new Intent("com.alveTra.audio.action.PLAY",
									null,
									this, AudioService.class);
							playIntent.putExtra("com.alveTra.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.alveTra.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.alveTra.extra.PLAYLIST_MANAGER_PREFIX",
									Audio601218_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.alveTra.extra.TITLE", title);
							}
							Intent loadIntent = Audio601218_PlaylistManager.createLoadIntent(this,
									"Audio601218_playlist.json");
							playIntent.putExtra("com.alveTra.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service queues the download with the play intent
								// directly. Otherwise the same request is sent as a DOWNLOAD
								// intent with AUTOPLAY set.
								if (cacheService != null) {
									cacheService.queueDownload(cacheItem.uri, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.alveTra.extra.FROM_URI", cacheItem.uri);
									intent.putExtra("com.alveTra.extra.AUTOPLAY", true);
									intent.putExtra("com.alveTra.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
								// Analytics hooks; their results are not used.
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				// A plain download without autoplay, sent either through the bound service or as a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
					// Download
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(cacheItem.uri);
							} else {
								Intent intent = new Intent("com.alveTra.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.alveTra.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.alveTra.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play
					playTrack(trackIndex);

					// Analytics hooks; their results are not used.
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service is playing this screen's playlist and
				// the chosen row is its current track.
				case 16:
					// Pause
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the current track of the playing playlist, playback seeks to 0 and the saved
				// cache progress is reset. For any other track only the saved progress is reset,
				// which needs a bound cache service. The list is redrawn in both cases.
				case 18:
					// Restart from the beginning
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null){
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							refreshAdapter = true;
						} else if (cacheService != null){
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							refreshAdapter = true;
						}
					}
					break;
				// Deletes directly through a bound cache service, or otherwise sends a DELETE
				// intent to AudioCacheService.
				case 19:
					// Delete cached file
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						if (cacheItem != null) {
							if (cacheService != null){
								cacheService.deleteCache(cacheItem.uri);
							} else {
								Intent intent = new Intent("com.alveTra.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.alveTra.extra.FROM_URI", cacheItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			// Only the restart action sets this; the others rely on broadcasts or later syncs to
			// redraw rows.
			if (refreshAdapter) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Field that identifies the type of action that is authorized if the user approves.
	 *  -1 - nothing
	 *   1 - ringtone
	 *   2 - notification
	 *   3 - alarm
	 */
	private int permissionRequestCode = -1;

	/**
	 * Field that identifies the selected item if the user authorizes an action.
	 */
	private int permissionItemIndex = -1;

	/**
	 * Stores the type and track so that the permission callbacks know what to set. The type
	 * doubles as the permission request code, so onRequestPermissionsResult maps codes 1, 2 and 3
	 * back to ringtone, notification and alarm. With storage access already granted the sound is
	 * set at once and the fields are cleared.
	 */
	private void requestRingtonePermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when OK is clicked,
								// which still holds the type stored above.
								ActivityCompat.requestPermissions(Audio601218.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type){
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons; the listeners above tell them apart by the which argument.
	 * Cancelling with back or outside the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener callbackListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callbackListener)
				.setNegativeButton(android.R.string.cancel, callbackListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * permissionItemIndex is the track stored before the request. An empty result array, for
	 * example from an interrupted request, sets nothing. The fields are reset after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		switch (requestCode){
			case 1:  // RINGTONE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:  // NOTIFICATION
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:  // ALARM
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * OK opens the system write-settings screen with request code 50. onActivityResult then checks
	 * the grant and continues with requestRingtonePermission using the stored type and track.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.alveTra"));
						startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}

	/**
	 * The runtime write-settings grant exists only from API 23, so older versions report true.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true);
	}

	/**
	 * The fetch listeners call this when a task ends. The handler posts the work to the UI thread,
	 * where the progress dialog (3) is removed and the info dialog (2) is shown. Example: title
	 * "T" with song title "S" gives "T", two line breaks, then "S".
	 */
	void fetchTrackInfo(final AudioItem item, final FetchResult result)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// FetchResult.empty() is compared by identity. onPrepareDialog passes exactly
					// that value for streams it does not query, which leaves the listener section
					// empty.
					if (result != null && result != FetchResult.empty()) {
						String NL = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0){
							trackInfoTitle = item.title + NL + NL + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(
								(result.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline)) + NL +
								getString(R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners) + NL +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
								getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
									getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri is never new, so a stream without a uri takes the empty-result path in
	 * onPrepareDialog.
	 */
	private boolean isNewTrack(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Ends a finished fetch, as fetchTrackInfo does, so it is not restored as still running, and
	 * empties the track info fields.
	 */
	void clearTrackInfo()
	{
		currentTask = null;
		pendingItem = null;
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * New track info starts at the top of the dialog. The last info dialog is dropped, so that
	 * showDialog(2) builds it anew and onPrepareDialog fills its views.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
		removeDialog(2);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. trackInfoView is kept
	 * in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: {
				// Progress dialog while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and clears the
						// pending item, so fetchTrackInfo is not called for it.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id){
			// Each section's heading, divider and text are shown only when its field is non-empty
			// and are hidden otherwise. The title falls back to track_has_no_title.
			case 2:
				if (!showingTrackInfo || trackInfoView == null){
					break;
				}
				TextView titleTextView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null){
					if (trackInfoTitle != null && trackInfoTitle.length() > 0){
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView =
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0){
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null){
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLineView =
					trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null){
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLineView =
					trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0){
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null){
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null){
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0){
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null){
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description. trackInfoScrollY is 0 for new info and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}

				break;
			// The fetch is chosen by the item's kind. A missing item posts a failure runnable. A
			// live stream is queried only when isNewTrack holds. An asset is read through an asset
			// file descriptor, and any other item through its uri. Each task reports through a
			// listener that ends in fetchTrackInfo.
			case 3: {
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem == null) {
					if (handler != null) {
						handler.post(new Audio601218_MissingItemRunnable(this));
					}
				} else if (pendingItem.type.isLiveStream()) {
					if (isNewTrack(pendingItem.uri)){
						final AudioItem item = this.pendingItem = pendingItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio601218_StreamFetchListener(this, item));
						currentTask = streamTask;
						streamTask.execute(pendingItem.uri);
					} else {
						fetchTrackInfo(pendingItem, FetchResult.empty());
					}
				} else {
					final AudioItem item = this.pendingItem = pendingItem;
					final TrackInfoCallback callback = new Audio601218_TrackInfoListener(this, item);
					if (pendingItem.isAsset()) {
						AssetInfoTask metadataTask = new AssetInfoTask(callback);
						currentTask = metadataTask;
						try {
							String fileName = pendingItem.uri;
							// Example: folder "music" and uri "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder leaves the uri unchanged.
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed. The catch clears the fetch state and shows the item's title
							// and description without tags.
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							metadataTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Audio601218_InfoLoadFailedRunnable(this, item));
							}
						}
					} else {
						// Items that are neither assets nor live streams are queried by their uri
						// string.
						UrlInfoTask metadataTask = new UrlInfoTask(callback);
						currentTask = metadataTask;
						metadataTask.execute(pendingItem.uri);
					}
				}
				break;
			}
		}
	}

	/**
	 * Request code 50 comes from the write-settings screen. If the grant now holds and a type and
	 * track were stored, the ringtone flow continues with the storage permission. Otherwise the
	 * stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50){
			if (canWriteSettings()){
				if (permissionRequestCode != -1 && permissionItemIndex != -1){
					requestRingtonePermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules the device out.
	 */
	private boolean isPhone()
	{
		final TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and a phone for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.alveTra.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.alveTra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.alveTra.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone have labels; any other value
	 * throws.
	 */
	private String getTypeLabel(int type)
	{
		switch (type){
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A remote item with title "T" and artist "B" only gives "T (B) " followed by its uri. A local
	 * item gives just the title part. An item with neither title nor uri gives an empty string,
	 * which is returned without the listening_to wrapper.
	 */
	private String getShareText(AudioItem item)
	{
		String text = "";
		if (item != null){
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearStr = item.year;
				boolean hasAlbumName = (albumName != null && albumName.length() > 0);
				boolean hasArtistName = (artistName != null && artistName.length() > 0);
				boolean hasYear = (yearStr != null && yearStr.length() > 0);
				// Example: title "T", album "A", year "Y" gives "T (A, Y)". A shareable item then
				// gets " " plus its url. With no title only the url is used. A non-empty result is
				// wrapped in the listening_to string.
				if (hasAlbumName || hasArtistName || hasYear) {
					title += " (";
					if (hasAlbumName) {
						title += albumName;
						if (hasArtistName) {
							title += ", " + artistName;
						}
						if (hasYear) {
							title += ", " + yearStr;
						}
					} else if (hasArtistName) {
						title += artistName;
						if (hasYear) {
							title += ", " + yearStr;
						}
					} else if (hasYear) {
						title += yearStr;
					}
					title += ")";
				}
				if (!item.isRemote()) {
					text = title;
				} else {
					if (title.length() > 0) {
						title += " ";
					}
					text = title + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
	 * Previous and next go through the service only while it plays this playlist; otherwise they
	 * only move the selection in the local list and redraw it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null){
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.alveTra.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.alveTra.extra.PLAYER_TYPE", 0);
					startService(intent);
					// Analytics hooks; their results are not used.
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null){
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null){
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null){
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE from the saved mode. Any saved order
				// other than SEQUENTIAL turns shuffle off.
				Playlist.PlayOrder mode = getSavedShuffleMode();
				if (mode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without the menu item
	 * the request is kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call; without it nothing is updated. If the service is
	 * missing or plays another playlist, the controls are reset to the idle state. Otherwise the
	 * duration, position and title are taken from the service. A position or duration of -1 shows
	 * "0:00".
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlayingCurrentPlaylist()){
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()){
				seekBar.setMax(audioService.getDuration());
				// The title is replaced with the service's text only when none is shown yet or it
				// reads no_track, so text set by the NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts
				// stays.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))){
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					setTotalTime(TimeFormat.format(totalTime));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the one-second progress loop while playing; progressUpdater keeps
					// rescheduling itself as long as the service reports playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on every update. Dragging seeks only while this playlist is
			// playing, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands on
	 * the latter. maxAge is passed on unchanged.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.alveTra.Audio601218.PlaylistManager.action.LOAD",
				null,
				this, Audio601218_PlaylistManager.class);
		intent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601218_playlist.json");
		intent.putExtra("com.alveTra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
	 * action starts, so the service reads it from there rather than from the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.alveTra.Audio601218.PlaylistManager.action.SAVE",
				null,
				Audio601218.this, Audio601218_PlaylistManager.class);
		intent.putExtra("com.alveTra.PlaylistManager.extra.FILENAME", "Audio601218_playlist.json");
		Audio601218_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of the two buttons is visible when both exist: pause only while playing this
	 * screen's playlist, play otherwise.
	 */
	private void setPlayButtonsVisible(boolean isPlaying)
	{
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());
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
	 * SHUFFLE keeps the current drawable and tints it with the primary color. Every other mode
	 * restores the shuffle drawable in the secondary color.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
	 * drawable, told apart by the secondary versus primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time){
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time){
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the saved instance state and later
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

	// Toggles the current time label while playback is paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The label is made visible when blinking stops, so it is not left hidden halfway through a
	 * blink. Nothing happens before the label has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null){
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasCachedFile(String fromUri)
	{
		// Needs a bound cache service and a non-empty url before checking the file.
		return (cacheService != null &&
				fromUri != null &&
				fromUri.length() > 0 &&
				new File(cacheService.getFilePath(fromUri)).exists());
	}

	/**
	 * Runs the cache sync task on the current list once the cache service is bound; a task still
	 * running for an earlier list is cancelled.
	 */
	private void syncCache()
	{
		// Both the bound cache service and a playlist are required; the cache connection and
		// refreshPlaylistView each call this so the sync runs once both exist.
		if (cacheService == null || playlist == null) return;
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	private int displayRotation = -1;
	private int autoPlayIndex = -1;

	/**
	 * Reschedules itself every second while the service reports playing. The loop ends when
	 * playback stops, the service is null or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null) return;

			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormat.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private boolean blinkVisible = false;

	/**
	 * Created during field initialisation on the UI thread, so runnables posted by fetchTrackInfo
	 * and onPrepareDialog run on the main thread.
	 */
	private final Handler handler = new Handler();
	private AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and cleared when the fetch ends.
	 */
	private LoaderTask currentTask;

	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist, so events from
	 * another list never change these controls. State changes also redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.alveTra.broadcast.STATE_CHANGED".equals(action)){
				String stateValue = intent.getStringExtra("com.alveTra.extra.STATE");
				intent.getIntExtra("com.alveTra.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on an
				// unknown or missing name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state){
					// Preparing already shows the pause button and resets the seek bar and time,
					// before any position broadcasts arrive.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayButtonsVisible(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();

						setPlayButtonsVisible(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts blinking the time label;
					// stopBlinking ends it on Preparing, Playing or Stopped.
					case Paused:
						setPlayButtonsVisible(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null){
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopBlinking();
						// After a stop, a shown track title is blanked, while the no_track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))){
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else if ("com.alveTra.broadcast.POSITION_CHANGED".equals(action)){
				if (seekBar != null){
					int seekPosition = intent.getIntExtra("com.alveTra.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String nowPlayingText = intent.getStringExtra("com.alveTra.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the service is stopped and a
				// title is shown blanks it instead, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0){
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))){
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.alveTra.broadcast.TRACK_CHANGED".equals(action)){
				// Nothing to do when the track changes.
			} else if ("com.alveTra.broadcast.ERROR".equals(action)){
				String errorMsg = intent.getStringExtra("com.alveTra.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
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

	/**
	 * Runs on a worker thread and reads the activity's fields directly. With a bound player it
	 * reconciles cache entries against the playing track; without one it only reconciles pinned
	 * and downloaded entries. A true result redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio601218 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void[] params)
		{
			Playlist playlist = activity.playlist;
			boolean refreshAdapter = false;

			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.matches(audioService.getPlaylist());
					// When another playlist plays, isCurrent is compared with an empty item. Every
					// use of isCurrent is paired with !playingCurrentPlaylist, so its value does
					// not matter then.
					AudioItem audioItem = (playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i){
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(audioItem);
							// Only entries the cache service already tracks are reconciled. A
							// pinned entry stays pinned only while caching is enabled and its file
							// is present on disk.
							if (activity.cacheService.isQueued(url)) {
								CacheItem cache = activity.cacheService.getItem(url);
								// Example: a pinned entry with caching turned off is unpinned. A
								// DOWNLOADED entry whose file exists while caching is on becomes
								// pinned; if the file is missing it is reset to NONE.
								if (cache.pinned) {
									if (!(cacheEnabled && activity.hasCachedFile(url))) {
										activity.cacheService.setPinned(url, false);
										refreshAdapter = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(url)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									refreshAdapter = true;
								}
								CacheItem.CacheState state = cache.state;
								// Queued entries start downloading with auto-download. Live streams and
								// local items are never downloaded.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()){
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playingCurrentPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									refreshAdapter = true;
								}
							}
							// Only the current track of the playing playlist gets a live status:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other state it is left as it is.
							if (!playingCurrentPlaylist || !isCurrent) continue;

							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							refreshAdapter = true;
						}
					}
				} else {
					// Without a player only pins are reconciled. Entries that are pinned and still
					// valid, or not DOWNLOADED, are skipped without requesting a redraw.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i){
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isQueued(url)) {
								CacheItem cache = activity.cacheService.getItem(url);
								if (cache.pinned) {
									if (cacheEnabled && activity.hasCachedFile(url)) {
										continue;
									}
									activity.cacheService.setPinned(url, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.hasCachedFile(url)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								refreshAdapter = true;
							}
						}
					}
				}
			}
			return refreshAdapter;
		}

		@Override
		protected void onPostExecute(Boolean refreshAdapter)
		{
			if (!isCancelled() && refreshAdapter && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null){
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alveTra.SetRingtoneService.RINGTONE_SET".equals(action)){

			} else if ("com.alveTra.SetRingtoneService.ERROR".equals(action)){

			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED adopt the manager's playlist, re-apply
	 * the saved modes, align the selection with the service and redraw. LOADED also saves the list
	 * and refreshes the player UI. NOT_LOADED starts an expansion, and only an expanding error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Decided before the playlist is replaced: the new list goes to the service when
				// it has no playlist or its playlist matches the old one.
				boolean playing = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getSavedShuffleMode();

				Playlist target = Audio601218_PlaylistManager.getCurrentPlaylist();
				if (target != null){
					playlist = target;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					updateSelection(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();

					if (playing){
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused){
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// A failed load falls back to expanding from the resource arrays, which shows the
				// refresh animation until PLAYLIST_EXPANDED or an expanding error arrives.
				expandPlaylist();
			} else if ("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				boolean playing = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlayOrder playOrder = getSavedShuffleMode();

				Playlist target = Audio601218_PlaylistManager.getCurrentPlaylist();
				if (target != null) {
					playlist = target;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					updateSelection(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// No save here: the expand request already set SAVE_AFTER_EXPANDING for the
					// manager.
					if (playing){
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.alveTra.Audio601218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
			} else if ("com.alveTra.Audio601218.PlaylistManager.broadcast.ERROR".equals(action)){
				String statusName = intent.getStringExtra("com.alveTra.PlaylistManager.extra.STATUS");
				if (statusName != null){
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status){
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

		/**
		 * Called after the field holds the new list, so the isSameAs check compares the service's
		 * playlist with this one. When the service plays a different list object that matches, its
		 * index is reused if it still points at the playing item. Otherwise the item is searched
		 * by value, then by uri. The new list then takes the player state and is handed to the
		 * service.
		 */
		private void updateSelection(Playlist playlist)
		{
			AudioService audioService = Audio601218.this.audioService;
			if (audioService == null || playlist == null) return;

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				if (!servicePlaylist.isSameAs(Audio601218.this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areEqual(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())){
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null){
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1){
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private ServiceConnection createPlayerConnection()
	{
		return new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder boundService)
			{
				// The binder's service reference is taken here and the UI is refreshed. A paused
				// playback of this playlist restarts the blinking time label.
				audioService = (AudioService)((ServiceBinder)boundService).service.get();
				serviceBound = true;

				updatePlayerUi();

				if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}

				if (Audio601218.this.playlist != null && audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						// A matching non-empty service playlist replaces this screen's, so both
						// work on the same object and the adapter shows the service's selection.
						// An empty or missing service playlist is replaced by this screen's.
						if (Audio601218.this.playlist.matches(playlist)) {
							Audio601218.this.playlist = playlist;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					} else {
						audioService.setPlaylist(Audio601218.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}

					// A pending autoplay index takes priority over pendingPlay, and both are
					// cleared after playback starts.
					if (autoPlayIndex >= 0){
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						pendingPlay = false;
					} else if (pendingPlay){
						playTrack(0);
						pendingPlay = false;
					}
				}

				updateShuffleIcon(getSavedShuffleMode());
				updateRepeatIcon(getSavedRepeatMode());
			}

			// Only the bound flag is cleared; audioService keeps the old reference until
			// onDestroy.
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};
	}

	/**
	 * bindingCache records a started bind and decides the unbind in onStop; cacheBound is set only
	 * once connected.
	 */
	private boolean cacheBound;
	private boolean bindingCache;
	private PlaylistLoadTask pendingLoader;

	/**
	 * Once connected, the service switches to the shared cache file and merges and deletes this
	 * screen's own file before the first sync, so syncCache sees the entries from both.
	 */
	private ServiceConnection createCacheConnection()
	{
		return new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder boundService)
			{
				cacheService = (AudioCacheService)((ServiceBinder)boundService).service.get();
				cacheBound = true;
				cacheService.switchCache("audio_cache.dat");
				cacheService.mergeAndDelete("Audio601218_cache.dat");
				syncCache();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				pendingLoader = null;
			}
		};
	}
}
