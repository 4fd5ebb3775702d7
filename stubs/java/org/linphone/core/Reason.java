/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/** Why a call or a registration failed. fromInt knows the engine's values 0..20 only. */
public class Reason {
    private static final List<Reason> values = new ArrayList<Reason>();
    public static final Reason None = new Reason(0, "None");
    public static final Reason NoResponse = new Reason(1, "NoResponse");
    public static final Reason BadCredentials = new Reason(2, "BadCredentials");
    public static final Reason Declined = new Reason(3, "Declined");
    public static final Reason NotFound = new Reason(4, "NotFound");
    public static final Reason NotAnswered = new Reason(5, "NotAnswered");
    public static final Reason Busy = new Reason(6, "Busy");
    public static final Reason Media = new Reason(7, "Media");
    public static final Reason IOError = new Reason(8, "IOError");
    public static final Reason DoNotDisturb = new Reason(9, "DoNotDisturb");
    public static final Reason Unauthorized = new Reason(10, "Unauthorized");
    public static final Reason NotAcceptable = new Reason(11, "NotAcceptable");
    public static final Reason NoMatch = new Reason(12, "NoMatch");
    public static final Reason MovedPermanently = new Reason(13, "MovedPermanently");
    public static final Reason Gone = new Reason(14, "Gone");
    public static final Reason TemporarilyUnavailable = new Reason(15, "TemporarilyUnavailable");
    public static final Reason AddressIncomplete = new Reason(16, "AddressIncomplete");
    public static final Reason NotImplemented = new Reason(17, "NotImplemented");
    public static final Reason BadGateway = new Reason(18, "BadGateway");
    public static final Reason ServerTimeout = new Reason(19, "ServerTimeout");
    public static final Reason Unknown = new Reason(20, "Unknown");

    private final int value;
    private final String name;

    private Reason(int value, String name) {
        this.value = value;
        this.name = name;
        values.add(this);
    }

    public static Reason fromInt(int value) {
        for (Reason reason : values) {
            if (reason.value == value) {
                return reason;
            }
        }
        throw new RuntimeException("Reason not found [" + value + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
