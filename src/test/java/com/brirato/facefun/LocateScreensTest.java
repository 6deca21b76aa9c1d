/*
 * Drives the face-box screen and the point-marking screen with the bundled 480 by 640 sample
 * picture. setUp makes AsyncTasks run inline and drains the main looper, so the picture and its
 * face box are loaded before every test. touch and bitmapPx map bitmap pixels and dp distances
 * through the ImageView's image matrix, so gestures land where the test means however the picture
 * is letterboxed. next presses the bottom toolbar's Next item and returns the started intent,
 * which later tests feed into the point screen.
 */
package com.brirato.facefun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.brirato.vyslib.FacePoints;
import com.brirato.vyslib.ImageWithFaces;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocateScreensTest {

	private ActivityLocateFaces faces;

	@Before
	public void setUp() {
		// This must run before the activity is built, so that its loading task runs on the inline
		// executor; the idle() below then delivers the result.
		TestSupport.inlineTasks();
		Intent intent = new Intent().putExtra("iin_imfile", TestSupport.facePicture("sample1").getPath());
		faces = Robolectric.buildActivity(ActivityLocateFaces.class, intent).setup().get();
		TestSupport.idle();
	}

	/** Touches the view at a point given in pixels of its bitmap. */
	private static void touch(View view, int action, float bitmapX, float bitmapY) {
		// mapPoints turns bitmap pixels into view pixels in place: with a scale of 1.5 and an x
		// offset of 30, bitmap x 100 becomes view x 180.
		float[] p = {bitmapX, bitmapY};
		((android.widget.ImageView) view).getImageMatrix().mapPoints(p);
		long now = SystemClock.uptimeMillis();
		// Each call sends one event whose down time equals its event time, so a gesture is sent as
		// separate DOWN, MOVE and UP calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
	}

	/** A distance in dp on the screen, as pixels of the view's shown bitmap. */
	private static float bitmapPx(View view, float dp) {
		float[] m = new float[9];
		((android.widget.ImageView) view).getImageMatrix().getValues(m);
		// Only the x scale is read, so the image is taken to be scaled evenly: 28 dp at density 1
		// on a picture shown at scale 2 gives 14 bitmap pixels.
		return dp * view.getResources().getDisplayMetrics().density / m[Matrix.MSCALE_X];
	}

	private Intent next() {
		((Toolbar) faces.findViewById(R.id.toolbar_bottom_faceloc)).getMenu().performIdentifierAction(R.id.action_next, 0);
		return shadowOf(faces).getNextStartedActivity();
	}

	@Test
	public void pictureLoadsWithTheDefaultBoxWhenNoFaceIsFound() {
		assertNotNull(faces.canvasView.getDrawable());
		assertEquals(480, faces.image.bitmapWidth);
		// No face is found, so one default face is made; its bounds are fractions of the picture,
		// so a left of 0.2 is 96 of 480 pixels.
		assertEquals(1, faces.image.faceCount);
		assertEquals(0.2f, faces.image.getFacePoint(0).bounds.left, 0f);
	}

	@Test
	public void boxMovesResizesAndStaysOnThePicture() {
		ImageWithFaces image = faces.image;
		// Body drag: the box keeps its size and moves with the finger.
		touch(faces.canvasView, MotionEvent.ACTION_DOWN, 240, 320);
		touch(faces.canvasView, MotionEvent.ACTION_MOVE, 288, 320);
		touch(faces.canvasView, MotionEvent.ACTION_UP, 288, 320);
		RectF b = image.getFacePoint(0).getScaledBounds(480, 640);
		assertEquals(144f, b.left, 1f);
		assertEquals(432f, b.right, 1f);
		// A body drag past the edge stops one pixel inside the picture.
		touch(faces.canvasView, MotionEvent.ACTION_DOWN, 288, 320);
		// Moving the finger to 900 would push the right edge far past 480, so the box stops at the
		// edge with its width unchanged, leaving left near 190.
		touch(faces.canvasView, MotionEvent.ACTION_MOVE, 900, 320);
		b = image.getFacePoint(0).getScaledBounds(480, 640);
		assertEquals(478f, b.right, 0.5f);
		assertEquals(288f, b.width(), 1f);
		// A body drag that would end the left edge under one pixel also keeps the size.
		touch(faces.canvasView, MotionEvent.ACTION_DOWN, b.centerX(), 320);
		// The finger shifts left by b.left minus 0.5, which would put the left edge at 0.5; the
		// box holds it at 1 instead.
		touch(faces.canvasView, MotionEvent.ACTION_MOVE, b.centerX() - b.left + 0.5f, 320);
		b = image.getFacePoint(0).getScaledBounds(480, 640);
		assertEquals(1f, b.left, 0.1f);
		assertEquals(288f, b.width(), 0.1f);
		// The nearest corner is taken, and dragging it past the opposite one leaves the minimum size.
		touch(faces.canvasView, MotionEvent.ACTION_DOWN, b.left + 2, b.top + 2);
		touch(faces.canvasView, MotionEvent.ACTION_MOVE, 470, 630);
		RectF c = image.getFacePoint(0).getScaledBounds(480, 640);
		assertEquals(b.right, c.right, 0.5f);
		assertEquals(b.bottom, c.bottom, 0.5f);
		assertTrue(c.width() > 10 && c.width() < 100);
		assertEquals(c.width(), c.height(), 0.5f);
	}

	@Test
	public void touchesFollowTheShownBitmap() {
		ImageWithFaces image = faces.image;
		// 28 dp left of the top-left corner, within its 32 dp reach on the letterboxed picture.
		float off = bitmapPx(faces.canvasView, 28);
		RectF b = image.getFacePoint(0).getScaledBounds(480, 640);
		touch(faces.canvasView, MotionEvent.ACTION_DOWN, b.left - off, b.top);
		touch(faces.canvasView, MotionEvent.ACTION_MOVE, b.left - off + 20, b.top + 20);
		touch(faces.canvasView, MotionEvent.ACTION_UP, b.left - off + 20, b.top + 20);
		RectF c = image.getFacePoint(0).getScaledBounds(480, 640);
		assertEquals(b.left + 20, c.left, 0.5f);
		assertEquals(b.top + 20, c.top, 0.5f);

		// A bitmap of another size: touches map through its own matrix.
		image.bitmap = Bitmap.createScaledBitmap(image.bitmap, 240, 320, true);
		image.bitmapWidth = 240;
		image.bitmapHeight = 320;
		// setFaces makes the view show the new bitmap with its own matrix; because bounds are
		// fractions, getScaledBounds(240, 320) gives the same box in the new picture's pixels.
		faces.canvasView.setFaces(image);
		b = image.getFacePoint(0).getScaledBounds(240, 320);
		touch(faces.canvasView, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		touch(faces.canvasView, MotionEvent.ACTION_MOVE, b.centerX() + 24, b.centerY());
		assertEquals(b.left + 24, image.getFacePoint(0).getScaledBounds(240, 320).left, 0.5f);
	}

	@Test
	public void nextPlacesThePointsAndOpensLocatePoints() {
		Intent intent = next();
		assertEquals(ActivityLocatePoints.class.getName(), intent.getComponent().getClassName());
		FacePoints fp = ((ImageWithFaces) intent.getParcelableExtra("iin_facepts")).getFacePoint(0);
		// The left eye sits 0.3 of the box width right of the box's left edge, 0.2 + 0.6 * 0.3 =
		// 0.38; the chin sits 0.1 of the box height above its bottom, 0.8 - 0.06 = 0.74.
		assertEquals(0.2f + 0.6f * 0.3f, fp.leftEye.x, 1e-5f);
		assertEquals(0.8f - 0.6f * 0.1f, fp.chin.y, 1e-5f);
	}

	@Test
	public void upAsksThenGoesHomeThroughTheInterstitial() {
		// Up first asks for confirmation, and the negative button keeps the screen open.
		shadowOf(faces).clickMenuItem(android.R.id.home);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(faces.isFinishing());

		assertTrue(faces.interstitialAd.isLoaded());
		shadowOf(faces).clickMenuItem(android.R.id.home);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertFalse(faces.interstitialAd.isLoaded());
		assertTrue(faces.isFinishing());
		assertEquals(ActivityHome.class.getName(), shadowOf(faces).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locatePointsLoadsTheFaceAndDoneOpensTheEditor() {
		ActivityLocatePoints points = Robolectric.buildActivity(ActivityLocatePoints.class, next()).setup().get();
		TestSupport.idle();
		ImageWithFaces image = points.image;
		assertNotNull(points.canvasView.getDrawable());
		// The point screen shows only the face box: 0.6 of 480 is 288, and 0.6 of 640 is 384.
		assertEquals(288, image.bitmapWidth);
		assertEquals(384, image.bitmapHeight);

		// The left eye marker follows the finger.
		FacePoints fp = image.getFacePoint(0);
		PointF eye = fp.getLeftEye(480, 640, 288, 384);
		touch(points.canvasView, MotionEvent.ACTION_DOWN, eye.x, eye.y);
		touch(points.canvasView, MotionEvent.ACTION_MOVE, eye.x + 20, eye.y + 10);
		touch(points.canvasView, MotionEvent.ACTION_UP, eye.x + 20, eye.y + 10);
		assertEquals(eye.x + 20, fp.getLeftEye(480, 640, 288, 384).x, 1f);
		assertEquals(eye.y + 10, fp.getLeftEye(480, 640, 288, 384).y, 1f);
		// A marker is caught 28 dp away on the letterboxed crop.
		float off = bitmapPx(points.canvasView, 28);
		eye = fp.getRightEye(480, 640, 288, 384);
		// A touch 28 dp above the right eye still catches it, and a 10-pixel drag moves it down by
		// 10.
		touch(points.canvasView, MotionEvent.ACTION_DOWN, eye.x, eye.y - off);
		touch(points.canvasView, MotionEvent.ACTION_MOVE, eye.x, eye.y - off + 10);
		touch(points.canvasView, MotionEvent.ACTION_UP, eye.x, eye.y - off + 10);
		assertEquals(eye.y + 10, fp.getRightEye(480, 640, 288, 384).y, 1f);

		((Toolbar) points.findViewById(R.id.toolbar_bottom_ptsloc)).getMenu().performIdentifierAction(R.id.action_done, 0);
		Intent editor = shadowOf(points).getNextStartedActivity();
		assertEquals(ActivityEditor.class.getName(), editor.getComponent().getClassName());
		// The default is true, so a missing extra fails the check.
		assertFalse(editor.getBooleanExtra("iin_issampleim", true));
		float[] v = editor.getFloatArrayExtra("iin_facepts");
		assertEquals(12, v.length);
		// The flattened array holds bounds.right at 1, leftEye.x at 4 and chin.y at 11; exact
		// equality shows the fractions pass unchanged.
		assertEquals(fp.bounds.right, v[1], 0f);
		assertEquals(fp.leftEye.x, v[4], 0f);
		assertEquals(fp.chin.y, v[11], 0f);
	}

	@Test
	public void imageWithFacesSurvivesAParcel() {
		ImageWithFaces image = faces.image;
		image.faceCount = 2;
		image.getFacePoint(1).nose.x = 0.61f;
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(image, 0);
		// The parcel must be rewound before reading, and the class loader lets readParcelable find
		// the creator of ImageWithFaces.
		parcel.setDataPosition(0);
		ImageWithFaces copy = parcel.readParcelable(ImageWithFaces.class.getClassLoader());
		assertEquals(image.imagePath, copy.imagePath);
		assertEquals(640, copy.imageHeight);
		assertEquals(2, copy.faceCount);
		assertEquals(0.61f, copy.getFacePoint(1).nose.x, 0f);
		assertEquals(image.getFacePoint(0).bounds, copy.getFacePoint(0).bounds);
	}
}
