/*
 * Handles Send in the feedback dialog. It reads the typed text and rejects blank input with a
 * toast. When the message service is present and the network is up, it starts the activity's
 * SendMessageTask against the send_feedback endpoint and dismisses the dialog.
 */
package com.albeto.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;

final class FeedbackSendListener implements DialogInterface.OnClickListener {

    final AppSettingsActivity.SettingsFragment fragment;
	final EditText text;

	FeedbackSendListener(AppSettingsActivity.SettingsFragment fragment, EditText text) {
		this.fragment = fragment;
		this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
		String msg = text.getText().toString();
		if(msg.length() == 0) {
			fragment.activity.showToast("Invalid Input");
		} else if(msg.matches("^\\s*$")) {
			fragment.activity.showToast("Invalid Input");
		} else {
			// With no message service, nothing is sent and no toast is shown.
			if (fragment.activity.messageService != null) {
				if (QtmHelper.getInstance(fragment.getActivity().getApplicationContext()).isNetworkConnected()) {
					QtmHelper.getInstance(fragment.getActivity().getApplicationContext());
					// SendMessageTask is an inner class of the activity, so it is created on that
					// instance.
					fragment.activity.new SendMessageTask(msg)
						.execute(Constants.rootPath + "send_feedback");
					dialogInterface.dismiss();
				} else {
					fragment.activity.showToastResource(R.string.network_unavailable);
				}
			}
    	}
    }

}
