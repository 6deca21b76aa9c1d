/*
 * Builds a rating prompt whose five star views all share one click listener. Any tap on a star
 * dismisses the dialog and then opens the store listing for the host app's package. The activity
 * given to newInstance supplies the layout inflater, the package name and the context that starts
 * the store intent.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Asks for a rating. A tap on any of the five stars closes the dialog and opens this app's own
 * store page.
 */
public class LoveAppDialog extends DialogFragment {

	/**
	 * Every id must exist in the inflated layout. Otherwise findViewById returns null and the loop
	 * below throws.
	 */
	private static final int[] STAR_IDS = {
			R.id.imagestar1, R.id.imagestar2, R.id.imagestar3, R.id.imagestar4, R.id.imagestar5 };

	/**
	 * Set only by newInstance. Both onCreateDialog and openStorePage read it, so the dialog must
	 * be made through that factory.
	 */
	private Activity activity;

	public static LoveAppDialog newInstance(final Activity activity) {
		LoveAppDialog dialog = new LoveAppDialog();
		dialog.activity = activity;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null parent is passed because the AlertDialog, not a container, hosts the view.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_loveourapp, null);
		View.OnClickListener starListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				openStorePage();
			}
		};
		for (int id : STAR_IDS) {
			view.findViewById(id).setOnClickListener(starListener);
		}
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_loveus)
				.setView(view)
				.create();
	}

	/**
	 * The store app's link first, the web page if no app takes it. Amazon devices get Amazon's
	 * links. A failing web link throws ActivityNotFoundException.
	 */
	private void openStorePage() {
		// Both links end in this package name, so the page opened is always the running app's own
		// listing.
		final String pkg = activity.getPackageName();
		final Uri storeLnk, webLnk;
		if (Utils.isAmazonBuild()) {
			storeLnk = Uri.parse("amzn://apps/android?p=" + pkg);
			webLnk = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pkg);
		} else {
			storeLnk = Uri.parse("market://details?id=" + pkg);
			webLnk = Uri.parse("http://play.google.com/store/apps/details?id=" + pkg);
		}
		// The store scheme throws ActivityNotFoundException when no store app handles it. That
		// exception is the only cue to fall back to the web link.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, storeLnk));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, webLnk));
		}
	}

}
