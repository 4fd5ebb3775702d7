package com.albeto.messenger.generator;

import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.OmemoTransport;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.xmpp.stanzas.OutgoingMessage;

import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import java.util.List;

/**
 * Builds the message stanzas the service sends.
 */
public class MessageBuilder {
    private final QTMMessageService service;

    public MessageBuilder(QTMMessageService service) {
        this.service = service;
    }

    /** A stanza that takes back every message of the conversation (its retract-all part is added by the caller). */
    public static OutgoingMessage buildForConversation(Conversation conversation) {
        OutgoingMessage out = new OutgoingMessage(conversation.getJid().toBareJid().toString(),
                conversation.type == Conversation.MODE_MULTI, java.util.UUID.randomUUID().toString());
        out.getParts().add(new DeliveryReceiptRequest());
        return out;
    }

    /**
     * The stanza for one message: id = the message's uuid, a receipt request, then the body (a private group chat message
     * goes to the occupant). A one-to-one body goes encrypted instead when every device it is for is trusted.
     */
    public OutgoingMessage build(Message message) {
        Conversation conversation = message.getConversation();
        boolean privateMessage = message.getType() == Message.TYPE_PRIVATE && message.getCounterpart() != null;
        boolean muc = conversation.type == Conversation.MODE_MULTI && !privateMessage;
        String to = privateMessage ? message.getCounterpart().toString()
                : muc ? conversation.getJid().toBareJid().toString()
                : message.getCounterpart() != null ? message.getCounterpart().toString()
                : conversation.getJid().toBareJid().toString();
        OutgoingMessage out = new OutgoingMessage(to, muc, message.uuid);
        out.getParts().add(new DeliveryReceiptRequest());
        OmemoKeyService keys = conversation.getAccount().keyService;
        List<Jid> jids = conversation.type == Conversation.MODE_SINGLE ? keys.getDeviceJids(conversation) : null;
        OmemoKeyService.Encrypted encrypted = jids == null || keys.hasAddressWithoutTrustedKey(jids) ? null : keys.encrypt(jids, message.getBody());
        if (encrypted != null) {
            message.setEncryption(Message.ENCRYPTION_OMEMO);
            out.getParts().add(OmemoTransport.write(encrypted));
        } else {
            out.getParts().add(message.getBody() == null ? "" : message.getBody());
        }
        return out;
    }
}
