/*
 * Small static helpers for toasts, intent checks, detecting the device maker and reading the app
 * version.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public final class Utils {

	public static void showToast(String message, int duration, Context context) {
		Toast.makeText(context, message, duration).show();
	}

	/**
	 * True when some activity can take the intent.
	 */
	public static boolean isIntentAvailable(Intent intent, Context context) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category. These are
		// the ones startActivity could pick for an implicit intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * True on an Amazon device, whose store takes the amzn:// links.
	 */
	public static boolean isAmazonBuild() {
		// Compares the maker reported by the build, ignoring case.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The app's versionName, or "" when it can't be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			// Looks up the app's own package, so the lookup fails only in unusual cases.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
