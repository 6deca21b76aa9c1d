/*
 * Static decoders that keep bitmaps small. getImageSize reads only the header, and loadBitmap uses
 * it to clip a region and choose a power-of-two reduction before decoding through
 * BitmapRegionDecoder. The two decodeSampled methods read the bounds first, then let
 * setSampleOptions choose the reduction for a second, real decode. Failures come back as LOAD_
 * codes or null rather than as exceptions.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding within size limits.
 */
public final class BitmapUtils {

	public static final int LOAD_OK = 1000;
	public static final int LOAD_NO_FILE = 1001;
	public static final int LOAD_EMPTY_REGION = 1002;
	public static final int LOAD_DECODE_FAILED = 1003;
	public static final int LOAD_OUT_OF_MEMORY = 1004;

	/**
	 * Reads the picture's size without decoding it; (0,0) when the file can't be read as a picture.
	 */
	public static Point getImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// When decoding fails, outWidth and outHeight are -1, which max turns into 0.
		return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
	}

	/**
	 * Decodes region of the picture (all of it when null), clipped to the picture. A sampleSize of
	 * -1 picks the smallest power of two that keeps the pixels within maxPixels and the memory within
	 * maxKB at the config's bytes per pixel; -1 for either limit means no limit.
	 */
	public static BitmapLoadResult loadBitmap(String path, Rect region, int maxPixels, int maxKB,
			int sampleSize, boolean mutable, Bitmap.Config config) {
		Point size = getImageSize(path);
		if (size.x <= 0 || size.y <= 0)
			return new BitmapLoadResult(LOAD_NO_FILE, null);
		Rect rect = new Rect(0, 0, size.x, size.y);
		// intersect shrinks rect to the overlap in place and returns false when there is none.
		if (region != null && !rect.intersect(region))
			return new BitmapLoadResult(LOAD_EMPTY_REGION, null);
		if (rect.isEmpty())
			return new BitmapLoadResult(LOAD_EMPTY_REGION, null);
		if (sampleSize == -1) {
			final int bytesPerPixel = (config == Bitmap.Config.ARGB_8888) ? 4 : 2;
			sampleSize = 1;
			long pixels = (long) rect.width() * rect.height();
			// For example a 4000 by 3000 region with maxPixels 2000000: sample size 2 still gives
			// 3000000 pixels, while 4 gives 1000 by 750, which fits, so 4 is used.
			while ((maxPixels != -1 && pixels > maxPixels)
					|| (maxKB != -1 && pixels * bytesPerPixel / 1024 > maxKB)) {
				sampleSize *= 2;
				// The pixels are recounted from the width and height divided by the sample size
				// and rounded down.
				pixels = (long) (rect.width() / sampleSize) * (rect.height() / sampleSize);
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config;
		options.inMutable = mutable;
		Bitmap bitmap;
		try {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
			bitmap = decoder.decodeRegion(rect, options);
			// The decoder is released as soon as the region has been decoded.
			decoder.recycle();
		} catch (IOException e) {
			return new BitmapLoadResult(LOAD_DECODE_FAILED, null);
		} catch (OutOfMemoryError e) {
			return new BitmapLoadResult(LOAD_OUT_OF_MEMORY, null);
		}
		// A null from the decoder also counts as LOAD_DECODE_FAILED.
		return new BitmapLoadResult(bitmap == null ? LOAD_DECODE_FAILED : LOAD_OK, bitmap);
	}

	/**
	 * Decodes a resource at the largest power-of-two reduction that stays at least reqWidth by
	 * reqHeight.
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass fills only outWidth and outHeight; setSampleOptions then turns bounds
		// mode off for the real decode.
		BitmapFactory.decodeResource(res, resId, options);
		setSampleOptions(options, reqWidth, reqHeight, config);
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Same as decodeSampledResource, for a picture among the app's assets; null when it can't be
	 * read.
	 */
	public static Bitmap decodeSampledPath(Context context, String assetPath, int reqWidth, int reqHeight, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			InputStream in = context.getAssets().open(assetPath);
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			setSampleOptions(options, reqWidth, reqHeight, config);
			in = context.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	private static void setSampleOptions(BitmapFactory.Options options, int reqWidth, int reqHeight, Bitmap.Config config) {
		int sampleSize = 1;
		// For example 1000 by 800 asked for at 200 by 200: 2 gives 500 by 400 and 4 gives 250 by
		// 200, but 8 would give 125 wide, so 4 stays; a picture smaller than asked decodes at size
		// 1.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config;
	}
}
