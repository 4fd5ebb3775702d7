/*
 * Message callback that appends every message it receives to the caller's list, in delivery order;
 * the list is untyped.
 */
package com.albeto.messenger.ui;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

import java.util.ArrayList;

final class CollectMessagesCallback implements Conversation.MessageCallback {
    final StartConversationActivity activity;
    final ArrayList messages;

    CollectMessagesCallback(StartConversationActivity startConversationActivity, ArrayList arrayList) {
        activity = startConversationActivity;
        messages = arrayList;
    }

    @Override
    public void onMessage(Message message) {
        messages.add(message);
    }
}
