/*
 * Drives the Audio601219 activity under Robolectric through the Host helper, which launches the
 * screen, runs pending work with settle and hands back running services. Each test launches a
 * fresh screen and acts on its views or context-menu items. It then checks the AudioService, the
 * AudioCacheService, toasts, dialogs or started intents. Tests that need the local audio server
 * start it with Host.startStation and keep it in the radio field, so the After method stops it
 * even when an assertion fails. Context actions are simulated with RoboMenuItem: its group selects
 * the action and its id selects the row.
 */
package com.alveTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Audio601219 (Evening Chimes) as the launcher starts it: a list built from its arrays (asset, station file, live stream). */
@RunWith(RobolectricTestRunner.class)
public class Audio601219Test
{
	/**
	 * Address of the second row's file on the local station. The share and download tests compare
	 * against it, so it must match the URL the screen uses for that row.
	 */
	private static final String FILE_URI = "http://127.0.0.1:8765/files/station_three.wav";

	/**
	 * Set only by the tests that start the station and null otherwise, which is why stopStation
	 * checks it first.
	 */
	private station.Station radio;

	@After
	public void stopStation()
	{
		if (radio != null) {
			radio.stop();
		}
	}

	/**
	 * A null extras intent gives a plain launch, as from the launcher; a non-null one carries
	 * options such as AutoPlayTrack.
	 */
	private static Audio601219 launch(Intent extras)
	{
		return Host.launch(Audio601219.class, extras).get();
	}

	/** Picks a row's context menu item (group = action, id = row) and settles. */
	private static void pick(Audio601219 screen, int group, int row)
	{
		// The item id carries the row position and the group carries the action, so pick(screen,
		// 6, 2) asks for group 6 on the third row.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		// Fails the test unless the screen reports the item as handled.
		assertTrue(screen.onContextItemSelected(item));
		// Runs the work the action queued, such as dialogs, services and started activities, so
		// the caller can inspect the results at once.
		Host.settle();
	}

	private static String text(View root, int id)
	{
		// The id must name a TextView inside root; any other view makes the cast throw.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static AudioService player()
	{
		return Host.service(AudioService.class);
	}

	@Test
	public void opensWithTitleRowsAndControls()
	{
		Audio601219 screen = launch(null);
		assertEquals("Evening Chimes", ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Evening Chime", text(list.getChildAt(0), R.id.row_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertNotNull(screen.findViewById(R.id.seekbar));
	}

	/** Tap, next, prev; on this screen the time blinks while playing and holds still while paused. */
	@Test
	public void playsMovesAndBlinksWhilePlaying() throws Exception
	{
		// The station must be up before the row is played, because the next track is a file on it.
		radio = Host.startStation();
		Audio601219 screen = launch(null);
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.getChildAt(0).performClick();
		Host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Evening Chime", player().getCurrentItem().title);
		// More than one distinct visibility within three seconds means the time display blinked
		// while playing.
		assertTrue(visibilities(screen.findViewById(R.id.time_current)) > 1);

		// Next moves from row 0 to row 1, the station file, and prev brings it back.
		screen.findViewById(R.id.next).performClick();
		Host.settle();
		assertEquals("Station Three Dusk Signal", player().getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		Host.settle();
		assertEquals("Evening Chime", player().getCurrentItem().title);

		screen.findViewById(R.id.pause).performClick();
		Host.settle();
		assertTrue(player().isPaused());
		// Exactly one visibility over three seconds means the time holds still while paused.
		assertEquals(1, visibilities(screen.findViewById(R.id.time_current)));
	}

	/** How many different visibilities the view shows over three seconds. */
	private static int visibilities(View view)
	{
		// Twelve 250 ms steps of the main looper cover three seconds, with a visibility sample
		// after each step. The set keeps distinct values only, so a steady view gives 1 and a view
		// flipping between VISIBLE and INVISIBLE gives 2.
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			seen.add(view.getVisibility());
		}
		return seen.size();
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsAndSurviveARestart()
	{
		// The controller is kept so the first screen can be taken through pause, stop and destroy,
		// as a real exit would.
		ActivityController<Audio601219> first = Host.launch(Audio601219.class, null);
		first.get().findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		first.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		first.pause().stop().destroy();
		// Lets any saving of the modes finish before the second launch.
		Host.settle();

		Audio601219 again = launch(null);
		// Shuffle toggling to off and repeat moving from single to all show that both modes were
		// restored. A fresh default state would again report shuffle on.
		again.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		again.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheRowAsListeningTo()
	{
		Audio601219 screen = launch(null);
		// Group 4 on row 1, the station file, sends a share intent.
		pick(screen, 4, 1);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The text is "Listening to ", then the title, a space and the file address.
		assertEquals("Listening to Station Three Dusk Signal " + FILE_URI, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The live stream's info comes through Audio601219_StreamFetchListener: the station's listeners and the title it plays. */
	@Test
	public void trackInfoOnTheStreamShowsListenersAndTitle() throws Exception
	{
		radio = Host.startStation();
		// The title is set before launch so the live stream's info shows it.
		radio.setTitle("Dusk Hour");
		Audio601219 screen = launch(null);
		// Group 6 on row 2, the live stream, opens the track-info dialog.
		pick(screen, 6, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).startsWith("Evening Live Stream"));
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).contains("Dusk Hour"));
		String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
		// Passing status as the message shows the actual text if the check fails.
		assertTrue(status, status.startsWith("Stream is online") && status.contains("listeners ("));
	}

	/** A file's tags come through Audio601219_TrackInfoListener and reach the dialog. */
	@Test
	public void trackInfoOnAFileShowsItsTags() throws Exception
	{
		// Seeds the metadata the retriever returns for the asset file. It must happen before the
		// dialog is opened.
		Host.tag("tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Maker");
		Host.tag("tone_c.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
		Host.tag("tone_c.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		Audio601219 screen = launch(null);
		pick(screen, 6, 0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Evening Chime", text(info, R.id.title_text));
		assertEquals("Chime Maker", text(info, R.id.artist_text));
		assertEquals("Evenings", text(info, R.id.album_text));
		assertEquals("2019", text(info, R.id.year_text));
		// The stream status line is hidden for a file.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Write-settings screen, then the storage permission, then SetRingtoneService sets the alarm sound. */
	@Test
	public void setsTheAlarmSoundAfterThePermissionSteps()
	{
		android.content.Context app = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
		// Write-settings access is denied at first, so the screen has to send the user to the
		// settings screen before it can set the sound.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio601219 screen = launch(null);
		pick(screen, 3, 0);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The settings screen is started for a result, so the flow continues only when that result
		// is delivered.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Access is allowed before the result comes back, as if the user had granted it in
		// Settings.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		Host.settle();
		// The next step asks for storage permission.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not deliver the permission answer itself, so it is passed in by hand
		// with request code 3.
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Host.settle();
		// A non-null default alarm sound shows SetRingtoneService ran to the end.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadsAStationTrackAndDeletesIt() throws Exception
	{
		radio = Host.startStation();
		Audio601219 screen = launch(null);
		// Group 12 on row 1 downloads the station file; the settle inside pick must let the
		// download finish, because the state is checked right after.
		pick(screen, 12, 1);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(FILE_URI).state);
		File file = new File(cache.getFilePath(FILE_URI));
		assertTrue(file.exists());
		// Group 19 deletes the download, removing the file and clearing the pin.
		pick(screen, 19, 1);
		assertFalse(file.exists());
		assertFalse(cache.getItem(FILE_URI).pinned);
	}

	@Test
	public void autoPlayTrackPlaysThatTrack() throws Exception
	{
		radio = Host.startStation();
		// AutoPlayTrack 1 selects row index 1, so playback starts without a tap.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(player().isPlaying());
		assertEquals("Station Three Dusk Signal", player().getCurrentItem().title);
	}
}
