/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

/** Listener whose every callback does nothing; subclasses override what they need. */
public class LinphoneCoreListenerBase implements LinphoneCoreListener {
    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
    }

    @Override
    public void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
    }
}
