/*
 * Callback for ImageDownloadTask; uri and path are the ones the task was given, whatever the
 * result.
 */
package com.brirato.vyslib;

import android.net.Uri;

/**
 * Told on the UI thread how an ImageDownloadTask ended: resultCode DOWNLOAD_OK on success.
 */
public interface ImageDownloadListener {

	void onDownloadFinished(int resultCode, Uri uri, String path);
}
