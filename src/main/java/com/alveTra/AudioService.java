package com.alveTra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the screens' playlists with MediaPlayer. SKELETON */
public class AudioService extends Service
{
	/** Mixed case: the screens read it back with valueOf from the STATE extra. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Position in milliseconds that the next track starts from; the screens set 0 before each play. */
	public int startIndex;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }

	public void setAutoResume(boolean autoResume) { }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public PlaybackState getState() { return PlaybackState.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean hasTrack() { return false; }
	public boolean isStreaming() { return false; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int msec) { }
	public String getPlayAction() { return null; }
	public String getPauseAction() { return null; }
	public String getStopAction() { return null; }
	public String getPreviousAction() { return null; }
	public String getNextAction() { return null; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.PlayOrder getPlayOrder() { return Playlist.PlayOrder.SEQUENTIAL; }
	public String getNowPlayingText() { return null; }
	public AudioItem getCurrentItem() { return null; }

	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }
}
