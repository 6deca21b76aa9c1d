/*
 * Click listener for the editor's option dialog. Row taps update editor.selectedOption and track
 * whether it differs from the option shown at open. OK reruns the edit only on a change, and
 * Cancel restores the original option.
 */
package com.brirato.facefun;

import android.content.DialogInterface;

final class EditorChoiceListener
        implements DialogInterface.OnClickListener {
    final ActivityEditor editor;
    final int initialChoice;
    boolean choiceChanged;

    EditorChoiceListener(ActivityEditor editor, int initialChoice) {
        this.editor = editor;
        this.initialChoice = initialChoice;
        choiceChanged = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Rows arrive as their index (0 or more), buttons as negative constants, so the default
        // case handles row taps; for example, opened on 2, tapping 0 then 2 leaves choiceChanged
        // false and OK does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (choiceChanged == true) {
                    // The cached source bitmap is released before the new option is applied and a
                    // new edit starts.
                    if (editor.humanBitmap != null) {
                        editor.humanBitmap.recycle();
                        editor.humanBitmap = null;
                    }
                    editor.applySelectedOption();
                    editor.runEditTask();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                editor.selectedOption = initialChoice;
                break;
            default:
                editor.selectedOption = which;
                if (initialChoice != which) {
                    choiceChanged = true;
                } else
                    choiceChanged = false;
                break;
        }
    }
}
