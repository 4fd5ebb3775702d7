/*
 * Runnable that replaces any pending toast on the activity, reached through the callback's scroll
 * listener, with a long toast saying the server has no more history.
 */
package com.albeto.messenger.ui;

import android.widget.Toast;

import com.albeto.messenger.R;

final class NoMoreHistoryTask implements Runnable
{
	final OlderMessagesCallback callback;

	 NoMoreHistoryTask(OlderMessagesCallback paramAnonymous1)
	{
		callback = paramAnonymous1;
	}

	@Override
	public final void run()
	{
		// Cancelling the earlier toast first stops repeated runs from stacking toasts.
		if (callback.scrollListener.activity.pendingToast != null) {
			callback.scrollListener.activity.pendingToast.cancel();
		}
		int i = R.string.no_more_history_on_server;
		if (callback.scrollListener.activity.conversation == callback.scrollListener.activity.conversation)
		{
			callback.scrollListener.activity.pendingToast = Toast.makeText(callback.scrollListener.activity, i, Toast.LENGTH_LONG);
			callback.scrollListener.activity.pendingToast.show();
		}
	}
}
