/*
 * Runnable that refreshes the activity's message list from a conversation after older messages
 * arrive, and keeps the message that was at the top in place. It records the first fully visible
 * message's uuid and its pixel top, copies the messages, notifies the adapter, finds that message
 * again and scrolls to it with the same offset. It then sets autoScrollEnabled back to true so the
 * scroll listener can start another load.
 */
package com.albeto.messenger.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

import java.util.List;

final class RestoreScrollPositionTask implements Runnable
{
	final OlderMessagesCallback callback;
	final Conversation conversation;

	RestoreScrollPositionTask(OlderMessagesCallback paramAnonymous1, Conversation paramConversation)
	{
		callback = paramAnonymous1;
		conversation = paramConversation;
	}

	@Override
	public final void run()
	{
		String anchorUuid = null;
		LinearLayoutManager layoutManager = callback.layoutManager;
		View firstView = layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
		int anchorPosition;
		if (firstView == null) {
			anchorPosition = -1;
		} else {
			anchorPosition = layoutManager.getPosition(firstView);
		}
		Message anchor;
		// The anchor must be read here, before copyMessagesTo changes what each position holds.
		if (anchorPosition >= 0 && anchorPosition < callback.scrollListener.activity.messages.size()) {
			anchor = callback.scrollListener.activity.messages.get(anchorPosition);
		} else {
			anchor = null;
		}
		if (anchor != null) {
			anchorUuid = anchor.uuid;
		}
		// Pixel offset of the anchor's top; 0 when no item is fully visible.
		int offset = firstView == null ? 0 : firstView.getTop();
		conversation.copyMessagesTo(callback.scrollListener.activity.messages);
		callback.scrollListener.activity.updateActionBar();
		callback.scrollListener.activity.messageAdapter.notifyDataSetChanged();
		List<Message> messages = callback.scrollListener.activity.messages;
		// keep the previously visible message at its position after older messages were added
		int index;
		found: {
			if (anchorUuid != null) {
				// A row matches on its own uuid or on the uuid of any grouped message up its
				// parent chain, so an anchor folded into a group still finds its row. For example,
				// an anchor at 0 with 20 older messages prepended is found at index 20.
				for (index = 0; index < messages.size(); index++) {
					if (anchorUuid.equals(messages.get(index).uuid)) {
						break found;
					}
					for (Message message = messages.get(index); message != null && message.isGrouped(); message = message.getParent()) {
						if (anchorUuid.equals(message.uuid)) {
							break found;
						}
					}
				}
				// An anchor that is no longer found sends the list to position 0.
				index = 0;
			} else {
				// With no anchor, the list scrolls to its last row.
				index = messages.size() - 1;
			}
		}
		layoutManager.scrollToPositionWithOffset(index, offset);
		callback.scrollListener.activity.autoScrollEnabled = true;
	}
}
