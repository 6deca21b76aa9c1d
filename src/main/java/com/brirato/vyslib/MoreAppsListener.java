/*
 * Callback for the position of the app tapped in the more-apps grid.
 */
package com.brirato.vyslib;

/**
 * Receives the position of the app picked in MoreAppsDialog.
 */
public interface MoreAppsListener {

	void onMoreAppSelected(int position);

}
