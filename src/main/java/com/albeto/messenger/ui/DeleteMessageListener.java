/*
 * Dialog click handler that removes one message from one conversation through the activity's
 * message service. The conversation and message are captured at construction, and onClick only
 * runs the deletion; it does not dismiss the dialog.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

final class DeleteMessageListener implements DialogInterface.OnClickListener
{
    final MessageConversationActivity activity;
    final Conversation conversation;
    final Message message;

    DeleteMessageListener(MessageConversationActivity paramMessageView, Conversation paramConversation, Message paramMessage)
    {
        activity = paramMessageView;
        conversation = paramConversation;
        message = paramMessage;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        // Deletes the message captured when the dialog was built, whichever button index is
        // passed.
        activity.messageService.deleteMessage(conversation, message);
    }
}
