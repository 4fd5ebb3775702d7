/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

/** The engine's record of one call. */
public class LinphoneCallLog {
    private final String callId;
    private final CallDirection direction;
    private final LinphoneAddress from;
    private final LinphoneAddress to;
    private final long timestamp;
    long connectedAt;
    int duration;

    LinphoneCallLog(String callId, CallDirection direction, LinphoneAddress from, LinphoneAddress to) {
        this.callId = callId;
        this.direction = direction;
        this.from = from;
        this.to = to;
        this.timestamp = System.currentTimeMillis();
    }

    public String getCallId() {
        return callId;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getFrom() {
        return from;
    }

    public LinphoneAddress getTo() {
        return to;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Seconds between connection and end; 0 for a call never connected. */
    public int getCallDuration() {
        return duration;
    }
}
