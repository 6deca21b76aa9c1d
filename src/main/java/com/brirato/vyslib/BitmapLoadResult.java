/*
 * An immutable pair of result code and bitmap; the constructor is package-private, so only vyslib
 * builds one.
 */
package com.brirato.vyslib;

import android.graphics.Bitmap;

/**
 * What BitmapUtils.loadBitmap gives back: resultCode BitmapUtils.LOAD_OK with the bitmap, or a
 * failure code and no bitmap.
 */
public final class BitmapLoadResult {

	public final int resultCode;
	public final Bitmap bitmap;

	BitmapLoadResult(int resultCode, Bitmap bitmap) {
		this.resultCode = resultCode;
		this.bitmap = bitmap;
	}
}
