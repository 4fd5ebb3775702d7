package com.albeto.messenger.xmpp;

/**
 * Told when the delivery status of a sent message changes.
 */
public interface MessageStatusListener {
    void onMessageStatusChanged();
}
