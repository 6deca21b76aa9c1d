/*
 * Loads the cropped face region of one image off the UI thread and hands the result to the
 * activity that started the task. Before execute, the caller must set faceImage, faceIndex and
 * timer. onPreExecute starts the timer, and doInBackground replaces faceImage's bitmap with a crop
 * around the chosen face. onPostExecute then cancels the timer, dismisses the progress dialog and
 * passes the image to the activity's canvas view. The activity is held only through a weak
 * reference, and each step that reaches it checks that the reference is still set and the task is
 * not cancelled.
 */
package com.brirato.facefun;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.brirato.vyslib.BitmapLoadResult;
import com.brirato.vyslib.BitmapUtils;
import com.brirato.vyslib.ImageWithFaces;

import java.lang.ref.WeakReference;

final class LocatePointsLoadTask extends AsyncTask<Void, Integer, Void> {

	private final String logTag = "ActivityLocatePointsThread";
	int resultWidth;
	int resultHeight;
	/**
	 * This image's bitmap is replaced by the load; if it is left null, the task only reports an
	 * error.
	 */
	ImageWithFaces faceImage = null;
	/**
	 * Index into faceImage.facePoints that picks the face to crop.
	 */
	int faceIndex;
	/**
	 * Must be assigned before execute, because onPreExecute starts it without a null check.
	 */
	CountDownTimer timer;
	
	/**
	 * Weak, so a task that is still running does not keep a closed activity in memory.
	 */
	WeakReference<ActivityLocatePoints> activityRef;

	public LocatePointsLoadTask(ActivityLocatePoints activity) {
		this.activityRef = new WeakReference<ActivityLocatePoints>(activity);
	}

	@Override
	protected final void onPreExecute() {
		// The timer starts on the UI thread before loading begins, and onPostExecute or
		// onCancelled cancels it, so the timeout fires only if the load outlasts the timer's span.
		timer.start();
		super.onPreExecute();
	}
	
	@Override
	protected final Void doInBackground(final Void... params) {
		if (!this.isCancelled()) {
			// RGB_565 stores two bytes per pixel with no alpha, and pxMax caps the decoded size at
			// 1280 * 1280 = 1,638,400 pixels.
			Bitmap.Config bmpConfig = Bitmap.Config.RGB_565;
		    int pxMax = 1280 * 1280;
		    int cacheSizeKB = BitmapSizes.computeCacheSize();
		    if (!this.isCancelled()) {
			    if (this.faceImage != null) {
			    	// load the face region of the image into the image's bitmap
			    	ImageWithFaces image = this.faceImage;
			    	int index = this.faceIndex;
			    	// The real image size is needed because face bounds are stored as fractions of
			    	// that size.
			    	Point imageSize = BitmapUtils.getImageSize(image.imagePath);
			    	// The old bitmap is recycled and the sizes are zeroed first, so a failed load
			    	// leaves no stale bitmap or dimensions behind.
			    	if (image.bitmap != null) {
			    		image.bitmap.recycle();
			    		image.bitmap = null;
			    	}
			    	image.bitmapHeight = 0;
			    	image.bitmapWidth = 0;
			    	// Scales the chosen face's fractional bounds to pixels: a left of 0.2 on a
			    	// 1000 px wide image gives 200. The int casts below truncate, so 199.9 becomes
			    	// 199.
			    	RectF faceBounds = image.facePoints[index].getScaledBounds(imageSize.x, imageSize.y);
			    	Rect cropRect = new Rect();
			    	cropRect.left = (int) faceBounds.left;
			    	cropRect.right = (int) faceBounds.right;
			    	cropRect.top = (int) faceBounds.top;
			    	cropRect.bottom = (int) faceBounds.bottom;
			    	BitmapLoadResult loadResult = BitmapUtils.loadBitmap(image.imagePath, cropRect, pxMax, cacheSizeKB, -1, false, bmpConfig);
			    	// LOAD_OK marks a successful load
			    	if (loadResult.resultCode == BitmapUtils.LOAD_OK) {
			    		image.bitmap = loadResult.bitmap;
			    		image.bitmapWidth = image.bitmap.getWidth();
			    		image.bitmapHeight = image.bitmap.getHeight();
			    	}
			    	int resultCode = loadResult.resultCode;
			    	// A null bitmap is reported as well, with the load's result code sent as the
			    	// value.
			    	if (resultCode != BitmapUtils.LOAD_OK || this.faceImage.bitmap == null) {
			    		reportError("LoadBMPErr:" + resultCode, resultCode);
			    	}
			    }
			    else {
			    	// Without a faceImage there is nothing to load, so the task only reports and
			    	// returns.
			    	reportError("ImagePtsNull");
			    }
		    }
		}
	    
	    return null; 
	    
	}

    @Override  
    protected final void onPostExecute(final Void result) {  
    	super.onPostExecute(result);  
        
        // cancel timeout timer
        this.timer.cancel();
        
        // A cancelled task leaves the activity untouched; the timer has already been cancelled
        // above.
        if (!this.isCancelled()) {
        	ActivityLocatePoints activity = this.activityRef.get();
        	if (activity != null) {
		        // attempt to dismiss dialog
			    activity.dismissProgressDialog();

			    // internal error sanity check
			    if (this.faceImage == null) {reportError("imfacerefNULL");}
			    
			    // load image into canvas
		        activity.image = this.faceImage;
			    if (activity.image == null) {
			    	// Each failure below sends its own tag, and a false return from setFaces is
			    	// reported as well.
			    	FaceFunApp.sendAppError("ActivityLocatePoints", "FaceImageNull", activity);
			    }
			    else if (activity.canvasView == null) {
			    	FaceFunApp.sendAppError("ActivityLocatePoints", "ImageCanvasNull", activity);
			    }
			    else if (!activity.canvasView.setFaces(activity.image, activity.faceIndex)) {
			    	FaceFunApp.sendAppError("ActivityLocatePoints", "setImagenull", activity);
			    }
			    // Cleared on every path through this branch, including the error cases above.
			    activity.detectTask = null;
        	}
        	else {reportError("activityRefNULL");}
        }
    }

	@Override
	protected final void onCancelled() {
		this.timer.cancel();
	}

	/**
	 * Used for errors that have no numeric status; it sends 0.
	 */
	private final void reportError(final String statusStr) {
        reportError(statusStr, 0);
	}
	/**
	 * Called from both the background thread and the UI thread; the report is dropped once the
	 * task is cancelled or the activity is gone.
	 */
	private final void reportError(final String statusStr, final Integer statusNum) {
        if (!this.isCancelled()) {
        	ActivityLocatePoints activity = this.activityRef.get();
        	if (activity != null) {
        		FaceFunApp.sendAppErrorWithValue(logTag, statusStr, statusNum, activity);
        	}
        }
	}
	
}
