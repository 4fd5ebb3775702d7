package com.albeto.messenger.ui;

import android.content.DialogInterface;

final class MessageConversationActivity$12 implements DialogInterface.OnClickListener
{
	final MessageConversationActivity activity;

	/**
	 * Forwards every button index to the activity.
	 */
	MessageConversationActivity$12(MessageConversationActivity paramMessageView) {
		activity = paramMessageView;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		activity.retractConversation();
	}
}
