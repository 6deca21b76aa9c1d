/*
 * Returns a named folder under the app's external files folder, or null when that folder is
 * unavailable.
 */
package com.brirato.vyslib;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

	/**
	 * The folder of that name in the app's external files folder, created when missing; null when
	 * there is no storage or the folder can't be made.
	 */
	public static File getStorageDir(String name, Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null)
			return null;
		File dir = new File(base, name);
		// A plain file with that name fails both checks, because it is not a directory and mkdirs
		// cannot create one over it, so null is returned.
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		return dir;
	}
}
