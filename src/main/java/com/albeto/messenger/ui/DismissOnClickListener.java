/*
 * Dialog button handler that just dismisses the dialog it belongs to, for any button index it
 * receives.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final StartConversationActivity activity;

    DismissOnClickListener(StartConversationActivity startConversationActivity) {
        activity = startConversationActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
