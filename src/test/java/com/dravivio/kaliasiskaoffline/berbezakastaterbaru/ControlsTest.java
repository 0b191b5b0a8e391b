/*
 * Checks two UI helpers under Robolectric: binding CustomCheckboxPreference must turn off
 * single-line mode on the row's title, and ColumnGridLayoutManager must derive its span count from
 * the list's measured width on a large screen while keeping the base count on the default
 * configuration. The grid tests attach a RecyclerView to a real activity and idle the main looper
 * so that a layout pass has run; the last test attaches the manager before layout to show that the
 * count changes once the width is known.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two controls: the wrapping checkbox preference and the column grid's span-count rule.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * Resource qualifiers for a 600dp-wide, large, mdpi screen; at mdpi one dp is one pixel, so
	 * the screen is 600px wide as the tablet test assumes.
	 */
	private static final String TABLET = "w600dp-h1000dp-large-mdpi";

	@Test
	public void checkboxPreferenceLetsAOneLineTitleWrap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout row = new LinearLayout(activity);
		// The title starts single-line so that the assertion can pass only if binding turned that
		// mode off.
		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);

		// createInstanceForTests wraps the bare row in a holder without needing an adapter.
		new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

		assertFalse(title.isSingleLine());
	}

	/** A 1200px list on a 600px tablet: cells closest to 600 / 2 = 300px wide take 4 columns. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletPicksTheColumnCountClosestToTheIdealCellWidth() {
		// The list is already measured at 1200px when the manager is attached, so no further
		// layout is needed before the count is read.
		RecyclerView list = laidOutList(1200);
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(list.getContext(), 2);

		list.setLayoutManager(grid);

		assertEquals(4, grid.getSpanCount());
	}

	@Test
	public void phoneKeepsTheBaseColumnCount() {
		// Same 1200px list without the tablet qualifiers: the count stays at the constructor's 2
		// even though the tablet rule would give 4.
		RecyclerView list = laidOutList(1200);
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(list.getContext(), 2);

		list.setLayoutManager(grid);

		assertEquals(2, grid.getSpanCount());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void listNotLaidOutYetGetsItsCountAfterTheFirstLayout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(list, new FrameLayout.LayoutParams(1200, 100));

		list.setLayoutManager(grid);
		// No layout has run yet, so the width is 0 and the manager still reports the base count.
		assertEquals(0, list.getWidth());
		assertEquals(2, grid.getSpanCount());

		// Idling runs the pending layout; the width becomes 1200 and the count is then recomputed
		// to 4.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1200, list.getWidth());
		assertEquals(4, grid.getSpanCount());
	}

	/**
	 * Builds and lays out a list of the given width in a fresh activity; the width assertion makes
	 * sure that the span expectations rest on the requested width.
	 */
	private static RecyclerView laidOutList(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		RecyclerView list = new RecyclerView(activity);
		root.addView(list, new FrameLayout.LayoutParams(width, 100));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(width, list.getWidth());
		return list;
	}
}
