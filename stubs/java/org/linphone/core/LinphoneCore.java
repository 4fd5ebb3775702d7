/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls, plus the
 * "remote side" methods near the end (receiveCall, remoteRinging, remoteAnswer, remoteEnd), with
 * which a host plays the other party. */
package org.linphone.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine. It keeps proxy configs, auth infos (both saved in its config file), calls and call
 * logs, and tells its listeners. What a SIP server would answer comes on iterate(): a registration
 * (RegistrationProgress on the first iterate) is answered 300 ms later: it succeeds when the proxy
 * config's user has an auth info, and fails as Unauthorized otherwise; the
 * release of an ended call and the ringing timeout also come on iterate().
 */
public class LinphoneCore {
    public static class MediaEncryption {
        public static final MediaEncryption None = new MediaEncryption("None");
        public static final MediaEncryption SRTP = new MediaEncryption("SRTP");
        public static final MediaEncryption ZRTP = new MediaEncryption("ZRTP");
        public static final MediaEncryption DTLS = new MediaEncryption("DTLS");
        private final String name;

        private MediaEncryption(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class RegistrationState {
        public static final RegistrationState RegistrationNone = new RegistrationState("RegistrationNone");
        public static final RegistrationState RegistrationProgress = new RegistrationState("RegistrationProgress");
        public static final RegistrationState RegistrationOk = new RegistrationState("RegistrationOk");
        public static final RegistrationState RegistrationCleared = new RegistrationState("RegistrationCleared");
        public static final RegistrationState RegistrationFailed = new RegistrationState("RegistrationFailed");
        private final String name;

        private RegistrationState(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** How long the registrar takes to answer a REGISTER. */
    private static final long REGISTER_ANSWER_MS = 300;
    private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<LinphoneCoreListener>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
    private final List<LinphoneProxyConfig> unregistering = new ArrayList<LinphoneProxyConfig>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
    private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
    private final List<LinphoneCall> ended = new ArrayList<LinphoneCall>();
    private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
    private final LpConfig config;
    private LinphoneProxyConfig defaultProxy;
    private LinphoneCall currentCall;
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private boolean networkReachable = true;
    private boolean keepAlive = true;
    private boolean speaker;
    private boolean micMuted;
    private boolean destroyed;
    private int deviceRotation;

    LinphoneCore(LinphoneCoreListener listener, LpConfig config) {
        this.config = config;
        if (listener != null) {
            listeners.add(listener);
        }
        for (int i = 0; config.getString("auth_info_" + i, "username", null) != null; i++) {
            String s = "auth_info_" + i;
            authInfos.add(new LinphoneAuthInfo(config.getString(s, "username", null), config.getString(s, "userid", null),
                    config.getString(s, "passwd", null), config.getString(s, "ha1", null),
                    config.getString(s, "realm", null), config.getString(s, "domain", null)));
        }
        for (int i = 0; config.getString("proxy_" + i, "reg_identity", null) != null; i++) {
            String s = "proxy_" + i;
            String identity = config.getString(s, "reg_identity", null);
            LinphoneProxyConfig cfg = new LinphoneProxyConfig(identity, LinphoneAddress.parse(identity),
                    config.getString(s, "reg_proxy", null), config.getString(s, "reg_route", null),
                    config.getBool(s, "reg_sendregister", false));
            cfg.registerPending = cfg.registerEnabled();
            proxyConfigs.add(cfg);
        }
        int index = config.getInt("sip", "default_proxy", -1);
        defaultProxy = index >= 0 && index < proxyConfigs.size() ? proxyConfigs.get(index) : null;
    }

    /**
     * Only identity, proxy, route and the register flag are written per proxy. Linphone also keeps
     * other proxy settings in these sections, such as reg_expires.
     */
    private void saveAccounts() {
        config.removeSections("proxy_");
        config.removeSections("auth_info_");
        for (int i = 0; i < proxyConfigs.size(); i++) {
            LinphoneProxyConfig cfg = proxyConfigs.get(i);
            config.setString("proxy_" + i, "reg_identity", cfg.getIdentity());
            config.setString("proxy_" + i, "reg_proxy", cfg.getProxy());
            config.setString("proxy_" + i, "reg_route", cfg.getRoute());
            config.setBool("proxy_" + i, "reg_sendregister", cfg.registerEnabled());
        }
        for (int i = 0; i < authInfos.size(); i++) {
            LinphoneAuthInfo info = authInfos.get(i);
            config.setString("auth_info_" + i, "username", info.getUsername());
            config.setString("auth_info_" + i, "userid", info.getUserId());
            config.setString("auth_info_" + i, "passwd", info.getPassword());
            config.setString("auth_info_" + i, "ha1", info.getHa1());
            config.setString("auth_info_" + i, "realm", info.getRealm());
            config.setString("auth_info_" + i, "domain", info.getDomain());
        }
        config.setInt("sip", "default_proxy", proxyConfigs.indexOf(defaultProxy));
        config.sync();
    }

    public LpConfig getConfig() {
        return config;
    }

    /** A null listener is ignored. */
    public void addListener(LinphoneCoreListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        for (LinphoneCoreListener listener : listeners) {
            listener.registrationState(this, cfg, state, message);
        }
    }

    private void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        for (LinphoneCoreListener listener : listeners) {
            listener.callState(this, call, state, message);
        }
    }

    /** Runs what the engine's main loop would: registrations, call releases, the ringing timeout. */
    public void iterate() {
        if (destroyed) {
            return;
        }
        for (LinphoneProxyConfig cfg : new ArrayList<LinphoneProxyConfig>(unregistering)) {
            unregistering.remove(cfg);
            setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
        }
        if (networkReachable) {
            for (LinphoneProxyConfig cfg : new ArrayList<LinphoneProxyConfig>(proxyConfigs)) {
                if (!proxyConfigs.contains(cfg)) {
                    continue;
                }
                if (cfg.registerPending) {
                    cfg.registerPending = false;
                    if (!cfg.registerEnabled()) {
                        if (cfg.state == RegistrationState.RegistrationOk) {
                            setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
                        }
                    } else {
                        // No REGISTER is sent; only the time is stamped. The answer is made up on
                        // the first later iterate at least REGISTER_ANSWER_MS after it: sent at
                        // uptime 1000, answered on an iterate at 1300 or later.
                        cfg.registerSentAt = SystemClock.uptimeMillis();
                        setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Refreshing");
                    }
                    continue;
                }
                if (cfg.registerSentAt < 0 || SystemClock.uptimeMillis() - cfg.registerSentAt < REGISTER_ANSWER_MS) {
                    continue;
                }
                // An answered registration is not refreshed on its own, since no expiry is
                // tracked, whereas Linphone re-registers before the expiry runs out. Only
                // refreshRegisters, a re-added config or the network coming back sends it again.
                cfg.registerSentAt = -1;
                String user = cfg.getAddress().getUserName();
                if (findAuthInfo(user, null, cfg.getDomain()) == null) {
                    for (LinphoneCoreListener listener : listeners) {
                        listener.authInfoRequested(this, cfg.getDomain(), user, cfg.getDomain());
                    }
                }
                // Success needs only an auth info whose user name matches, plus the domain where
                // both give one. The password and ha1 are never checked, so a wrong password still
                // registers, unlike Linphone, where the server's refusal ends in
                // RegistrationFailed.
                if (findAuthInfo(user, null, cfg.getDomain()) != null) {
                    cfg.error = Reason.None;
                    setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
                } else {
                    cfg.error = Reason.Unauthorized;
                    setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Unauthorized");
                }
            }
        }
        for (LinphoneCall call : new ArrayList<LinphoneCall>(ended)) {
            ended.remove(call);
            calls.remove(call);
            setCallState(call, LinphoneCall.State.CallReleased, "Call released");
        }
        long timeout = config.getInt("sip", "inc_timeout", 30) * 1000L;
        for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
            if (call.state == LinphoneCall.State.IncomingReceived && System.currentTimeMillis() - call.createdAt >= timeout) {
                end(call, Reason.NotAnswered, LinphoneCall.State.CallEnd, "Call not answered");
            }
        }
    }

    public void destroy() {
        for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
            terminateCall(call);
        }
        calls.clear();
        ended.clear();
        saveAccounts();
        listeners.clear();
        destroyed = true;
    }

    // ---- accounts

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        LinphoneAddress address = LinphoneAddress.parse(identity);
        if (address == null) {
            throw new LinphoneCoreException("Bad identity [" + identity + "]");
        }
        return new LinphoneProxyConfig(identity, address, proxy, route, enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg == null) {
            throw new LinphoneCoreException("Null proxy config");
        }
        if (!proxyConfigs.contains(cfg)) {
            proxyConfigs.add(cfg);
            cfg.registerPending = cfg.registerEnabled();
            saveAccounts();
        }
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (cfg != null && proxyConfigs.remove(cfg)) {
            if (cfg.state == RegistrationState.RegistrationOk) {
                unregistering.add(cfg);
            }
            if (defaultProxy == cfg) {
                defaultProxy = null;
            }
            saveAccounts();
        }
    }

    public void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            removeProxyConfig(cfg);
        }
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxy = cfg != null && proxyConfigs.contains(cfg) ? cfg : null;
        saveAccounts();
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxy;
    }

    /** Sends every enabled registration again on the next iterate. */
    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            cfg.registerPending = cfg.registerEnabled();
        }
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        LinphoneAuthInfo old = findAuthInfo(info.getUsername(), info.getRealm(), info.getDomain());
        if (old != null) {
            authInfos.remove(old);
        }
        authInfos.add(info);
        saveAccounts();
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        authInfos.remove(info);
        saveAccounts();
    }

    public void clearAuthInfos() {
        authInfos.clear();
        saveAccounts();
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        return authInfos.toArray(new LinphoneAuthInfo[0]);
    }

    /** The auth info of username; realm and domain, when both sides give them, must match too. */
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo info : authInfos) {
            if (info.getUsername() != null && info.getUsername().equals(username)
                    && (realm == null || info.getRealm() == null || realm.equals(info.getRealm()))
                    && (domain == null || info.getDomain() == null || domain.equals(info.getDomain()))) {
                return info;
            }
        }
        return null;
    }

    public void setNetworkReachable(boolean reachable) {
        if (reachable && !networkReachable) {
            refreshRegisters();
        }
        networkReachable = reachable;
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void enableKeepAlive(boolean enable) {
        // Stored only; no keep-alive packets are sent.
        keepAlive = enable;
    }

    public boolean isKeepAliveEnabled() {
        return keepAlive;
    }

    public void setMediaEncryption(MediaEncryption menc) {
        // Stored only; nothing is negotiated or encrypted, as this stub carries no media streams.
        mediaEncryption = menc;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public boolean getVideoAutoInitiatePolicy() {
        return config.getBool("video", "automatically_initiate", false);
    }

    /**
     * Completes a user name or a user@host into a sip: address; a bare name takes the default
     * proxy's domain.
     */
    public LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
        LinphoneAddress address = LinphoneAddress.parse(destination);
        if (address == null && destination != null && destination.contains("@")) {
            address = LinphoneAddress.parse("sip:" + destination);
        } else if (address == null && destination != null && !destination.isEmpty() && defaultProxy != null) {
            LinphoneAddress proxy = defaultProxy.getAddress();
            address = LinphoneAddress.parse("sip:" + destination + "@" + proxy.getDomain() + (proxy.getPort() > 0 ? ":" + proxy.getPort() : ""));
        }
        if (address == null) {
            throw new LinphoneCoreException("Cannot interpret [" + destination + "]");
        }
        return address;
    }

    // ---- calls

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return call != null ? call.params.copy() : new LinphoneCallParams();
    }

    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (destroyed || to == null) {
            throw new LinphoneCoreException("Unable to invite address");
        }
        if (!networkReachable) {
            throw new LinphoneCoreException("Network is unreachable");
        }
        LinphoneAddress from = defaultProxy != null ? defaultProxy.getAddress() : null;
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, to,
                new LinphoneCallLog(UUID.randomUUID().toString(), CallDirection.Outgoing, from, to),
                params != null ? params.copy() : new LinphoneCallParams());
        // No INVITE goes out. The call stays in OutgoingProgress until the host calls
        // remoteRinging, remoteAnswer or remoteEnd.
        calls.add(call);
        currentCall = call;
        setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        if (call.state == LinphoneCall.State.OutgoingInit) {
            setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        }
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, null);
    }

    /** A null call accepts the only call there is. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null && calls.size() == 1) {
            call = calls.get(0);
        }
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        if (params != null) {
            call.params = params.copy();
        }
        connect(call);
    }

    private void connect(LinphoneCall call) {
        currentCall = call;
        call.getCallLog().connectedAt = System.currentTimeMillis();
        setCallState(call, LinphoneCall.State.Connected, "Connected");
        if (call.state == LinphoneCall.State.Connected) {
            setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    private static boolean isOver(LinphoneCall call) {
        return call.state == LinphoneCall.State.CallEnd || call.state == LinphoneCall.State.Error
                || call.state == LinphoneCall.State.CallReleased;
    }

    /** Ends a call: the state (CallEnd or Error) now, CallReleased on a later iterate. */
    private void end(LinphoneCall call, Reason reason, LinphoneCall.State state, String message) {
        if (!calls.contains(call) || isOver(call)) {
            return;
        }
        LinphoneCallLog log = call.getCallLog();
        if (log.connectedAt != 0) {
            log.duration = (int) ((System.currentTimeMillis() - log.connectedAt) / 1000);
        }
        call.errorInfo = new ErrorInfo(reason, message);
        if (currentCall == call) {
            currentCall = null;
        }
        callLogs.add(log);
        ended.add(call);
        setCallState(call, state, message);
    }

    public void terminateCall(LinphoneCall call) {
        if (call != null) {
            end(call, Reason.None, LinphoneCall.State.CallEnd, "Call terminated");
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
            terminateCall(call);
        }
    }

    public void declineCall(LinphoneCall call, Reason reason) {
        if (call != null) {
            end(call, reason, LinphoneCall.State.CallEnd, "Call declined");
        }
    }

    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (call == null || isOver(call)) {
            return -1;
        }
        // Only the params are swapped. No re-INVITE is sent and the call's state does not change,
        // unlike Linphone, which passes the call through an updating state.
        if (params != null) {
            call.params = params.copy();
        }
        return 0;
    }

    /** The call going on or being placed; an incoming call becomes current once accepted. */
    public LinphoneCall getCurrentCall() {
        return currentCall;
    }

    public boolean isIncall() {
        return currentCall != null;
    }

    public boolean isInComingInvitePending() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.IncomingReceived) {
                return true;
            }
        }
        return false;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /**
     * Call logs live in this list only, so a new core starts with none, while Linphone also writes
     * them to its config.
     */
    public LinphoneCallLog[] getCallLogs() {
        return callLogs.toArray(new LinphoneCallLog[0]);
    }

    public void removeCallLog(LinphoneCallLog log) {
        callLogs.remove(log);
    }

    public void clearCallLogs() {
        callLogs.clear();
    }

    public void enableSpeaker(boolean value) {
        // This flag and the mute flag below only record the setting. No audio is routed or muted,
        // unlike Linphone, which switches the sound device.
        speaker = value;
    }

    public boolean isSpeakerEnabled() {
        return speaker;
    }

    public void muteMic(boolean isMuted) {
        micMuted = isMuted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void setDeviceRotation(int rotation) {
        // Stored only; there is no video capture to rotate.
        deviceRotation = rotation;
    }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    // ---- the remote side (not in the engine's API): a host plays the other party with these

    /** An INVITE from the given address reaches this core. */
    public LinphoneCall receiveCall(String from) throws LinphoneCoreException {
        LinphoneAddress remote = LinphoneAddress.parse(from);
        if (destroyed || remote == null) {
            throw new LinphoneCoreException("Bad caller [" + from + "]");
        }
        LinphoneAddress to = defaultProxy != null ? defaultProxy.getAddress() : null;
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, remote,
                new LinphoneCallLog(UUID.randomUUID().toString(), CallDirection.Incoming, remote, to), new LinphoneCallParams());
        calls.add(call);
        setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The callee's phone rings (180). */
    public void remoteRinging(LinphoneCall call) {
        if (calls.contains(call) && call.state == LinphoneCall.State.OutgoingProgress) {
            setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        }
    }

    /** The callee answers an outgoing call (200 OK). */
    public void remoteAnswer(LinphoneCall call) {
        if (calls.contains(call) && call.getDirection() == CallDirection.Outgoing && !isOver(call)
                && call.state != LinphoneCall.State.StreamsRunning) {
            connect(call);
        }
    }

    /**
     * The other party ends the call: hangs up (Reason.None), or turns down a call not yet
     * answered (Declined, Busy, NotFound, ...), or the caller gives up ringing (NotAnswered). An
     * outgoing call turned down goes to Error; the rest to CallEnd.
     */
    public void remoteEnd(LinphoneCall call, Reason reason) {
        boolean connected = call.getCallLog().connectedAt != 0;
        if (!connected && call.getDirection() == CallDirection.Outgoing && reason != Reason.None) {
            String phrase = reason == Reason.Declined ? "Call declined" : reason == Reason.Busy ? "Busy here"
                    : reason == Reason.NotFound ? "Not Found" : reason == Reason.IOError ? "io error" : reason.toString();
            end(call, reason, LinphoneCall.State.Error, phrase);
        } else {
            end(call, reason, LinphoneCall.State.CallEnd, "Call terminated");
        }
    }
}
