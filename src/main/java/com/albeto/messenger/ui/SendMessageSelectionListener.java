/*
 * Selection listener that sends the selected item, cast to Message, through the activity's message
 * service with both flags false; position changes are ignored.
 */
package com.albeto.messenger.ui;

import com.albeto.messenger.entities.Message;

final class SendMessageSelectionListener implements SelectionListener
{
	final MessageConversationActivity activity;

	SendMessageSelectionListener(MessageConversationActivity paramMessageView){
		activity = paramMessageView;
	}

	@Override
	public final void onItemSelected(Object object)
	{
		// An item that is not a Message throws ClassCastException here.
		activity.messageService.sendMessage((Message) object, false, false);
	}

	@Override
	public final void onPositionChanged(int position) {}
}
