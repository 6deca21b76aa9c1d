/*
 * Background task that loads the chosen image into imageWithFaces and finds at most one face with
 * the platform FaceDetector, storing a box around it as FacePoints. The caller must set timer and
 * imageWithFaces before execute. The timer shows a progress dialog if the work outlasts it, and it
 * is cancelled when the task ends. When no face is found, or the width is odd, a default
 * FacePoints fills slot 0. onPostExecute hands the result to the activity's canvas view; failures
 * are reported through FaceFunApp rather than thrown.
 */
package com.brirato.facefun;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.brirato.vyslib.BitmapLoadResult;
import com.brirato.vyslib.BitmapUtils;
import com.brirato.vyslib.FacePoints;
import com.brirato.vyslib.ImageWithFaces;

import java.lang.ref.WeakReference;

final class FaceDetectTask
        extends AsyncTask {
    /**
     * Must be assigned before execute, since onPreExecute starts it.
     */
    CountDownTimer timer;
    ImageWithFaces imageWithFaces;
    int maxFaces;
    int minSize;
    int displayWidth;
    int displayHeight;

    /**
     * Weak, so a running task does not keep a closed activity alive; every use checks for null.
     */
    WeakReference<ActivityLocateFaces> activityRef;
    private final String threadName = "ActivityLocateFacesThread";

    public FaceDetectTask(ActivityLocateFaces activity) {
        activityRef = new WeakReference<>(activity);
    }

    ////////////////////////////////////////////////////////////
    //// AsyncTask methods
    ////////////////////////////////////////////////////////////
    @Override
    protected final void onPreExecute() {
        timer.start();
        super.onPreExecute();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The platform FaceDetector accepts only RGB_565 bitmaps.
        Bitmap.Config config = Bitmap.Config.RGB_565;

        // Cancellation is checked before each costly step; a cancelled task returns null, and
        // AsyncTask then calls onCancelled instead of onPostExecute.
        if (isCancelled())
            return null;

        int maxBmpSize = BitmapSizes.computeCacheSize();
        {
            if (isCancelled())
                return null;

            if (imageWithFaces == null) {
                reportStatus("ImagePtsNull");
            } else {
                // A bitmap from an earlier run is recycled and the size reset before loading, so a
                // failed load leaves no stale bitmap.
                if (imageWithFaces.bitmap != null) {
                    imageWithFaces.bitmap.recycle();
                    imageWithFaces.bitmap = null;
                }
                imageWithFaces.bitmapHeight = imageWithFaces.bitmapWidth = 0;

                final String imagePath = imageWithFaces.imagePath;
                BitmapLoadResult bmpLoadTuple = BitmapUtils.loadBitmap(imagePath,
                        null, 1638400, maxBmpSize,
                        -1, false, config);
                // Only LOAD_OK counts as success; any other code is reported with its
                // value.
                if (bmpLoadTuple.resultCode == BitmapUtils.LOAD_OK) {
                    imageWithFaces.bitmap = bmpLoadTuple.bitmap;
                    imageWithFaces.bitmapWidth = imageWithFaces.bitmap.getWidth();
                    imageWithFaces.bitmapHeight = imageWithFaces.bitmap.getHeight();
                }

                // The bitmap is checked too, in case a LOAD_OK result carries no bitmap.
                if (bmpLoadTuple.resultCode != BitmapUtils.LOAD_OK
                        || imageWithFaces.bitmap == null) {
                    reportError("LoadBMPErr:" + bmpLoadTuple.resultCode,
                            bmpLoadTuple.resultCode);
                } else {
                    if (isCancelled() == false) {
                        boolean imFcFound = false;

                        if (imageWithFaces == null)
                            reportStatus("DetFace_ImagePtsNull");
                        else {
                            Bitmap bmp = imageWithFaces.bitmap;
                            int numFaces;
                            // Id Faces
                            int width = bmp.getWidth();
                            int height = bmp.getHeight();
                            // FaceDetector only works on bitmaps of even width.
                            final boolean isWidthEven = ((width % 2) == 0);
                            if (isWidthEven == true) {
                                // Asks for at most one face, matching the one-element array.
                                FaceDetector fd = new FaceDetector(width, height, 1);
                                FaceDetector.Face[] faces = new FaceDetector.Face[1];
                                numFaces = fd.findFaces(bmp, faces);
                                if (numFaces > 1)
                                    numFaces = 1;

                                if (numFaces > 0) {
                                    imFcFound = true;
                                    imageWithFaces.faceCount = numFaces;
                                }
                                for (int i = 0; i < numFaces; ++i) {
                                    PointF eyesTemp = new PointF();
                                    faces[i].getMidPoint(eyesTemp);
                                    float ipd = faces[i].eyesDistance();
                                    FacePoints fpNew = new FacePoints();
                                    RectF bounds = new RectF();
                                    // The box is 2.66 eye distances wide and 3.25 tall, reaching 1
                                    // above the eye midpoint and 2.25 below; for example, midpoint
                                    // (200,150) and distance 40 give left 146.8, right 253.2, top
                                    // 110, bottom 240.
                                    bounds.left = eyesTemp.x - 1.33f * ipd;
                                    bounds.right = eyesTemp.x + 1.33f * ipd;
                                    bounds.top = eyesTemp.y - 1.0f * ipd;
                                    bounds.bottom = eyesTemp.y + 2.25f * ipd;
                                    // Keep the bounds one pixel inside the bitmap.
                                    if (bounds.left < 1.0f)        bounds.left = 1.0f;
                                    // Each edge ends up in 1..size-2; for example, width 300 and
                                    // right 320 give right 298.
                                    if (bounds.left >= width - 1)    bounds.left = width - 2;
                                    if (bounds.right < 1.0f)        bounds.right = 1.0f;
                                    if (bounds.right >= width - 1)    bounds.right = width - 2;
                                    if (bounds.top < 1.0f)        bounds.top = 1.0f;
                                    if (bounds.top >= height - 1)    bounds.top = height - 2;
                                    if (bounds.bottom < 1.0f)        bounds.bottom = 1.0f;
                                    if (bounds.bottom >= height - 1)bounds.bottom = height - 2;
                                    fpNew.setBounds(bounds, width, height);
                                    imageWithFaces.setFacePoint(fpNew, i);
                                }
                            }

                            // Fallback when detection found nothing or was skipped for an odd
                            // width: one default FacePoints at index 0, so later code always has a
                            // face to show.
                            if (imFcFound == false) {
                                imageWithFaces.faceCount = 1;
                                FacePoints fpNew = new FacePoints();
                                imageWithFaces.setFacePoint(fpNew, 0);
                            }
                        }
                    } // if ( isCancelled() == false )
                }
            }
        }

        return null;
    }

    @Override
    protected final void onCancelled() {
        // Stops the timer so the progress dialog does not open after cancellation.
        timer.cancel();
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Cancelling here means a detection that ends within 500 ms never shows the dialog.
        timer.cancel();

        if (isCancelled())
            return;

        ActivityLocateFaces activity = activityRef.get();
        if (activity != null) {
            activity.dismissProgressDialog();
            if (imageWithFaces == null)
                reportStatus("imface_inthreadNULL");

            // The image is assigned even when null; the checks below report which part is missing.
            activity.image = imageWithFaces;
            if (activity.image == null)
                FaceFunApp.sendAppError("ActivityLocateFaces",
                        "FaceImageNull", activity);
            else if (activity.canvasView == null)
                FaceFunApp.sendAppError("ActivityLocateFaces",
                        "ImageCanvasNull", activity);
            else if (activity.canvasView.setFaces(activity.image) == false)
                FaceFunApp.sendAppError("ActivityLocateFaces",
                        "setImagenull", activity);
            // Cleared so the activity no longer holds this finished task.
            activity.detectTask = null;
        } else {
            reportStatus("activityRefNULL");
        }
    }

    private void reportStatus(String msg) {
        // Status messages carry code 0.
        reportError(msg, 0);
    }

    private void reportError(String msg, Integer errCode) {
        // Nothing is reported for a cancelled task or a collected activity.
        if (isCancelled() == true)
            return;

        ActivityLocateFaces activity = activityRef.get();
        if (activity != null)
            FaceFunApp.sendAppErrorWithValue(threadName, msg, errCode, activity);
    }
}
