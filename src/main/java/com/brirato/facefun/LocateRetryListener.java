package com.brirato.facefun;

import android.content.DialogInterface;
import android.support.v4.app.NavUtils;

/**
 * The positive button shows an interstitial when possible; otherwise navigates up at once. Other
 * buttons do nothing.
 */
final class LocateRetryListener
        implements DialogInterface.OnClickListener {
    final ActivityLocateFaces activity;

    LocateRetryListener(ActivityLocateFaces activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // If no ad was shown, navigate away right now.
                if (activity.showInterstitialAd() == false)
                    NavUtils.navigateUpFromSameTask(activity);
                break;
        }
    }
}
