/*
 * Dialog button listener that deletes the bound conversation through the activity's message
 * service, then reloads and redraws the activity before closing the dialog.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

import com.albeto.messenger.entities.Conversation;

final class DeleteConversationListener implements DialogInterface.OnClickListener
{
	final MessageConversationActivity activity;
	final Conversation conversation;

	 DeleteConversationListener(MessageConversationActivity paramMessageView, Conversation paramConversation)
	{
		activity = paramMessageView;
		conversation = paramConversation;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		activity.messageService.deleteConversation(conversation);
		// The reload comes after the delete so the activity picks up state with the conversation
		// already removed.
		activity.reloadConversation(false);
		activity.refreshView();
		paramDialogInterface.dismiss();
	}
}
