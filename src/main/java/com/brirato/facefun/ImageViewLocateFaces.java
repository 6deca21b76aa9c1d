/*
 * Shows a bitmap fit-centered and lets a touch drag either a corner or the inside of any face box
 * stored in an ImageWithFaces. A touch down maps the finger into bitmap pixels through the
 * inverted image matrix. It then picks the nearest corner handle within reach, or else a box the
 * finger is inside, and records the choice in the drag flags and selectedIndex. Each move applies
 * the finger's change since the last event to that box, clamps it to the bitmap and writes it back
 * to the face list. onDraw maps every box to view coordinates and draws it with round corner
 * handles.
 */
package com.brirato.facefun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.DisplayUtils;
import com.brirato.vyslib.FacePoints;
import com.brirato.vyslib.ImageWithFaces;

/**
 * An image view that lets the user move and resize the boxes of the faces found in the picture.
 */

public class ImageViewLocateFaces extends ImageView implements View.OnTouchListener 
{
	private final String tag = "ImageViewLocateFaces";
	
	/**
	 * Both matrices are fetched or built on first use and kept until setFaces. The inverse maps
	 * view touch points into bitmap pixels.
	 */
	private Matrix imageMatrix = null;
	private Matrix inverseMatrix = null;
	
	/**
	 * Source of the bitmap, its pixel size and the face boxes; while null, touches change nothing
	 * and no boxes are drawn.
	 */
	private ImageWithFaces faces = null;
	
	/**
	 * Face whose box a move edits; it only matters while one of the drag flags is set, and it is
	 * reset to 0 along with them.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Set on touch down when the finger lands inside a box but on none of its corners; a move then
	 * shifts the whole box without changing its size.
	 */
	private boolean dragBody = false;
	
	/**
	 * At most one of the five drag flags ends up set, because hitTest clears all of them each time
	 * it accepts a closer corner, and a body is only tested while no corner flag is set.
	 */
	private boolean dragTopLeft = false;
	private boolean dragTopRight = false;
	private boolean dragBottomLeft = false;
	private boolean dragBottomRight = false;
	
	/**
	 * Last touch position in bitmap pixels; each move measures its change from here and then
	 * overwrites it, so deltas are per event rather than from the first touch.
	 */
	private float downX, downY;
	
	// For finding which point is selected.
	private double bestDistance = Double.MAX_VALUE;
	
	/**
	 * Built on the first onDraw and reused; the dark and primary variants are layered into
	 * outlined boxes and ringed handles.
	 */
	private Paint fillPaint = null;
	private Paint strokePaint = null;
	private Paint darkFillPaint = null;
	private Paint darkStrokePaint = null;
	
	public ImageViewLocateFaces(Context context) {
        super(context);
        initView();
    }

    public ImageViewLocateFaces(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
    	faces = null;
    	
    	// FIT_CENTER gives one uniform scale for x and y, which the single factor in getHandleSize
    	// relies on.
    	setScaleType(ImageView.ScaleType.FIT_CENTER);
    	
   	}
    
    /**
     * Stores the faces and shows their bitmap, clearing the cached matrices so they are rebuilt
     * for it. Returns false and leaves the previous image shown when the bitmap is null, but the
     * faces are still replaced. f must not be null.
     */
    public final boolean setFaces(ImageWithFaces f)
    {
    	boolean ok = false;
    	
    	faces = f;
    	imageMatrix = null;
    	inverseMatrix = null;
    	Bitmap b = faces.bitmap;
    	if (b != null)
    	{
    		super.setImageBitmap(b);
    		ok = true;
    	}
    	
    	return ok;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	// Without faces no event changes anything.
    	if (faces != null)
    	{
        	float x = e.getX();
        	float y = e.getY();
        	
        	switch (e.getAction())
        	{
        		case MotionEvent.ACTION_DOWN:
        		{
            		// Touches arrive in view pixels while boxes are kept in bitmap pixels, so the
            		// down point is converted before any hit test.
            		PointF p = toImagePoint(x, y);
            		downX = p.x;
            		downY = p.y;
            		
        			// Clears the previous gesture's choice, so a down that hits nothing leaves no
        			// box selected and later moves do nothing.
        			resetSelection();
        			
        			int numFaces = faces.faceCount;
        			int bitmapWidth = faces.bitmapWidth;
        			int bitmapHeight = faces.bitmapHeight;

        			// Corner reach is 32 dp on screen, converted to bitmap pixels so it feels the
        			// same at any zoom; moves use a smaller 26 dp as the minimum box side.
        			final int handleSize = 32;
                	float handleSizeFloat = getHandleSize(handleSize, bitmapWidth, bitmapHeight);
        			
        			// Reset so the first corner within reach is always accepted by hitTest; later
        			// corners must be strictly closer.
        			bestDistance = Double.MAX_VALUE;
        			for (int i = 0; i < numFaces; i++)
        			{
        				FacePoints fp = faces.getFacePoint(i);
        				// Bounds are in bitmap pixels, the same space as downX and downY.
        				RectF b = fp.getScaledBounds(bitmapWidth, bitmapHeight);
        				// Test the 4 corners; the closest one wins.
        				if (hitTest(downX, downY, b.left, b.top, handleSizeFloat))
        				{
        					dragTopLeft = true;
        					selectedIndex = i;
        				}
        				if (hitTest(downX, downY, b.right, b.top, handleSizeFloat))
        				{
        					dragTopRight = true;
        					selectedIndex = i;
        				}
        				if (hitTest(downX, downY, b.left, b.bottom, handleSizeFloat))
        				{
        					dragBottomLeft = true;
        					selectedIndex = i;
        				}
        				if (hitTest(downX, downY, b.right, b.bottom, handleSizeFloat))
        				{
        					dragBottomRight = true;
        					selectedIndex = i;
        				}
        				// If no point was found, test for box body.
        				if (!dragTopLeft && !dragTopRight && !dragBottomLeft && !dragBottomRight)
        				{
        					// Corner flags carry over between faces, so once any corner has been
        					// hit no later body is tested; among bodies the last face containing
        					// the point wins, and a point exactly on an edge is not inside.
        					if (downX > b.left && downX < b.right && downY > b.top && downY < b.bottom)
        					{
        						dragBody = true;
        						selectedIndex = i;
        					}
        				}
        			}
        			
        			invalidate();
        			break;
        		}
        		case MotionEvent.ACTION_MOVE:
        		{
        			boolean moved = false;
        			
        			// Moves only act while the down picked a corner or a body; otherwise the
        			// position is not even tracked.
        			if (dragTopLeft || dragTopRight || dragBottomLeft || dragBottomRight || dragBody)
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
            			
            			int bitmapWidth = faces.bitmapWidth;
            			int bitmapHeight = faces.bitmapHeight;
            			
                    	// Minimum box side in bitmap pixels; corner drags stop when the box would
                    	// get narrower or shorter than this.
                    	final int handleSize = 26;
                    	float handleSizeFloat = getHandleSize(handleSize, bitmapWidth, bitmapHeight);
                		
            			// Edits go to the face chosen at touch down, whose index stays fixed for
            			// the whole gesture.
            			FacePoints fp = faces.getFacePoint(selectedIndex);
            			RectF b = fp.getScaledBounds(bitmapWidth, bitmapHeight);
            			if (dragBody)
            			{
            				// Make sure new box will fit on image.
                			// Leaves 1-pixel border around the image.
            				if (b.left + deltaX < 1)
                			{
                				deltaX = 1 - b.left;
                			}
            				// Shrinks the step so the box stops at the border instead of
            				// overshooting. Example: bitmapWidth 100 and b.right 95 with deltaX 5
            				// gives 100 >= 99, so deltaX becomes 98 - 95 = 3 and the right edge
            				// lands on 98.
            				if (b.right + deltaX >= bitmapWidth-1)
                			{
                				deltaX = bitmapWidth-2 - b.right; 
                			}
            				if (b.top + deltaY < 1)
                			{
                				deltaY = 1 - b.top;
                			}
            				if (b.bottom + deltaY >= bitmapHeight-1)
                			{
                				deltaY = bitmapHeight-2 - b.bottom;
                			}
                			
                			// All four edges move by the same clamped step, so the box size is
                			// unchanged.
                			b.left += deltaX;
                			b.top += deltaY;
                			b.right += deltaX;
                			b.bottom += deltaY;
            				
            			}
            			else if (dragTopLeft)
            			{
            				// Only the dragged corner's two edges move; the opposite corner stays
            				// fixed.
            				b.left += deltaX;
            				b.top += deltaY;
            				// Stops the corner handleSizeFloat short of the opposite edge, so the
            				// box can neither shrink below the minimum nor flip inside out.
            				if (b.left > b.right - handleSizeFloat)
            				{
            					b.left = b.right - handleSizeFloat;
            				}
            				if (b.top > b.bottom - handleSizeFloat)
            				{
            					b.top = b.bottom - handleSizeFloat;
            				}
            			}
            			else if (dragTopRight)
            			{
            				b.right += deltaX;
            				b.top += deltaY;
            				if (b.right < b.left + handleSizeFloat)
            				{
            					b.right = b.left + handleSizeFloat;
            				}
            				if (b.top > b.bottom - handleSizeFloat)
            				{
            					b.top = b.bottom - handleSizeFloat;
            				}
            			}
            			else if (dragBottomLeft)
            			{
            				b.left += deltaX;
            				b.bottom += deltaY;
            				if (b.left > b.right - handleSizeFloat)
            				{
            					b.left = b.right - handleSizeFloat;
            				}
            				if (b.bottom < b.top + handleSizeFloat)
            				{
            					b.bottom = b.top + handleSizeFloat;
            				}
            			}
            			else if (dragBottomRight)
            			{
            				b.right += deltaX;
            				b.bottom += deltaY;
            				if (b.right < b.left + handleSizeFloat)
            				{
            					b.right = b.left + handleSizeFloat;
            				}
            				if (b.bottom < b.top + handleSizeFloat)
            				{
            					b.bottom = b.top + handleSizeFloat;
            				}
            			}

            			// Make sure all points are on the image.
            			final float edge = 1;
            			// Final clamp, mainly for corner drags, which above were only held to a
            			// minimum size: every edge ends between 1 and bitmapWidth - 2 or
            			// bitmapHeight - 2.
            			if (b.left < edge)
            			{
            				b.left = edge;
            			}
            			if (b.right >= bitmapWidth - edge)
            			{
            				b.right = bitmapWidth - 1 - edge;
            			}
            			if (b.top < edge)
            			{
            				b.top = edge;
            			}
            			if (b.bottom >= bitmapHeight - edge)
            			{
            				b.bottom = bitmapHeight - 1 - edge;
            			}
            			
                		// setBounds gets the bitmap size, just as getScaledBounds did when
                		// reading; setFacePoint then stores the face in the list, where onDraw
                		// reads it after invalidate.
                		fp.setBounds(b, bitmapWidth, bitmapHeight);
                		faces.setFacePoint(fp, selectedIndex);
        			}
        			
        			invalidate();
        			break;
        		}
        		case MotionEvent.ACTION_UP:
        		{
        			// Lifting the finger ends the edit; further moves do nothing until the next
        			// down selects again.
        			resetSelection();
        			invalidate();
        			break;
        		}
        		case MotionEvent.ACTION_CANCEL:
        			break;
        		case MotionEvent.ACTION_OUTSIDE:
        			break;
        		default:
        			break;
        	}
    	}

    	// Always true, so the view keeps getting the rest of each gesture after the down.
    	return true;
    }
    
    private void resetSelection()
    {
		selectedIndex = 0;
		
		dragTopLeft = false;
		dragTopRight = false;
		dragBottomLeft = false;
		dragBottomRight = false;
		
		dragBody = false;
    }
    
    /**
     * Turns a dp size into bitmap pixels using the scale of the shown bitmap. Example: if
     * dpToPx gives 64, a 1000-pixel-wide bitmap shown 500 wide makes it 128. With a zero view size
     * the view-pixel value is returned.
     */
    private float getHandleSize(int dp, int bitmapWidth, int bitmapHeight)
    {
    	float handleSizeFloat = DisplayUtils.dpToPx(dp, getResources());
		// A zero bitmap size also leaves the value unscaled.
		if (bitmapWidth > 0 && bitmapHeight > 0)
		{
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			if (viewWidth > 0.0f && viewHeight > 0.0f)
			{
				// Fit-center shows the bitmap at one scale in x and y, set by the tighter side.
				handleSizeFloat *= Math.max(bitmapWidth / viewWidth, bitmapHeight / viewHeight);
			}
		}

		return handleSizeFloat;
    }
    
    /**
     * Accepts a handle only if the touch lies inside the square of half-side size around it and is
     * closer than every handle accepted so far in this down; acceptance records the distance and
     * clears all selection state so the caller sets just its own flag. Example: size 20 and offset
     * (3, 4) gives distance 5, accepted while bestDistance is above 5.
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
    	// Hands the event to ImageView's own touch handling, not to the box-editing onTouchEvent
    	// of this class.
    	return super.onTouchEvent(event);
	}
	
	/**
	 * Maps a view touch point into bitmap pixels. The inverse is built once after each setFaces
	 * and reused, so it reflects the image matrix at the first touch after that.
	 */
	private PointF toImagePoint(float x, float y)
	{
		float [] p = new float[2];
		p[0] = x;
		p[1] = y;
		
		if (imageMatrix == null)
		{
			imageMatrix = this.getImageMatrix();
		}
		
		if (inverseMatrix == null)
		{
			inverseMatrix = new Matrix();
			// If the matrix cannot be inverted, invert leaves the new Matrix as identity, so touch
			// points pass through unchanged.
			imageMatrix.invert(inverseMatrix);
		}
		
		inverseMatrix.mapPoints(p);
		
		return new PointF(p[0], p[1]);
	}
	
	private float getStrokeWidth()
	{
		float w = DisplayUtils.dpToPx(1.0f, getResources());
		// At least 2 pixels, so lines stay visible on screens where 1 dp is 1 pixel or less.
		return w < 2 ? 2 : w;
	}
	
	@Override
    protected void onDraw(Canvas canvas)
	{
		// The bitmap is drawn first so boxes and handles sit on top of it.
		super.onDraw(canvas);
		
    	if (fillPaint == null)
    	{
    		fillPaint = new Paint();
    		fillPaint.setStyle(Paint.Style.FILL);
    		fillPaint.setColor(getResources().getColor(R.color.primary));
    	}

    	if (strokePaint == null)
    	{
    		strokePaint = new Paint();
    		strokePaint.setStrokeWidth(getStrokeWidth());
    		strokePaint.setStyle(Paint.Style.STROKE);
    		strokePaint.setColor(getResources().getColor(R.color.primary));
    	}

    	if (darkFillPaint == null)
    	{
    		darkFillPaint = new Paint();
    		darkFillPaint.setStyle(Paint.Style.FILL);
    		darkFillPaint.setColor(getResources().getColor(R.color.primary_dark));
    	}

    	if (darkStrokePaint == null)
    	{
    		darkStrokePaint = new Paint();
    		darkStrokePaint.setStrokeWidth(getStrokeWidth());
    		darkStrokePaint.setStyle(Paint.Style.STROKE);
    		darkStrokePaint.setColor(getResources().getColor(R.color.primary_dark));
    	}

		if (faces != null)
		{
			int bitmapWidth = faces.bitmapWidth;
			int bitmapHeight = faces.bitmapHeight;
			int numFaces = faces.faceCount;
			for (int i = 0; i < numFaces; i++)
			{
				FacePoints fp = faces.getFacePoint(i);
				RectF b = fp.getScaledBounds(bitmapWidth, bitmapHeight);
				// Need to map points on image to coordinates on the view.
				if (imageMatrix == null)
				{
					// Fetched here as well, so a draw before any touch still has a matrix; the
					// field is shared with toImagePoint.
					imageMatrix = this.getImageMatrix();
				}
				// Turns the bitmap-pixel box into view coordinates in place, so b now matches the
				// canvas.
				imageMatrix.mapRect(b);

				// Truncated to whole pixels; the outer rect is pushed out by this much so the
				// primary outline sits just outside the dark one.
				float stroke = (int)getStrokeWidth();
				canvas.drawRect(b, darkStrokePaint);
				canvas.drawRect(b.left - stroke, b.top - stroke, b.right + stroke, b.bottom + stroke, strokePaint);
				
	        	// Handle radius of 6 dp in view pixels, never below 1.
	        	float paddingDp = 6;
	        	float padding = DisplayUtils.dpToPx(paddingDp, getResources());
	        	if (padding < 1)
	        	{
	        		padding = 1;
	        	}
				
				// Primary circles are one stroke wider than the dark circles drawn over them,
				// leaving a primary ring around each dark corner handle.
				canvas.drawCircle(b.left, b.top, padding + stroke, fillPaint);
				canvas.drawCircle(b.right, b.top, padding + stroke, fillPaint);
				canvas.drawCircle(b.right, b.bottom, padding + stroke, fillPaint);
				canvas.drawCircle(b.left, b.bottom, padding + stroke, fillPaint);
				
				canvas.drawCircle(b.left, b.top, padding, darkFillPaint);
				canvas.drawCircle(b.right, b.top, padding, darkFillPaint);
				canvas.drawCircle(b.right, b.bottom, padding, darkFillPaint);
				canvas.drawCircle(b.left, b.bottom, padding, darkFillPaint);
			}
		}
    }

	
}
