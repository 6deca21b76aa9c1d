/*
 * Pairs an image path with up to six FacePoints and the bitmaps loaded for it, and travels between
 * components through Parcel. Both constructors run initialize, which fills all six slots with
 * staggered default boxes and, when given a path, reads the image's pixel size. The Parcel
 * constructor then overwrites the path, cache path, sizes and the first faceCount slots. Only
 * those faces are parceled, so bitmaps and unused slots are never written to a parcel. recycle
 * frees the held bitmaps, and callers set bitmap, bitmapWidth and bitmapHeight directly.
 */
package com.brirato.vyslib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageWithFaces implements Parcelable {

	private final String logTag = "ImageWithFaces";
	private Bitmap[] faceBitmaps;
	private Bitmap cacheBitmap;
	private String cachePath;
	public int faceCount = 0;
	
	// constructors
	public ImageWithFaces(final String imagePath) {
		this.initialize(imagePath);
	}
	
	public ImageWithFaces(Parcel source) {
		this.initialize(null);
		readFromParcel(source);
	}
	
	final private void initialize(final String imagePath) {
		// init face points objects
		final int defaultFaceCount = 6;
		this.facePoints = new FacePoints[defaultFaceCount];
		RectF f = new RectF();
		// default boxsize
		f.left = 0.1f;
		f.right = f.left + 0.30f;
		f.top = 0.10f;
		f.bottom = f.top + 0.40f;
		// Each face steps down and right by an equal share of the space left after the first box.
		// With the box at 0.1–0.4 across and 0.1–0.5 down, paddingX = 0.6 / 7 ≈ 0.0857 and
		// paddingY = 0.5 / 7 ≈ 0.0714. So face 0 starts near (0.186, 0.171) and face 5 ends near
		// (0.914, 0.929), inside the image.
		float paddingX = (1 - f.right) / (defaultFaceCount + 1);
		float paddingY = (1 - f.bottom) / (defaultFaceCount + 1);
		for (int i = 0; i < defaultFaceCount; i++) {
			// The FacePoints constructor places its landmarks for a 0.2–0.8 box, and only bounds
			// is overwritten here, so the landmarks do not follow the new box.
			this.facePoints[i] = new FacePoints();
			f.left = f.left + paddingX;
			f.right = f.right + paddingX;
			f.top = f.top + paddingY;
			f.bottom = f.bottom + paddingY;
			this.facePoints[i].bounds.left = f.left;
			this.facePoints[i].bounds.right = f.right;
			this.facePoints[i].bounds.top = f.top;
			this.facePoints[i].bounds.bottom = f.bottom;
		}
		// init variables
		this.faceCount = 0;
		this.bitmap = null;
		this.bitmapHeight = 0;
		this.bitmapWidth = 0;
		this.cacheBitmap = null;
		this.faceBitmaps = new Bitmap[defaultFaceCount];
		for (int i = 0; i < defaultFaceCount; i++) {
			this.faceBitmaps[i] = null;
		}
		this.imagePath = imagePath;
		this.cachePath = null;
		// Without a path, as in the Parcel case, the sizes stay 0 until readFromParcel sets them.
		if (imagePath != null) {
			Point imageSz = BitmapUtils.getImageSize(imagePath);
			this.imageWidth = imageSz.x;
			this.imageHeight = imageSz.y;
		}
	}
	
	final public void recycle() {
		if (this.cacheBitmap != null) {
    		this.cacheBitmap.recycle();
    		this.cacheBitmap = null;
    	}
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
    	// Only the first faceCount face bitmaps are freed.
    	for (int i=0; i<this.faceCount; i++) {
    		if (this.faceBitmaps[i] != null) {
    			this.faceBitmaps[i].recycle();
    			this.faceBitmaps[i] = null;
    		}
    	}
	}
	
	final public void setFacePoint(FacePoints facePoint, int index) {
		// Indices outside 0–5 are ignored, matching the six slots; getFacePoint returns null for
		// them.
		if (index >= 0 && index < 6) {
			this.facePoints[index] = facePoint;
		}
	}
	
	final public FacePoints getFacePoint(int index) {
		if (index >= 0 && index < 6) {
			return this.facePoints[index];
		}
		return null;
	}

	// public creator
	public static final Parcelable.Creator CREATOR = new ImageWithFacesCreator();
	
	// implemented methods
	@Override 
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.imagePath);
		dest.writeString(this.cachePath);
		dest.writeInt(this.imageWidth);
		dest.writeInt(this.imageHeight);
		// faces
		dest.writeInt(this.faceCount);
		// The count is written first, so readFromParcel knows how many FacePoints follow.
		for (int i = 0; i < this.faceCount; i++)  {
			dest.writeParcelable(this.facePoints[i], flags);
	    }
	}
	
	private void readFromParcel(Parcel source) {
		this.imagePath = source.readString();
		this.cachePath = source.readString();
		this.imageWidth = source.readInt();
		this.imageHeight = source.readInt();
		// faces data
		this.faceCount = source.readInt();
		for (int i = 0; i < this.faceCount; i++)  {
			// A faceCount above six would run past the array; slots from faceCount onward keep
			// their default boxes from initialize.
			this.facePoints[i] = source.readParcelable(FacePoints.class.getClassLoader());
	    }
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	// public properties
	public Bitmap bitmap;
	public int bitmapWidth;
	public int bitmapHeight;
	public int imageWidth;
	public int imageHeight;
	/**
	 * Six entries from initialize; setFacePoint can replace any of them, including with null.
	 */
	public FacePoints[] facePoints;
	public String imagePath;

}
