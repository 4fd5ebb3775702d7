/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

/** One SIP account: identity, registrar and registration state. */
public class LinphoneProxyConfig {
    private final String identity;
    private final LinphoneAddress address;
    private final String proxy;
    private final String route;
    private boolean registerEnabled;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    Reason error = Reason.None;
    /** Set when a registration must be (re)sent on the next iterate. */
    boolean registerPending;
    /** When the pending REGISTER went out (uptime ms), -1 when none is awaiting its answer. */
    long registerSentAt = -1;

    LinphoneProxyConfig(String identity, LinphoneAddress address, String proxy, String route, boolean enableRegister) {
        this.identity = identity;
        this.address = address;
        this.proxy = proxy;
        this.route = route;
        this.registerEnabled = enableRegister;
    }

    public String getIdentity() {
        return identity;
    }

    public LinphoneAddress getAddress() {
        return address;
    }

    public String getDomain() {
        return address.getDomain();
    }

    public String getProxy() {
        return proxy;
    }

    public String getRoute() {
        return route;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
        registerPending = true;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public Reason getError() {
        return error;
    }

    /** A phone number loses its separators ("+1 (555) 12-34" gives "+15551234"); other text is unchanged. */
    public String normalizePhoneNumber(String number) {
        if (number == null || !number.matches("\\+?[0-9 ().-]+")) {
            return number;
        }
        return number.replaceAll("[ ().-]", "");
    }
}
