/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

/** A SIP address: [display name] sip:user@domain[:port][;transport=x]. */
public class LinphoneAddress {
    public static class TransportType {
        public static final TransportType LinphoneTransportUdp = new TransportType("udp");
        public static final TransportType LinphoneTransportTcp = new TransportType("tcp");
        public static final TransportType LinphoneTransportTls = new TransportType("tls");
        private final String name;

        private TransportType(String name) {
            this.name = name;
        }

        static TransportType fromName(String name) {
            for (TransportType t : new TransportType[]{LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls}) {
                if (t.name.equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private String displayName;
    private final String userName;
    private final String domain;
    private final int port;
    private TransportType transport;

    LinphoneAddress(String userName, String domain, int port, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.port = port;
        this.displayName = displayName;
    }

    /** Parses an address; null when the text is not a sip: URI with a domain. */
    static LinphoneAddress parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) {
                return null;
            }
            display = s.substring(0, lt).trim();
            if (display.startsWith("\"") && display.endsWith("\"") && display.length() >= 2) {
                display = display.substring(1, display.length() - 1);
            }
            if (display.isEmpty()) {
                display = null;
            }
            s = s.substring(lt + 1, gt).trim();
        }
        // A sips: address is accepted, but the scheme is not kept, because asStringUriOnly always
        // writes sip:. Linphone keeps the secure scheme.
        if (s.startsWith("sips:")) {
            s = s.substring(5);
        } else if (s.startsWith("sip:")) {
            s = s.substring(4);
        } else {
            return null;
        }
        TransportType transport = null;
        // Of the URI parameters, only transport is kept and every other parameter is dropped.
        // Linphone's address keeps its parameters and prints them back.
        int semi = s.indexOf(';');
        if (semi >= 0) {
            for (String param : s.substring(semi + 1).split(";")) {
                if (param.startsWith("transport=")) {
                    transport = TransportType.fromName(param.substring(10));
                }
            }
            s = s.substring(0, semi);
        }
        String user = null;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int port = 0;
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, colon);
        }
        if (s.isEmpty() || (user != null && user.isEmpty())) {
            return null;
        }
        LinphoneAddress address = new LinphoneAddress(user, s, port, display);
        address.transport = transport;
        return address;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        StringBuilder sb = new StringBuilder("sip:");
        if (userName != null) {
            sb.append(userName).append('@');
        }
        sb.append(domain);
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (transport != null && transport != TransportType.LinphoneTransportUdp) {
            sb.append(";transport=").append(transport);
        }
        return sb.toString();
    }

    public String asString() {
        if (displayName == null || displayName.isEmpty()) {
            return asStringUriOnly();
        }
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
