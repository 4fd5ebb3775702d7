/*
 * Receives the results of loading older messages for the conversation screen and hands each one to
 * its own UI-thread task. Loaded messages lead to a scroll-position restore, and the end of
 * history leads to a separate task.
 */
package com.albeto.messenger.ui;

import android.support.v7.widget.LinearLayoutManager;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.services.QTMMessageService;

/**
 * Both service results are posted to the UI thread because the load runs on the service executor.
 */
final class OlderMessagesCallback implements QTMMessageService.MoreMessagesCallback
{
	final LoadOlderMessagesListener scrollListener;
	final LinearLayoutManager layoutManager;

	 OlderMessagesCallback(LoadOlderMessagesListener paramAnonymous1, LinearLayoutManager paramLinearLayoutManager)
	{
		scrollListener = paramAnonymous1;
		layoutManager = paramLinearLayoutManager;
	}

	@Override
	public final void onMessagesLoaded(Conversation paramConversation)
	{
		// This is a reference comparison, so a result for a conversation the activity no longer
		// shows is dropped.
		if (paramConversation == scrollListener.activity.conversation) {
			scrollListener.activity.runOnUiThread(new RestoreScrollPositionTask(this, paramConversation));
		}
	}

	@Override
	public final void onNoMoreHistory() {
		scrollListener.activity.runOnUiThread(new NoMoreHistoryTask(this));
	}
}
