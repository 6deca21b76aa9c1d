/*
 * Supplies the bar colour for the selected tab's position.
 */
package com.brirato.vyslib.slidingtabs;

/**
 * Gives the colour of the indicator drawn under the selected tab.
 */
public interface TabColorizer {

	int getIndicatorColor(int position);

}
