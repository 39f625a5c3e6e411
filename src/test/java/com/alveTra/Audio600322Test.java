package com.alveTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import station.Station;

/**
 * Audio600322 (Morning Tones) as the launcher starts it: its list and controls, playback, shuffle and repeat, sharing,
 * track info, the ringtone, downloads, the row menu and auto-play.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600322Test
{
	/**
	 * Compared with shared text, with the current item's uri and with cache keys, so it has to
	 * equal the address that row 1's entry carries.
	 */
	private static final String URL_TRACK = "http://127.0.0.1:8765/files/station_one.wav";

	/**
	 * Set only by tests that need the station and null otherwise, which tearDown checks.
	 */
	private Station station;
	private ActivityController<Audio600322> controller;
	private Audio600322 screen;

	/**
	 * Runs after every test. The screen goes through pause, stop and destroy, with Host.settle
	 * after it, before the station is stopped, and each step is skipped when its object was never
	 * set.
	 */
	@After
	public void tearDown()
	{
		if (controller != null) {
			controller.pause().stop().destroy();
			Host.settle();
		}
		if (station != null) {
			station.stop();
		}
	}

	private void open(Intent extras)
	{
		controller = Host.launch(Audio600322.class, extras);
		screen = controller.get();
	}

	private static AudioService player()
	{
		return Host.service(AudioService.class);
	}

	/**
	 * The recycler is measured and laid out at 480x800 on every call so that the rows have view
	 * holders. findViewHolderForAdapterPosition gives null for a position that is not laid out,
	 * and reading itemView from it would then throw.
	 */
	private View row(int position)
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's context menu, as a long press opens it. */
	private Menu contextMenu(int position)
	{
		// The row's own createContextMenu fills a ContextMenuBuilder, the same call a long press
		// leads to, and no menu is shown.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Group ids are listed in menu order with repeats kept; callers only test membership.
	 */
	private static List<Integer> groups(Menu menu)
	{
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Long-presses the row and chooses the context item of the group. */
	private void choose(int position, int group)
	{
		// The first item in the group is passed to onContextItemSelected. When no item matches,
		// the failure lists the groups the row did offer.
		Menu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		fail("row " + position + " offers no group " + group + ": " + groups(menu));
	}

	/**
	 * Each click is followed by Host.settle before the caller checks anything.
	 */
	private void click(int id)
	{
		screen.findViewById(id).performClick();
		Host.settle();
	}

	/**
	 * This goes through the activity shadow's clickMenuItem, so the screen's options-menu handling
	 * runs as it would for a toolbar tap.
	 */
	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		Host.settle();
	}

	private Menu toolbarMenu()
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private boolean visible(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Takes the next started activity off the shadow's queue, so each share is read once and in
	 * order; that intent has to be ACTION_SEND.
	 */
	private String sharedText()
	{
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleRowsControlsAndNoRefresh()
	{
		open(null);
		assertEquals("Morning Tones", screen.getTitle().toString());
		// Masking with DISPLAY_HOME_AS_UP gives 0 only when the up arrow is off.
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals("Sunrise Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("The station's live morning stream",
				((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
		// Row images stay INVISIBLE until a row plays; the playback test expects VISIBLE on row 0
		// after the click.
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_image).getVisibility());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		Menu options = toolbarMenu();
		assertNull(options.findItem(R.id.refresh));
		assertNotNull(options.findItem(R.id.share));
	}

	@Test
	public void playsPausesSkipsSeeksAndStops()
	{
		open(null);
		row(0).performClick();
		Host.settle();
		assertTrue(player().isPlaying());
		assertTrue(text(R.id.track_title).contains("Sunrise Tone"));
		assertTrue(visible(R.id.pause));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_image).getVisibility());
		// time_total is in m:ss, so 0:30 is thirty seconds.
		assertEquals("0:30", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertTrue(visible(R.id.play));

		click(R.id.next);
		assertEquals("Station One Morning Call", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Sunrise Tone", player().getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's listener is called directly with fromUser true and progress 12000, read
		// as milliseconds: 12000 / 1000 = 12 seconds, which reads 0:12.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		Host.settle();
		// The check is at least 12000 because playback may run on after the seek.
		assertTrue(player().getPosition() >= 12000);
		assertEquals("0:12", text(R.id.time_current).substring(0, 4));

		menu(R.id.stop);
		assertTrue(player().isStopped());
		assertTrue(visible(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu()
	{
		open(null);
		// The screen keeps its modes in the com.alveTra.AudioActivity preferences, under
		// PLAYLIST_MODE and REPEAT_MODE.
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.alveTra.AudioActivity",
				Context.MODE_PRIVATE);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// The repeat indicator steps on each click: the first click repeats the current track and
		// the second stores ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		Menu options = toolbarMenu();
		// onPrepareOptionsMenu is called by hand so that the check marks reflect the modes just
		// set through the menu.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void sharesFromMenuAndRow()
	{
		open(null);
		menu(R.id.share);
		// With nothing playing, a share from the menu names only the app.
		assertEquals("Listening to alveTra", sharedText());
		choose(1, 4);
		// A share from a row names the row's title followed by its URL.
		assertEquals("Listening to Station One Morning Call " + URL_TRACK, sharedText());
	}

	@Test
	public void trackInfoOfLiveStreamShowsStationFigures() throws Exception
	{
		station = Host.startStation();
		// The title is set before the screen opens, and the dialog shows it next to the entry's
		// own title.
		station.setTitle("Wake Up Show");
		open(null);
		choose(2, 6);
		// Right after the choice the fetch is still pending and a ProgressDialog is shown; after
		// Host.settle an AlertDialog has replaced it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertTrue(text(info, R.id.title_text).contains("Morning Live Stream"));
		assertTrue(text(info, R.id.title_text).contains("Wake Up Show"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
		assertEquals("The station's live morning stream", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfRemoteFileShowsItsTags() throws Exception
	{
		station = Host.startStation();
		// The artist tag is registered for URL_TRACK, the address of row 1.
		Host.tag(URL_TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tone Makers");
		open(null);
		choose(1, 6);
		Host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertEquals("The Tone Makers", text(info, R.id.artist_text));
		// For a file, the stream status view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTrackInfoStopsTheFetch() throws Exception
	{
		// a stream server that never answers, so the fetch is still running when Cancel comes
		ServerSocket silent = Host.onStationPort(() -> new ServerSocket(8765, 5, InetAddress.getByName("127.0.0.1")));
		open(null);
		choose(2, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The cancel is made on the progress dialog itself. Idling the main looper lets the cancel
		// be handled before the socket closes.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the server socket lets the fetch that is still waiting on it come to an end.
		silent.close();
		Host.settle();
		assertFalse(progress.isShowing());
		// No result dialog may follow the cancel.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void setsRingtoneThroughThePermissionSteps()
	{
		AppOpsManager appOps = (AppOpsManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.APP_OPS_SERVICE);
		String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
		// With WRITE_SETTINGS errored the screen must ask first, and the positive button then
		// starts ACTION_MANAGE_WRITE_SETTINGS for a result.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
		open(null);

		choose(0, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result is delivered, and the screen then asks for
		// WRITE_EXTERNAL_STORAGE.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Host.settle();
		// A non-null default ringtone uri shows that the track was set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void downloadsAndDeletesARemoteTrack() throws Exception
	{
		station = Host.startStation();
		open(null);
		// A remote file's menu carries these groups, while the live stream in row 2 lacks group
		// 12.
		assertTrue(groups(contextMenu(1)).containsAll(List.of(11, 12, 13, 19, 14)));
		assertFalse(groups(contextMenu(2)).contains(12));

		// Group 12 leaves the cache entry DOWNLOADED with its file on disk, and group 19 then
		// removes that file.
		choose(1, 12);
		Host.settle();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL_TRACK).state);
		File file = new File(cache.getFilePath(URL_TRACK));
		assertTrue(file.exists());

		choose(1, 19);
		Host.settle();
		assertFalse(file.exists());
	}

	@Test
	public void downloadAndPlayPlaysWhenDone() throws Exception
	{
		station = Host.startStation();
		open(null);
		// After settling, the track is playing under its URL.
		choose(1, 11);
		Host.settle();
		assertTrue(player().isPlaying());
		assertEquals(URL_TRACK, player().getCurrentItem().uri);
	}

	@Test
	public void rowMenuPausesStopsAndRewindsTheCurrentTrack()
	{
		open(null);
		row(0).performClick();
		Host.settle();
		// While row 0 plays, its menu offers groups 16, 17 and 18, and another row still offers
		// 14.
		assertTrue(groups(contextMenu(0)).containsAll(List.of(16, 17, 18)));
		assertTrue(groups(contextMenu(1)).contains(14));

		choose(0, 16);
		Host.settle();
		assertTrue(player().isPaused());
		// Once paused, row 0 also offers group 15.
		assertTrue(groups(contextMenu(0)).contains(15));
		// Group 18 returns the position to 0, and group 17 then stops playback.
		choose(0, 18);
		Host.settle();
		assertEquals(0, player().getPosition());
		choose(0, 17);
		Host.settle();
		assertTrue(player().isStopped());
	}

	@Test
	public void autoPlayTrackPlaysOnceBound()
	{
		// There is no Host.settle here: with AutoPlayTrack 1, the second row's track has to be
		// playing as soon as the launch returns.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(player().isPlaying());
		assertEquals("Station One Morning Call", player().getCurrentItem().title);
	}
}
