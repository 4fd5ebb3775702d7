/*
 * Dialog item listener that mutes the conversation for the duration at the clicked index, saves
 * the conversation and refreshes the activity and its options menu.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;

import com.albeto.messenger.entities.Conversation;

final class MuteDurationListener implements DialogInterface.OnClickListener
{
	final MessageConversationActivity activity;
	final int[] durations;
	final Conversation conversation;

	MuteDurationListener(MessageConversationActivity paramMessageView, int[] paramArrayOfInt, Conversation paramConversation)
	{
		activity = paramMessageView;
		durations = paramArrayOfInt;
		conversation = paramConversation;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		long l;
		// -1 means no end and is stored as Long.MAX_VALUE. Other entries are seconds, so 3600
		// gives now plus 3,600,000 ms; the multiply is done in int, which keeps entries valid only
		// up to 2,147,483 seconds.
		if (durations[paramInt] == -1) {
			l = Long.MAX_VALUE;
		} else {
			l = System.currentTimeMillis() + durations[paramInt] * 1000;
		}
		conversation.setMutedTill(l);
		activity.messageService.database.updateConversation(conversation);
		activity.reloadConversation(false);
		activity.refreshView();
		activity.invalidateOptionsMenu();
	}
}
