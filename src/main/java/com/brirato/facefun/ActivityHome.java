/*
 * Runs the app's home screen: it shows a banner ad and a background image, and gets a photo from
 * one of three sources: the camera, the gallery or bundled sample assets. Every source writes to
 * one shared working file, "input.jpg" in the "working" storage folder, which is deleted before
 * each new input. On Android M and later, each source first needs WRITE_EXTERNAL_STORAGE. The
 * permission request code chosen by the button decides which source runs once permission is
 * granted. Camera and gallery images go on to ActivityLocateFaces; the gallery copy runs through
 * ImageDownloadTask and returns in onDownloadFinished. A sample image is sent straight to
 * ActivityEditor together with face points read from a matching ".pts" asset.
 */
package com.brirato.facefun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.BitmapUtils;
import com.brirato.vyslib.CountryUtils;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.DisplayUtils;
import com.brirato.vyslib.DismissListener;
import com.brirato.vyslib.ImageDownloadListener;
import com.brirato.vyslib.ImageDownloadTask;
import com.brirato.vyslib.ImagePickerDialog;
import com.brirato.vyslib.InfoDialogFragment;
import com.brirato.vyslib.ListSelectListener;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityHome extends ActivityBase implements ImageDownloadListener, ListSelectListener{

	/**
	 * Static, so it is shared by every instance of this activity. dismissProgress always resets it
	 * to null.
	 */
	private static ProgressDialog progressDialog = null;
	private final String logTag = "ActivityHome";
	private final int REQUEST_GALLERY = 2000;
	private final int REQUEST_CAMERA = 3000;
	private final int REQUEST_SAMPLE = 4000;
	private final int REQUEST_EXTRA = 6000;

	private final String SAMPLES_DIR = "samples";
	private final String WORKING_DIR = "working";
	private final String INPUT_IMAGE_NAME = "input.jpg";
	/**
	 * Path of the shared input image. It stays null when no storage folder could be obtained, so
	 * each user of it checks for null or tries again.
	 */
	private File workingImage = null;

	private DialogFragment sampleDialog = null;
	private InfoDialogFragment infoDialog = null;

	private AdView adView = null;

    // Request codes for the storage permission request
	private final int PERMISSION_CAMERA = 1001;
	private final int PERMISSION_GALLERY = 1002;
	private final int PERMISSION_SAMPLES = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launcher MAIN intent arriving while this activity is not the task root means the app
		// is already running underneath. Finishing here returns the user to that task instead of
		// stacking a second home screen.
		if (!isTaskRoot()) {
		    final Intent intent = getIntent();
		    final String intentAction = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN) ) {
		        finish();
		        return;
		    }
		}

		setContentView(R.layout.activity_home);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		adView = (AdView) this.findViewById(R.id.Home_adView);
		final Bundle adnetworkextras = new Bundle();
		final String transblue = getResources().getString(R.color.primary);
		final String blue = getResources().getString(R.color.primary);
		final String yellow = getResources().getString(R.color.primary_text);
		adnetworkextras.putString("color_bg", transblue);
		adnetworkextras.putString("color_bg_top", blue);
		adnetworkextras.putString("color_link", yellow);
		adnetworkextras.putString("color_text", yellow);
		adnetworkextras.putString("color_url", yellow);
		final AdMobExtras extras = new AdMobExtras(adnetworkextras);

		final AdRequest.Builder builder = new AdRequest.Builder();
		// Test device ids are added only in debuggable builds, so release builds request normal
		// ads.
		if(DebugUtils.isDebuggable(getApplicationContext())){
			final String[] ids = this.getResources().getStringArray(R.array.test_device_ids);
			for (final String id : ids) {
			   builder.addTestDevice(id);
			}
			builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		}
		final AdRequest adRequest = builder.addNetworkExtras(extras).build();
		adView.loadAd(adRequest);

		Point screensize = DisplayUtils.getDisplaySize(this);
		final ImageView imageView = (ImageView)findViewById(R.id.imageViewHome);
		// Decodes the background sampled down toward the screen size in RGB_565, which takes 2
		// bytes per pixel instead of 4 for ARGB_8888.
		Bitmap bitmap = BitmapUtils.decodeSampledResource(getResources(), R.drawable.bg, screensize.x, screensize.y, Bitmap.Config.RGB_565);
		imageView.setImageBitmap(bitmap);

        prepareWorkingFile();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// dismissAllowingStateLoss is used because pausing can come after state is saved, when a
		// plain dismiss could throw.
		if(sampleDialog!=null){
			sampleDialog.dismissAllowingStateLoss();
		}
		if(infoDialog!=null){
			infoDialog.dismissAllowingStateLoss();
		}
		dismissProgress();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (adView!=null) {
			adView.resume();
		}
		int gpsavail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS is only reported; the screen still works without Play
		// services.
		if(gpsavail != ConnectionResult.SUCCESS){
			FaceFunApp.sendAppError(logTag, "GPSErr:"+gpsavail, this);
		}
		hideHelpMenuItem();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		ImageView imageView = (ImageView)findViewById(R.id.imageViewHome);
		if(imageView!=null){
			Drawable drawable = imageView.getDrawable();
			if(drawable instanceof BitmapDrawable){
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				// The drawable is detached before recycle so the view never draws a recycled
				// bitmap.
				imageView.setImageDrawable(null);
				if(bitmap!=null){
					bitmap.recycle();
				}
			}
		}
		if (adView!=null) {
			// The ad view is removed from its parent before destroy, so the layout no longer holds
			// it.
			final ViewGroup parent = (ViewGroup)adView.getParent();
			if(parent!=null){
				parent.removeView(adView);
			}
			adView.destroy();
			adView=null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences sharedpreferences = getSharedPreferences("localPrefs", Context.MODE_PRIVATE);
		boolean isFirstRun = sharedpreferences.getBoolean("isFirstRun",true);
		// The flag is cleared only when a listed country matches. Other users keep isFirstRun
		// true, so this check repeats on every start. A null country code counts as not listed.
		if(isFirstRun){
			String country = CountryUtils.getCountryCode(this);
			boolean euCountry=false;
			if(country!=null){
				String[] eucountries = {"AT","BE","BG","HR","CY","CZ","DK","EE","FI","FR","GF","PF","TF","DE","GR","EL","HU","IE","IT","LV","LT","LU","MT","NL","PL","PT","RO","SI","SK","ES","SE","UK","GB"};
				int numcountries = eucountries.length;
				for(int i=0; i < numcountries; i++){
					// Both sides are trimmed and compared ignoring case, so a code such as "gb "
					// still matches "GB".
					if(country.trim().equalsIgnoreCase(eucountries[i].trim())){
						euCountry=true;
						break;
					}
				}
			}
			if(euCountry){
				sharedpreferences.edit().putBoolean("isFirstRun",false).commit();
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.cookie_title)
				.setMessage(R.string.cookie_message)
				.setNeutralButton(R.string.cookie_ok, new DismissListener())
				.create();
				dialog.show();
				// The message view exists only after show(). Setting LinkMovementMethod makes
				// links in the cookie message clickable.
				TextView textView = (TextView) dialog.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	@Override
	public final void showHelp()
	{
		return;
	}

	private void prepareWorkingFile() {
		// Only builds the path; the file itself is created later by the camera, a download or an
		// asset copy.
		File extDir = StorageUtils.getStorageDir(WORKING_DIR, this);
		if(extDir==null){
			FaceFunApp.sendAppError(logTag, "GetStorage_WorkingDirIsNull", this);
		} else {
			workingImage = new File(extDir, INPUT_IMAGE_NAME);
		}
	}

	private void deleteWorkingFile() {
		// Tries again to get the working path, since the earlier attempt in onCreate may have
		// failed.
		if(workingImage==null){
			prepareWorkingFile();
		}
		if(workingImage!=null){
			if( workingImage.exists() ){
				// A failed delete is reported but the caller goes on, so the next writer may
				// overwrite the old file.
				if(!workingImage.delete()){
					FaceFunApp.sendAppError(logTag, "DeleteWorkingImFAIL", this);
				}
			}
		}
	}

	public void buttonCameraOnClick(View view){
		FaceFunApp.sendEvent(logTag, "SelectInput", "Camera", this);
		startInput(PERMISSION_CAMERA);
	}

	public void buttonGalleryOnClick(View view){
		FaceFunApp.sendEvent(logTag, "SelectInput", "Gallery", this);
		startInput(PERMISSION_GALLERY);
	}

	public void buttonSampleOnClick(View view){
		FaceFunApp.sendEvent(logTag, "SelectInput", "Samples", this);
		startInput(PERMISSION_SAMPLES);
	}

	/**
	 * requestCode serves both as the permission request code and as the choice of input. Below M
	 * the permission was granted at install, so the input starts at once.
	 */
	private void startInput(int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                // The rationale toast appears only after the user has already refused once; the
                // request is made either way.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Utils.showToast(this.getString(R.string.needwritepermission2), 2, this);
                }
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                if(requestCode==PERMISSION_CAMERA){
                    launchCamera();
                } else if(requestCode==PERMISSION_GALLERY){
                    launchGallery();
                } else if(requestCode==PERMISSION_SAMPLES){
				    showSampleDialog();
			    }
            }
        } else {
            if(requestCode==PERMISSION_CAMERA){
                launchCamera();
            } else if(requestCode==PERMISSION_GALLERY){
                launchGallery();
            } else if(requestCode==PERMISSION_SAMPLES){
			    showSampleDialog();
		    }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because exactly one permission is requested. An empty
        // array, as when the request is interrupted, is treated as a refusal.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            switch (requestCode){
                case PERMISSION_CAMERA:
                    launchCamera();
                    break;
                case PERMISSION_GALLERY:
                    launchGallery();
                    break;
                case PERMISSION_SAMPLES:
				    showSampleDialog();
				    break;
                default:
                    break;
            }
        } else {
            Utils.showToast(this.getString(R.string.needwritepermission),2, this);
        }
    }

	private void showSampleDialog(){
		final String[] samples = AssetUtils.listAssets(SAMPLES_DIR, ".jpg", this);
		// A missing or empty sample list is reported, but the dialog is still opened with it.
		if(samples!=null){
			if(samples.length<=0){
				FaceFunApp.sendAppError(logTag, "nosampleimages", this);
			}
		} else {
			FaceFunApp.sendAppError(logTag, "nosampleimages", this);
		}
		sampleDialog = ImagePickerDialog.newInstance(this, samples, getString(R.string.dialog_title_samples));
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(sampleDialog, "fragment_sampleimpick");
        // commitAllowingStateLoss lets the dialog be added even after state has been saved.
        ft.commitAllowingStateLoss();
	}

	@Override
	public final void onListItemSelected(int which, int requestCode) {
		// which indexes a fresh listing of the sample assets, so it relies on listAssets returning
		// the same order the dialog showed.
		if(requestCode==REQUEST_SAMPLE){
			final String[] samples = AssetUtils.listAssets(SAMPLES_DIR, ".jpg", this);
			if(samples!=null){
				if(samples.length<=0){
					FaceFunApp.sendAppError(logTag, "nosampleimages", this);
					return;
				}
			} else {
				FaceFunApp.sendAppError(logTag, "nosampleimages", this);
				return;
			}
			final String which_im = samples[which];
			FaceFunApp.sendEvent(logTag, "SampleImage", which_im, this);

			deleteWorkingFile();
			if(workingImage==null){
				Utils.showToast(getString(R.string.err_no_storage), Toast.LENGTH_LONG, this);
				return;
			}
			// On a failed copy the working file is deleted and the copy tried once more. A second
			// failure is reported but the editor still opens.
			int ret = AssetUtils.copyAsset(which_im, workingImage.getAbsolutePath(), this);
			if(ret!=AssetUtils.COPY_OK){
				FaceFunApp.sendAppError(logTag, "samplecopy_im_fail:"+ret, this);
				deleteWorkingFile();
				ret = AssetUtils.copyAsset(which_im, workingImage.getAbsolutePath(), this);
				if(ret!=AssetUtils.COPY_OK){
					FaceFunApp.sendAppError(logTag, "samplecopy_im_fail2:"+ret, this);
				}
			}

			// The points asset shares the image's name; for example "a.jpg" becomes "a.pts".
			// replace changes every ".jpg" in the string, not just the ending.
			String ptsfile = which_im.replace(".jpg", ".pts");
			float[] faceLocations = readPointsFile(ptsfile);

			if(!workingImage.exists()){
				FaceFunApp.sendAppError(logTag, "SampleImFileMissing", this);
			}
			Intent editorIntent = new Intent(this, ActivityEditor.class);
			editorIntent.putExtra("iin_issampleim", true);
			editorIntent.putExtra("iin_imfile", workingImage.getAbsolutePath());
			editorIntent.putExtra("iin_facepts", faceLocations);
			startActivity(editorIntent);
		}
		// The dialog is dismissed for any requestCode, including on the early returns' paths only
		// when they do not return first.
		if(sampleDialog!=null){
			sampleDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Reads 12 floats, one per line, from the named asset. A line that is missing leaves its value
	 * at 0f; for example, a 10-line file keeps the last two at 0f and reports twice. A line that
	 * fails to parse stops further reading. Values outside 0..1 are reported but still returned.
	 */
	private float[] readPointsFile(String ptsfile){
		AssetManager assetManager = this.getAssets();
		float[] faceLocations = new float[12];
		BufferedReader br = null;
		try {
			InputStream in = assetManager.open(ptsfile);
			br = new BufferedReader(new InputStreamReader(in));
			String line;
			int numlines = faceLocations.length;
			for(int i=0; i<numlines; i++){
				try {
					line=br.readLine();
					if(line != null){
						faceLocations[i]=Float.parseFloat(line);
					} else {
						FaceFunApp.sendAppError(logTag, "ReadPtsFileNULL", this);
					}
				} catch (Exception e) {
					FaceFunApp.sendAppError(logTag, "ReadPtsFileEx1", this);
					break;
				}
			}
		} catch (Exception e) {
			FaceFunApp.sendAppError(logTag, "ReadPtsFileEx1", this);
		} finally {
			if(br!=null){
				try {
					br.close();
				} catch (Exception e) {
					FaceFunApp.sendAppError(logTag, "ReadPtsFileEx2", this);
				}
			}
		}
		boolean wehaveabadpoint = false;
		for(int i=0;i<12;i++){
			if(faceLocations[i]<0f || faceLocations[i]>1f){
				wehaveabadpoint=true;
			}
		}
		if(wehaveabadpoint){
			FaceFunApp.sendAppError(logTag, "BadPointsRead", this);
		}
		return faceLocations;
	}

	private void launchGallery() {
		Intent galleryintent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryintent.setType("image/*");
		if(!Utils.isIntentAvailable(galleryintent, this)){
			FaceFunApp.sendAppError(logTag, "NoGalleryIntent", this);
			Utils.showToast(this.getString(R.string.err_no_gallery), Toast.LENGTH_LONG, this);
		} else {
			try {
				startActivityForResult(Intent.createChooser(galleryintent,getString(R.string.dialog_title_choosegallery)), REQUEST_GALLERY);
			} catch (ActivityNotFoundException ex) {
				FaceFunApp.sendAppError(logTag, "NoGalleryIntent2", this);
				Utils.showToast(getString(R.string.err_no_gallery), Toast.LENGTH_LONG, this);
			}
		}
	}

	private void launchCamera() {
		// The old file is deleted first, so workingImage.exists() in onActivityResult shows that
		// the camera really wrote a new image.
		deleteWorkingFile();
		if(workingImage==null){
			Utils.showToast(getString(R.string.err_no_storage), Toast.LENGTH_LONG, this);
			return;
		}
		Uri output1 = Uri.fromFile(workingImage);
		Intent camera = new Intent( "android.media.action.IMAGE_CAPTURE" );
		camera.putExtra(MediaStore.EXTRA_OUTPUT, output1);
		if(!Utils.isIntentAvailable(camera, this)){
			FaceFunApp.sendAppError(logTag, "NoCameraIntent", this);
			Utils.showToast(this.getString(R.string.err_no_camera), Toast.LENGTH_LONG, this);
		} else {
			startActivityForResult(camera,REQUEST_CAMERA);
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==REQUEST_GALLERY){
			if(resultCode==Activity.RESULT_OK && intent!=null){
				Uri im_uri = intent.getData();
				// A null URI is reported, and the download task is still started with it.
				if(im_uri==null) {
					FaceFunApp.sendAppError(logTag, "NullImageURI", this);
				}
				deleteWorkingFile();
				if(workingImage==null){
					Utils.showToast(getString(R.string.err_no_storage), Toast.LENGTH_LONG, this);
					return;
				}

				if(!isFinishing()){
					// A new dialog is built only if none is showing, so repeated results never
					// stack spinners. No dialog is shown if the activity is finishing.
					if((progressDialog==null)||(!progressDialog.isShowing())){
						progressDialog = new ProgressDialog(this);
						progressDialog.setTitle(getString(R.string.dialog_progress_title_downloadimage));
						progressDialog.setMessage(getString(R.string.dialog_progress_msg_downloadimage));
						progressDialog.setIndeterminate(true);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(true);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
				}
				// The copy runs asynchronously; its outcome comes back through onDownloadFinished,
				// which also closes the progress dialog.
				new ImageDownloadTask(this,im_uri,workingImage.getAbsolutePath(),this).execute();
			} else if(resultCode != Activity.RESULT_CANCELED){
				FaceFunApp.sendAppError(logTag, "galleryfail", this);
			}
		} else if(requestCode==REQUEST_CAMERA){
			if(resultCode==Activity.RESULT_OK){
				// workingImage can be null here only if no storage was found at creation, so the
				// path is prepared once more before giving up.
				if(workingImage==null){
					FaceFunApp.sendAppError(logTag, "im_path_null_on_camera", this);
					prepareWorkingFile();
					if(workingImage==null){
						FaceFunApp.sendAppError(logTag, "im_path_null_on_camera2", this);
						Utils.showToast(getString(R.string.err_no_storage), Toast.LENGTH_LONG, this);
						return;
					}
				}
				if(workingImage.exists()){
					openLocateFaces();
				} else {
					FaceFunApp.sendAppError(logTag, "CameraCapture1_"+workingImage.getAbsolutePath(), this);
					Utils.showToast(getString(R.string.err_image_capture), Toast.LENGTH_LONG, this);
				}
			} else if(resultCode != Activity.RESULT_CANCELED){
				FaceFunApp.sendAppError(logTag, "CameraCapture2_Failed", this);
				Utils.showToast(getString(R.string.err_image_capture), Toast.LENGTH_LONG, this);
			}
		}
	}

	private void openLocateFaces(){
		// A missing file is reported, but ActivityLocateFaces is still started with its path.
		if(!workingImage.exists()){
			FaceFunApp.sendAppError(logTag, "ImFileMissing", this);
		}
		final String imfile = workingImage.getAbsolutePath();
		Intent locatefacesintent = new Intent(this, ActivityLocateFaces.class);
		locatefacesintent.putExtra("iin_imfile", imfile);
		startActivity(locatefacesintent);
	}

	@Override
	public final void onDownloadFinished(int resultCode, Uri im_uri, String im_file_path)
	{
		// The progress dialog is closed before branching, so it goes away on both success and
		// failure.
		dismissProgress();
		// DOWNLOAD_OK means success. On any other code the partly written target file is removed.
		if(resultCode==ImageDownloadTask.DOWNLOAD_OK){
			openLocateFaces();
		} else {
			final File resultFile = new File(im_file_path);
			if(resultFile.exists()) resultFile.delete();
			FaceFunApp.sendAppError(logTag, "DownloadImage:"+resultCode, this);
			FaceFunApp.sendAppError(logTag, "DownloadImage:"+im_uri+"#"+im_file_path, this);
			Utils.showToast(getString(R.string.faileddownload), Toast.LENGTH_LONG, this);
		}
	}

	private void dismissProgress() {
		// Dismissing can throw, for example IllegalArgumentException when the dialog's window is
		// no longer attached. Both kinds of error are reported rather than allowed to crash.
		try{
			if((progressDialog!=null) && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
		catch(IllegalArgumentException e){
			FaceFunApp.sendAppError(logTag, "DismissProgressDialog", this);
		}
		catch(Exception e){
			FaceFunApp.sendAppError(logTag, "DismissProgressDialog2", this);
		}
		finally{
			// Clearing the reference in finally makes the next gallery pick build a new dialog,
			// even after a failed dismiss.
			progressDialog=null;
		}
	}

}
