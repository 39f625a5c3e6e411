/*
 * Launches Audio601218 through Host.launch under Robolectric, with a Station running for every
 * test because the list is only complete once the podcast entry has been expanded from the
 * station's feed. The tests check that the expanded list is saved to a file and reused, how the
 * refresh item spins, the controls and modes, sharing, track info (also across a rotation), the
 * alarm sound, downloads and auto-play. tearDown clears Audio601218_PlaylistManager's current
 * playlist, so no test starts with the list the previous one left.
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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.Station;

/**
 * Audio601218 (Podcast Corner) as the launcher starts it. Its list is expandable: the podcast
 * entry is expanded into the station feed's two episodes (rows 3 and 4) and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio601218Test
{
	/**
	 * The name of the saved list in the app's files directory, found with getFileStreamPath.
	 */
	private static final String FILE = "Audio601218_playlist.json";
	/**
	 * The address of the first feed episode, row 3, used when it is shared and cached.
	 */
	private static final String EPISODE = "http://127.0.0.1:8765/files/episode_one.wav";

	private Station station;
	private ActivityController<Audio601218> controller;
	private Audio601218 screen;

	@Before
	public void setUp() throws Exception
	{
		station = Host.startStation();
	}

	@After
	public void tearDown()
	{
		close();
		station.stop();
		// The playlist is cleared last, after the screen that used it has gone.
		Audio601218_PlaylistManager.setCurrentPlaylist(null);
	}

	private void open(Intent extras)
	{
		controller = Host.launch(Audio601218.class, extras);
		screen = controller.get();
	}

	/**
	 * controller is set back to null, so a second close, such as tearDown makes after a test's own
	 * close, does nothing.
	 */
	private void close()
	{
		if (controller != null) {
			controller.pause().stop().destroy();
			Host.settle();
			controller = null;
		}
	}

	private static AudioService player()
	{
		return Host.service(AudioService.class);
	}

	/**
	 * A height of 1600 leaves room for every row the tests read, up to row 3.
	 */
	private RecyclerView list()
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		return recycler;
	}

	private View row(int position)
	{
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	/** Long-presses the row and chooses the context item of the group. */
	private void choose(int position, int group)
	{
		select(position, group);
		// choose settles after the choice, while the rotation test calls select alone so that the
		// work it starts stays pending.
		Host.settle();
	}

	/** Chooses the context item of the group, leaving what it starts to run. */
	private void select(int position, int group)
	{
		// This is the same lookup a long press leads to: the row fills a ContextMenuBuilder and
		// the first item of the group is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		fail("row " + position + " offers no group " + group);
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		Host.settle();
	}

	private MenuItem toolbarItem(int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started activity off the queue, so each share is read once.
	 */
	private String sharedText()
	{
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensByExpandingTheFeedAndSavesIt()
	{
		open(null);
		assertEquals("Podcast Corner", screen.getTitle().toString());
		// Five rows: the screen's own entries plus the two episodes, with row 3 the first episode.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Corner Bell", rowTitle(0));
		assertEquals("Episode one", rowTitle(3));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		// The file exists as soon as open returns.
		assertTrue(screen.getFileStreamPath(FILE).exists());
		// Once the list has loaded, the refresh item's action view is collapsed.
		assertFalse(toolbarItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void refreshSpinsUntilExpandedAgain()
	{
		open(null);
		File saved = screen.getFileStreamPath(FILE);
		// The saved file is deleted first, so its reappearance shows that the refresh wrote it
		// again.
		assertTrue(saved.delete());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Checked before Host.settle: the action view is expanded while the refresh runs.
		assertTrue(toolbarItem(R.id.refresh).isActionViewExpanded());
		Host.settle();
		assertFalse(toolbarItem(R.id.refresh).isActionViewExpanded());
		assertTrue(saved.exists());
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void reopenWithinADayLoadsTheSavedList() throws Exception
	{
		open(null);
		close();
		// an episode renamed in the saved file tells a loaded list from an expanded one
		File saved = screen.getFileStreamPath(FILE);
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("Episode one", "Episode uno").getBytes(StandardCharsets.UTF_8));
		open(null);
		assertEquals("Episode uno", rowTitle(3));
		assertFalse(toolbarItem(R.id.refresh).isActionViewExpanded());

		// a day and an hour old: expanded again from the feed
		close();
		// 90,000,000 ms is 25 hours; setLastModified returns false when the change is refused,
		// which the assert catches.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 90000000L));
		open(null);
		// The feed's own title is back, so the list was expanded again and not loaded from the
		// file.
		assertEquals("Episode one", rowTitle(3));
	}

	@Test
	public void playsPausesWithBlinkingTimeAndSkips()
	{
		open(null);
		row(0).performClick();
		Host.settle();
		assertTrue(player().isPlaying());
		assertTrue(text(screen.getWindow().getDecorView(), R.id.track_title).contains("Corner Bell"));

		click(R.id.pause);
		assertTrue(player().isPaused());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// After 500 ms of main-looper time while paused, the current-time view has changed its
		// visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int after = time.getVisibility();
		assertTrue(before != after);

		click(R.id.next);
		// Next moves from row 0 to the following entry, and Prev moves back.
		assertEquals("Station Two Intro", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Corner Bell", player().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatToggleAndSurviveARestart()
	{
		open(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The modes have to survive a full destroy and a new launch.
		close();

		open(null);
		Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// onPrepareOptionsMenu is called by hand so that the items show the restored modes.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		click(R.id.indicator_shuffle);
		// The indicator toggles from the restored state, so one click turns shuffle off.
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesAnEpisode()
	{
		open(null);
		choose(3, 4);
		// The share names the episode title followed by its address.
		assertEquals("Listening to Episode one " + EPISODE, sharedText());
	}

	@Test
	public void trackInfoShowsStationFiguresAndAssetTags() throws Exception
	{
		station.setTitle("Corner Talk");
		open(null);
		// choose settles, so the status fetch for the stream in row 2 has finished and its dialog
		// is showing.
		choose(2, 6);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).contains("Corner Talk"));
		// The status text carries the listener figures.
		assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("listeners"));
		info.dismiss();

		// The album tag is registered for the asset name tone_b.wav, which row 0 plays.
		Host.tag("tone_b.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Corner Sounds");
		choose(0, 6);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Corner Sounds", text(info.getWindow().getDecorView(), R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void assetTrackInfoFetchSurvivesARotation()
	{
		open(null);
		// the fetch waits until the screen has turned, while the new screen's list is still being loaded
		List<Runnable> fetches = new ArrayList<>();
		// Tasks are collected instead of run, so the info fetch that select starts stays pending
		// through the rotation.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		select(0, 6);
		Bundle state = new Bundle();
		// The saved state goes into a new controller built from the same intent, as in a rotation.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio601218.class, screen.getIntent()).create(state).start().restoreInstanceState(state);
		screen = controller.get();
		// Android restores the progress dialog here; Robolectric keeps no managed dialogs, so it is shown as Android shows it
		screen.showDialog(3);
		controller.resume().visible();
		// fetches.size() is read on each pass, so tasks queued while earlier ones run are run as
		// well.
		for (int i = 0; i < fetches.size(); i++) {
			fetches.get(i).run();
		}
		Host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The result is shown on the new screen and names row 0's entry.
		assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).contains("Corner Bell"));
	}

	@Test
	public void setsAlarmSoundThroughThePermissionSteps()
	{
		AppOpsManager appOps = (AppOpsManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.APP_OPS_SERVICE);
		String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
		// The steps match the ringtone test's, but the grant is delivered with request code 3 and
		// the alarm uri is checked at the end.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
		open(null);

		choose(0, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadsAndDeletesAnEpisode()
	{
		open(null);
		// choose settles, so the download has finished before the cache is read.
		choose(3, 12);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(EPISODE).state);
		File file = new File(cache.getFilePath(EPISODE));
		assertTrue(file.exists());

		choose(3, 19);
		// Deleting removes the file from disk.
		assertFalse(file.exists());
	}

	@Test
	public void autoPlayTrackPlaysOnceTheListArrives()
	{
		// Without any Host.settle, the second row's track is playing right after launch, once the
		// expanded list has arrived.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(player().isPlaying());
		assertEquals("Station Two Intro", player().getCurrentItem().title);
	}
}
