/*
 * A settings entry that shows the app's version name as its summary and opens AboutActivity when
 * tapped. Both XML inflation constructors set the summary, so it is in place whichever one the
 * framework calls.
 */
package com.albeto.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.albeto.messenger.utils.VersionUtils;

public class AboutPreference extends Preference {

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVersionSummary();
    }

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVersionSummary();
    }

    private void setVersionSummary() {
        setSummary(VersionUtils.getVersionName(getContext()));
    }

    @Override
    protected void onClick() {
        super.onClick();
        // Started from the context the preference was inflated with, which is the settings
        // activity hosting the list.
        Intent intent = new Intent(getContext(), AboutActivity.class);
        getContext().startActivity(intent);
    }
}
