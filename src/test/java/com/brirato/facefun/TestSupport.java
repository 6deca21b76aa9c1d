/*
 * Helpers shared by the screen tests: running AsyncTasks inline and draining the main looper,
 * copying a sample picture out of the assets, registering a handler activity for an intent, and
 * finding a view by its exact text.
 */
package com.brirato.facefun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirato.vyslib.AssetUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * Shared steps of the screen tests.
 */
final class TestSupport {

	/** Runs the app's AsyncTasks at once; idle() then delivers their results. */
	static void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	static void idle() {
		// Runs the tasks already due on the paused main looper; delayed ones stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A face picture of the app's samples, copied to a file. */
	static File facePicture(String name) {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		// The result code of the copy is not checked here.
		AssetUtils.copyAsset("samples/" + name + ".jpg", file.getPath(), RuntimeEnvironment.getApplication());
		return file;
	}

	/** Plays an app that takes the intent. */
	static void installHandler(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Handler";
		// The package manager then resolves this exact intent to the listed activity, so code that
		// looks for a handler finds one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static View findText(Activity activity, String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}

	static View findText(View view, String text) {
		// The search is depth-first in child order: the first TextView whose text has the same
		// characters wins, and null comes back when none does.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
