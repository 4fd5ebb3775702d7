/*
 * Dialog button listener that only closes the dialog it is attached to; the activity reference it
 * keeps is never read.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

final class DismissConversationDialogListener implements DialogInterface.OnClickListener
{
	final MessageConversationActivity activity;

	 DismissConversationDialogListener(MessageConversationActivity paramMessageView)
	{
		activity = paramMessageView;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		paramDialogInterface.dismiss();
	}
}
