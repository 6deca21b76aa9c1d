// Stand-in for Google Analytics' tracker: each hit goes to logcat under the tag "Analytics"
// instead of Google's servers.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public static final String TAG = "Analytics";

	public void send(Map<String, String> hit) {
		Log.i(TAG, hit.get("category") + "|" + hit.get("action") + "|" + hit.get("label") + "|" + hit.get("value"));
	}
}
