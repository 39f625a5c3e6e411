/*
 * Launches each named screen Activity through Host while a local Station runs, then prints its
 * title, list rows with the playing one marked, control texts and visible toolbar menu items.
 * Screens are looked up by class name, so one missing from the build is reported and skipped. Each
 * screen is paused, stopped and destroyed, then Host.settle is called before the next one starts.
 * The station is stopped in a finally block even if a screen throws.
 */
package com.alveTra;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import station.Station;

/**
 * The start example: starts a screen from its launcher intent under Robolectric and prints what it shows (title,
 * rows, controls, menu). It only prints. Run it with
 * {@code mvn -B -q test -Dtest=StartExample -Dscreen=Audio600322}; without -Dscreen it starts each screen in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	/**
	 * The screens started in turn when no -Dscreen property is given.
	 */
	private static final String[] SCREENS = { "Audio600322", "Audio601218", "Audio601219", "Audio601221" };

	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "");
		String[] screens = screen.isEmpty() ? SCREENS : new String[] { screen };
		// the screens' remote tracks and podcast feeds point at the station on port 8765
		Station station = Host.startStation();
		try {
			for (String name : screens) {
				show(name);
			}
		} finally {
			station.stop();
		}
	}

	private static void show(String name)
	{
		Class<? extends Activity> screenClass;
		try {
			// Only ClassNotFoundException is caught; a class that is not an Activity makes
			// asSubclass throw and stops the run.
			screenClass = Class.forName("com.alveTra." + name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("== " + name + ": not in the build");
			return;
		}
		ActivityController<? extends Activity> controller = Host.launch(screenClass, null);
		Activity activity = controller.get();

		System.out.println("== " + name + ": " + activity.getTitle());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		RecyclerView.Adapter<?> adapter = recycler.getAdapter();
		// A list with no adapter counts as zero rows.
		int rows = adapter != null ? adapter.getItemCount() : 0;
		for (int i = 0; i < rows; i++) {
			AudioItem item = ((AudioListAdapter) adapter).getItem(i);
			// findViewByPosition gives null for rows that are not laid out, and those print as not
			// playing; a visible row_image marks the playing row.
			View row = recycler.getLayoutManager().findViewByPosition(i);
			boolean playing = row != null && row.findViewById(R.id.row_image).getVisibility() == View.VISIBLE;
			System.out.println("  row " + i + (playing ? " > " : "   ") + item.title + " - " + item.description);
		}
		if (rows == 0) {
			System.out.println("  (no rows)");
		}

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		System.out.println("  controls: \"" + text(activity, R.id.track_title) + "\" " + text(activity, R.id.time_current)
				+ " / " + text(activity, R.id.time_total) + ", seek bar " + (seekBar.isEnabled() ? "on" : "off") + ", "
				+ (visible(activity, R.id.play) ? "[play]" : "") + (visible(activity, R.id.pause) ? "[pause]" : "")
				+ " [prev] [next] [shuffle] [repeat]");

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				// Hidden items are skipped, and the rest are joined with commas.
				items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
			}
		}
		System.out.println("  menu: " + items);

		// Tearing each screen down before the next one starts keeps screens from overlapping.
		controller.pause().stop().destroy();
		Host.settle();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean visible(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
