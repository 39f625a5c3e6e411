package com.alveTra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the screens' playlists with MediaPlayer. A screen binds it (action START), hands it its
 * playlist and drives it with the action intents (PLAY with TRACK_INDEX, PAUSE, STOP, PREVIOUS,
 * NEXT) and the calls below; the service reports through local broadcasts (STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR). A downloaded url track plays
 * from the shared cache file, and its position is kept there.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** Mixed case: the screens read it back with valueOf from the STATE extra. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.alveTra.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.alveTra.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.alveTra.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.alveTra.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.alveTra.audio.action.NEXT";

	private static final String EXTRA_PLAYER_TYPE = "com.alveTra.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.alveTra.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.alveTra.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.alveTra.extra.PLAYLIST_LOAD_INTENT";

	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";

	/** The live instance (set in onCreate, cleared in onDestroy), for the playlist managers' statics. */
	private static volatile AudioService instance;

	/** Position in milliseconds that the next track starts from; the screens set 0 before each play. */
	public int startIndex;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private boolean prepared = false;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	// The track the player holds, and its URI when it plays from the cache.
	private AudioItem currentItem;
	private String cachedUri;
	private int startPosition;
	private boolean autoResume = false;
	private int playerType;
	private boolean foreground = false;
	// A download-and-play request waiting for its playlist to be loaded.
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	// Screen class names by playlist id: the lists that the playlist managers build carry no owner.
	private final Map<String, String> owners = new HashMap<String, String>();

	/** Plays the track that PLAY waits for once its playlist manager has loaded the list. */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (instance == service && service.pendingPlaylistId != null
							&& service.pendingPlaylistId.equals(loaded.id)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * When the service holds the list that was expanded (the same id), the expanded list takes its
	 * place, with its play modes and the track the player holds, so playback goes on through the
	 * new tracks even when no screen hands the list over. The owner noted for the id stays.
	 */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		final AudioService service = instance;
		if (service != null && expanded != null) {
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Playlist held = service.playlist;
					if (held != null && held.matches(expanded) && !held.isSameAs(expanded)) {
						expanded.repeatMode = held.repeatMode;
						expanded.playOrder = held.playOrder;
						expanded.setCurrentIndex(expanded.indexOf(service.getCurrentItem()));
						service.setPlaylist(expanded);
					}
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this) {
			instance = null;
		}
		handler.removeCallbacksAndMessages(null);
		savePosition();
		releasePlayer();
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null ? intent.getAction() : null);
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				// Of the download-and-play extras only PLAYLIST_ID and PLAYLIST_LOAD_INTENT are needed.
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
					// Another screen's list: its playlist manager loads it and hands it over through
					// onPlaylistLoaded, which then plays the track.
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				} else {
					play(index);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				previous();
			} else if (ACTION_NEXT.equals(action)) {
				next();
			}
		}
		return START_NOT_STICKY;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
			noteOwner(playlist);
		}
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** True while a prepared track is held (playing or paused). */
	public boolean hasTrack()
	{
		return player != null && prepared;
	}

	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		return item != null && item.type != null && item.type.isLiveStream();
	}

	/** Milliseconds, or -1 without a prepared track. */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, or -1 without a prepared track. */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int msec)
	{
		if (hasTrack()) {
			player.seekTo(msec);
			Intent intent = new Intent("com.alveTra.broadcast.POSITION_CHANGED");
			intent.putExtra("com.alveTra.extra.SEEK_POSITION", msec);
			send(intent);
		}
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public Playlist.PlayOrder getPlayOrder()
	{
		return (playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL);
	}

	/** The current item's title, or its URI when it has none; "" without an item. */
	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		if (item == null) {
			return "";
		}
		return (item.title != null && item.title.length() > 0 ? item.title : item.uri);
	}

	/** The track the player holds; before any track is started, the playlist's current item. */
	public AudioItem getCurrentItem()
	{
		if (currentItem != null) {
			return currentItem;
		}
		return (playlist != null ? playlist.getCurrentItem() : null);
	}

	/*
	 * PLAYBACK
	 */

	// -1 means the playlist's current index (0 when it has none). The paused track resumes.
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		if (state == PlaybackState.Paused && hasTrack() && playlist.isCurrentIndex(index)
				&& AudioItem.areEqual(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	private void pause()
	{
		if (state == PlaybackState.Playing && hasTrack()) {
			player.pause();
			savePosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		savePosition();
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void previous()
	{
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			startTrack();
		}
	}

	private void next()
	{
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			startTrack();
		} else {
			stop();
		}
	}

	// Prepares the playlist's current item; onPrepared starts it.
	private void startTrack()
	{
		savePosition();
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		startPosition = startIndex;
		startIndex = 0;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.type == AudioItem.TrackType.ASSET) {
				String path = currentItem.uri;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + currentItem.uri;
				}
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				String source = currentItem.uri;
				AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
				if (currentItem.type == AudioItem.TrackType.URL && cache != null
						&& cache.getItem(currentItem.uri).state == CacheItem.CacheState.DOWNLOADED) {
					source = cache.getFilePath(currentItem.uri);
					cachedUri = currentItem.uri;
					if (autoResume) {
						startPosition = cache.getItem(currentItem.uri).progress;
					}
				}
				player.setDataSource(source);
			}
		} catch (IOException | IllegalArgumentException e) {
			String text = getNowPlayingText();
			releasePlayer();
			sendError(text);
			setState(PlaybackState.Stopped);
			return;
		}

		send(new Intent("com.alveTra.broadcast.TRACK_CHANGED"));
		Intent textIntent = new Intent("com.alveTra.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.alveTra.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		send(textIntent);
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp != player) {
			return;
		}
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	// The playlist moves on as its repeat mode and play order say (under ONE_TRACK it stays on the
	// track, which plays again); when it has no next track, playback stops.
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player) {
			return;
		}
		// A finished cached track starts from the beginning next time.
		if (cachedUri != null) {
			AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
			if (cache != null) {
				cache.setProgress(cachedUri, 0);
			}
			cachedUri = null;
		}
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player) {
			String text = getNowPlayingText();
			savePosition();
			releasePlayer();
			sendError(text);
			setState(PlaybackState.Stopped);
		}
		return true;
	}

	// Keeps the position of a track playing from the cache as the cache's stored position.
	private void savePosition()
	{
		if (cachedUri != null && hasTrack()) {
			AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
			if (cache != null) {
				cache.setProgress(cachedUri, player.getCurrentPosition());
			}
		}
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		cachedUri = null;
	}

	/*
	 * BROADCASTS AND NOTIFICATION
	 */

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.alveTra.broadcast.STATE_CHANGED");
		intent.putExtra("com.alveTra.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
		updateForeground();
	}

	private void sendError(String trackText)
	{
		Intent intent = new Intent("com.alveTra.broadcast.ERROR");
		intent.putExtra("com.alveTra.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, trackText));
		send(intent);
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void noteOwner(Playlist list)
	{
		if (list.id != null && list.owner != null) {
			owners.put(list.id, list.owner);
		}
	}

	// In the foreground with a notification while playing, out of it otherwise.
	private void updateForeground()
	{
		if (state == PlaybackState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
			foreground = true;
		} else if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	private android.app.Notification buildNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_black_24dp)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist != null ? playlist.title : null)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		// Tapping it opens the screen that owns the playlist.
		String owner = null;
		if (playlist != null) {
			owner = (playlist.owner != null ? playlist.owner : owners.get(playlist.id));
		}
		if (owner != null) {
			Intent open = new Intent().setClassName(this, owner);
			open.putExtra("AutoPlayTrack", -1);
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
