/*
 * Builds a Smack presence stanza of a given type, addressed to the bare address of a contact.
 */
package com.albeto.messenger.builders;

import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.services.QTMMessageService;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Builds presence stanzas addressed to a contact ("subscribed", "subscribe", "unsubscribed", ...).
 */
public class PresenceBuilder {
    private final QTMMessageService service;

    public PresenceBuilder(QTMMessageService service) {
        this.service = service;
    }

    /**
     * The contact's address is cut to its bare form, turned into a string and parsed again by
     * JidCreate. A parse failure surfaces as an IllegalArgumentException wrapping the
     * XmppStringprepException, so callers handle no checked exception.
     */
    public static Presence build(String type, Contact contact) {
        try {
            return StanzaBuilder.buildPresence().ofType(Presence.Type.fromString(type))
                    .to(JidCreate.bareFrom(contact.getJid().toBareJid().toString())).build();
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
