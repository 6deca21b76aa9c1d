/*
 * A grid adapter that decodes every thumbnail up front, from either drawable resource IDs or file
 * paths, into one Bitmap array and shows them as fixed-size ImageViews. configure turns the
 * requested cell size from dp into pixels and clamps the decode target to at most 256 pixels per
 * side, so thumbnails stay small even in large cells. getCount follows the array, and getView
 * binds the bitmap at a position to a new or recycled view.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public final class ImageGridAdapter extends BaseAdapter {
    
	/**
	 * Must run before any decoding, because the constructors read context and the thumb sizes it
	 * sets. If dpToPx gives 300, the cell stays 300 but decoding targets 256.
	 */
	private void configure(final Context context, final int cellWidth, final int cellHeight, final ImageView.ScaleType scaleType) {
		// set fields
    	this.context = context;
    	this.scaleType = scaleType;
    	this.cellWidth = (int) DisplayUtils.dpToPx(cellWidth, context.getResources());
    	this.cellHeight = (int) DisplayUtils.dpToPx(cellHeight, context.getResources());
    	this.thumbWidth = this.cellWidth;
    	this.thumbHeight = this.cellHeight;
        if (this.thumbWidth > 256) {this.thumbWidth = 256;}
        if (this.thumbHeight > 256) {this.thumbHeight = 256;}
	}
	
	public ImageGridAdapter(final Context context, final int[] imageResources, final int cellWidth, final int cellHeight, final ImageView.ScaleType scaleType) {
		// set vars
    	configure(context, cellWidth, cellHeight, scaleType);
        
        // setup images
    	if (imageResources != null && imageResources.length > 0) {
    		// A null or empty array leaves bitmaps null, and getCount then reports 0.
    		this.bitmaps = new Bitmap[imageResources.length];
            for (int i=0; i<imageResources.length; i++) {
                // get image
            	Bitmap bmp = BitmapUtils.decodeSampledResource(this.context.getResources(), imageResources[i], this.thumbWidth, this.thumbHeight, Bitmap.Config.RGB_565);
        	    // save image
            	this.bitmaps[i] = bmp;
            }
    	}
    }
	
	public ImageGridAdapter(final Context context, final String[] imagePaths, final int cellWidth, final int cellHeight, final ImageView.ScaleType scaleType) {
		// set vars
    	configure(context, cellWidth, cellHeight, scaleType);
        
        // setup images
    	if (imagePaths != null && imagePaths.length > 0) {
    		// Same path as the resource constructor, but each entry is decoded from a file path.
    		this.bitmaps = new Bitmap[imagePaths.length];
            for (int i=0; i<imagePaths.length; i++) {
                // get image
            	String imagePath = imagePaths[i];
            	Bitmap bmp = BitmapUtils.decodeSampledPath(this.context, imagePath, this.thumbWidth, this.thumbHeight, Bitmap.Config.RGB_565);
        	    // save image
            	this.bitmaps[i] = bmp;
            }
    	}
    }
    
    @Override
    public final int getCount() {
        return this.bitmaps == null ? 0 : this.bitmaps.length;
    }

    @Override
    public final Object getItem(int position) {
        // Items are not exposed as objects or IDs, so callers must work by position.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	ImageView imageView;
    	// Layout params, scale type and padding are set only on new views; recycled views keep
    	// those values from when they were created.
    	if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(this.context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(this.cellWidth, this.cellHeight));
            imageView.setScaleType(this.scaleType);
            // 2 dp of padding on each side, converted to pixels.
            int p = (int) DisplayUtils.dpToPx(2, this.context.getResources());
            imageView.setPadding(p, p, p, p);
        } else {
        	imageView = (ImageView) convertView;
        }
        
        // set image
        imageView.setImageBitmap(bitmaps[position]);
            
        return imageView;
    }
    
    // fields
    int thumbWidth;
    int thumbHeight;
    /**
     * Cell sizes are in pixels after configure; thumbWidth and thumbHeight are the same sizes
     * capped at 256.
     */
    int cellWidth;
    int cellHeight;
    private Context context;
    ImageView.ScaleType scaleType;
    private Bitmap[] bitmaps;
	
}
