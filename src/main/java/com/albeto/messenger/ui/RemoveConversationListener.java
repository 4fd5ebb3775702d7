/*
 * Dialog button handler that closes a conversation, deletes its data, picks a new current
 * conversation and dismisses the dialog.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

import com.albeto.messenger.entities.Conversation;

final class RemoveConversationListener implements DialogInterface.OnClickListener {
    final StartConversationActivity activity;
    final Conversation conversation;

    RemoveConversationListener(StartConversationActivity startConversationActivity, Conversation conversation) {
        activity = startConversationActivity;
        this.conversation = conversation;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.messageService.closeConversation(conversation);
        activity.messageService.deleteConversationData(conversation);
        // The first filtered conversation becomes current; with none left, current is set to null
        // and initialized flips to true only if it was false.
        if (activity.filteredConversations.size() > 0) {
            activity.currentConversation = activity.filteredConversations.get(0);
        } else {
            activity.currentConversation = null;
            activity.initialized.compareAndSet(false, true);
        }
        dialog.dismiss();
    }
}
