/*
 * Handles YES in the logout confirmation. When the host activity's message service is present, it
 * runs logout and dismisses the dialog. Otherwise it does nothing, because logout's sign-out step
 * calls into that service.
 */
package com.albeto.settings;

import android.content.DialogInterface;

final class LogoutConfirmListener implements DialogInterface.OnClickListener{

	final AppSettingsActivity.SettingsFragment fragment;

	LogoutConfirmListener(AppSettingsActivity.SettingsFragment fragment) {
		this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
		if (fragment.activity.messageService != null) {
			fragment.activity.logout();
			dialogInterface.dismiss();
		}
    }

}
