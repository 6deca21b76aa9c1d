/*
 * Callback through which a picker dialog reports the chosen position along with its request code.
 */
package com.brirato.vyslib;

/**
 * Receives a pick from ImagePickerDialog: the picked position and the dialog's request code.
 */
public interface ListSelectListener {

	void onListItemSelected(int position, int requestCode);

}
