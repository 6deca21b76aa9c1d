/*
 * An ImageView for the edited face that shows a bitmap either fitted and centred or through a
 * given matrix. setBitmap picks the mode by whether a matrix is passed, and getDisplayMatrix hands
 * out a copy of the current matrix that can be passed back on the next setBitmap.
 */
package com.brirato.facefun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the edited face. The first picture is fitted to the view; later ones keep the matrix the
 * editor hands back, so the view does not jump between edits.
 */
public class ImageViewEditor extends ImageView
{
	public ImageViewEditor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Until setBitmap gets a matrix, the view fits and centres its picture.
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * A null matrix fits the bitmap to the view (centred); any other matrix draws it as given.
	 */
	public final void setBitmap(Bitmap b, Matrix m)
	{
		if (m == null)
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		else
		{
			setScaleType(ImageView.ScaleType.MATRIX);
			setImageMatrix(m);
		}
		setImageBitmap(b);
	}

	/**
	 * A copy, so the caller may keep or change it without moving the picture.
	 */
	public final Matrix getDisplayMatrix()
	{
		return new Matrix(getImageMatrix());
	}
}
