/*
 * Converts dp to pixels and reports the screen size, both from the resources' display metrics.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class DisplayUtils {

	/**
	 * Scales by the metrics' density, so 100 dp at density 2 gives 200 px.
	 */
	public static float dpToPx(float dp, Resources res) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * The screen's width and height in pixels.
	 */
	public static Point getDisplaySize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
