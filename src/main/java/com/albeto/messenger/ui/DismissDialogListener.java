/*
 * Dialog button handler that only dismisses the dialog whose button was clicked, whichever button
 * that was.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final StartConversationActivity activity;

    DismissDialogListener(StartConversationActivity startConversationActivity) {
        activity = startConversationActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
