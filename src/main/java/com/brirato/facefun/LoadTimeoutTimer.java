/*
 * A one-shot timer that waits 500 ms and then shows the progress dialog, but only if the task's
 * activity is still alive and not finishing.
 */
package com.brirato.facefun;

import android.os.CountDownTimer;

final class LoadTimeoutTimer extends CountDownTimer {

	private final LocatePointsLoadTask owner;
	
	LoadTimeoutTimer(final LocatePointsLoadTask owner) {
		// The tick interval is longer than the 500 ms span, so the timer acts as a single delay
		// before onFinish.
		super(500, 501);
		this.owner = owner;
	}
	
	@Override
	public final void onTick(long millisUntilFinished) {
	}

	@Override
	public final void onFinish() {
		ActivityLocatePoints activity = this.owner.activityRef.get();
		if (activity != null && !activity.isFinishing()) {
			activity.showProgressDialog();
		}
	}
	
}
