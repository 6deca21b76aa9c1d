/*
 * A DialogFragment showing asset pictures in a grid. It is built through newInstance, which stores
 * the image list and title in the arguments and the listener on the instance. onCreateDialog
 * inflates the grid layout, fills it with an ImageGridAdapter of 100 dp centre-cropped cells and
 * forwards each tap to the listener.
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
 * A titled grid of asset pictures. A tap reports its position with REQUEST_CODE; the listener
 * closes the dialog.
 */
public class ImagePickerDialog extends DialogFragment {

	/** The request code the listener checks for picks from this dialog. */
	public static final int REQUEST_CODE = 4000;
	private static final int CELL_DP = 100;

	private ListSelectListener listener;

	/**
	 * images are asset paths such as "samples/a.jpg"; positions of the callback index this array.
	 */
	public static ImagePickerDialog newInstance(final ListSelectListener listener, final String[] images, final String title) {
		ImagePickerDialog dialog = new ImagePickerDialog();
		// The listener is not part of the arguments; only this call sets it.
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putStringArray("images", images);
		args.putString("title", title);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_imagegrid, null);
		GridView grid = (GridView) view.findViewById(R.id.grid_view_images);
		grid.setAdapter(new ImageGridAdapter(getActivity(), getArguments().getStringArray("images"), CELL_DP, CELL_DP, ImageView.ScaleType.CENTER_CROP));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The dialog stays open here; the position indexes the images array passed to
				// newInstance.
				listener.onListItemSelected(position, REQUEST_CODE);
			}
		});
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setView(view)
				.create();
	}

}
