package com.albeto.voip;

import android.preference.PreferenceManager;

import com.albeto.AppController;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The SIP account, kept by the core in its account file, and the VoIP preferences, kept in the
 * default shared preferences (the VoIP settings screen edits them).
 */
public final class CallConfig {
    public static final String KEY_VIDEO_ENABLED = "voip_video_enabled";
    private static CallConfig instance;

    private CallConfig() {
    }

    public static synchronized CallConfig getInstance() {
        if (instance == null) {
            instance = new CallConfig();
        }
        return instance;
    }

    /**
     * Applies the stored accounts to the core again: false sends their registrations again, true
     * restarts the core, which reads them from its file.
     */
    public static void load(boolean reset) {
        if (reset) {
            CallManager.stopCore();
            CallManager.startCore(AppController.getInstance());
        } else {
            CallManager.refreshCore();
        }
    }

    public static LinphoneCore getCore() {
        return CallManager.getCore();
    }

    /** Null when there is no account at that index. */
    public static LinphoneProxyConfig getProxyConfig(int index) {
        LinphoneProxyConfig[] configs = getCore().getProxyConfigList();
        return index >= 0 && index < configs.length ? configs[index] : null;
    }

    public static boolean isAccountEnabled(int index) {
        LinphoneProxyConfig config = getProxyConfig(index);
        return config != null && config.registerEnabled();
    }

    /**
     * Puts the VoIP preferences back to defaults. The login calls it right after the new SIP
     * account registered, so the account and its credentials stay.
     */
    public void resetSettings() {
        PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).edit().remove(KEY_VIDEO_ENABLED).apply();
    }

    /** True when the default account is registered, so a call can go out or come in. */
    public boolean canStartCall() {
        LinphoneCore core = getCore();
        LinphoneProxyConfig config = core != null ? core.getDefaultProxyConfig() : null;
        return config != null && config.getState() == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public boolean isVideoEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).getBoolean(KEY_VIDEO_ENABLED, false);
    }

    /** Fills in a new SIP account, then saveNewAccount puts it into the core. */
    public static class Builder {
        private final LinphoneCore core;
        public String username;
        public String domain;
        public String displayName;
        public String password;
        public String userAgent;
        public boolean enabled = true;
        public int timeout;
        public LinphoneAddress.TransportType transport;

        public Builder(LinphoneCore core) {
            this.core = core;
        }

        /**
         * Adds the proxy config (identity sip:username@domain with the display name, registrar at
         * the domain over the transport) and the user's auth info, and makes it the default.
         */
        public void saveNewAccount() throws LinphoneCoreException {
            if (core == null || username == null || domain == null) {
                throw new LinphoneCoreException("Account incomplete");
            }
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            LinphoneAddress identity = factory.createLinphoneAddress("sip:" + username + "@" + domain);
            if (displayName != null && !displayName.isEmpty()) {
                identity.setDisplayName(displayName);
            }
            LinphoneAddress proxy = factory.createLinphoneAddress("sip:" + domain);
            if (transport != null) {
                proxy.setTransport(transport);
            }
            LinphoneProxyConfig config = core.createProxyConfig(identity.asString(), proxy.asStringUriOnly(), null, enabled);
            LinphoneAuthInfo authInfo = factory.createAuthInfo(username, null, password, null, null, identity.getDomain());
            core.addProxyConfig(config);
            core.addAuthInfo(authInfo);
            core.setDefaultProxyConfig(config);
        }
    }
}
