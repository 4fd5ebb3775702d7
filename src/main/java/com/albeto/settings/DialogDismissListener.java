/*
 * Closes a nested preference screen's dialog when its home area is clicked.
 * SettingsFragment.onPreferenceTreeClick attaches it to the home button or to a container around
 * it. The fragment reference is stored but never read.
 */
package com.albeto.settings;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {

	final AppSettingsActivity.SettingsFragment fragment;
	final Dialog dialog;

	DialogDismissListener(AppSettingsActivity.SettingsFragment fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
		dialog.dismiss();
    }

}
