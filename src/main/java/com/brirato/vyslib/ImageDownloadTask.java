/*
 * A one-shot AsyncTask. The constructor keeps the content resolver, the source uri, the target
 * path and the listener. doInBackground copies the stream through StreamUtils.copy on a worker
 * thread, and onPostExecute passes the DOWNLOAD_ code back to the listener on the UI thread. An
 * AsyncTask runs only once, so each copy needs a new task.
 */
package com.brirato.vyslib;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the content behind a uri (a picture picked in the gallery) into a file, off the UI
 * thread, and reports the result to its listener.
 */
public final class ImageDownloadTask extends AsyncTask<Void, Void, Integer> {

	public static final int DOWNLOAD_OK = 0;
	public static final int DOWNLOAD_NO_STREAM = 1;
	public static final int DOWNLOAD_COPY_FAILED = 2;

	private final ContentResolver resolver;
	private final Uri uri;
	private final String destPath;
	private final ImageDownloadListener listener;

	public ImageDownloadTask(Context context, Uri uri, String destPath, ImageDownloadListener listener) {
		// Only the ContentResolver is kept, not the Context.
		this.resolver = context.getContentResolver();
		this.uri = uri;
		this.destPath = destPath;
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		InputStream in;
		try {
			in = (uri == null) ? null : resolver.openInputStream(uri);
		} catch (IOException | SecurityException e) {
			in = null;
		}
		if (in == null)
			return DOWNLOAD_NO_STREAM;
		// A failure to create destPath or to copy gives DOWNLOAD_COPY_FAILED; both streams are
		// closed either way.
		try (InputStream source = in; OutputStream out = new FileOutputStream(destPath)) {
			StreamUtils.copy(source, out);
		} catch (IOException e) {
			return DOWNLOAD_COPY_FAILED;
		}
		return DOWNLOAD_OK;
	}

	@Override
	protected void onPostExecute(Integer resultCode) {
		// AsyncTask skips this for a cancelled task, so the listener then hears nothing.
		listener.onDownloadFinished(resultCode, uri, destPath);
	}
}
