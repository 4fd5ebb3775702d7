package com.albeto.messenger.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import java.util.ArrayList;
import java.util.List;

/**
 * A message stanza being put together before it is sent. Its parts are, in order, the delivery
 * receipt request and the body (a String); further parts are extension elements. Retractions
 * (XEP-0424) name the ids of the messages they take back; a "retract all" names the sending device.
 */
public class OutgoingMessage {
    public static final String RETRACT_NS = "urn:xmpp:message-retract:0";
    public static final String FASTEN_NS = "urn:xmpp:fasten:0";
    public static final String RETRACT_ALL_NS = "urn:albeto:retract-all:0";

    public final String to;
    public final boolean groupChat;
    public String id;
    private final List<Object> parts = new ArrayList<>();

    public OutgoingMessage(String to, boolean groupChat, String id) {
        this.to = to;
        this.groupChat = groupChat;
        this.id = id;
    }

    public List<Object> getParts() {
        return parts;
    }

    /** Sets the plain body; it takes the place of an encrypted one (a "BLOCK:" notice on a built message). */
    public void setBody(String body) {
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) instanceof String || parts.get(i) instanceof ExtensionElement
                    && "encrypted".equals(((ExtensionElement) parts.get(i)).getElementName())) {
                parts.set(i, body);
                return;
            }
        }
        parts.add(body);
    }

    /** Takes back the message with this id. */
    public void retractMessage(String uuid) {
        retractRelated(uuid);
    }

    /** Takes back a related message (one that this one corrects or deletes). */
    public void retractRelated(String uuid) {
        parts.add(StandardExtensionElement.builder("apply-to", FASTEN_NS).addAttribute("id", uuid)
                .addElement(StandardExtensionElement.builder("retract", RETRACT_NS).build()).build());
    }

    /** Takes back every message of the conversation, naming the sending device. */
    public void retractAll(int deviceId) {
        parts.add(StandardExtensionElement.builder("retract-all", RETRACT_ALL_NS)
                .addAttribute("device", Integer.toString(deviceId)).build());
    }

    public Message toStanza() throws XmppStringprepException {
        MessageBuilder builder = StanzaBuilder.buildMessage(id).to(JidCreate.from(to))
                .ofType(groupChat ? Message.Type.groupchat : Message.Type.chat);
        for (Object part : parts) {
            if (part instanceof String) {
                builder.setBody((String) part);
            } else if (part instanceof ExtensionElement) {
                builder.addExtension((ExtensionElement) part);
            }
        }
        return builder.build();
    }
}
