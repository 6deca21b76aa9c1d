/*
 * Checks the library helpers against the bundled 480 by 640 sample: loadBitmap's region clipping,
 * its pixel and memory limits and its failure codes; asset listing and a failed copy; and the
 * order in which a country code is looked up. A result code of 1000 marks a successful load.
 */
package com.brirato.vyslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private String sample() {
		File file = new File(context.getCacheDir(), "s.jpg");
		// copyAsset returns 0 on success.
		assertEquals(0, AssetUtils.copyAsset("samples/sample1.jpg", file.getPath(), context));
		return file.getPath();
	}

	@Test
	public void loadBitmapGivesARegionWithinItsLimitsOrAFailureCode() {
		String path = sample();
		// The region 100 to 300 by 200 to 600 lies inside the picture, so it loads 200 pixels
		// wide.
		BitmapLoadResult region = BitmapUtils.loadBitmap(path, new Rect(100, 200, 300, 600), -1, -1, 1, false, Bitmap.Config.ARGB_8888);
		assertEquals(1000, region.resultCode);
		assertEquals(200, region.bitmap.getWidth());
		// The region is clipped to the picture.
		assertEquals(440, BitmapUtils.loadBitmap(path, new Rect(-10, 200, 50, 900), -1, -1, 1, false, Bitmap.Config.RGB_565).bitmap.getHeight());
		// 480 x 640 is over 50,000 pixels until halved twice.
		assertEquals(120, BitmapUtils.loadBitmap(path, null, 50000, -1, -1, false, Bitmap.Config.RGB_565).bitmap.getWidth());
		// 600 KB at 4 bytes a pixel allows 153,600 pixels: halved once.
		assertEquals(240, BitmapUtils.loadBitmap(path, null, -1, 600, -1, false, Bitmap.Config.ARGB_8888).bitmap.getWidth());

		// A missing file and a region wholly right of the 480-pixel width both give no bitmap,
		// each with its own failure code.
		BitmapLoadResult missing = BitmapUtils.loadBitmap(path + ".none", null, -1, -1, 1, false, Bitmap.Config.RGB_565);
		BitmapLoadResult outside = BitmapUtils.loadBitmap(path, new Rect(500, 0, 600, 10), -1, -1, 1, false, Bitmap.Config.RGB_565);
		assertNull(missing.bitmap);
		assertNull(outside.bitmap);
		assertNotEquals(1000, missing.resultCode);
		assertNotEquals(1000, outside.resultCode);
		assertNotEquals(missing.resultCode, outside.resultCode);
	}

	@Test
	public void assetsAreListedInOneOrderAndAMissingOneIsNotCopied() {
		// Only names under samples that end in .jpg are listed, and always in this order.
		assertArrayEquals(new String[] {"samples/sample1.jpg", "samples/sample2.jpg"}, AssetUtils.listAssets("samples", ".jpg", context));
		assertNotEquals(0, AssetUtils.copyAsset("samples/none.jpg", new File(context.getCacheDir(), "n.jpg").getPath(), context));
	}

	@Test
	public void countryComesFromSimThenNetworkThenLocale() {
		// With no SIM or network country set, the country of the default locale is used.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("FR", CountryUtils.getCountryCode(context));
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkCountryIso("it");
		// A network country takes precedence over the locale and is returned as given, in lower
		// case.
		assertEquals("it", CountryUtils.getCountryCode(context));
		shadowOf(tm).setSimCountryIso("de");
		// A SIM country takes precedence over the network one.
		assertEquals("de", CountryUtils.getCountryCode(context));
	}
}
