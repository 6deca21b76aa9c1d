/*
 * Confirms saving: prepares the save, then tries an interstitial; if none is shown the photo is
 * saved at once, otherwise saving waits for the ad's close callback.
 */
package com.brirato.facefun;

import android.content.DialogInterface;

final class EditorConfirmListener
        implements DialogInterface.OnClickListener {
    final ActivityEditor editor;

    EditorConfirmListener(ActivityEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                editor.prepareSave();
                if (editor.showInterstitialAd() == false)
                    editor.savePhoto();
                break;
        }
    }
}
