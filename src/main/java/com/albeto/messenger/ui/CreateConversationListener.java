/*
 * Dialog button handler that adds a contact and its conversation while the network is connected,
 * and shows network_unavailable otherwise.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;

final class CreateConversationListener implements DialogInterface.OnClickListener {
    final StartConversationActivity activity;
    final CheckBox checkBox;
    final Contact contact;

    CreateConversationListener(StartConversationActivity startConversationActivity, CheckBox checkBox, Contact contact) {
        activity = startConversationActivity;
        this.checkBox = checkBox;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The checkbox is read at click time, so its state when the button is pressed decides the
        // outcome.
        boolean isCheck = checkBox.isChecked();
        if (activity.qtmHelper.isNetworkConnected()) {
            Conversation conversation = activity.messageService.getOrCreateConversation(contact.getAccount(), contact.getAccountJid(), false);
            activity.messageService.addContact(contact);
            activity.messageService.addConversation(conversation);
            // When checked, the conversation just added is closed and its stored data deleted
            // again, so of the two additions only the contact remains.
            if (isCheck) {
                activity.messageService.closeConversation(conversation);
                activity.messageService.deleteConversationData(conversation);
            }
            // Re-applies the activity's search with a null query after the change.
            activity.applySearchFilter(null);
        } else {
            activity.showErrorMessage(R.string.network_unavailable);
        }
    }
}
