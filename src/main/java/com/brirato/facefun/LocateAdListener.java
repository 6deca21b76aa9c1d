/*
 * After the interstitial on the locate-faces screen closes, navigates up to the parent activity
 * with NavUtils.
 */
package com.brirato.facefun;

import android.support.v4.app.NavUtils;

import com.google.android.gms.ads.AdListener;

final class LocateAdListener
        extends AdListener {
    final ActivityLocateFaces activity;

    LocateAdListener(ActivityLocateFaces activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();

        NavUtils.navigateUpFromSameTask(activity);
    }
}
