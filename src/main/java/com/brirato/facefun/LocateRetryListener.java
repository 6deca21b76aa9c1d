package com.brirato.facefun;

import android.content.DialogInterface;
import android.support.v4.app.ax;

/**
 * The positive button shows an interstitial when possible; otherwise ax.a runs at once. Other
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
                    ax.a(activity);
                break;
        }
    }
}
