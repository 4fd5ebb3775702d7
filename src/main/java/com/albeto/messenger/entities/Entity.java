package com.albeto.messenger.entities;

import com.albeto.messenger.xmpp.ContactLookup.Jid;

/**
 * Common view of a chat participant: its own address and the account address it belongs to.
 */
public interface Entity {
    boolean isActive();

    Jid getJid();

    Jid getAccountJid();

    Account getConference();

}
