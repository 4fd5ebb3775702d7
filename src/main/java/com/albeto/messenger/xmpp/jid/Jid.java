/*
 * Parses, validates and prints XMPP addresses. parse splits the string into resource, local part
 * and domain and hands them to create, which normalises the domain and rejects bad parts before
 * constructing. Since equals and hashCode compare the printed form, two Jids are equal exactly
 * when toString matches.
 */
package com.albeto.messenger.xmpp.jid;

import java.net.IDN;

/**
 * An XMPP address "localpart@domain/resource". Immutable; localPart and resource are "" when
 * absent.
 */
public final class Jid {
    public final String localPart;
    public final String domain;
    public final String resource;

    private Jid(String localPart, String domain, String resource) {
        // Nulls become "" so every method can call isEmpty on the three parts without null checks.
        this.localPart = localPart == null ? "" : localPart;
        this.domain = domain == null ? "" : domain;
        this.resource = resource == null ? "" : resource;
    }

    public static Jid parse(String value) throws AccountAddressException {
        if (value == null || value.trim().isEmpty()) {
            throw new AccountAddressException("empty address");
        }
        String rest = value.trim();
        String resource = "";
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            resource = rest.substring(slash + 1);
            rest = rest.substring(0, slash);
        }
        String local = "";
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            local = rest.substring(0, at);
            rest = rest.substring(at + 1);
        }
        return create(local, rest, resource);
    }

    public static Jid create(String localPart, String domain, String resource) throws AccountAddressException {
        if (domain == null || domain.isEmpty()) {
            throw new AccountAddressException("address without domain");
        }
        String d;
        try {
            // The domain is converted to its ASCII form and lower-cased; local part and resource
            // keep their case, so "Alice@x" and "alice@x" are not equal.
            d = IDN.toASCII(domain).toLowerCase(java.util.Locale.US);
        } catch (IllegalArgumentException e) {
            throw new AccountAddressException("invalid domain " + domain);
        }
        // Only the local part and the domain are checked for separators; the resource may contain
        // anything.
        if ((localPart != null && (localPart.contains("@") || localPart.contains("/"))) || d.contains("@")) {
            throw new AccountAddressException("invalid address");
        }
        return new Jid(localPart, d, resource);
    }

    public Jid toBareJid() {
        // Returns the same object when there is no resource, so no copy is made for an already
        // bare address.
        return resource.isEmpty() ? this : new Jid(localPart, domain, "");
    }

    public String getDomain() {
        return domain;
    }

    public boolean isDomainOnly() {
        return localPart.isEmpty() && resource.isEmpty();
    }

    public boolean isBareJid() {
        return resource.isEmpty();
    }

    /** True when the address has no local part (an account address needs one). */
    public boolean isInvalid() {
        // Also true for an empty domain, which create never produces.
        return localPart.isEmpty() || domain.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!localPart.isEmpty()) {
            sb.append(localPart).append('@');
        }
        sb.append(domain);
        if (!resource.isEmpty()) {
            sb.append('/').append(resource);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares printed forms, so equality follows the normalised parts built by create.
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
