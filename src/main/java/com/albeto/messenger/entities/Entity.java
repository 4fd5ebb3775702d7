/*
 * Contract for a party identified by JID within an account.
 */
package com.albeto.messenger.entities;

import com.albeto.messenger.xmpp.jid.Jid;

public interface Entity {
    boolean isBlocked();

    Jid getJid();

    Jid getAccountJid();

    Account getAccount();

}
