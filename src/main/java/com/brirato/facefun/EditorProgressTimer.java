/*
 * Delays the edit progress dialog: a FaceEditTask starts this 500 ms timer and cancels it when it
 * finishes or is cancelled, so the dialog appears only for edits that take longer.
 */
package com.brirato.facefun;

import android.app.ProgressDialog;
import android.os.CountDownTimer;

final class EditorProgressTimer
        extends CountDownTimer {
    final FaceEditTask task;

    EditorProgressTimer(FaceEditTask task) {
        // Total 500 ms; the 501 ms interval exceeds it, and onTick does nothing anyway.
        super(500, 501);
        this.task = task;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        ActivityEditor editor = task.editorRef.get();
        if (editor != null && editor.isFinishing() == false) {
            // The dialog is a static field shared by all editor instances; a new one is made only
            // when none is showing, so repeated timers do not stack dialogs.
            if (ActivityEditor.progressDialog == null || ActivityEditor.progressDialog.isShowing() == false) {
                ActivityEditor.progressDialog = new ProgressDialog(editor);
                ActivityEditor.progressDialog.setTitle(editor.getString(R.string.dialog_progress_title_editimage));
                ActivityEditor.progressDialog.setMessage(editor.getString(R.string.dialog_progress_msg_editimage));
                ActivityEditor.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ActivityEditor.progressDialog.setCancelable(true);
                ActivityEditor.progressDialog.setIndeterminate(true);
                ActivityEditor.progressDialog.show();
            }
        }
    }
}
