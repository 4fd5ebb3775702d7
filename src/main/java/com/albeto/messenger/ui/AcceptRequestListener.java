/*
 * Dialog button handler that passes the contact it was built with to the activity's
 * acceptContactRequest; the button index is ignored, so the same listener works on any button.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

import com.albeto.messenger.entities.Contact;

final class AcceptRequestListener implements DialogInterface.OnClickListener {
    final StartConversationActivity activity;
    final Contact contact;

    AcceptRequestListener(StartConversationActivity startConversationActivity, Contact contact) {
        activity = startConversationActivity;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.acceptContactRequest(contact);
    }
}
