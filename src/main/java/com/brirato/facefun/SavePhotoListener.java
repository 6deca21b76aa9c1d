/*
 * Handles the save-confirm dialog for a given file. The positive button writes the photo through
 * editor.saveToFile. On success it shows a toast with the saved path; other buttons only close the
 * dialog.
 */
package com.brirato.facefun;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brirato.vyslib.Utils;

import java.io.File;

final class SavePhotoListener
        implements DialogInterface.OnClickListener {
    final ActivityEditor editor;
    final File file;

    SavePhotoListener(ActivityEditor editor, File file) {
        this.editor = editor;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (editor.saveToFile(file))
                    Utils.showToast(editor.getString(R.string.msg_photosaved) + file.toString(),
                            Toast.LENGTH_LONG, editor);
                break;
        }
    }
}
