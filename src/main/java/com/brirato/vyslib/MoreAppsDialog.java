/*
 * Shows the given icon resources in a grid dialog and hands the tapped cell's position to the
 * listener set at creation. The icons travel in the fragment arguments, while the listener is held
 * only in a field.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * A grid of app icons. A tap closes the dialog and reports the icon's position.
 */
public class MoreAppsDialog extends DialogFragment {

	/**
	 * Passed to ImageGridAdapter as both the width and the height of each cell.
	 */
	private static final int CELL_DP = 80;

	private MoreAppsListener listener;

	public static MoreAppsDialog newInstance(final MoreAppsListener listener, final int[] icons) {
		MoreAppsDialog dialog = new MoreAppsDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putIntArray("icons", icons);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_moreapps, null);
		GridView grid = (GridView) view.findViewById(R.id.gridview);
		// The icons are read back from the arguments, the same array that newInstance stored under
		// "icons".
		grid.setAdapter(new ImageGridAdapter(getActivity(), getArguments().getIntArray("icons"), CELL_DP, CELL_DP, ImageView.ScaleType.FIT_CENTER));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The dialog is dismissed before the callback runs. The position is the grid's, so
				// callers map it back to the order of their own icons array.
				dismiss();
				listener.onMoreAppSelected(position);
			}
		});
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_moreapps)
				.setView(view)
				.create();
	}

}
