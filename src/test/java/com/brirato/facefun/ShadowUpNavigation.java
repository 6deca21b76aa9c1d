/*
 * Starts the given up intent and finishes the activity, so a test can read the parent from the
 * started intents and see the screen finishing.
 */
package com.brirato.facefun;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the framework's part of Activity.navigateUpTo, which Robolectric leaves out: the parent
 * activity is started and this one finishes. Declared globally in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowUpNavigation extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		activity.startActivity(upIntent);
		activity.finish();
		// Returning true reports the up navigation as done.
		return true;
	}
}
