/*
 * Conversation message callback that adds each message it receives to the list passed in, so a
 * caller can collect a conversation's messages into its own list.
 */
package com.albeto.messenger.ui;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

import java.util.ArrayList;

final class CollectConversationMessagesCallback implements Conversation.MessageCallback
{
	final MessageConversationActivity activity;
	/**
	 * This raw list belongs to the caller, and onMessage adds to it without synchronization.
	 */
	final ArrayList messages;

	CollectConversationMessagesCallback(MessageConversationActivity paramMessageView, ArrayList paramArrayList)
	{
		activity = paramMessageView;
		messages = paramArrayList;
	}

	@Override
	public final void onMessage(Message message)
	{
		messages.add(message);
	}
}
