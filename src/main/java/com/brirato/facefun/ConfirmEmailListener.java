/*
 * Handles the confirm-email dialog. On the positive button it builds a send intent addressed to
 * R.string.email_addr. The subject is the app label and the body is a device tag. It then opens a
 * chooser; when no app can handle the intent, a toast appears instead.
 */
package com.brirato.facefun;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.brirato.vyslib.Utils;

final class ConfirmEmailListener
implements DialogInterface.OnClickListener {
    final ActivityBase activity;

    ConfirmEmailListener(final ActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE has a case; the negative button falls through the switch and does
        // nothing.
        switch ( which ) {
            case DialogInterface.BUTTON_POSITIVE:
                // Open email client
                final String to = activity.getString(R.string.email_addr);
                final String subj = activity.getString(activity.getApplicationInfo().labelRes);
                String body = "";
                {
                    // Tags the mail with maker, model, SDK level and app version, such as
                    // "[maker:model:23:1.2]." followed by a blank line for the user's text.
                    final String manuf = "[" + android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":" +
                            android.os.Build.VERSION.SDK_INT + ":" + Utils.getAppVersion(activity) + "]." + "\n\n";
                    body += manuf;
                }

                try {
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");

                    // Checking for a handler first shows a readable toast instead of a chooser
                    // with no targets.
                    if (Utils.isIntentAvailable(emailIntent, activity) == false) {
                        final String noEmailApp = activity.getString(R.string.err_no_emailintent);
                        Utils.showToast(noEmailApp, Toast.LENGTH_LONG, activity);
                    } else {

                        if (to != null) {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        }

                        if (subj != null) {
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
                        }

                        if (body != null) {
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }

                        activity.startActivity(Intent.createChooser(emailIntent,
                                activity.getString(R.string.dialog_title_chooseemailclient)));
                    }
                } catch (android.content.ActivityNotFoundException anfe) {
                    // If starting the chooser throws ActivityNotFoundException, the failure is
                    // sent as an app error and nothing is shown to the user.
                    FaceFunApp.sendAppError("ActivityBase",
                            "SendEmailErr", activity);
                }
                break;
        }
    }
}
