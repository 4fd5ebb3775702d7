/*
 * Scroll listener on the message list that asks the message service to load older history once the
 * list nears its top, and records the first fully visible position whenever the scroll state
 * changes. Before queuing a load it clears the activity's autoScrollEnabled flag, so further
 * scroll events start no second load; RestoreScrollPositionTask sets the flag back.
 */
package com.albeto.messenger.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.albeto.QtmHelper;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.services.LoadMoreMessagesTask;
import com.albeto.messenger.utils.DateUtils;

final class LoadOlderMessagesListener extends RecyclerView.OnScrollListener
{
	final MessageConversationActivity activity;

	 LoadOlderMessagesListener(MessageConversationActivity paramMessageView)
	{
		activity = paramMessageView;
	}

	@Override
	public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
		// i is the position of the first visible row; any value below 5 counts as near the top.
		LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();int i = layoutManager.findFirstVisibleItemPosition();
		if (activity.messageService != null) {
			// The shared message list is locked while its first entries are read, so the timestamp
			// comes from a consistent list.
			synchronized (activity.messages) {
				// load older messages when the list is scrolled near its top
				if (i < 5 && activity.autoScrollEnabled && activity.messages.size() > 0) {
					long l;
					// A leading status row is skipped when another message follows it, so the load
					// is anchored on the next message's timestamp; a lone status row uses its own
					// timestamp.
					if (activity.messages.get(0).getType() == Message.TYPE_STATUS && activity.messages.size() >= 2) {
						l = activity.messages.get(1).getTimestamp();
					} else {
						l = activity.messages.get(0).getTimestamp();
					}
					activity.autoScrollEnabled = false;
					QTMMessageService service = activity.messageService;
					Conversation conversation = activity.conversation;
					OlderMessagesCallback callback = new OlderMessagesCallback(this, layoutManager);
					// The task is queued only when isRunning reports false for this conversation
					// and callback.
					if (!service.historyQueries.isRunning(conversation, callback)) {
						new StringBuilder("load more messages for ").append(conversation.getDisplayName()).append(" prior to ")
								.append(DateUtils.formatTimestamp(l));
						QtmHelper.getTimestampString();
						LoadMoreMessagesTask task = new LoadMoreMessagesTask(service, conversation, l, callback);
						service.executor.execute(task);
					}
				}
			}
		}
	}

	@Override
	public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
		super.onScrollStateChanged(recyclerView, i);
		LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// Stored on the activity; it is -1, RecyclerView's no-position value, when no row is fully
		// visible.
		activity.firstVisiblePosition = firstVisiblePosition;
	}
}
