/*
 * Starts the app as a launcher would under Robolectric and checks its home screen. The launch
 * intent comes from the package manager, and its component class is built into a running activity.
 * The title, the three input labels and the home picture are then checked, and the whole window is
 * drawn into a bitmap and saved.
 */
package com.brirato.facefun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: opens the launcher activity as the launcher does
 * and writes a picture of its screen to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensHomeScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass fails the test with a ClassCastException if the launcher component is not an
		// Activity.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before the checks.
		Activity home = Robolectric.buildActivity(type, launch).setup().get();

		assertEquals(ActivityHome.class, home.getClass());
		assertEquals("FaceFun", ((AppCompatActivity) home).getSupportActionBar().getTitle().toString());
		for (String word : new String[] {"Camera", "Gallery", "Samples"})
			assertNotNull(word, TestSupport.findText(home, word));
		assertNotNull(((ImageView) home.findViewById(R.id.imageViewHome)).getDrawable());

		View decor = home.getWindow().getDecorView();
		// A zero-sized decor view would make createBitmap throw, so this first shows that the
		// window was measured.
		assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The relative path resolves against the test JVM's working directory; mkdirs changes
		// nothing when the directory already exists.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "home.png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
