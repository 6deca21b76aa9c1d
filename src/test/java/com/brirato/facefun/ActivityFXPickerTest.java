/*
 * Robolectric tests for the effect picker activity: its tab row, a SlidingTabLayout over a
 * ViewPager; its grid of effects on each tab; and the tab it remembers between launches. Each test
 * starts the activity with setup, idles the main looper, then reaches directly into the tab strip,
 * the pager and the pager's fragments.
 */
package com.brirato.facefun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityFXPickerTest {

	/** Starts the picker as the editor does. */
	private static ActivityController<ActivityFXPicker> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFXPicker.class);
		ActivityController<ActivityFXPicker> controller =
				Robolectric.buildActivity(ActivityFXPicker.class, intent).setup();
		// Idling lets posted pager work run, so the tabs and fragments exist before the test looks
		// at them.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The tab views: the single strip inside the SlidingTabLayout. */
	private static ViewGroup tabStrip(Activity activity) {
		// SlidingTabLayout adds its TabStrip as its only child, so child 0 is the strip.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
	}

	@Test
	public void tabsShowTitlesAndSwitchThePager() {
		ActivityFXPicker activity = start().get();
		ViewGroup strip = tabStrip(activity);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Two tabs, one per adapter title, with the first page selected at start.
		assertEquals(2, strip.getChildCount());
		TextView warp = (TextView) strip.getChildAt(0), mix = (TextView) strip.getChildAt(1);
		assertEquals("Warp", warp.getText().toString());
		assertEquals("Mix", mix.getText().toString());
		// Tab text must use the tabtext colour resource.
		assertEquals(activity.getResources().getColor(R.color.tabtext), mix.getCurrentTextColor());
		assertEquals(0, pager.getCurrentItem());
		assertTrue(warp.isSelected());

		mix.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(mix.isSelected());
		assertFalse(warp.isSelected());
		// Tabs share the width evenly.
		assertTrue(warp.getWidth() > 0);
		assertEquals(warp.getWidth(), mix.getWidth());
		// Two equal tabs cover the strip, allowing one pixel lost to integer rounding.
		assertTrue(warp.getWidth() * 2 >= strip.getWidth() - 1);
		// The indicator bar is drawn under the selected tab only.
		Bitmap drawn = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
		strip.draw(new Canvas(drawn));
		// Samples the bottom row, where the bar is drawn, at the centre of each tab. The selected
		// Mix tab must show the indicator colour and Warp must not.
		int y = strip.getHeight() - 1, indicator = activity.getResources().getColor(R.color.tabindicator);
		assertEquals(indicator, drawn.getPixel(mix.getLeft() + mix.getWidth() / 2, y));
		assertTrue(indicator != drawn.getPixel(warp.getWidth() / 2, y));
	}

	@Test
	public void gridTapReturnsEffectAndTab() {
		ActivityFXPicker activity = start().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// position, which finds the Mix page's grid.
		GridView grid = (GridView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView()
				.findViewById(R.id.gridview);
		// The second tab offers 22 effects, the same count ffn accepts for tab 1.
		assertEquals(22, grid.getAdapter().getCount());

		// A tap on cell 3 must set an OK result with effect 3 and tab 1, and close the picker.
		grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(3, result.getIntExtra("fxid", -1));
		assertEquals(1, result.getIntExtra("fxcatid", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reopensOnTheLastShownTab() {
		ActivityController<ActivityFXPicker> first = start();
		((ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(1);
		// Tearing the activity down must store the tab on show in the preferences.
		first.pause().stop().destroy();
		// The -1 default tells a missing key apart from tab 0.
		assertEquals(1, RuntimeEnvironment.getApplication()
				.getSharedPreferences("fsprefs", 0).getInt("fxtab", -1));

		ActivityFXPicker again = start().get();
		assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
		// The remembered tab must be current in the pager and selected in the tab strip.
		assertTrue(tabStrip(again).getChildAt(1).isSelected());
	}
}
