/*
 * Receives the ImageWithFaces parcel from ActivityLocateFaces, starts a LocatePointsLoadTask sized
 * to the display for face index 0 and shows the result in an ImageViewLocatePoints, with a banner
 * ad loaded alongside. The task, a LoadTimeoutTimer built around it and the static loadingDialog
 * are handled the same way as in ActivityLocateFaces. On done, the image path and the first face's
 * bounds and points are flattened into a float array and passed to ActivityEditor with the
 * sample-image flag set to false. onDestroy cancels a running task, tears down the banner and
 * recycles the displayed bitmap and the image.
 */
package com.brirato.facefun;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.DisplayUtils;
import com.brirato.vyslib.FacePoints;
import com.brirato.vyslib.ImageWithFaces;
import com.brirato.vyslib.TipsDialogFragment;

public class ActivityLocatePoints extends ActivityBase {
    
    //GENERAL
    private final String logTag = "ActivityLocatePoints";
    private final String prefsName = "fffacelocprefs";
    
    //ADS
    private AdView adView = null;
    
    //IMAGE STUFF
    ImageWithFaces image = null;
    /**
     * Index of the face being worked on; set to 0 in onCreate and handed to the load task.
     */
    int faceIndex = 0;
    /**
     * Static, so every instance of this activity shares one dialog reference, which
     * dismissProgressDialog resets to null.
     */
    static ProgressDialog loadingDialog = null;
    ImageViewLocatePoints canvasView = null;
    LocatePointsLoadTask detectTask = null;
    
    //TIPS
    private TipsDialogFragment tipsFragment = null;
    
    //show the image loading progress dialog unless it is already showing
    void showProgressDialog() {
        // A dialog that is null or no longer showing is replaced, so a second call while one is on
        // screen does nothing.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle(getString(R.string.dialog_progress_title_loadimage));
            loadingDialog.setMessage(getString(R.string.dialog_progress_msg_loadimage));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_points);
        
        //get the toolbar
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_ptsloc);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //add menu items to bottom toolbar
        Toolbar toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom_ptsloc);
        toolbarBottom.inflateMenu(R.menu.menu_activity_locatepoints);
    
        //set ads
        adView = (AdView) findViewById(R.id.facepts_adView);
        
        Bundle adNetworkExtras = new Bundle();
        adNetworkExtras.putString("color_bg", getResources().getString(R.color.primary));
        adNetworkExtras.putString("color_bg_top", getResources().getString(R.color.primary));
        adNetworkExtras.putString("color_link", getResources().getString(R.color.primary_text));
        adNetworkExtras.putString("color_text", getResources().getString(R.color.primary_text));
        adNetworkExtras.putString("color_url", getResources().getString(R.color.primary_text));
        AdMobExtras extras = new AdMobExtras(adNetworkExtras);
        
        AdRequest.Builder bannerBuilder = new AdRequest.Builder();
        // In debuggable builds every listed test device plus the emulator receives test ads
        // instead of live ones.
        if (DebugUtils.isDebuggable(getApplicationContext())) {
            String[] test_devices = getResources().getStringArray(R.array.test_device_ids);
            for(String device : test_devices) {
                bannerBuilder.addTestDevice(device);
            }
            bannerBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        AdRequest bannerRequest = bannerBuilder.addNetworkExtras(extras).build();
        adView.loadAd(bannerRequest);
        
        //load image view
        canvasView = (ImageViewLocatePoints)findViewById(R.id.canvas);
        
        //get the ImageWithFaces passed in and display it
        Intent intent = getIntent();
        // getParcelableExtra returns null when the extra is absent, which leaves image null for
        // the task and for ButtonDoneOnClick.
        image = intent.getParcelableExtra("iin_facepts");
        faceIndex = 0;
        
        // A new task starts unless the previous one is still RUNNING; a PENDING one does not block
        // it.
        boolean inputOk = true;
        if (detectTask != null) {
            if (detectTask.getStatus().equals(AsyncTask.Status.RUNNING))
                inputOk = false;
            if (detectTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                inputOk = true;
            }
        }
        if (inputOk) {
            Point displayDimensions = DisplayUtils.getDisplaySize(this);
            // An AsyncTask runs only once, so a fresh LocatePointsLoadTask is built and fully set
            // up, timer included, before execute().
            detectTask = new LocatePointsLoadTask(this);
            detectTask.faceImage = image;
            detectTask.resultWidth = displayDimensions.x;
            detectTask.resultHeight = displayDimensions.y;
            detectTask.faceIndex = faceIndex;
            detectTask.timer = new LoadTimeoutTimer(detectTask);
            detectTask.execute();
        }
    }
    
    @Override
    protected void onResume() {
        //allow parent to do stuff
        super.onResume();
        
        checkShowHelp();
        
        //resume ads
        if (adView != null)
            adView.resume();
        
    }
    
    @Override
    protected void onPause() {
        //pause ads
        if (adView != null)
            adView.pause();
        
        // dismissAllowingStateLoss avoids the exception a plain dismiss raises once the state has
        // been saved.
        if (tipsFragment != null)
            tipsFragment.dismissAllowingStateLoss();
    
        dismissProgressDialog();
        
        //call parent method
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        
        //cancel async task if running
        if (detectTask != null && detectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            detectTask.cancel(true);
            detectTask = null;
        }
        
        //destroy banner ad
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        
        //recycle and release memloc used by canvasview
        if (canvasView != null) {
            // The cast expects a BitmapDrawable; the view is emptied before recycle() so it never
            // draws a recycled bitmap.
            BitmapDrawable bd = ((BitmapDrawable)canvasView.getDrawable());
            if (bd != null) {
                Bitmap recycleBitmap = bd.getBitmap();
                canvasView.setImageDrawable(null);
                canvasView.setImageBitmap(null);
                if (recycleBitmap != null)
                    recycleBitmap.recycle();
            }
        }
        
        if (image != null) {
            image.recycle();
            image = null;
        }
        
        super.onDestroy();
        
    }
    
    @Override
    public final void showHelp() {
        tipsFragment = TipsDialogFragment.newInstance(
                new int[]{R.drawable.tip_ptsloc},
                new String[]{getString(R.string.tip_ptsloc)},
                new int[]{0});
        FragmentTransaction transactionTips = getFragmentManager().beginTransaction();
        transactionTips.add(tipsFragment, "fragment_ptsloctips");
        transactionTips.commitAllowingStateLoss();
    }
    
    /**
     * Only face 0 is passed on, whatever faceIndex holds, and the array order is fixed: left,
     * right, top, bottom, then x and y of left eye, right eye, nose and chin, so index 4 is
     * leftEye.x and index 11 is chin.y; the editor must read the same order, which differs from
     * the left, top, right, bottom order of a Rect.
     */
    public void ButtonDoneOnClick(MenuItem item) {
        Intent intent = new Intent(ActivityLocatePoints.this, ActivityEditor.class);
        String passIm = image.imagePath;
        FacePoints fp = image.getFacePoint(0);
        float[] fpArray = new float[]{
                fp.bounds.left, fp.bounds.right,
                fp.bounds.top, fp.bounds.bottom,
                fp.leftEye.x, fp.leftEye.y,
                fp.rightEye.x, fp.rightEye.y,
                fp.nose.x, fp.nose.y,
                fp.chin.x, fp.chin.y};
        intent.putExtra("iin_issampleim", false);
        intent.putExtra("iin_imfile", passIm);
        intent.putExtra("iin_facepts", fpArray);
        startActivity(intent);
    }
    
    //close the progressDialog if needed
    final void dismissProgressDialog() {
        // dismiss can throw IllegalArgumentException when the window is no longer attached; every
        // exception is reported instead of rethrown.
        try {
            if(loadingDialog != null)
                if(loadingDialog.isShowing())
                    loadingDialog.dismiss();
        }
        catch(IllegalArgumentException e) {
            FaceFunApp.sendAppError(logTag, "DismissProgressDialog", this);
        }
        catch (Exception e) {
            FaceFunApp.sendAppError(logTag, "DismissProgressDialog2", this);
        }
        finally {
            // Cleared whether or not dismiss succeeded, so showProgressDialog never tests a stale
            // dialog.
            loadingDialog = null;
        }
    }
}
