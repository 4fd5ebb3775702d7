/*
 * Handles NO in the logout confirmation by dismissing the dialog, which leaves the session
 * untouched; the fragment reference is stored but never read.
 */
package com.albeto.settings;

import android.content.DialogInterface;

final class LogoutCancelListener implements DialogInterface.OnClickListener {

	final AppSettingsActivity.SettingsFragment fragment;

	LogoutCancelListener(AppSettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
    }

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}

}
