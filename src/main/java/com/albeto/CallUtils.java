/*
 * Static helpers for SIP calling on top of the Linphone core that CallManager holds. createAddress
 * turns a user and domain into a sip: address, saves a new account through CallConfig.Builder and
 * sets ZRTP media encryption on the core. refreshRegistration and resetSession reload the stored
 * configuration through CallConfig.load. placeCall either answers a pending incoming invite or
 * resolves a number against the default proxy and starts an outgoing invite through CallLauncher.
 * Every method reads the shared core from CallManager, so that core must exist before any of them
 * is called.
 */
package com.albeto;

import android.text.TextUtils;

import com.albeto.messenger.R;
import com.albeto.voip.QTMCallService;
import com.albeto.voip.CallManager;
import com.albeto.voip.CallConfig;
import com.albeto.voip.AddressUtils;
import com.albeto.voip.CallLauncher;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Version;

public final class CallUtils {
    public static LinphoneAddress createAddress(String username, String password, String displayName,
                                                String domain, LinphoneAddress.TransportType transport, boolean noDefault, LinphoneAddress defaultAddress) {
        String tempAddress;
        LinphoneAddress linphoneAddress;
        LinphoneAddress result;

        result = null;
        if (!noDefault) {
            // Strips a leading scheme so that "sip:" is not doubled when the address is rebuilt
            // below.
            if (username.startsWith("sip:")) {
                username = username.substring(4);
            }

            // Keeps only the text before the first '@', so any domain inside the username is
            // replaced by the domain argument.
            if (username.contains("@")) {
                username = username.split("@")[0];
            }

            if (domain.startsWith("sip:")) {
                domain = domain.substring(4);
            }

            tempAddress = "sip:" + username + "@" + domain;
            try {
                linphoneAddress = LinphoneCoreFactory.instance().createLinphoneAddress(tempAddress);
            } catch (LinphoneCoreException e) {
                e.toString();
                QtmHelper.getTimestampString();
                // A parse failure falls back to the caller's defaultAddress, and that is the value
                // returned if the account save succeeds.
                linphoneAddress = defaultAddress;
            }


            // The display name is set only when an address exists and the name is non-empty.
            if (linphoneAddress != null && displayName != null && !displayName.equals("")) {
                linphoneAddress.setDisplayName(displayName);
            }

            // The account is saved with the normalised username and domain even when address
            // parsing fell back to defaultAddress.
            CallConfig.Builder acc = new CallConfig.Builder(CallManager.getCore());
            acc.username = username;
            acc.domain = domain;
            acc.displayName = displayName;
            acc.password = password;

            if (!TextUtils.isEmpty("")) {
                acc.userAgent = "";
                acc.enabled = true;

                acc.timeout = 5;
            }

            // A null transport leaves the builder's own transport setting unchanged.
            if (transport != null) {
                acc.transport = transport;
            }

            // ZRTP is switched on for the shared core only after the account saves. The address is
            // also returned only on this path, so a save failure yields null.
            try {
                acc.saveNewAccount();
                LinphoneCore.MediaEncryption mediaEncryption = LinphoneCore.MediaEncryption.ZRTP;
                CallManager.getCore().setMediaEncryption(mediaEncryption);
                result = linphoneAddress;
            } catch (LinphoneCoreException e) {
                e.toString();
                QtmHelper.getTimestampString();
            }
        }
        return result;
    }

    public static void refreshRegistration() {
        // Reloads without the reset flag, and only when the core already has at least one proxy
        // configuration.
        if (CallManager.getCore().getProxyConfigList().length > 0) {
            CallConfig.getInstance();
            CallConfig.load(false);
        }
    }

    /**
     * Unlike refreshRegistration, this reloads unconditionally and passes true to CallConfig.load.
     */
    public static void resetSession() {
        CallConfig.getInstance();
        CallConfig.load(true);
    }

    /**
     * Does nothing while a call is active. A pending incoming invite is accepted instead of
     * dialling. Otherwise externalNum is normalised by the default proxy and invited. A
     * LinphoneCoreException reaching the outer catch ends any current call.
     */
    public static void placeCall(String externalNum) {
        try {
            LinphoneCore lc = CallManager.getCore();
            new StringBuilder("Call: ProxyList ").append(lc.getProxyConfigList().length);
            QtmHelper.getTimestampString();
            new StringBuilder("Call: AuthList ").append(lc.getAuthInfosList().length);
            QtmHelper.getTimestampString();

            if (!lc.isIncall()) {
                final CallManager mCallManager = CallManager.getInstance();
                boolean doNotUseProxy = false;

                // Answering takes priority: setting the flag skips the outgoing path, so
                // externalNum is ignored in this case.
                if (mCallManager.core.isInComingInvitePending()) {
                    mCallManager.core.acceptCall(mCallManager.core.getCurrentCall());
                    doNotUseProxy = true;
                }

                if (!doNotUseProxy) {
                    CallManager callManager = CallManager.getInstance();
                    LinphoneProxyConfig defaultProxyConfig = CallManager.getCore().getDefaultProxyConfig();
                    // Without a default proxy, the raw number is interpreted exactly as given.
                    String number = defaultProxyConfig != null ? defaultProxyConfig.normalizePhoneNumber(externalNum) : externalNum;
                    LinphoneAddress address;
                    try {
                        address = callManager.core.interpretUrl(number);
                        // When the forbid_self_call resource is true, a number that resolves to
                        // the account's own identity returns without calling.
                        if (callManager.resources.getBoolean(R.bool.forbid_self_call) && defaultProxyConfig != null
                                && address.asStringUriOnly().equals(defaultProxyConfig.getIdentity())) {
                            return;
                        }
                    } catch (LinphoneCoreException e) {
                        e.printStackTrace();
                        return;
                    }
                    address.setDisplayName(null);
                    // Low bandwidth is the inverse of the high-bandwidth check on the call
                    // service's application context, and it is passed through to the invite.
                    boolean lowBandwidth = !AddressUtils.isHighBandwidthConnection(QTMCallService.getInstance().getApplicationContext());
                    if (callManager.core.isNetworkReachable()) {
                        try {
                            // Video is requested only if the build is video capable, the config
                            // enables video and the core's auto-initiate policy is on. Otherwise
                            // the invite is audio only.
                            if (Version.isVideoCapable()) {
                                boolean videoEnabled = callManager.config.isVideoEnabled();
                                boolean videoAutoInitiatePolicy = callManager.config.getCore().getVideoAutoInitiatePolicy();
                                CallLauncher.getInstance().inviteAddress(address, videoEnabled && videoAutoInitiatePolicy, lowBandwidth);
                            } else {
                                CallLauncher.getInstance().inviteAddress(address, false, lowBandwidth);
                            }
                        } catch (LinphoneCoreException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new StringBuilder("Error: ").append(callManager.getString(R.string.error_network_unreachable));
                        QtmHelper.getTimestampString();
                    }
                }
            }

        } catch (LinphoneCoreException e) {
            // Terminates the current call if one is active, so a call accepted or started before
            // the exception is ended.
            CallManager mCallManager = CallManager.getInstance();
            if (mCallManager.core.isIncall()) mCallManager.core.terminateCall(mCallManager.core.getCurrentCall());
        }
    }
}
