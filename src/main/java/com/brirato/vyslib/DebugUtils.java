/*
 * Reads the FLAG_DEBUGGABLE bit of the app's flags to tell a debuggable build apart.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class DebugUtils {

	/**
	 * True for a debuggable build, which asks for test ads.
	 */
	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
