/*
 * Hosts VoipSettingsFragment as the whole window content and listens to service events, calling
 * refreshUi on account updates. onCreate reuses the fragment the FragmentManager already holds in
 * android.R.id.content, for example after the activity is recreated, and adds a new one only when
 * none of that exact class is there. Its shared-preference callback does nothing, and onStop
 * unregisters it from the default preferences.
 */
package com.albeto.settings;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;

public class VoipSettingsActivity
        extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, QTMMessageService.ServiceListener
{
    private VoipSettingsFragment voipFragment;

    public final void onServiceReady()
    {
    }

    public final void onRefreshState()
    {
    }

    public final void onAccountUpdate()
    {
        refreshUi();
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        FragmentManager localFragmentManager = getFragmentManager();
        this.voipFragment = ((VoipSettingsFragment)localFragmentManager.findFragmentById(android.R.id.content));
        // The exact class check also rejects subclasses of VoipSettingsFragment, which get
        // replaced by a plain instance.
        if ((this.voipFragment == null) || (!this.voipFragment.getClass().equals(VoipSettingsFragment.class)))
        {
            this.voipFragment = new VoipSettingsFragment();
            localFragmentManager.beginTransaction().replace(android.R.id.content, this.voipFragment).commit();
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString) {}

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
}
