/*
 * Dialog button listener that takes the text from the dialog's edit field and, after calling
 * sendCorrection, queues it as a new message in the activity's conversation. Empty text and text
 * of 5000 characters or more get a toast instead.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;

final class SendEditedMessageListener implements DialogInterface.OnClickListener
{
	final MessageConversationActivity activity;
	final EditText input;

	 SendEditedMessageListener(MessageConversationActivity paramMessageView, EditText paramEditText)
	{
		activity = paramMessageView;
		input = paramEditText;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		String text = input.getText().toString();
		// Only length is checked, so text made of spaces alone counts as non-empty and is sent.
		if (text.length() > 0) {
			// limit character
			// 5000 characters or more is rejected, so at most 4999 are sent. This matches the
			// warning threshold in the text watcher.
			if(text.length() >= 5000) {
				activity.showToast("Reached message length limit of 5000 characters");
			}
			else {
				Conversation conversation = activity.conversation;

				Message message = new Message(conversation, text);

				activity.sendCorrection();
				activity.enqueueMessage(message);
			}
		}
		else {
			Toast.makeText(activity, "Type message to send...", Toast.LENGTH_SHORT).show();
		}
	}
}
