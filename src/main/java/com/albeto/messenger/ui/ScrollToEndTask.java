/*
 * Runnable that scrolls the activity's message list to its end.
 */
package com.albeto.messenger.ui;

import android.support.v7.widget.RecyclerView;

final class ScrollToEndTask implements Runnable
{
	final MessageConversationActivity activity;

	ScrollToEndTask(MessageConversationActivity paramMessageView){
		activity = paramMessageView;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public final void run()
	{
		RecyclerView.Adapter adapter = activity.messagesView.getAdapter();
		// The item count is one past the last index; with 10 items this asks for position 10.
		int position = adapter.getItemCount();
		activity.messagesView.scrollToPosition(position);
	}
}
