/*
 * Shows the locate-faces progress dialog once 500 ms pass, unless the detect task cancelled it
 * first or the activity is gone or finishing.
 */
package com.brirato.facefun;

import android.os.CountDownTimer;

final class FaceDetectTimer
        extends CountDownTimer {
    final FaceDetectTask task;

    FaceDetectTimer(FaceDetectTask task) {
        super(500, 501);
        this.task = task;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        ActivityLocateFaces activity = task.activityRef.get();
        if (activity != null && activity.isFinishing() == false) {
            activity.showProgressDialog();
        }
    }
}
