/*
 * Shows a bitmap fit-centered and lets a touch drag one of four landmarks of a single face: the
 * left eye, the right eye, the nose (drawn as the mouth) and the chin. Touches are mapped into
 * bitmap pixels with the inverted image matrix; drawing maps landmarks back with the image matrix.
 * A down picks the nearest landmark within reach, and each move shifts it by the finger's change,
 * clamps it to the bitmap and stores it back. While a landmark is held, onDraw also shows a
 * magnified patch of the bitmap around it.
 */
package com.brirato.facefun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.DisplayUtils;
import com.brirato.vyslib.FacePoints;
import com.brirato.vyslib.ImageWithFaces;

public class ImageViewLocatePoints extends ImageView implements View.OnTouchListener 
{
	/**
	 * Maps bitmap pixels to view pixels; toImagePoint refetches it on every call, but the inverse
	 * is built only once after each setFaces.
	 */
	private Matrix imageMatrix = null;
	private Matrix inverseMatrix = null;
	/**
	 * Scratch rects for the magnifier, reused by every draw: srcRect is in bitmap pixels, dstRect
	 * in view pixels.
	 */
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	/**
	 * View-pixel rect covering the bitmap, computed on the first draw after setFaces and used to
	 * size the magnifier and to map the held point back into bitmap pixels.
	 */
	private RectF imageBounds = null;
	
	private ImageWithFaces faces = null;
	/**
	 * Index of the one face this view edits and draws.
	 */
	private int faceIndex = 0;
	
	/**
	 * At most one flag is set after a touch down. dragNose moves the nose point, which is drawn
	 * with the mouth oval.
	 */
	private boolean dragLeftEye = false;
	private boolean dragRightEye = false;
	private boolean dragNose = false;
	private boolean dragChin = false;
	
	/**
	 * Last touch position in bitmap pixels, overwritten on every move so each step is measured
	 * from the previous event.
	 */
	private float downX, downY;
	
	// For finding which point is selected.
	private double bestDistance = Double.MAX_VALUE;
	
	/**
	 * Built on the first draw; a thick dark stroke drawn under the thinner primary stroke of the
	 * same shape gives each ring and oval a dark outline.
	 */
	private Paint primaryStrokePaint = null;
	private Paint whiteFillPaint = null;
	private Paint whiteStrokePaint = null;
	private Paint darkThickStrokePaint = null;
	private Paint darkThinStrokePaint = null;
	private Paint labelPaint = null;
	
	public ImageViewLocatePoints(Context context) {
        super(context);
        initView();
    }

    public ImageViewLocatePoints(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
    	faces = null;
    	
    	// FIT_CENTER scales x and y alike, which the single handle-size factor and the magnifier
    	// mapping rely on.
    	setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
   	}
    
    public final boolean setFaces(ImageWithFaces f, int faceIndex)
    {
    	boolean ok = false;
    	
    	// Cached geometry is dropped so it is rebuilt for the new bitmap; faces and index are
    	// replaced even when the bitmap is null, and f must not be null.
    	this.imageBounds = null;
    	this.imageMatrix = null;
    	this.inverseMatrix = null;
    	this.faces = f;
    	this.faceIndex = faceIndex;
    	
    	Bitmap b = faces.bitmap;
    	if (b != null)
    	{
    		super.setImageBitmap(b);
    		// False tells the caller the bitmap was null and the previous image is still shown.
    		ok = true;
    	}
    	
    	return ok;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	if (faces != null)
    	{
        	float x = e.getX();
        	float y = e.getY();
        	
        	switch (e.getAction())
        	{
        		case MotionEvent.ACTION_DOWN:
        		{
            		// Converted to bitmap pixels, the space the landmarks are compared in.
            		PointF p = toImagePoint(x, y);
            		downX = p.x;
            		downY = p.y;
            		
        			resetSelection();
        			
        			// Each landmark getter takes the unscaled image size and the bitmap size and
        			// returns a point in bitmap pixels, the same space as downX and downY.
        			int unscaledWidth = faces.imageWidth;
        			int unscaledHeight = faces.imageHeight;
        			int bitmapWidth = faces.bitmapWidth;
        			int bitmapHeight = faces.bitmapHeight;

        			// Reach of 32 dp scaled into bitmap pixels. Example: 32 dp at 2 pixels per dp
        			// is 64 view pixels; a 1000-pixel-wide bitmap shown 500 wide makes that 128
        			// bitmap pixels.
        			final float handleSize = 32.0f;
                	float handleSizeFloat = DisplayUtils.dpToPx(handleSize, getResources());
            		if (bitmapWidth > 0 && bitmapHeight > 0)
            		{
            			float viewWidth = getWidth();
            			float viewHeight = getHeight();
            			// Before layout the view size is 0, so the value stays in view pixels
            			// instead of dividing by zero.
            			if (viewWidth > 0.0f && viewHeight > 0.0f)
            			{
            				// Fit-center's single scale is the larger of the two bitmap-to-view
            				// ratios.
            				handleSizeFloat *= Math.max(bitmapWidth / viewWidth, bitmapHeight / viewHeight);
            			}
            		}
        			
        			// Reset so the first landmark within reach is accepted; later ones must be
        			// strictly closer, and each acceptance clears the earlier flag, leaving only
        			// the nearest landmark held.
        			bestDistance = Double.MAX_VALUE;
        			
        			FacePoints fp = faces.getFacePoint(faceIndex);
        			
        			PointF p1 = fp.getLeftEye(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
        			PointF p2 = fp.getRightEye(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
        			PointF p3 = fp.getNose(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
        			PointF p4 = fp.getChin(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
        			
        			// Landmarks are tested in a fixed order, and on equal distances the earlier
        			// one keeps the hold because ties are not accepted.
        			if (hitTest(downX, downY, p1.x, p1.y, handleSizeFloat))
        			{
        				dragLeftEye = true;
        			}
        			if (hitTest(downX, downY, p2.x, p2.y, handleSizeFloat))
        			{
        				dragRightEye = true;
        			}
        			if (hitTest(downX, downY, p3.x, p3.y, handleSizeFloat))
        			{
        				dragNose = true;
        			}
        			if (hitTest(downX, downY, p4.x, p4.y, handleSizeFloat))
        			{
        				dragChin = true;
        			}
        			        			
        			invalidate();
        			break;
        		}
        		case MotionEvent.ACTION_MOVE:
        		{
        			boolean moved = false;
        			
        			// Without a held landmark, moves leave the face untouched and downX and downY
        			// stale until the next down.
        			if (dragLeftEye || dragRightEye || dragNose || dragChin)
        			{
        				moved = true;
        			}
        			
        			if (moved)
        			{
            			PointF p = toImagePoint(x, y);

            			// Find change.
            			float deltaX = p.x - downX;
            			float deltaY = p.y - downY;
                    	
            			// Remember this position for next change.
            			downX = p.x;
            			downY = p.y;
            			
            			int unscaledWidth = faces.imageWidth;
            			int unscaledHeight = faces.imageHeight;
            			int bitmapWidth = faces.bitmapWidth;
            			int bitmapHeight = faces.bitmapHeight;
            			
            			FacePoints fp = faces.getFacePoint(faceIndex);
            			
            			// Each branch adds the step to its landmark in bitmap pixels, keeps it
            			// between 1 and size - 2, and converts it back with toFacePoint. Example:
            			// bitmapWidth 100, x 97 and deltaX 4 give 101 >= 99, so x becomes 98.
            			if (dragLeftEye)
            			{
            				PointF fpoint = fp.getLeftEye(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            				fpoint.x += deltaX;
            				fpoint.y += deltaY;
            				// Leaves 1-pixel border around the image.
            				// Make sure point will be on the image.
                			if (fpoint.x < 1)
                			{
                				fpoint.x = 1;
                			}
                			if (fpoint.x >= bitmapWidth-1)
                			{
                				fpoint.x = bitmapWidth-2;
                			}
                			if (fpoint.y < 1)
                			{
                				fpoint.y = 1;
                			}
                			if (fpoint.y >= bitmapHeight-1)
                			{
                				fpoint.y = bitmapHeight-2;
                			}
                			
                			// Stored into the face's own field; setFacePoint below then puts the
                			// face back into the list.
                			fp.leftEye = fp.toFacePoint(fpoint, unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            			}
            			if (dragRightEye)
            			{
            				PointF fpoint = fp.getRightEye(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            				fpoint.x += deltaX;
            				fpoint.y += deltaY;
                			if (fpoint.x < 1)
                			{
                				fpoint.x = 1;
                			}
                			if (fpoint.x >= bitmapWidth-1)
                			{
                				fpoint.x = bitmapWidth-2;
                			}
                			if (fpoint.y < 1)
                			{
                				fpoint.y = 1;
                			}
                			if (fpoint.y >= bitmapHeight-1)
                			{
                				fpoint.y = bitmapHeight-2;
                			}
                			
                			fp.rightEye = fp.toFacePoint(fpoint, unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            			}
            			if (dragNose)
            			{
            				PointF fpoint = fp.getNose(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            				fpoint.x += deltaX;
            				fpoint.y += deltaY;
                			if (fpoint.x < 1)
                			{
                				fpoint.x = 1;
                			}
                			if (fpoint.x >= bitmapWidth-1)
                			{
                				fpoint.x = bitmapWidth-2;
                			}
                			if (fpoint.y < 1)
                			{
                				fpoint.y = 1;
                			}
                			if (fpoint.y >= bitmapHeight-1)
                			{
                				fpoint.y = bitmapHeight-2;
                			}
                			
                			fp.nose = fp.toFacePoint(fpoint, unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            			}

            			if (dragChin)
            			{
            				PointF fpoint = fp.getChin(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            				fpoint.x += deltaX;
            				fpoint.y += deltaY;
            				if (fpoint.x < 1)
                			{
                				fpoint.x = 1;
                			}
                			if (fpoint.x >= bitmapWidth-1)
                			{
                				fpoint.x = bitmapWidth-2;
                			}
                			if (fpoint.y < 1)
                			{
                				fpoint.y = 1;
                			}
                			if (fpoint.y >= bitmapHeight-1)
                			{
                				fpoint.y = bitmapHeight-2;
                			}
                			
                			fp.chin = fp.toFacePoint(fpoint, unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
            			}

                		// Runs on every move that holds a landmark, even when clamping cancelled
                		// the step.
                		faces.setFacePoint(fp, faceIndex);
        			}
        			
        			invalidate();
        			break;
        		}
        		case MotionEvent.ACTION_UP:
        		{
        			// Releasing clears the hold, which also hides the magnifier on this redraw.
        			resetSelection();
        			invalidate();
        			break;
        		}
        		case MotionEvent.ACTION_CANCEL:
        			// A cancelled gesture is treated like a release.
        			resetSelection();
        			invalidate();
        			break;
        		case MotionEvent.ACTION_OUTSIDE:
        			break;
        		default:
        			break;
        	}
    	}

    	// True keeps the rest of each gesture coming to this view.
    	return true;
    }
    
    private void resetSelection()
    {
		dragLeftEye = false;
		dragRightEye = false;
		dragNose = false;
		dragChin = false;
    }
    
    /**
     * Accepts a landmark only if the touch lies inside the square of half-side size around it and
     * its distance beats bestDistance; acceptance clears all drag flags so the caller's flag is
     * the only one set. Example: size 20 and offset (12, 16) give distance 20, inside the square,
     * accepted while bestDistance is above 20.
     */
    private boolean hitTest(float x, float y, float handleX, float handleY, float size)
    {
    	boolean hit = false;
    	
    	PointF handle = new PointF(handleX, handleY);
		if (x > handle.x - size
				&& x < handle.x + size
				&& y > handle.y - size
				&& y < handle.y + size)
		{
			// Find closest.
			float xd = x - handle.x;
			float yd = y - handle.y;
			double distance = Math.sqrt(xd*xd + yd*yd);
			if (distance < bestDistance)
			{
				hit = true;
				bestDistance = distance;
				resetSelection();
			}
		}
        return hit;
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
    	// Hands the event to ImageView's own touch handling, not to the landmark-editing
    	// onTouchEvent of this class.
    	return super.onTouchEvent(event);
	}
	
	/**
	 * Maps a bitmap-pixel point into view pixels for drawing, fetching the image matrix only if
	 * none is cached.
	 */
	private PointF toViewPoint(PointF p)
	{
		float [] viewFloats = new float[2];
		viewFloats[0] = p.x;
		viewFloats[1] = p.y;
		
		if (imageMatrix == null)
		{
			imageMatrix = getImageMatrix();
		}
		imageMatrix.mapPoints(viewFloats);
		
		return new PointF(viewFloats[0], viewFloats[1]);
	}
	
	private PointF toImagePoint(float x, float y)
	{
		// The forward matrix is refetched on every call, but the inverse is built only once after
		// setFaces, so it reflects the matrix as it was at the first touch.
		imageMatrix = getImageMatrix();
		
		if (inverseMatrix == null)
		{
			inverseMatrix = new Matrix();
			// If the matrix cannot be inverted, invert leaves the new Matrix as identity, so touch
			// points pass through unchanged.
			imageMatrix.invert(inverseMatrix);
		}
		
		float [] p = new float[2];
		p[0] = x;
		p[1] = y;
		inverseMatrix.mapPoints(p);
		
		return new PointF(p[0], p[1]);
	}
	
	@Override
    protected void onDraw(Canvas canvas)
	{
		// The bitmap is drawn first so markers and the magnifier sit on top of it.
		super.onDraw(canvas);
		
    	if (primaryStrokePaint == null)
    	{
    		primaryStrokePaint = new Paint();
    		primaryStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(3.0f, getResources()));
    		primaryStrokePaint.setStyle(Paint.Style.STROKE);
    		primaryStrokePaint.setColor(getResources().getColor(R.color.primary));
    	}

    	if (whiteFillPaint == null)
    	{
    		whiteFillPaint = new Paint();
    		whiteFillPaint.setStyle(Paint.Style.FILL);
    		whiteFillPaint.setARGB(255, 255, 255, 255);
    	}

    	if (whiteStrokePaint == null)
    	{
    		whiteStrokePaint = new Paint();
    		whiteStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(3.0f, getResources()));
    		whiteStrokePaint.setStyle(Paint.Style.STROKE);
    		whiteStrokePaint.setARGB(255, 255, 255, 255);
    	}

    	if (darkThickStrokePaint == null)
    	{
    		darkThickStrokePaint = new Paint();
    		darkThickStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(6.0f, getResources()));
    		darkThickStrokePaint.setStyle(Paint.Style.STROKE);
    		darkThickStrokePaint.setARGB(255, 50, 50, 50);
    	}

    	if (darkThinStrokePaint == null)
    	{
    		darkThinStrokePaint = new Paint();
    		darkThinStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(2.0f, getResources()));
    		darkThinStrokePaint.setStyle(Paint.Style.STROKE);
    		darkThinStrokePaint.setARGB(255, 50, 50, 50);
    	}

    	if (labelPaint == null)
    	{
    		labelPaint = new Paint();
    		labelPaint.setARGB(255, 255, 255, 255);
    		// getDimensionPixelSize already returns whole pixels, so no dp conversion is needed.
    		labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
    	}

		if (faces != null)
		{
			int unscaledWidth = faces.imageWidth;
			int unscaledHeight = faces.imageHeight;
			int bitmapWidth = faces.bitmapWidth;
			int bitmapHeight = faces.bitmapHeight;
			FacePoints fp = faces.getFacePoint(faceIndex);
			
			PointF p1 = fp.getLeftEye(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
			PointF p2 = fp.getRightEye(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
			PointF p3 = fp.getNose(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
			PointF p4 = fp.getChin(unscaledWidth, unscaledHeight, bitmapWidth, bitmapHeight);
			
			// From here on all landmark positions are in view pixels.
			p1 = toViewPoint(p1);
			p2 = toViewPoint(p2);
			p3 = toViewPoint(p3);
			p4 = toViewPoint(p4);
			
			final String eyeText = getResources().getString(R.string.label_eye);
			float textWidth = labelPaint.measureText(eyeText, 0, eyeText.length());
			// Full line height, used to lift each label off its marker, since drawText places text
			// by its baseline.
			float textHeight = labelPaint.descent() - labelPaint.ascent();

			final float circleRadiusDp = 5.0f;
			// Marker radius in whole view pixels; the eye rings are four times this.
			final int circleRadius = (int)DisplayUtils.dpToPx(circleRadiusDp, getResources());
		
			// Left eye
			canvas.drawCircle(p1.x, p1.y, circleRadius, whiteFillPaint);
			canvas.drawCircle(p1.x, p1.y, circleRadius, darkThinStrokePaint);
			// A thick dark ring under a thinner primary ring of the same radius gives a primary
			// circle with dark edges.
			canvas.drawCircle(p1.x, p1.y, circleRadius * 4, darkThickStrokePaint);
			canvas.drawCircle(p1.x, p1.y, circleRadius * 4, primaryStrokePaint);
			// Label centred on the eye, with its baseline one line height above the top of the
			// dot.
			canvas.drawText(eyeText, p1.x - textWidth / 2, p1.y - circleRadius - textHeight, labelPaint);
			
			// Right eye
			canvas.drawCircle(p2.x, p2.y, circleRadius, whiteFillPaint);
			canvas.drawCircle(p2.x, p2.y, circleRadius, darkThinStrokePaint);
			canvas.drawCircle(p2.x, p2.y, circleRadius * 4, darkThickStrokePaint);
			canvas.drawCircle(p2.x, p2.y, circleRadius * 4, primaryStrokePaint);
			canvas.drawText(eyeText, p2.x - textWidth / 2, p2.y - circleRadius - textHeight, labelPaint);

			// The mouth oval is centred on the nose point, 0.75 of the on-screen eye distance wide
			// but at least 30 dp, and a third as tall as it is wide. Example: eyes 200 pixels
			// apart give a 150 by 50 oval.
			float mouthWidthDp = 30.0f;
			int minMouthWidth = (int)DisplayUtils.dpToPx(mouthWidthDp, getResources());
			float factor = 0.75f;
			float mouthWidth = factor * Math.abs(p2.x - p1.x);
			if (mouthWidth < minMouthWidth)
			{
				mouthWidth = minMouthWidth;
			}
			float mouthLeft = p3.x - mouthWidth / 2;
			float mouthTop = p3.y;
			
			// Draw mouth
			canvas.drawCircle(p3.x, p3.y, circleRadius, whiteFillPaint);
			canvas.drawCircle(p3.x, p3.y, circleRadius, darkThinStrokePaint);
			float mouthHalfHeight = mouthWidth / 6;
			RectF mouthOval = new RectF(mouthLeft, mouthTop - mouthHalfHeight, mouthLeft + mouthWidth, mouthTop + mouthHalfHeight);
			canvas.drawOval(mouthOval, darkThickStrokePaint);
			canvas.drawOval(mouthOval, primaryStrokePaint);
			
			// Label
			final String mouthText = getResources().getString(R.string.label_mouth);
			float mouthTextWidth = labelPaint.measureText(mouthText, 0, mouthText.length());		
			// Baseline sits half a line above the oval's top.
			canvas.drawText(mouthText, p3.x - mouthTextWidth / 2, p3.y - mouthHalfHeight - textHeight / 2, labelPaint);
			
			// Chin arc width is half the eye distance, at least 30 dp, and its oval is a quarter
			// as tall with its bottom on the chin point. Example: eyes 200 pixels apart give a 100
			// by 25 oval.
			float chinSizeDp = 30.0f;
			int minChinSize = (int)DisplayUtils.dpToPx(chinSizeDp, getResources());
			factor = 0.5f;
			float chinSize = factor * Math.abs(p2.x - p1.x);
			if (chinSize < minChinSize)
			{
				chinSize = minChinSize;
			}
			float chinHeight = chinSize / 4;
			float chinLeft = p4.x - chinSize / 2;
			float chinTop = p4.y;

			// Draw chin
			RectF chinOval = new RectF(chinLeft, chinTop - chinHeight, chinSize + chinLeft, chinTop);
			// Canvas angles run clockwise from the positive x axis, so 10 to 170 degrees traces
			// the lower part of the oval, a curve that dips down to the chin point.
			canvas.drawArc(chinOval, 10, 160, false, darkThickStrokePaint);
			canvas.drawArc(chinOval, 10, 160, false, primaryStrokePaint);
			canvas.drawCircle(p4.x, p4.y, circleRadius, whiteFillPaint);
			canvas.drawCircle(p4.x, p4.y, circleRadius, darkThinStrokePaint);
			
			// Label
			final String chinText = getResources().getString(R.string.label_chin);
			float chinTextWidth = labelPaint.measureText(chinText, 0, chinText.length());		
			// Label centred on the chin point, its baseline half a line above it.
			canvas.drawText(chinText, p4.x - chinTextWidth / 2, p4.y - textHeight / 2, labelPaint);
			
			Bitmap b = faces.bitmap;
			
			// Bounds of the bitmap in view coordinates, computed once.
			if (imageBounds == null)
			{
				RectF r = null;
				
				if (faces != null)
				{
					int bw = faces.bitmapWidth;
					int bh = faces.bitmapHeight;
					// FIT_CENTER only scales and translates, so the corners (0, 0), (bw - 1, 0)
					// and (0, bh - 1) give the left, top, right and bottom of the shown bitmap.
					PointF tl = toViewPoint(new PointF(0, 0));
					PointF tr = toViewPoint(new PointF(bw-1, 0));
					PointF bl = toViewPoint(new PointF(0, bh-1));
					r = new RectF(tl.x, tl.y, tr.x, bl.y);
				}
				
				imageBounds = r;
			}
			
			final float magnifierSizeFraction = 0.3f;
			// Magnifier side is 0.3 of the shown image width in view pixels, and it shows a square
			// 0.2 of the bitmap width. Example: a 1000-pixel bitmap shown 500 wide gives a
			// 150-pixel magnifier showing 200 bitmap pixels.
			float magnifierSize = magnifierSizeFraction * imageBounds.width();

			final float sourceImageSizeFraction = 0.2f;
			float sourceImageSize = bitmapWidth * sourceImageSizeFraction;

			PointF p = null;
			boolean selected = false;
			// At most one flag is set, so p ends as the held landmark in view pixels.
			if (dragLeftEye)
			{
				selected = true;
				p = p1;
			}
			if (dragRightEye)
			{
				selected = true;
				p = p2;
			}
			if (dragNose)
			{
				selected = true;
				p = p3;
			}
			if (dragChin)
			{
				selected = true;
				p = p4;
			}
			
			if (selected)
			{
				// Put magnifier above the selected point, unless it would go off the screen.
				float left = p.x - 0.5f * magnifierSize;
				if (left < 0)
				{
					left = 0;
				}
				// The top sits 1.5 sizes above the point, so the bottom edge is half a size above
				// it; only the left and top are kept on screen.
				float top = p.y - 1.5f * magnifierSize;
				if (top < 0)
				{
					top = 0;
				}
				float right = left + magnifierSize;
				float bottom = top + magnifierSize;
				dstRect.set(left, top, right, bottom);

				// Map selected point into image coordinates.
				float imageX = (p.x - imageBounds.left) / imageBounds.width() * bitmapWidth;
				// Maps back through imageBounds rather than the inverse matrix; the result is in
				// bitmap pixels.
				float imageY = (p.y - imageBounds.top) / imageBounds.height() * bitmapHeight;
				
				// Choose a rectangle of sourceImageSize size centered on the point.
				srcRect.set((int)imageX - (int)(sourceImageSize / 2), (int)imageY - (int)(sourceImageSize / 2),
						(int)imageX + (int)(sourceImageSize / 2), (int)imageY + (int)(sourceImageSize / 2));
				
				// Draw the image of the face on the view.
				canvas.drawBitmap(b, srcRect, dstRect, null);
				// The source square is stretched to fill dstRect, so the held point, at the source
				// centre, appears at the magnifier's centre; a white frame is drawn over its edge.
				canvas.drawRect(dstRect, whiteStrokePaint);
				
				// Draw selected point.
				float centerX = left + (right - left)/2;
				float centerY = top + (bottom - top)/2;
				// A 10 dp dot marks the held point at the magnifier's centre.
				int dotRadius = (int)DisplayUtils.dpToPx(10.0f, getResources());
				canvas.drawCircle(centerX, centerY, dotRadius, whiteFillPaint);
			}
		}
    }	
}
