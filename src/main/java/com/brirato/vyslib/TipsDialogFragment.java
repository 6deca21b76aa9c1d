/*
 * Builds a help dialog by appending, for each tip, an image view and then a text view to a
 * vertical layout inside the inflated view. newInstance stores the tip arrays in the fragment
 * arguments, and onCreateDialog reads them back. Because of this they are still there when the
 * system re-creates the fragment.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Help tips, each a picture above its text, in a scrolling list with a button to close.
 */
public class TipsDialogFragment extends DialogFragment {

	/**
	 * images and texts are parallel, one entry per tip. flags is kept in the arguments unread; its
	 * callers pass zeros.
	 */
	public static TipsDialogFragment newInstance(final int[] images, final String[] texts, final int[] flags) {
		TipsDialogFragment dialog = new TipsDialogFragment();
		Bundle args = new Bundle();
		args.putIntArray("images", images);
		args.putStringArray("texts", texts);
		args.putIntArray("flags", flags);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tips, null);
		LinearLayout tipsLayout = (LinearLayout) view.findViewById(R.id.layout_tips);
		final int[] images = getArguments().getIntArray("images");
		final String[] texts = getArguments().getStringArray("texts");
		// The loop runs over texts, so images must be at least as long or images[i] throws. Any
		// extra images are ignored.
		for (int i = 0; i < texts.length; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(images[i]);
			imageView.setAdjustViewBounds(true);
			tipsLayout.addView(imageView);
			TextView textView = new TextView(getActivity());
			textView.setText(texts[i]);
			// getDimension already returns pixels, hence the pixel unit. Passing it as sp would
			// scale the size a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.helpFontSize));
			tipsLayout.addView(textView);
		}
		// A null listener is enough for the close button, since an AlertDialog dismisses itself
		// when any of its buttons is pressed.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.action_help)
				.setView(view)
				.setPositiveButton(R.string.dialog_btn_close, null)
				.create();
	}

}
