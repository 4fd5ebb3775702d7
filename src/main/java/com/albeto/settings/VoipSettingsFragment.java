/*
 * Builds a two-row settings screen in code. One row shows the SIP core's default account with its
 * registration state, and the other is a checkbox that turns video calls on or off.
 */
package com.albeto.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.albeto.messenger.R;
import com.albeto.voip.CallConfig;
import com.albeto.voip.CallManager;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/** The VoIP settings: the SIP account with its registration state, and video calls on or off. */
public class VoipSettingsFragment extends PreferenceFragment {
    private Preference accountPreference;

    public VoipSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        accountPreference = new Preference(getActivity());
        accountPreference.setKey("voip_account");
        accountPreference.setTitle(R.string.voip_account);
        screen.addPreference(accountPreference);
        CheckBoxPreference video = new CheckBoxPreference(getActivity());
        video.setKey(CallConfig.KEY_VIDEO_ENABLED);
        video.setTitle(R.string.voip_video_enabled);
        // Stored under KEY_VIDEO_ENABLED. The false default matches the one
        // CallConfig.isVideoEnabled reads.
        video.setDefaultValue(false);
        screen.addPreference(video);
        setPreferenceScreen(screen);
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneCore core = CallManager.getCore();
        // Read on every resume, so the state is current after returning to the screen. With no
        // core or no default account, the no-account text is shown.
        LinphoneProxyConfig config = core != null ? core.getDefaultProxyConfig() : null;
        // With an account, the summary is the bare address URI followed by the state's text, such
        // as "sip:bob@host (RegistrationOk)".
        accountPreference.setSummary(config == null ? getString(R.string.voip_no_account)
                : config.getAddress().asStringUriOnly() + " (" + config.getState() + ")");
    }
}
