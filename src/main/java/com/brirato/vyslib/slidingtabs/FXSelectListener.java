/*
 * Callback for the tapped effect cell's position and the index of the tab it belongs to.
 */
package com.brirato.vyslib.slidingtabs;

/**
 * Implemented by the activity holding the effect grids; gets the tapped cell's position and its tab.
 */
public interface FXSelectListener {

	void onFXSelected(int position, int tab);

}
