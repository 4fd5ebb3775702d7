/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

/** One call and its state, as the engine keeps it. */
public class LinphoneCall {
    /**
     * Only part of Linphone's states exist here, each with Linphone's number. The gaps, 8 to 11
     * and 14 to 17, cover pausing, updating and other states this stub never enters.
     */
    public static class State {
        public static final State Idle = new State(0, "Idle");
        public static final State IncomingReceived = new State(1, "IncomingReceived");
        public static final State OutgoingInit = new State(2, "OutgoingInit");
        public static final State OutgoingProgress = new State(3, "OutgoingProgress");
        public static final State OutgoingRinging = new State(4, "OutgoingRinging");
        public static final State OutgoingEarlyMedia = new State(5, "OutgoingEarlyMedia");
        public static final State Connected = new State(6, "Connected");
        public static final State StreamsRunning = new State(7, "StreamsRunning");
        public static final State Error = new State(12, "Error");
        public static final State CallEnd = new State(13, "CallEnd");
        public static final State CallReleased = new State(18, "CallReleased");
        private final int value;
        private final String name;

        private State(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int value() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final CallDirection direction;
    private final LinphoneAddress remoteAddress;
    private final LinphoneCallLog callLog;
    LinphoneCallParams params;
    State state = State.Idle;
    ErrorInfo errorInfo = new ErrorInfo(Reason.None, null);
    long createdAt = System.currentTimeMillis();

    LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress, LinphoneCallLog callLog, LinphoneCallParams params) {
        this.direction = direction;
        this.remoteAddress = remoteAddress;
        this.callLog = callLog;
        this.params = params;
    }

    public State getState() {
        return state;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public LinphoneCallLog getCallLog() {
        return callLog;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public Reason getReason() {
        return errorInfo.getReason();
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return params.copy();
    }

    /**
     * Mirrors the params' video flag, whereas Linphone tracks the camera apart from whether video
     * is on.
     */
    public boolean cameraEnabled() {
        return params.getVideoEnabled();
    }

    /** Seconds since the call connected, 0 before. */
    public int getDuration() {
        return callLog.connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - callLog.connectedAt) / 1000);
    }
}
