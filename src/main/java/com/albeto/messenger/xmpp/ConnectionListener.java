package com.albeto.messenger.xmpp;

/**
 * Told when the block list changes (a contact was blocked or unblocked, or blocked us).
 */
public interface ConnectionListener {
    void refreshOnTick();
}
