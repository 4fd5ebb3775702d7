/*
 * Settings entry that opens ChangePasswordActivity when tapped, but only while QtmHelper reports a
 * network connection; otherwise it shows a short "No Internet connection!" toast. Both
 * constructors only pass the XML attributes on to Preference.
 */
package com.albeto.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.albeto.QtmHelper;
import com.albeto.messenger.ui.ChangePasswordActivity;

public class ChangePasswordPreference
        extends Preference
{
    public ChangePasswordPreference(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }

    public ChangePasswordPreference(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
    }

    protected void onClick()
    {
        // super.onClick runs first, so the preference's standard click handling happens whether or
        // not the screen opens.
        super.onClick();
        if (QtmHelper.getInstance(getContext()).isNetworkConnected())
        {
            Intent localIntent = new Intent(getContext(), ChangePasswordActivity.class);
            getContext().startActivity(localIntent);
            return;
        }
        Toast.makeText(getContext(), "No Internet connection!", Toast.LENGTH_SHORT).show();
    }
}
