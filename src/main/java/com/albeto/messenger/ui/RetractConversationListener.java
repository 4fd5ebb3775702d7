/*
 * Handles a dialog button click by asking the owning conversation activity to retract its
 * conversation, and does nothing else.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

final class RetractConversationListener implements DialogInterface.OnClickListener
{
	final MessageConversationActivity activity;

	/**
	 * Forwards every button index to the activity.
	 */
	RetractConversationListener(MessageConversationActivity paramMessageView) {
		activity = paramMessageView;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		activity.retractConversation();
	}
}
