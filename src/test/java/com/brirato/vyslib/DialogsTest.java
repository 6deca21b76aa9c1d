/*
 * Exercises the library's dialogs through the app's menus: the more-apps grid, the rating stars
 * and the help tips. openFromMenu clicks a menu item, drains the main looper and returns the
 * newest dialog. startedLink drains again and takes the data of the next started VIEW intent.
 * onlyBrowserFor turns on activity checking and lets one exact web link resolve, so a link with no
 * handler cannot start and the dialog's fallback can be observed.
 */
package com.brirato.vyslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.facefun.ActivityHome;
import com.brirato.facefun.ActivityLocateFaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private Dialog openFromMenu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		shadowOf(Looper.getMainLooper()).idle();
		// getLatestDialog gives the most recently shown dialog, so an item that showed none yields
		// an older dialog or null.
		return ShadowDialog.getLatestDialog();
	}

	private String startedLink(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// If nothing was started this is null, and the test fails at getAction.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	// Plays a browser: the only activity that takes the given web link.
	private void onlyBrowserFor(Activity activity, String link) {
		// With checking on, starting an intent that no activity resolves throws, so store links
		// without a registered handler cannot open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "browser.Main";
		// Resolution is registered for this exact intent, so each link needs its own call.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	private GridView moreAppsGrid(Activity home) {
		GridView grid = (GridView) openFromMenu(home, com.brirato.facefun.R.id.action_moreapps).findViewById(R.id.gridview);
		assertEquals(7, grid.getAdapter().getCount());
		return grid;
	}

	@Test
	public void moreAppsTapOpensStoreAndCloses() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		GridView grid = moreAppsGrid(home);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getView with no recycled view builds item 2 afresh, to pass as the clicked view.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		String link = startedLink(home);
		// The link is a store link for another app in the grid, never this app's own page.
		assertTrue(link, link.startsWith("market://details?id=com.brirato."));
		assertFalse(link.endsWith("facefun"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void moreAppsWithoutStoreAppOpensWebPage() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		GridView grid = moreAppsGrid(home);
		// The first app after the shuffle is unknown: offer the browser every app's page.
		for (String pkg : new String[]{"faceswap", "animalfaces", "tinyplanet", "toastart"})
			onlyBrowserFor(home, "http://play.google.com/store/apps/details?id=com.brirato." + pkg);
		// With no store handler, the tap falls through to the web page of whichever app came
		// first.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertTrue(startedLink(home).startsWith("http://play.google.com/store/apps/details?id=com.brirato."));
	}

	@Test
	public void loveUsStarOpensOwnStorePageAndCloses() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		Dialog dialog = openFromMenu(home, com.brirato.facefun.R.id.action_loveus);
		assertEquals(home.getString(R.string.text_star),
				((TextView) dialog.findViewById(R.id.text_star)).getText().toString());
		LinearLayout stars = (LinearLayout) dialog.findViewById(R.id.layout_stars);
		assertEquals(5, stars.getChildCount());
		assertNotNull(((ImageView) stars.getChildAt(4)).getDrawable());
		// Tapping imagestar4 opens this app's own store page and closes the dialog.
		dialog.findViewById(R.id.imagestar4).performClick();
		assertEquals("market://details?id=" + home.getPackageName(), startedLink(home));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loveUsOnAmazonWithoutStoreAppOpensAmazonWebPage() {
		// The manufacturer is set before the activity is built, so everything the activity does
		// sees it; Robolectric restores Build values between tests.
		ShadowBuild.setManufacturer("Amazon");
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		String web = "http://www.amazon.com/gp/mas/dl/android?p=" + home.getPackageName();
		// Only the web page resolves, so the star tap must open this exact page.
		onlyBrowserFor(home, web);
		openFromMenu(home, com.brirato.facefun.R.id.action_loveus).findViewById(R.id.imagestar1).performClick();
		assertEquals(web, startedLink(home));
	}

	@Test
	public void helpShowsTipPictureAndTextAndCloses() throws Exception {
		// A plain 120 by 160 JPEG in the files dir gives the face screen a picture to open; its
		// content plays no part in the help dialog.
		File im = new File(RuntimeEnvironment.getApplication().getFilesDir(), "input.jpg");
		try (FileOutputStream out = new FileOutputStream(im)) {
			Bitmap.createBitmap(120, 160, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocateFaces.class)
				.putExtra("iin_imfile", im.getAbsolutePath());
		ActivityLocateFaces faces = Robolectric.buildActivity(ActivityLocateFaces.class, intent).setup().get();
		AlertDialog dialog = (AlertDialog) openFromMenu(faces, com.brirato.facefun.R.id.action_help);
		LinearLayout tips = (LinearLayout) dialog.findViewById(R.id.layout_tips);
		// The tip holds a picture first and its text second.
		assertEquals(2, tips.getChildCount());
		assertNotNull(((ImageView) tips.getChildAt(0)).getDrawable());
		assertEquals(faces.getString(R.string.tip_faceloc), ((TextView) tips.getChildAt(1)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the looper lets the dismissal take effect before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
