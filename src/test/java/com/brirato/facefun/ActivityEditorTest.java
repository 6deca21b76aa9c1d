/*
 * Robolectric tests for the photo editor activity and its static warp routine ffn. Each editor
 * test starts the activity on a generated 400 px face picture with fixed face points, then drains
 * the paused AsyncTask executor and the main looper so the background edit and its delivery finish
 * before any assertion. The tests then drive the bottom toolbar menu, the seek bar, the option and
 * save dialogs and the interstitial, checking the output bitmap and the activity state. The ffn
 * tests call the routine directly on a patterned 200 px bitmap to check its error codes, that
 * every effect differs and that far pixels stay unchanged.
 */
package com.brirato.facefun;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;

import com.brirato.vyslib.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditorTest {

	// Box left, right, top, bottom, then the eyes, mouth and chin, as fractions of the picture.
	private static final float[] FACE = {0.2f, 0.8f, 0.2f, 0.8f,
			0.4f, 0.4f, 0.6f, 0.4f, 0.5f, 0.62f, 0.5f, 0.72f};
	/**
	 * AsyncTasks queue here until runAll, so each test decides when the background edit runs.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private String imagePath;

	@Before
	public void setUp() throws Exception {
		// This must run before any activity starts, so the editor's tasks go through the paused
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// A 400 px face: skin oval on grey, dark eyes, a red mouth.
		Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.GRAY);
		Paint p = new Paint();
		p.setColor(0xffe0b090);
		c.drawOval(new RectF(90, 70, 310, 330), p);
		p.setColor(Color.BLACK);
		c.drawCircle(160, 160, 15, p);
		c.drawCircle(240, 160, 15, p);
		p.setColor(Color.RED);
		c.drawRect(170, 240, 230, 256, p);
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
		FileOutputStream out = new FileOutputStream(f);
		// Saved as a JPEG, so the pixels stored on disk differ slightly from the drawn colours.
		// The tests compare the output only with the decoded input.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		imagePath = f.getPath();
	}

	// Starts the editor with the extras ActivityHome sends for a sample and waits for the edit.
	private ActivityEditor start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditor.class)
				.putExtra("iin_issampleim", true)
				.putExtra("iin_imfile", imagePath)
				.putExtra("iin_facepts", FACE);
		ActivityEditor editor = Robolectric.buildActivity(ActivityEditor.class, intent).setup().get();
		// setup returns once the activity has resumed, but the edit it started is still queued, so
		// it is drained here.
		finishEdit();
		return editor;
	}

	private void finishEdit() {
		// The background work runs first, then the main looper is idled so the result posted back
		// to the activity is delivered.
		executor.runAll();
		shadowOf(getMainLooper()).idle();
	}

	private static void menu(ActivityEditor editor, int id) {
		Toolbar bar = (Toolbar) editor.findViewById(R.id.toolbar_bottom_editor);
		// performIdentifierAction returns false when the id is not on the bottom toolbar's menu,
		// which fails the test at once.
		assertTrue(bar.getMenu().performIdentifierAction(id, 0));
		shadowOf(getMainLooper()).idle();
	}

	private static void click(int button) {
		// This always acts on the most recent alert dialog, so callers open the dialog they mean
		// just before calling it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		// The row stride equals the width, so pixel (x, y) lands at index y * width + x.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	@Test
	public void editChangesTheFaceAndShowsIt() {
		ActivityEditor editor = start();
		int[] in = pixels(editor.humanBitmap);
		int[] out = pixels(editor.outBitmap);
		// The 400 px input is expected to give an output 240 px wide; the half-size test expects
		// 120.
		assertEquals(240, editor.outBitmap.getWidth());
		// Indexing out with in's indices relies on the two bitmaps being the same size.
		int changed = 0;
		for (int i = 0; i < in.length; i++)
			if (in[i] != out[i])
				changed++;
		// More than 500 changed pixels shows the warp did something. The unchanged first pixel
		// shows that the far corner is left alone.
		assertTrue(changed > 500);
		assertEquals(in[0], out[0]);
		// The image view must show this very bitmap object, not an equal one.
		assertSame(editor.outBitmap, ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap());
	}

	@Test
	public void pickedEffectRerunsTheEdit() {
		ActivityEditor editor = start();
		int[] before = pixels(editor.outBitmap);
		menu(editor, R.id.action_effects);
		// The menu action must start the effect picker for a result, not only start it.
		ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(ActivityFXPicker.class.getName(), picker.intent.getComponent().getClassName());
		// Replies as the picker does, choosing effect 3 of tab 1.
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("fxid", 3).putExtra("fxcatid", 1));
		finishEdit();
		assertFalse(Arrays.equals(before, pixels(editor.outBitmap)));
	}

	@Test
	public void seekBarReleaseRerunsWithNewStrength() {
		ActivityEditor editor = start();
		int[] before = pixels(editor.outBitmap);
		SeekBar bar = (SeekBar) editor.findViewById(R.id.editor_seekbar);
		bar.setProgress(18);
		// setProgress does not call the release callback, so the test calls it by hand. Progress
		// 18 is expected to give strength 2.5.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		finishEdit();
		assertEquals(2.5f, editor.effectStrength, 1e-6f);
		assertFalse(Arrays.equals(before, pixels(editor.outBitmap)));
	}

	@Test
	public void halfSizeOptionShrinksTheOutput() {
		ActivityEditor editor = start();
		menu(editor, R.id.action_options);
		// Picks the second option, which the assertions below expect to halve the 240 px output to
		// 120 by 120.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(DialogInterface.BUTTON_POSITIVE);
		finishEdit();
		assertEquals(120, editor.outBitmap.getWidth());
		assertEquals(120, editor.outBitmap.getHeight());
		// Tapping another option and then the current one again keeps the current one.
		menu(editor, R.id.action_options);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, editor.selectedOption);
	}

	@Test
	public void saveWritesTheEditedPhotoAfterTheInterstitial() {
		ActivityEditor editor = start();
		// The interstitial must already be loaded when start returns, so that saving goes through
		// it.
		assertTrue(editor.interstitialAd.isLoaded());
		menu(editor, R.id.action_save);
		// Yes shows the loaded interstitial; its close asks where to save.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(editor.interstitialAd.isLoaded());
		// The second positive click answers the where-to-save dialog that the ad's close opened.
		click(DialogInterface.BUTTON_POSITIVE);
		// Exactly one jpg must appear in the photos folder under external files, with the output's
		// width and height.
		File[] saved = StorageUtils.getStorageDir("photos", editor).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(editor.outBitmap.getWidth(), photo.getWidth());
		assertEquals(editor.outBitmap.getHeight(), photo.getHeight());
		// Concatenating a File appends its path, so the toast must end with the saved file's full
		// path.
		assertEquals(editor.getString(R.string.msg_photosaved) + saved[0], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAndUpLeaveThroughTheInterstitial() {
		ActivityEditor back = start();
		// Uses up the ad with no action waiting, so Back finishes at once.
		back.interstitialAd.show();
		// Showing the ad by itself does not end the activity.
		assertFalse(back.isFinishing());
		back.onBackPressed();
		assertTrue(back.isFinishing());
		ActivityEditor up = start();
		// Up goes through the loaded interstitial, which is then no longer loaded, and finishes
		// the activity.
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertFalse(up.interstitialAd.isLoaded());
		assertTrue(up.isFinishing());
	}

	// A busy pattern on which any moved pixel shows, with the face points of a 40 px eye gap.
	private static Bitmap pattern() {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				b.setPixel(x, y, Color.rgb(x * 37 & 255, y * 53 & 255, (x + y) * 11 & 255));
		return b;
	}

	/**
	 * Eye, eye, mouth and chin in pixels. The eyes sit at (80, 80) and (120, 80), 40 px apart.
	 */
	private static final float[] POINTS = {80, 80, 120, 80, 100, 120, 100, 140};

	@Test
	public void ffnReportsBadInput() {
		Bitmap in = pattern();
		Bitmap out = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Bitmap recycled = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		recycled.recycle();
		// Code 1 means a null input or a recycled output bitmap.
		assertEquals(1, ActivityEditor.ffn(null, out, POINTS, 0, 0, 1.5f));
		assertEquals(1, ActivityEditor.ffn(in, recycled, POINTS, 0, 0, 1.5f));
		// Code 2 means the output size differs from the input.
		assertEquals(2, ActivityEditor.ffn(in, Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888),
				POINTS, 0, 0, 1.5f));
		// Code 3 means 7 floats, fewer than the 8 point coordinates.
		assertEquals(3, ActivityEditor.ffn(in, out, new float[7], 0, 0, 1.5f));
		// Code 4 means tab 2, which is past the two tabs.
		assertEquals(4, ActivityEditor.ffn(in, out, POINTS, 0, 2, 1.5f));
		// Code 5 means the effect is out of range for its tab. Tab 0 takes 0 to 11 and tab 1 takes
		// 0 to 21, as the last two checks show.
		assertEquals(5, ActivityEditor.ffn(in, out, POINTS, 12, 0, 1.5f));
		assertEquals(5, ActivityEditor.ffn(in, out, POINTS, 22, 1, 1.5f));
		assertEquals(0, ActivityEditor.ffn(in, out, POINTS, 21, 1, 1.5f));
	}

	@Test
	public void ffnEffectsDifferAndLeaveFarPixels() {
		Bitmap in = pattern();
		int[] src = pixels(in);
		Bitmap out = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Every effect on each tab must produce output unlike the source and unlike every earlier
		// effect on that tab.
		for (int tab = 0; tab < 2; tab++) {
			List<int[]> seen = new ArrayList<>();
			seen.add(src);
			for (int fx = 0; fx < (tab == 0 ? 12 : 22); fx++) {
				// Every call reuses out, so its pixels are copied before the next call overwrites
				// them. The 4000 entries compared below are the top 20 rows of 200 pixels.
				assertEquals(0, ActivityEditor.ffn(in, out, POINTS, fx, tab, 1.5f));
				int[] px = pixels(out);
				for (int[] other : seen)
					assertFalse("tab " + tab + " effect " + fx, Arrays.equals(other, px));
				seen.add(px);
				// The top 20 rows are over 30 px from every feature circle.
				assertTrue(Arrays.equals(Arrays.copyOf(src, 4000), Arrays.copyOf(px, 4000)));
			}
		}
		// Strength scales the warp.
		ActivityEditor.ffn(in, out, POINTS, 0, 0, 0.5f);
		int[] weak = pixels(out);
		ActivityEditor.ffn(in, out, POINTS, 0, 0, 2.5f);
		assertFalse(Arrays.equals(weak, pixels(out)));
	}
}
