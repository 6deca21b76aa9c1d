/*
 * Takes an image path from the launching intent, wraps it in an ImageWithFaces and starts a
 * FaceDetectTask sized to the display, while the canvas view waits for the result and banner and
 * interstitial ads load alongside. The task gets a reference back to this activity and a
 * FaceDetectTimer, and the static loadingDialog is raised and cleared through showProgressDialog
 * and dismissProgressDialog. When the user taps next, each face's eye, nose and chin points are
 * set from fixed fractions of its bounds and the whole ImageWithFaces is sent on to
 * ActivityLocatePoints. onDestroy cancels a running task, tears down the ads and recycles the
 * displayed bitmap and the image.
 */
package com.brirato.facefun;

import android.app.AlertDialog;
import android.app.DialogFragment;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.DisplayUtils;
import com.brirato.vyslib.FacePoints;
import com.brirato.vyslib.ImageWithFaces;
import com.brirato.vyslib.TipsDialogFragment;

import java.io.File;

public class ActivityLocateFaces extends ActivityBase {
    
    //GENERAL
    private final String logTag = "ActivityLocateFaces";
    private final String prefsName = "fffacelocprefs";
    private final boolean tipsEnabled = true;
    private final boolean adsEnabled = true;
    
    //ADS
    private AdView adView = null;
    /**
     * Created, given a LocateAdListener built with this activity, and loaded in onCreate;
     * showInterstitialAd reads it, and onDestroy clears its listener and sets it to null.
     */
    InterstitialAd interstitialAd = null;
    
    //IMAGE STUFF
    ImageWithFaces image = null;
    /**
     * Static, so one dialog reference is shared by every instance of this activity;
     * dismissProgressDialog resets it to null in every case so the next showProgressDialog builds
     * a fresh dialog.
     */
    static ProgressDialog loadingDialog = null;
    ImageViewLocateFaces canvasView = null;
    /**
     * Kept as a field so onDestroy can cancel it while it is still running.
     */
    FaceDetectTask detectTask = null;
    
    //TIPS
    private DialogFragment tipsFragment = null;
    
    //show the interstitial ad if it has finished loading
    boolean showInterstitialAd() {
        // Returns false at once when the ad has not finished loading, so callers can carry on
        // without it; interstitialAd must be non-null, which holds from onCreate until onDestroy
        // clears it.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }
    
    //show the image loading progress dialog unless it is already showing
    void showProgressDialog() {
        // A dialog that is null or no longer on screen is replaced by a new one, so a second call
        // while one is showing does nothing.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle(getString(R.string.dialog_progress_title_loadimage));
            loadingDialog.setMessage(getString(R.string.dialog_progress_msg_loadimage));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable, so back closes the spinner; no cancel listener is set, so closing it
            // does not stop the task.
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_faces);
        
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_faceloc);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //add menu items to bottom toolbar
        Toolbar toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom_faceloc);
        toolbarBottom.inflateMenu(R.menu.menu_activity_locatefaces);
        
        //set interstitial ad
        if (adsEnabled) {
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.google_ads_id_fullsrc));
            interstitialAd.setAdListener(new LocateAdListener(this));
            AdRequest.Builder interstitialBuilder = new AdRequest.Builder();
            // In debuggable builds every id listed in test_device_ids, plus the emulator, is
            // registered as a test device so those devices receive test ads instead of live ones.
            if (DebugUtils.isDebuggable(getApplicationContext())) {
                String[] test_devices = getResources().getStringArray(R.array.test_device_ids);
                for(String device : test_devices) {
                    interstitialBuilder.addTestDevice(device);
                }
                interstitialBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            AdRequest interstitialRequest = interstitialBuilder.build();
            interstitialAd.loadAd(interstitialRequest);
        }
        
        //set banner ad
        if (adsEnabled) {
            adView = (AdView) findViewById(R.id.faceloc_adView);
            
            Bundle adNetworkExtras = new Bundle();
            // The AdMob extras colour the banner's background with the app's primary colour and
            // its link, text and url with the primary text colour.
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
            AdRequest bannerRequest = bannerBuilder.addNetworkExtras(extras).build();
            adView.loadAd(bannerRequest);
        }
        
        
        canvasView = (ImageViewLocateFaces) findViewById(R.id.canvas);
        
        //get image path
        Intent passedIntent = getIntent();
        // The path arrives as the iin_imfile string extra; when it is missing the error is
        // reported and nothing is loaded, so image stays null.
        String imPath = passedIntent.getStringExtra("iin_imfile");
        if (imPath == null) {
            FaceFunApp.sendAppError(logTag, "intentstringnull", this);
        } else {
            File imFile = new File(imPath);
            // A missing file is only reported; the ImageWithFaces is still built from the same
            // path below.
            if (!imFile.exists()) {
                FaceFunApp.sendAppError(logTag, "noimage", this);
            }
            
            //create ImageWithFaces from image file and display it
            image = new ImageWithFaces(imPath);
            // A new task is started unless the previous one is still RUNNING; a PENDING task does
            // not block a new one.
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
                // An AsyncTask can be executed only once, so each start builds a new
                // FaceDetectTask and sets its image, display size and timer before execute().
                detectTask = new FaceDetectTask(this);
                detectTask.imageWithFaces = image;
                detectTask.displayWidth = displayDimensions.x;
                detectTask.displayHeight = displayDimensions.y;
                detectTask.timer = new FaceDetectTimer(detectTask);
                detectTask.execute();
            }
        }
        
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        checkShowHelp();
        
        if (adView != null)
            adView.resume();
        
    }
    
    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        
        // Both dialogs are closed on pause so neither stays attached to a window that is going
        // away; dismissAllowingStateLoss avoids the exception a plain dismiss throws after the
        // state has been saved.
        if (tipsFragment != null)
            tipsFragment.dismissAllowingStateLoss();
        
        dismissProgressDialog();
        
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
            // The banner is removed from its parent before destroy() so the layout no longer holds
            // the destroyed view.
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        
        //clear interstitial ad listener
        if (interstitialAd != null) {
            // The listener was built with this activity, so clearing it stops the ad object from
            // keeping the destroyed activity reachable.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        
        //recycle and release memory used by canvasview
        if (canvasView != null) {
            // The cast expects the view's drawable to be a BitmapDrawable.
            BitmapDrawable bd = ((BitmapDrawable)canvasView.getDrawable());
            if (bd != null) {
                Bitmap recycleBitmap = bd.getBitmap();
                // The view is emptied before recycle() so it never tries to draw a recycled
                // bitmap, which Android rejects with an exception.
                canvasView.setImageDrawable(null);
                canvasView.setImageBitmap(null);
                if (recycleBitmap != null)
                    recycleBitmap.recycle();
            }
        }
        
        //recycle and release the ImageWithFaces if it exists
        if (image != null) {
            image.recycle();
            image = null;
        }
        
        super.onDestroy();
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // Up in the toolbar asks for confirmation before leaving; the same LocateRetryListener
        // handles both yes and no, and the item is reported as handled so the base class never
        // sees it.
        if (id == android.R.id.home) {
            LocateRetryListener okListener = new LocateRetryListener(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_msg_goup)
                    .setPositiveButton(R.string.dialog_btn_yes, okListener);
            builder.setTitle(R.string.dialog_title_goup);
            builder.setNegativeButton(R.string.dialog_btn_no, okListener);
            AlertDialog dialog = builder.create();
            dialog.show();
            processed = true;
        }
        if (!processed)
            processed = super.onOptionsItemSelected(item);
        return processed;
    }
    
    @Override
    public final void showHelp() {
        tipsFragment = TipsDialogFragment.newInstance(
                new int[]{
                        R.drawable.tip_faceloc},
                new String[]{
                        getString(R.string.tip_faceloc)},
                new int[]{
                        0, 0});
        // Added with a tag and no container, so the fragment shows as a dialog;
        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved.
        FragmentTransaction transactionTips = getFragmentManager().beginTransaction();
        transactionTips.add(tipsFragment, "fragment_floctips");
        transactionTips.commitAllowingStateLoss();
    }
    
    public void ButtonNextOnClick(MenuItem item) {
        //place the eye, nose and chin points relative to each face's bounds
        for (int i = 0; i < image.faceCount; i++) {
            FacePoints fpSaved = image.getFacePoint(i);
            float faceWidth, faceHeight;
            faceWidth = fpSaved.bounds.right-fpSaved.bounds.left;
            faceHeight = fpSaved.bounds.bottom-fpSaved.bounds.top;
            fpSaved.leftEye.x = fpSaved.bounds.left + faceWidth * 0.3f;
            fpSaved.rightEye.x = fpSaved.bounds.right - faceWidth * 0.3f;
            fpSaved.leftEye.y = fpSaved.bounds.top + faceHeight*0.2f;
            fpSaved.rightEye.y = fpSaved.leftEye.y;
            fpSaved.nose.x = fpSaved.bounds.left + faceWidth * 0.5f;
            fpSaved.chin.x = fpSaved.nose.x;
            fpSaved.nose.y = fpSaved.bounds.bottom - faceHeight * 0.3f;
            fpSaved.chin.y = fpSaved.bounds.bottom - faceHeight * 0.1f;
        }
        Intent intent = new Intent(ActivityLocateFaces.this, ActivityLocatePoints.class);
        // The whole ImageWithFaces goes as the iin_facepts extra, which ActivityLocatePoints reads
        // back with getParcelableExtra.
        intent.putExtra("iin_facepts", image);
        startActivity(intent);
    }
    
    //close the progressDialog if needed
    final void dismissProgressDialog() {
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached; that and any other exception are reported instead of rethrown.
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
            // Nulled whether or not dismiss succeeded, so a failed dismiss never leaves a stale
            // dialog for showProgressDialog to test.
            loadingDialog = null;
        }
    }
}
