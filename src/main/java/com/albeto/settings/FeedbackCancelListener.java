/*
 * Handles the feedback dialog's Cancel button by dismissing the dialog, which drops any typed
 * text; the fragment reference is stored but never read.
 */
package com.albeto.settings;

import android.content.DialogInterface;

final class FeedbackCancelListener implements DialogInterface.OnClickListener {

	final AppSettingsActivity.SettingsFragment fragment;

	FeedbackCancelListener(AppSettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
    }

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}

}
