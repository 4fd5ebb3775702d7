/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

public class CallDirection {
    public static final CallDirection Outgoing = new CallDirection("CallOutgoing");
    public static final CallDirection Incoming = new CallDirection("CallIncoming");
    private final String name;

    private CallDirection(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
