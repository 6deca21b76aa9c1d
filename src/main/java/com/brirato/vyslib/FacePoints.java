/*
 * Holds one face as a bounding box and four landmarks (both eyes, nose and chin), all stored as
 * fractions of the full image's width and height. It crosses processes as twelve floats through
 * Parcel. getScaledBounds and setBounds convert the box between fractions and pixels for a given
 * size. toViewPoint and toFacePoint map single points between the stored fractions and a space in
 * which the face box spans originalImageWidth by originalImageHeight. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.brirato.vyslib;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class FacePoints implements Parcelable {

	private final String logTag = "FacePoints";
	
	// constructor
	public FacePoints() {
		// init points
		initPoints();
		// set up default points
        this.bounds.left = 0.2f;
        this.bounds.right = 0.8f;
        this.bounds.top = 0.2f;
        this.bounds.bottom = 0.8f;
        // Each eye sits a third of the box in from its side: with the 0.6-wide box, leftEye.x =
        // 0.2 + 0.198 = 0.398 and rightEye.x = 0.602, both at y 0.398.
        this.leftEye.x = this.bounds.left + this.bounds.width() * 0.33f;
        this.leftEye.y = this.bounds.top + this.bounds.height() * 0.33f;
        this.rightEye.x = this.bounds.right - this.bounds.width() * 0.33f;
        this.rightEye.y = this.leftEye.y;
        // The nose is centred at 0.65 down, and the chin sits below it at 0.2 + 0.54 = 0.74.
        this.nose.x = this.bounds.left + this.bounds.width() * 0.5f;
        this.nose.y = this.bounds.top + this.bounds.height() * 0.75f;
        this.chin.x = this.nose.x;
        this.chin.y = this.bounds.top + this.bounds.height() * 0.9f;
	}
	
	/**
	 * Reads twelve floats in exactly the order writeToParcel writes them, so a change to one needs
	 * the same change to the other.
	 */
	public FacePoints(Parcel source) {
		// init points
		initPoints();
		// read data
		this.bounds = new RectF();
		this.leftEye = new PointF();
		this.rightEye = new PointF();
		this.nose = new PointF();
		this.chin = new PointF();
		this.bounds.left = source.readFloat();
        this.bounds.right = source.readFloat();
        this.bounds.top = source.readFloat();
        this.bounds.bottom = source.readFloat();
        this.leftEye.x = source.readFloat();
        this.leftEye.y = source.readFloat();
        this.rightEye.x = source.readFloat();
        this.rightEye.y = source.readFloat();
        this.nose.x = source.readFloat();
        this.nose.y = source.readFloat();
        this.chin.x = source.readFloat();
        this.chin.y = source.readFloat();
	}
	
	/**
	 * Allocates fresh objects, so no instance shares its box or points with another.
	 */
	private void initPoints() {
		// init points
		this.bounds = new RectF();
		this.leftEye = new PointF();
		this.rightEye = new PointF();
		this.nose = new PointF();
		this.chin = new PointF();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write data
		dest.writeFloat(this.bounds.left);
		dest.writeFloat(this.bounds.right);
		dest.writeFloat(this.bounds.top);
		dest.writeFloat(this.bounds.bottom);
		dest.writeFloat(this.leftEye.x);
		dest.writeFloat(this.leftEye.y);
		dest.writeFloat(this.rightEye.x);
		dest.writeFloat(this.rightEye.y);
		dest.writeFloat(this.nose.x);
		dest.writeFloat(this.nose.y);
		dest.writeFloat(this.chin.x);
		dest.writeFloat(this.chin.y);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// public properties
	public RectF bounds;
	/**
	 * Landmarks, like bounds, are fractions of the full image size, not of the box.
	 */
	public PointF leftEye;
	public PointF rightEye;
	public PointF nose;
	public PointF chin;
	
	// public creator
	public static final Parcelable.Creator CREATOR = new FacePointsCreator();
	
	// public functions
	public final PointF getLeftEye(int viewWidth, int viewHeight, int originalImageWidth, int originalImageHeight) {
		return toViewPoint(this.leftEye, viewWidth, viewHeight, originalImageWidth, originalImageHeight);
	}
	/**
	 * Each landmark getter goes through toViewPoint with the same four sizes.
	 */
	public final PointF getRightEye(int viewWidth, int viewHeight, int originalImageWidth, int originalImageHeight) {
		return toViewPoint(this.rightEye, viewWidth, viewHeight, originalImageWidth, originalImageHeight);
	}
	public final PointF getNose(int viewWidth, int viewHeight, int originalImageWidth, int originalImageHeight) {
		return toViewPoint(this.nose, viewWidth, viewHeight, originalImageWidth, originalImageHeight);
	}
	public final PointF getChin(int viewWidth, int viewHeight, int originalImageWidth, int originalImageHeight) {
		return toViewPoint(this.chin, viewWidth, viewHeight, originalImageWidth, originalImageHeight);
	}
	
	/**
	 * viewWidth cancels out, so x is the point's offset from the box's left edge divided by the
	 * box's fractional width, times originalImageWidth: with a box of 0.2–0.8, a point at 0.5 and
	 * a width of 1200, this gives 0.3 / 0.6 * 1200 = 600.
	 */
	private PointF toViewPoint(PointF facePoint, int viewWidth, int viewHeight, int originalImageWidth, int originalImageHeight) {
		RectF faceBounds = getScaledBounds(viewWidth, viewHeight);
		float realScaleX = faceBounds.width() / originalImageWidth;
        float realScaleY = faceBounds.height() / originalImageHeight;
        PointF outputPt = new PointF((facePoint.x - this.bounds.left) * viewWidth / realScaleX, (facePoint.y - this.bounds.top) * viewHeight / realScaleY);
        return outputPt;
	}
	
	/**
	 * Inverse of toViewPoint: with the same box, 0.6 * 600 / 1200 + 0.2 gives back 0.5.
	 */
	public final PointF toFacePoint(final PointF viewPoint, final int viewWidth, final int viewHeight, final int originalImageWidth, final int originalImageHeight) {
		final RectF faceBounds = getScaledBounds(viewWidth, viewHeight);
		final float realScaleX = faceBounds.width() / originalImageWidth;
        final float realScaleY = faceBounds.height() / originalImageHeight;
        final PointF outputPt = new PointF(realScaleX * viewPoint.x / viewWidth + this.bounds.left, realScaleY * viewPoint.y / viewHeight + this.bounds.top);
        return outputPt;
	}
	
	/**
	 * Multiplies the fractions by a pixel size: bounds of 0.2–0.8 at width 1000 span 200–800.
	 */
	public final RectF getScaledBounds(int viewWidth, int viewHeight) {
		RectF r = new RectF();
		r.left = this.bounds.left * viewWidth;
		r.right = this.bounds.right * viewWidth;
		r.top = this.bounds.top * viewHeight;
		r.bottom = this.bounds.bottom * viewHeight;
		return r;
	}
	
	/**
	 * Inverse of getScaledBounds: 200–800 on a width of 1000 gives 0.2–0.8. A zero size yields
	 * infinite or NaN floats rather than an exception.
	 */
	public final void setBounds(RectF bounds, int viewWidth, int viewHeight) {
		this.bounds.left = bounds.left / viewWidth;
		this.bounds.right = bounds.right / viewWidth;
		this.bounds.top = bounds.top / viewHeight;
		this.bounds.bottom = bounds.bottom / viewHeight;
	}
	
}
