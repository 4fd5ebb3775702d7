/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

public class ErrorInfo {
    private final Reason reason;
    private final String phrase;

    ErrorInfo(Reason reason, String phrase) {
        this.reason = reason;
        this.phrase = phrase;
    }

    public Reason getReason() {
        return reason;
    }

    public String getPhrase() {
        return phrase;
    }
}
