/*
 * Static helpers over the app's assets. listAssets finds the files in one folder with a given
 * ending, and copyAsset writes one asset out to a file through StreamUtils.copy, returning one of
 * the COPY_ codes instead of throwing.
 */
package com.brirato.vyslib;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists and copies files of the app's assets.
 */
public final class AssetUtils {

	public static final int COPY_OK = 0;
	public static final int COPY_NO_ASSET = 1;
	public static final int COPY_WRITE_FAILED = 2;

	/**
	 * Paths ("dir/name.ext") of the assets in dir that end with ext, sorted by name so that every
	 * call gives the same order; null when dir can't be listed.
	 */
	public static String[] listAssets(String dir, String ext, Context context) {
		String[] names;
		try {
			names = context.getAssets().list(dir);
		} catch (IOException e) {
			return null;
		}
		if (names == null)
			return null;
		Arrays.sort(names);
		ArrayList<String> paths = new ArrayList<>();
		for (String name : names) {
			// ext is matched as a plain, case-sensitive suffix, so ".jpg" leaves out "a.JPG".
			if (name.endsWith(ext))
				paths.add(dir + "/" + name);
		}
		return paths.toArray(new String[0]);
	}

	/**
	 * Copies the asset to destPath: COPY_OK, COPY_NO_ASSET when it can't be opened, or
	 * COPY_WRITE_FAILED.
	 */
	public static int copyAsset(String assetPath, String destPath, Context context) {
		InputStream in;
		// The open is tried on its own so that a missing asset gives COPY_NO_ASSET and not
		// COPY_WRITE_FAILED.
		try {
			in = context.getAssets().open(assetPath);
		} catch (IOException e) {
			return COPY_NO_ASSET;
		}
		// try-with-resources closes both streams whether or not the copy succeeds; a failure to
		// create destPath also counts as COPY_WRITE_FAILED.
		try (InputStream source = in; OutputStream out = new FileOutputStream(destPath)) {
			StreamUtils.copy(source, out);
		} catch (IOException e) {
			return COPY_WRITE_FAILED;
		}
		return COPY_OK;
	}
}
