package com.albeto.messenger.xmpp.jid;

/**
 * Thrown when a string is not a valid XMPP address.
 */
public class AccountAddressException extends Exception {
    public AccountAddressException(String message) {
        super(message);
    }
}
