/*
 * Robolectric tests for the home screen's three ways of bringing in a picture (camera, gallery and
 * samples) and the screens they lead to, plus the cookie notice, help visibility and the email
 * menu. setUp builds a fresh home activity for each test. Tests then grant or deny storage,
 * install intent handlers and a stub media provider, feed activity results back by hand, and read
 * the toasts and started intents. TestSupport supplies the clicks by text, the looper idling and
 * the face pictures.
 */
package com.brirato.facefun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeTest {

	private ActivityHome home;

	@Before
	public void setUp() {
		TestSupport.inlineTasks();
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
	}

	private void grantStorage() {
		// Grants the write permission to the application, so the activity's permission check
		// passes without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void click(String word) {
		// The view is found by its visible text, so renaming a label breaks these tests.
		TestSupport.findText(home, word).performClick();
		TestSupport.idle();
	}

	private Intent nextStarted() {
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void cookieNoticeShowsOnceInTheEu() {
		// The activity from setUp, with the default SIM country, showed no notice.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// A SIM country of de is what makes the next launch show the notice.
		shadowOf(tm).setSimCountryIso("de");
		Robolectric.buildActivity(ActivityHome.class).setup();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.cookie_title), shadowOf(notice).getTitle().toString());
		CharSequence message = ((TextView) notice.findViewById(android.R.id.message)).getText();
		URLSpan[] links = ((Spanned) message).getSpans(0, message.length(), URLSpan.class);
		// The message must be parsed HTML, with one link span and no raw anchor tag left in the
		// text.
		assertEquals(1, links.length);
		assertEquals("https://policies.google.com/technologies/partner-sites", links[0].getURL());
		assertFalse(message.toString().contains("<a"));
		// The neutral button dismisses the notice.
		notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		assertFalse(notice.isShowing());

		// After the reset, a third launch shows no dialog, so the notice appears only the first
		// time.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ActivityHome.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Plays the device's media provider, which files a camera's output for apps aimed at SDK 23. */
	public static class MediaProvider extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with a file Uri for the given path under EXTRA_STREAM. The other
			// methods are stubs.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraAsksPermissionThenOpensLocateFacesOnThePicture() throws Exception {
		click("Camera");
		// The first Camera tap asks for write storage permission instead of opening the camera.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
		int request = shadowOf(home).getLastRequestedPermission().requestCode;
		// A denial leads to the toast asking for the permission.
		home.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(home.getString(R.string.needwritepermission), ShadowToast.getTextOfLatestToast());

		grantStorage();
		// The permission is granted, but no app handles image capture yet, so the no-camera toast
		// shows.
		home.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(home.getString(R.string.err_no_camera), ShadowToast.getTextOfLatestToast());

		TestSupport.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// Registered under the media authority, so the activity's calls to the media provider
		// reach the stub above.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		click("Camera");
		// The permission is already granted, so this tap starts the capture straight away.
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Acts as the camera by writing a face picture to the output path the activity chose.
		Files.copy(TestSupport.facePicture("sample1").toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Null data, so the activity must rely on the output path it chose itself.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

		Intent locate = nextStarted();
		assertEquals(ActivityLocateFaces.class.getName(), locate.getComponent().getClassName());
		// Locate faces must receive that same path.
		assertEquals(output.getPath(), locate.getStringExtra("iin_imfile"));
	}

	@Test
	public void galleryPictureIsCopiedThenLocateFacesOpens() throws Exception {
		grantStorage();
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		TestSupport.installHandler(pick);
		click("Gallery");
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		File picture = TestSupport.facePicture("sample2");
		Uri uri = Uri.parse("content://gallery/images/2");
		// The result carries only a content Uri, and its bytes come from the registered stream.
		shadowOf(home.getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		TestSupport.idle();

		Intent locate = nextStarted();
		assertEquals(ActivityLocateFaces.class.getName(), locate.getComponent().getClassName());
		// The working file must be a byte-for-byte copy of the picked picture.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(locate.getStringExtra("iin_imfile")).toPath()));

		// Clears the started intents so the null check below sees only what the failing result
		// starts.
		shadowOf(home).clearNextStartedActivities();
		// A result with no picture fails the copy: the working file goes and the toast tells.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		TestSupport.idle();
		assertEquals(home.getString(R.string.faileddownload), ShadowToast.getTextOfLatestToast());
		// The failed copy used the same working file path as the first pick and then deleted it.
		assertFalse(new File(locate.getStringExtra("iin_imfile")).exists());
		assertNull(nextStarted());
	}

	@Test
	public void samplePickOpensEditorWithItsPoints() throws Exception {
		grantStorage();
		click("Samples");
		// The sample picker is found by its fragment tag.
		DialogFragment picker = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
		GridView grid = picker.getDialog().findViewById(R.id.grid_view_images);
		// Two samples are offered.
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the second sample, whose files in the assets are sample2.pts and
		// sample2.jpg.
		grid.performItemClick(null, 1, 0);

		Intent editor = nextStarted();
		assertEquals(ActivityEditor.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getBooleanExtra("iin_issampleim", false));
		float[] points = editor.getFloatArrayExtra("iin_facepts");
		// The points file holds one float per line. The first 12 must reach the editor exactly,
		// with zero tolerance.
		String[] lines = new String(home.getAssets().open("samples/sample2.pts").readAllBytes()).trim().split("\n");
		for (int i = 0; i < 12; i++)
			assertEquals(Float.parseFloat(lines[i]), points[i], 0f);
		File copy = new File(editor.getStringExtra("iin_imfile"));
		// An equal length shows the asset was copied whole into the working file.
		assertEquals(home.getAssets().open("samples/sample2.jpg").readAllBytes().length, copy.length());
	}

	@Test
	public void noStorageForTheWorkingFileIsToldOnEveryInput() throws Exception {
		// A plain file where the working folder belongs leaves the app no storage.
		new File(home.getExternalFilesDir(null), "working").delete();
		// Deleting and then creating leaves a plain file where the folder belongs. getStorageDir
		// then fails mkdirs and returns null.
		new File(home.getExternalFilesDir(null), "working").createNewFile();
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		grantStorage();
		String noStorage = home.getString(R.string.err_no_storage);
		TestSupport.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		click("Camera");
		assertEquals(noStorage, ShadowToast.getTextOfLatestToast());
		// No capture is started when storage is missing.
		assertNull(shadowOf(home).getNextStartedActivityForResult());

		ShadowToast.reset();
		// Results for both request codes, fed in directly, also end in the no-storage toast
		// instead of going on.
		home.onActivityResult(3000, Activity.RESULT_OK, null);
		assertEquals(noStorage, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		home.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/2")));
		assertEquals(noStorage, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		click("Samples");
		DialogFragment picker = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
		((GridView) picker.getDialog().findViewById(R.id.grid_view_images)).performItemClick(null, 0, 0);
		assertEquals(noStorage, ShadowToast.getTextOfLatestToast());
		// None of the inputs started another activity.
		assertNull(nextStarted());
	}

	@Test
	public void helpIsHiddenOnHomeAndShownOnceOnLocateFaces() {
		TestSupport.idle();
		// Help is hidden on the home toolbar.
		assertFalse(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_help).isVisible());
		Intent intent = new Intent().putExtra("iin_imfile", TestSupport.facePicture("sample1").getPath());
		ActivityLocateFaces first = Robolectric.buildActivity(ActivityLocateFaces.class, intent).setup().get();
		TestSupport.idle();
		// The first launch of locate faces shows the tips by itself. The second launch does not,
		// but the help menu still opens them.
		assertNotNull(first.getFragmentManager().findFragmentByTag("fragment_floctips"));
		ActivityLocateFaces again = Robolectric.buildActivity(ActivityLocateFaces.class, intent).setup().get();
		TestSupport.idle();
		assertNull(again.getFragmentManager().findFragmentByTag("fragment_floctips"));
		shadowOf(again).clickMenuItem(R.id.action_help);
		TestSupport.idle();
		assertNotNull(again.getFragmentManager().findFragmentByTag("fragment_floctips"));
	}

	@Test
	public void emailUsOpensAChooserOrTellsThereIsNoEmailApp() {
		// The menu item opens a confirmation dialog whose positive button tries to send the email.
		shadowOf(home).clickMenuItem(R.id.action_emailus);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// No app takes a send intent yet, so the no-email toast shows.
		assertEquals(home.getString(R.string.err_no_emailintent), ShadowToast.getTextOfLatestToast());

		// A handler for plain/text sends lets the chooser start.
		TestSupport.installHandler(new Intent(Intent.ACTION_SEND).setType("plain/text"));
		shadowOf(home).clickMenuItem(R.id.action_emailus);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The started intent is a chooser that wraps the email in EXTRA_INTENT, carrying the
		// address resource, a subject and a body.
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {home.getString(R.string.email_addr)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("FaceFun", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(":1.0]."));
	}
}
