/*
 * Shows a photo's face edited with a chosen effect and lets the user pick the effect and output
 * size, then save the result as a JPEG. onCreate reads the image path and face values from the
 * intent and calls runEditTask. runEditTask hands them to a FaceEditTask together with the current
 * effect, strength, sample size and the bitmaps of the last edit, and the effect picker's answer
 * runs it again. ffn and sample hold the pixel warp itself. Back and up first try to show an
 * interstitial ad, and nextAction records what to do once it closes; onDestroy cancels the task
 * and unhooks the view before recycling the bitmaps owned here.
 */
package com.brirato.facefun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Edits the face given by the "iin_imfile" and "iin_facepts" extras with the chosen effect and
 * strength, and saves the result as a JPEG.
 */
public class ActivityEditor extends ActivityBase {
    
    //GENERAL
    private final String logTag = "ActivityEditor";
    /**
     * When false no ad objects are created, so adView and interstitialAd stay null.
     */
    private final boolean adsEnabled = true;
    /**
     * Request code for ActivityFXPicker; onActivityResult acts only on answers that carry it.
     */
    private final int REQUEST_FX = 5000;
    
    //ADS
    private AdView adView = null;
    /**
     * Loaded in onCreate and shown by showInterstitialAd; its listener is built with this
     * activity.
     */
    InterstitialAd interstitialAd = null;
    /**
     * What EditorAdListener does when the interstitial closes: 0 back, 1 up, 2 save. -1 is none.
     */
    int nextAction = -1;
    
    //IMAGE STUFF
    static ProgressDialog progressDialog = null;
    /**
     * Path from the iin_imfile extra; together with facePoints it must be non-null before any edit
     * is run.
     */
    String imagePath = null;
    /**
     * Values from iin_facepts: indexes 0 to 3 build the face box, and 4 to 11 are the eight point
     * values the task gets.
     */
    float[] facePoints = null;
    /**
     * The face as loaded and the edited result; each new task gets both, and both are recycled in
     * onDestroy.
     */
    Bitmap humanBitmap = null;
    Bitmap outBitmap = null;
    Matrix displayMatrix = null;
    ImageViewEditor imageView = null;
    /**
     * The edit in progress, if any; runEditTask replaces it each time and onDestroy cancels it.
     */
    FaceEditTask editTask = null;
    
    //EFFECT AND OPTIONS
    int fxId = 0;
    /**
     * Set from the picker's fxcatid and fxid extras, 0 when they are missing; each new task gets
     * both.
     */
    int fxCatId = 0;
    /**
     * Progress 9 of the seek bar, see EditorSeekBarListener.
     */
    float effectStrength = 1.5f;
    /**
     * Index in R.array.editor_output_sizes: full, half, quarter.
     */
    int selectedOption = 0;
    /**
     * Decoding reduction for the face, set by applySelectedOption to 1, 2 or 4.
     */
    int sampleSize = 1;
    
    // Feature groups as bit masks of left eye 1, right eye 2, mouth 4, chin 8: each feature alone,
    // both eyes, the whole face. Warp effect e works on group e / 2.
    private static final int[] FX_GROUPS = {1, 2, 4, 8, 3, 15};
    
    /**
     * Writes into out the pixels of in moved by one effect; points are x,y of left eye, right eye,
     * mouth and chin in pixels of in. Warp (tab 0) effect e is one radial warp on group e / 2, an
     * enlargement when e is even and a shrink when odd. Mix (tab 1) effect e chains Warp e % 12
     * with Warp (e % 12 + 2) % 12 for e < 12, else with Warp (e % 12 + 5) % 12. Returns 0, or 1 for
     * null or recycled bitmaps, 2 for differing sizes, 3 for fewer than 8 point values, 4 for a bad
     * tab and 5 for a bad effect.
     */
    static int ffn(Bitmap in, Bitmap out, float[] points, int effect, int tab, float strength) {
        // The checks run in this order, so the first one that fails decides the code, and out is
        // touched only once all pass.
        if (in == null || out == null || in.isRecycled() || out.isRecycled())
            return 1;
        if (in.getWidth() != out.getWidth() || in.getHeight() != out.getHeight())
            return 2;
        if (points == null || points.length < 8)
            return 3;
        if (tab < 0 || tab > 1)
            return 4;
        // Warp has effects 0 to 11 and Mix has effects 0 to 21.
        if (effect < 0 || effect >= (tab == 0 ? 12 : 22))
            return 5;
        
        // For example Mix 3 chains Warp 3 (shrink right eye) with Warp 5 (shrink mouth), and Mix
        // 13 chains Warp 1 (shrink left eye) with Warp 6 (enlarge chin).
        int[] warps = tab == 0 ? new int[]{effect}
                : new int[]{effect % 12, (effect % 12 + (effect < 12 ? 2 : 5)) % 12};
        // The distance between the eyes sets every circle's size, so an effect scales with how
        // large the face is in the picture.
        float eyeDist = (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
        int n = warps.length;
        float[] cx = new float[n], cy = new float[n], radius = new float[n], amount = new float[n];
        for (int k = 0; k < n; k++) {
            // Centre is the mean of the group's points; the radius grows with the group's size.
            // For example both eyes 100 px apart give a circle of 80 px between them.
            int group = FX_GROUPS[warps[k] / 2];
            int count = Integer.bitCount(group);
            // Bit i of the group selects points[2i] and points[2i+1]; each value is divided by
            // count as it is added, which gives the mean in one pass.
            for (int i = 0; i < 4; i++) {
                if ((group & (1 << i)) != 0) {
                    cx[k] += points[2 * i] / count;
                    cy[k] += points[2 * i + 1] / count;
                }
            }
            // One feature gives 0.6, two give 0.8 and all four give 1.2 times the eye distance.
            radius[k] = eyeDist * (0.4f + 0.2f * count);
            // Even warps get a positive amount (enlarge) and odd ones a negative amount (shrink);
            // a strength of 1.5 gives ±0.3.
            amount[k] = (warps[k] % 2 == 0 ? 0.2f : -0.2f) * strength;
        }
        
        int w = in.getWidth();
        int h = in.getHeight();
        // Separate input and output arrays make every lookup read the untouched input, never a
        // pixel already written.
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        in.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Inverse mapping: each output pixel looks up where it comes from in the input.
                // Inside a circle the source is pulled to the centre (enlarge) or pushed out
                // (shrink) by amount * (1 - d / radius)^2; outside it the pixel stays.
                float sx = x, sy = y;
                boolean moved = false;
                // The warps are chained: each one starts from the source point that the previous
                // one produced.
                for (int k = 0; k < n; k++) {
                    float dx = sx - cx[k];
                    float dy = sy - cy[k];
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    if (d < radius[k]) {
                        float t = 1.0f - d / radius[k];
                        // At the centre t is 1, so an amount of 0.3 puts the source at 0.7 of the
                        // distance, and -0.3 puts it at 1.3; at the rim t is 0 and f is 1, so the
                        // circle meets the untouched area without a seam.
                        float f = 1.0f - amount[k] * t * t;
                        sx = cx[k] + dx * f;
                        sy = cy[k] + dy * f;
                        moved = true;
                    }
                }
                // Pixels that did not move are copied as they are; sampling at a whole-pixel
                // position would give the same colour anyway.
                dst[y * w + x] = moved ? sample(src, w, h, sx, sy) : src[y * w + x];
            }
        }
        // setPixels needs a mutable out; because in was copied into src first, in and out may even
        // be the same bitmap.
        out.setPixels(dst, 0, w, 0, 0, w, h);
        return 0;
    }
    
    /**
     * Bilinear sample of an ARGB array; points outside are clamped to the edge.
     */
    private static int sample(int[] src, int w, int h, float x, float y) {
        // Clamping keeps a point pushed off the picture on the edge pixel instead of reading
        // outside the array.
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y;
        // On the last row or column the right or lower neighbour is the pixel itself, so the
        // weights blend two equal values.
        int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        float fx = x - x0, fy = y - y0;
        int p00 = src[y0 * w + x0], p10 = src[y0 * w + x1];
        int p01 = src[y1 * w + x0], p11 = src[y1 * w + x1];
        int result = 0;
        // Each 8-bit channel is blended on its own, from blue at shift 0 up to alpha at shift 24;
        // for example fx 0.25 between 100 and 200 gives 125, and the added 0.5 rounds to the
        // nearest value.
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((p00 >>> shift) & 255) * (1 - fx) + ((p10 >>> shift) & 255) * fx;
            float bottom = ((p01 >>> shift) & 255) * (1 - fx) + ((p11 >>> shift) & 255) * fx;
            result |= ((int) (top * (1 - fy) + bottom * fy + 0.5f)) << shift;
        }
        return result;
    }
    
    //show the interstitial ad if it has finished loading
    boolean showInterstitialAd() {
        // Returns whether the ad was shown; on false the callers finish at once, and otherwise the
        // ad listener acts on nextAction.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_editor);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //add menu items to bottom toolbar
        Toolbar toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom_editor);
        toolbarBottom.inflateMenu(R.menu.menu_activity_editor);
        
        //set interstitial ad
        if (adsEnabled) {
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.google_ads_id_fullsrc));
            interstitialAd.setAdListener(new EditorAdListener(this));
            AdRequest.Builder interstitialBuilder = new AdRequest.Builder();
            // Debug builds register the listed test devices and the emulator, so requests made
            // during development get test ads.
            if (DebugUtils.isDebuggable(getApplicationContext())) {
                String[] test_devices = getResources().getStringArray(R.array.test_device_ids);
                for(String device : test_devices) {
                    interstitialBuilder.addTestDevice(device);
                }
                interstitialBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            // The ad is loaded ahead of time; showInterstitialAd shows it only once loading has
            // finished.
            interstitialAd.loadAd(interstitialBuilder.build());
        }
        
        //set banner ad
        if (adsEnabled) {
            adView = (AdView) findViewById(R.id.editor_adView);
            
            Bundle adNetworkExtras = new Bundle();
            adNetworkExtras.putString("color_bg", getResources().getString(R.color.primary));
            adNetworkExtras.putString("color_bg_top", getResources().getString(R.color.primary));
            adNetworkExtras.putString("color_link", getResources().getString(R.color.primary_text));
            adNetworkExtras.putString("color_text", getResources().getString(R.color.primary_text));
            adNetworkExtras.putString("color_url", getResources().getString(R.color.primary_text));
            AdMobExtras extras = new AdMobExtras(adNetworkExtras);
            
            AdRequest.Builder bannerBuilder = new AdRequest.Builder();
            if (DebugUtils.isDebuggable(getApplicationContext())) {
                String[] test_devices = getResources().getStringArray(R.array.test_device_ids);
                for(String device : test_devices) {
                    bannerBuilder.addTestDevice(device);
                }
                bannerBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            // The banner follows the same test-device rule as the interstitial and also carries
            // the colour extras.
            adView.loadAd(bannerBuilder.addNetworkExtras(extras).build());
        }
        
        imageView = (ImageViewEditor) findViewById(R.id.editor_image);
        SeekBar seekBar = (SeekBar) findViewById(R.id.editor_seekbar);
        seekBar.setOnSeekBarChangeListener(new EditorSeekBarListener(this));
        
        //get image path and the 12 face values
        Intent passedIntent = getIntent();
        imagePath = passedIntent.getStringExtra("iin_imfile");
        facePoints = passedIntent.getFloatArrayExtra("iin_facepts");
        // With no path or points nothing is edited and the view stays empty.
        if (imagePath == null || facePoints == null) {
            FaceFunApp.sendAppError(logTag, "intentdatanull", this);
        } else {
            // Reports whether a bundled sample or the user's own picture is being edited; a
            // missing iin_issampleim counts as User.
            FaceFunApp.sendEvent(logTag, "EditImage",
                    passedIntent.getBooleanExtra("iin_issampleim", false) ? "Sample" : "User", this);
            runEditTask();
        }
    }
    
    /**
     * Cancels an edit still running and starts one with the current effect, strength and size.
     * The bitmaps of the last edit are handed over so the face is not loaded again.
     */
    final void runEditTask() {
        // AsyncTask delivers a cancelled task's end to onCancelled, not onPostExecute, so an older
        // edit does not finish through the normal path after the new one.
        if (editTask != null && editTask.getStatus().equals(AsyncTask.Status.RUNNING))
            editTask.cancel(true);
        
        editTask = new FaceEditTask(this);
        // Each task gets its own progress timer, built around that task.
        editTask.timer = new EditorProgressTimer(editTask);
        editTask.imagePath = imagePath;
        // The box comes as left, right, top, bottom.
        editTask.faceRect = new RectF(facePoints[0], facePoints[2], facePoints[1], facePoints[3]);
        float[] points = new float[8];
        // Values 4 to 11 are copied into a fresh array, so facePoints needs at least 12 values or
        // arraycopy throws.
        System.arraycopy(facePoints, 4, points, 0, 8);
        editTask.facePoints = points;
        // The strength from the seek bar is passed to the task as its scale.
        editTask.scale = effectStrength;
        editTask.fxId = fxId;
        editTask.fxCatId = fxCatId;
        editTask.sampleSize = sampleSize;
        editTask.humanBitmap = humanBitmap;
        editTask.outBitmap = outBitmap;
        editTask.execute();
    }
    
    /**
     * Option 0, 1, 2 loads the face at full, half or quarter size.
     */
    final void applySelectedOption() {
        // Only the field changes here; the new size takes effect at the next runEditTask.
        sampleSize = 1 << selectedOption;
    }
    
    final void prepareSave() {
        // Marks saving as the action to follow the interstitial; nothing is shown or written here.
        nextAction = 2;
    }
    
    /**
     * Names a new JPEG in the photos folder and asks to save there.
     */
    final void savePhoto() {
        File dir = StorageUtils.getStorageDir("photos", this);
        if (dir == null) {
            FaceFunApp.sendAppError(logTag, "GetStorage_PhotosDirIsNull", this);
            return;
        }
        // The millisecond timestamp gives each save its own name; nothing is written here, and
        // both buttons pass the file to SavePhotoListener.
        File file = new File(dir, "FaceFun_" + System.currentTimeMillis() + ".jpg");
        SavePhotoListener listener = new SavePhotoListener(this, file);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_save)
                .setMessage(file.toString())
                .setPositiveButton(R.string.action_save, listener)
                .setNegativeButton(R.string.dialog_btn_cancel, listener);
        builder.create().show();
    }
    
    /**
     * Writes outBitmap as a JPEG; false when there is nothing to write or the write failed.
     */
    final boolean saveToFile(File file) {
        // A missing or recycled result gives false before any file is opened.
        if (outBitmap == null || outBitmap.isRecycled())
            return false;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // Quality is 95 and the result of compress is returned; the finally block still closes
            // the stream.
            return outBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        } catch (IOException e) {
            FaceFunApp.sendAppError(logTag, "SavePhoto", this);
            return false;
        } finally {
            // A failure to close is only reported; the result already decided in the try block
            // still stands.
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                FaceFunApp.sendAppError(logTag, "SavePhotoClose", this);
            }
        }
    }
    
    public void ButtonEffectsOnClick(MenuItem item) {
        // The picker's answer comes back in onActivityResult under REQUEST_FX.
        startActivityForResult(new Intent(this, ActivityFXPicker.class), REQUEST_FX);
    }
    
    public void ButtonOptionsOnClick(MenuItem item) {
        // Taps only mark the choice; OK applies it and Cancel restores the old one.
        EditorChoiceListener listener = new EditorChoiceListener(this, selectedOption);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_options)
                .setSingleChoiceItems(R.array.editor_output_sizes, selectedOption, listener)
                .setPositiveButton(R.string.dialog_btn_ok, listener)
                .setNegativeButton(R.string.dialog_btn_cancel, listener);
        builder.create().show();
    }
    
    public void ButtonSaveOnClick(MenuItem item) {
        // The Yes and No buttons go to EditorConfirmListener; this method itself saves nothing.
        EditorConfirmListener listener = new EditorConfirmListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_save)
                .setMessage(R.string.dialog_msg_save)
                .setPositiveButton(R.string.dialog_btn_yes, listener)
                .setNegativeButton(R.string.dialog_btn_no, listener);
        builder.create().show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker answers with the effect's number and its tab.
        if (requestCode == REQUEST_FX && resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras fall back to effect 0 of category 0.
            fxId = data.getIntExtra("fxid", 0);
            fxCatId = data.getIntExtra("fxcatid", 0);
            // This is the same guard as in onCreate: without image data no edit is started.
            if (imagePath != null && facePoints != null)
                runEditTask();
        }
    }
    
    @Override
    public void onBackPressed() {
        // 0 tells the ad listener to act as back once the ad closes; if no ad is loaded, the
        // activity finishes now.
        nextAction = 0;
        if (showInterstitialAd() == false)
            finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 1 marks up; returning true consumes the home press so the base class does not handle
            // it as well.
            nextAction = 1;
            if (showInterstitialAd() == false)
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        hideHelpMenuItem();
        
        // adView is null when ads are off, which is why it is checked here and in onPause and
        // onDestroy.
        if (adView != null)
            adView.resume();
    }
    
    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        
        // progressDialog is static and so outlives this instance; clearing it on pause keeps a
        // later instance from holding this one's dialog.
        dismissProgressDialog();
        
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        //cancel async task if running
        if (editTask != null && editTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // The task is cancelled before the bitmaps below are recycled, because it was handed
            // them.
            editTask.cancel(true);
            editTask = null;
        }
        
        //destroy banner ad
        if (adView != null) {
            // The banner is taken out of its parent before it is destroyed.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        
        //clear interstitial ad listener
        if (interstitialAd != null) {
            // Dropping the listener stops the interstitial from calling back into this destroyed
            // activity.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        
        //unhook the edited bitmap from the view before recycling both bitmaps
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (outBitmap != null) {
            outBitmap.recycle();
            outBitmap = null;
        }
        if (humanBitmap != null) {
            humanBitmap.recycle();
            humanBitmap = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public final void showHelp() {
        // Does nothing on this screen.
        return;
    }
    
    //close the progressDialog if needed
    final void dismissProgressDialog() {
        try {
            if(progressDialog != null)
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
        }
        catch(IllegalArgumentException e) {
            FaceFunApp.sendAppError(logTag, "DismissProgressDialog", this);
        }
        catch (Exception e) {
            FaceFunApp.sendAppError(logTag, "DismissProgressDialog2", this);
        }
        finally {
            // The field is nulled even after a failure, so a repeated call does nothing.
            progressDialog = null;
        }
    }
}
