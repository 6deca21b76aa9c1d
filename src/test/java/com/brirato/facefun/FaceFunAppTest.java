/*
 * Taps the Samples input on the home screen, then waits for the analytics library to store the
 * matching event hit in its own SQLite database.
 */
package com.brirato.facefun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Analytics through the Google Analytics library. The library keeps one instance per process and
 * checks its permissions once, so this test runs in a JVM of its own (see pom.xml), as on a new
 * install.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceFunAppTest {

	@Test
	public void inputButtonHitIsKeptByTheAnalyticsLibrary() throws Exception {
		// Granted at install on a device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Activity home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		TestSupport.findText(home, "Samples").performClick();
		File store = home.getDatabasePath("google_analytics_v4.db");
		boolean kept = false;
		// Polls for up to 50 rounds of 100 ms, about five seconds, and idles the main looper each
		// round so work the library posted can run; the loop stops as soon as a matching hit is
		// seen.
		for (int wait = 0; wait < 50 && !kept; wait++) {
			Thread.sleep(100);
			TestSupport.idle();
			// The database file exists only once the library has written to it, so earlier rounds
			// skip the query.
			if (store.exists())
				try (SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
						Cursor c = db.rawQuery("SELECT hit_string FROM hits2", null)) {
					// A hit string is made of &-separated key=value pairs, so containsAll matches
					// category, action and label in any order among the other pairs.
					while (c.moveToNext())
						kept |= Arrays.asList(c.getString(0).split("&")).containsAll(Arrays.asList("ec=ActivityHome", "ea=SelectInput", "el=Samples"));
				}
		}
		assertTrue(kept);
	}
}
