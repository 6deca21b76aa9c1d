/*
 * Maps the seek bar to editor.effectStrength and reruns the edit only when the drag ends.
 */
package com.brirato.facefun;

import android.widget.SeekBar;

final class EditorSeekBarListener
        implements SeekBar.OnSeekBarChangeListener {
    final ActivityEditor editor;

    EditorSeekBarListener(ActivityEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 gives 0.5, 9 gives 1.5 and 18 gives 2.5.
        editor.effectStrength = 0.5f + progress / 9.0f;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        editor.runEditTask();
    }
}
