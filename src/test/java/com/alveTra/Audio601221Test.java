/*
 * Tests the Audio601221 screen, whose playlist expands a podcast feed from the local station into
 * five rows and saves them to a JSON file. A station is started before every test and stopped
 * after it. The open method keeps the activity controller so close can take the screen through
 * pause, stop and destroy. Rows are reached by laying the RecyclerView out by hand so view holders
 * exist. Context actions go through a real ContextMenuBuilder that the row fills, so a test can
 * only pick an item the row actually offers.
 */
package com.alveTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.Station;

/**
 * Audio601221 (Night Radio) as the launcher starts it. Its playlist is expandable: asset, station file, live stream,
 * then the podcast feed's two episodes. The common paths are tested on the other screens; these follow this screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio601221Test
{
	/**
	 * The first episode is row 3 and the station's fourth file is row 1; several tests compare
	 * against these addresses.
	 */
	private static final String EPISODE_ONE = "http://127.0.0.1:8765/files/episode_one.wav";
	private static final String STATION_FOUR = "http://127.0.0.1:8765/files/station_four.wav";

	private Station station;
	/**
	 * The controller from the last open; close uses it, so open must come first.
	 */
	private ActivityController<Audio601221> controller;

	@Before
	public void startStation() throws Exception
	{
		station = Host.startStation();
	}

	@After
	public void stopStation()
	{
		station.stop();
	}

	private Audio601221 open(Intent extras)
	{
		controller = Host.launch(Audio601221.class, extras);
		return controller.get();
	}

	private void close()
	{
		controller.pause().stop().destroy();
		Host.settle();
	}

	private static List<String> rows(Activity screen)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// Reads each row's title in adapter order, so equal lists mean the same rows in the same
		// order.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private static View row(Activity screen, int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measures the list exactly at 480 by 800 and lays it out so the adapter binds view
		// holders. Without a layout pass, findViewHolderForAdapterPosition finds no holder.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the row's context menu and picks the item of the given group. */
	private static void contextItem(Activity screen, int position, int group)
	{
		// The row's own context-menu listener fills the menu, and the first item in the requested
		// group is then picked. A row without that group fails the test instead of silently doing
		// nothing.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				Host.settle();
				return;
			}
		}
		fail("row " + position + " offers no item of group " + group);
	}

	private static MenuItem toolbarItem(Activity screen, int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static String dialogText(int id)
	{
		// Reads from the newest dialog, so the dialog must already be showing.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void openExpandsTheFeedSavesItAndAReopenLoadsTheSavedFile()
	{
		Audio601221 screen = open(null);
		assertEquals("Night Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		List<String> expanded = rows(screen);
		// Three rows come from the arrays and two episodes from the feed.
		assertEquals(5, expanded.size());
		assertEquals("Midnight Hum", expanded.get(0));
		assertEquals("Episode one", expanded.get(3));
		// Opening writes the expanded list to the app's files directory.
		assertTrue(screen.getFileStreamPath("Audio601221_playlist.json").exists());
		close();

		// With the station stopped, the reopened screen can only get its rows from the saved file,
		// and they must match the first list.
		station.stop();
		assertEquals(expanded, rows(open(null)));
	}

	@Test
	public void tappedEpisodePlaysPauseBlinksTheTimeAndNextAndPreviousMove()
	{
		Audio601221 screen = open(null);
		AudioService service = Host.service(AudioService.class);
		// Row 3 is the first episode.
		row(screen, 3).performClick();
		Host.settle();
		assertTrue(service.isPlaying());
		assertEquals(EPISODE_ONE, service.getCurrentItem().uri);

		screen.findViewById(R.id.pause).performClick();
		Host.settle();
		assertTrue(service.isPaused());
		View time = screen.findViewById(R.id.time_current);
		boolean hidden = false;
		boolean shown = false;
		// Eight 500 ms steps cover four seconds. The time must be seen both hidden and shown,
		// because on this screen it blinks while paused.
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			hidden |= time.getVisibility() == View.INVISIBLE;
			shown |= time.getVisibility() == View.VISIBLE;
		}
		assertTrue(hidden && shown);

		screen.findViewById(R.id.next).performClick();
		Host.settle();
		// Next moves to the second episode, and prev returns to the first.
		assertEquals("http://127.0.0.1:8765/files/episode_two.wav", service.getCurrentItem().uri);
		screen.findViewById(R.id.prev).performClick();
		Host.settle();
		assertEquals(EPISODE_ONE, service.getCurrentItem().uri);
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsAndSurviveARestart()
	{
		Audio601221 screen = open(null);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		close();

		screen = open(null);
		// After the restart, the toolbar's submenu check marks show the restored modes without
		// toggling them.
		assertTrue(toolbarItem(screen, R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(toolbarItem(screen, R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareOfAnEpisodeSendsItsTitleAndAddress()
	{
		Audio601221 screen = open(null);
		contextItem(screen, 3, 4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Episode one " + EPISODE_ONE, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerAndSavesTheList()
	{
		Audio601221 screen = open(null);
		// The saved file's modification time is set back, so a later time proves refresh rewrote
		// it.
		File saved = screen.getFileStreamPath("Audio601221_playlist.json");
		assertTrue(saved.setLastModified(1000L));
		MenuItem refresh = toolbarItem(screen, R.id.refresh);

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// The refresh item's action view, the spinner, is expanded at once and collapsed after the
		// list comes back.
		assertTrue(refresh.isActionViewExpanded());
		Host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, rows(screen).size());
		assertTrue(saved.lastModified() > 1000L);
	}

	@Test
	public void trackInfoShowsTheStationsListenersAndTitleAndAnEpisodesTags() throws Exception
	{
		// The title must be set before the track info asks the station for it.
		station.setTitle("Owl Hour");
		Audio601221 screen = open(null);
		// Group 6 on row 2, the live stream, opens track info with the station's status.
		contextItem(screen, 2, 6);
		assertTrue(dialogText(R.id.title_text).endsWith("Owl Hour"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Maximum listeners: 32"));
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it, where Android prepares it on every show
		screen.removeDialog(2);

		// The tag is seeded before the episode's info dialog is opened.
		Host.tag(EPISODE_ONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Crew");
		contextItem(screen, 3, 6);
		assertEquals("Episode one", dialogText(R.id.title_text));
		assertEquals("Night Crew", dialogText(R.id.artist_text));
	}

	@Test
	public void alarmSoundIsSetAfterThePermissionSteps()
	{
		AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Write-settings access is refused, so the settings screen comes first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
		Audio601221 screen = open(null);
		contextItem(screen, 0, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
		// Access is allowed before the result comes back, so the screen moves on to the storage
		// permission.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Request code 3 is the one answered next.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadOfAnEpisodeAndDeleteDownload()
	{
		Audio601221 screen = open(null);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// Group 12 downloads the episode; the settle inside contextItem must complete it before
		// the file check.
		contextItem(screen, 3, 12);
		File file = new File(cache.getFilePath(EPISODE_ONE));
		assertTrue(file.isFile());

		// Group 19 on the same row deletes the download.
		contextItem(screen, 3, 19);
		assertFalse(file.exists());
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnceTheExpandedListArrives()
	{
		// Checked right after open, so playback of row 1 must already have started during the
		// launch, once the expanded list arrived.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		AudioService service = Host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(STATION_FOUR, service.getCurrentItem().uri);
	}
}
