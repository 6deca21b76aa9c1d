/*
 * Background task that renders one effect. It crops the face region from the full image at
 * sampleSize and reuses or makes an output bitmap of the same size. It converts the four face
 * points from whole-image fractions to crop pixels, then passes both bitmaps to
 * ActivityEditor.ffn. The caller sets the fields and timer before execute. onPostExecute gives
 * both bitmaps to the editor and shows the output, keeping the current zoom; errors are reported,
 * not thrown.
 */
package com.brirato.facefun;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.brirato.vyslib.BitmapLoadResult;
import com.brirato.vyslib.BitmapUtils;

import java.lang.ref.WeakReference;

final class FaceEditTask
        extends AsyncTask {
    CountDownTimer timer;
    Bitmap humanBitmap;
    Bitmap outBitmap;
    /**
     * Four x,y pairs (8 floats) as fractions of the full image, in the same space as faceRect.
     */
    float[] facePoints;
    float scale;
    int fxId;
    String imagePath;
    int sampleSize = 1;
    int fxCatId;
    /**
     * Face crop as fractions (0..1) of the full image size.
     */
    RectF faceRect;

    WeakReference<ActivityEditor> editorRef;
    private final String threadName = "ActivityEditorThread";

    public FaceEditTask(ActivityEditor editor) {
        editorRef = new WeakReference<>(editor);
    }

    ////////////////////////////////////////////////////////////
    //// AsyncTask methods
    ////////////////////////////////////////////////////////////

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        timer.start();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (isCancelled())
            return null;

        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        Point bmpLimits = BitmapUtils.getImageSize(imagePath);
        int bmpPicWidth = bmpLimits.x;
        int bmpPicHeight = bmpLimits.y;
        // For example, a 2000x1000 image with faceRect 0.25, 0.2, 0.75, 0.8 gives the crop
        // Rect(500,200,1500,800).
        Rect faceGeom = new Rect((int) (bmpPicWidth * faceRect.left),
                (int) (bmpPicHeight * faceRect.top),
                (int) (bmpPicWidth * faceRect.right),
                (int) (bmpPicHeight * faceRect.bottom));

        // A humanBitmap set before execute is reused without reloading.
        if (humanBitmap == null) {
            if (isCancelled())
                return null;

            BitmapLoadResult bmpLoadTuple = BitmapUtils.loadBitmap(imagePath,
                    faceGeom, -1, -1,
                    sampleSize, false, config);
            humanBitmap = bmpLoadTuple.bitmap;
            // Only LOAD_OK is accepted here; anything else is reported with its code.
            if (bmpLoadTuple.resultCode != BitmapUtils.LOAD_OK
                    || humanBitmap == null) {
                String plainErr = "NullHumanBMP:" + bmpLoadTuple.resultCode;

                if (isCancelled() == false)
                    reportError(plainErr, 0);
            }
        }

        if (humanBitmap == null || isCancelled()) {
            return null;
        }
        int origBmpWidth = humanBitmap.getWidth();
        int origBmpHeight = humanBitmap.getHeight();
        // The output bitmap is kept if it matches the source size; otherwise it is recycled and
        // recreated.
        if (outBitmap != null) {
            if ((outBitmap.getWidth() != origBmpWidth)
                    || (outBitmap.getHeight() != origBmpHeight)) {
                outBitmap.recycle();
                outBitmap = null;
            }
        }
        if (outBitmap == null) {
            outBitmap = Bitmap.createBitmap(origBmpWidth, origBmpHeight, Bitmap.Config.ARGB_8888);
        }

        int err;
        float[] outPoints = new float[8];

        // Change points according to scales.
        {
            PointF noSc = new PointF();
            for (int i = 0; i < 4; i++) {
                noSc.x = facePoints[2 * i];
                noSc.y = facePoints[2 * i + 1];
                final RectF unscaledRect = faceRect;
                final int reqNewWidth = faceGeom.width();
                final int reqNewHeight = faceGeom.height();
                // horRatio is crop pixels per loaded pixel, so sclX maps a fraction to loaded
                // pixels; for example, width 2000 with a crop 1000 wide loaded at 500 gives
                // horRatio 2 and sclX 1000, and x 0.5 becomes (0.5-0.25)*1000 = 250, the crop
                // centre.
                final float horRatio = (float) reqNewWidth / (float) origBmpWidth;
                final float verRatio = (float) reqNewHeight / (float) origBmpHeight;
                final float sclX = bmpPicWidth / horRatio;
                final float sclY = bmpPicHeight / verRatio;
                final PointF unsc = new PointF(sclX * (noSc.x - unscaledRect.left),
                        sclY * (noSc.y - unscaledRect.top));
                outPoints[2 * i] = unsc.x;
                outPoints[2 * i + 1] = unsc.y;
            }
        }

        if (isCancelled() == false) {
            // A nonzero result is sent as an app error with the code in its name; the task still
            // returns normally.
            if ((err = ActivityEditor.ffn(humanBitmap,
                    outBitmap, outPoints, fxId, fxCatId, scale)) != 0
                    && isCancelled() == false) {
                if (err != 0) {
                    ActivityEditor editor = editorRef.get();
                    if (editor != null)
                        FaceFunApp.sendAppError("NativeCall", "ndk_facefun:" + err, editor);
                }
            }
        }

        return null;
    }

    @Override
    protected final void onCancelled(Object result) {
        // Cancellation stops the timer and closes any progress dialog it opened.
        timer.cancel();
        ActivityEditor editor = editorRef.get();
        if (editor != null) {
            editor.dismissProgressDialog();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Cancelling here means an edit that ends within 500 ms shows no dialog.
        timer.cancel();

        if (isCancelled())
            return;

        ActivityEditor editor = editorRef.get();
        if (editor == null)
            return;

        editor.dismissProgressDialog();

        if (humanBitmap == null)
            reportError("PostExec_Null_BMPH", 0);
        if (outBitmap == null)
            reportError("PostExec_Null_BMPOut", 0);
        // Bitmaps pass to the editor even when null; the block below reports which one is missing.
        editor.humanBitmap = humanBitmap;
        editor.outBitmap = outBitmap;

        if (editor.humanBitmap == null || editor.outBitmap == null) {
            String err = "";
            if (editor.humanBitmap == null)
                err += "human";
            if (editor.outBitmap == null)
                err += ".out";
            FaceFunApp.sendAppError("ActivityEditor",
                    "NullRetFromThread:" + err, editor);
        }

        // The first result gets a new identity matrix, and setBitmap receives null for identity;
        // later results reuse the view's current display matrix so zoom and pan stay.
        if (editor.displayMatrix == null)
            editor.displayMatrix = new Matrix();
        else
            editor.displayMatrix = editor.imageView.getDisplayMatrix();
        editor.imageView.setBitmap(editor.outBitmap,
                editor.displayMatrix.isIdentity() ? null : editor.displayMatrix);
        editor.imageView.invalidate();

        // Cleared so the editor no longer holds this finished task.
        editor.editTask = null;
    }

    private void reportError(String msg, Integer errCode) {
        // Nothing is reported for a cancelled task or a collected editor.
        if (isCancelled() == true)
            return;

        ActivityEditor editor = editorRef.get();
        if (editor != null)
            FaceFunApp.sendAppErrorWithValue(threadName, msg, errCode, editor);
    }
}
