package com.brirato.vyslib;

import android.app.DialogFragment;

/**
 * An information dialog. Callers only hold one and dismiss it; DialogFragment does the rest.
 */
public class InfoDialogFragment extends DialogFragment {

}
