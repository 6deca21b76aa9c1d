/*
 * A stateless button listener that only closes its dialog, so one instance can serve several
 * buttons.
 */
package com.brirato.vyslib;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed.
 */
public final class DismissListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
