/*
 * Runs the editor's pending action once its interstitial ad is closed.
 */
package com.brirato.facefun;

import com.google.android.gms.ads.AdListener;

final class EditorAdListener
        extends AdListener {
    final ActivityEditor editor;

    EditorAdListener(ActivityEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();
        // nextAction 0 or 1 finishes the editor, 2 saves the photo, and any other value leaves the
        // editor open.
        if (editor.nextAction == 0)
            editor.finish();
        else if (editor.nextAction == 1)
            editor.finish();
        else if (editor.nextAction == 2)
            editor.savePhoto();
	}
}
