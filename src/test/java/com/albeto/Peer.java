package com.albeto;

import com.albeto.messenger.crypto.CryptoUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;

import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The other party of a chat: a plain Smack client logged in on prosody (127.0.0.1:5222, domain
 * localhost, no TLS) as a user of the account-API stand-in's users file, with the chat password the
 * app derives (CryptoUtil.encrypt(password, aes_key)). It answers delivery receipts, and keeps every
 * message stanza it receives for {@link #next}. Close it after the test (try-with-resources).
 */
public final class Peer implements AutoCloseable {
    public static final String DOMAIN = "localhost";

    public final String user;
    public final XMPPTCPConnection connection;
    public final Roster roster;
    private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Presence> presences = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<FileTransferRequest> offers = new LinkedBlockingQueue<>();

    /** Logs in as user (e.g. "+250788000002") with resource "peer" and sends available presence. */
    public Peer(String user) throws Exception {
        this.user = user;
        String[] line = LoginFixture.userRow(user);
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN).setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, CryptoUtil.encrypt(line[1], line[2]))
                .setResource("peer").setSendPresence(false).build();
        connection = new XMPPTCPConnection(config);
        connection.setReplyTimeout(10000);
        roster = Roster.getInstanceFor(connection);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                received.add((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                presences.add((Presence) stanza);
            }
        }, StanzaTypeFilter.PRESENCE);
        connection.connect().login();
        connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza().ofType(Presence.Type.available).build());
    }

    /** The full JID string of a user: "<user>@localhost". */
    public static String jid(String user) {
        return user + "@" + DOMAIN;
    }

    /** This peer's bare JID string. */
    public String jid() {
        return jid(user);
    }

    private static BareJid bare(String user) throws Exception {
        return JidCreate.bareFrom(jid(user));
    }

    /** Sends a chat message with a body to the user and returns its stanza id. */
    public String send(String toUser, String body) throws Exception {
        Message m = connection.getStanzaFactory().buildMessageStanza().to(bare(toUser)).ofType(Message.Type.chat)
                .setBody(body).build();
        connection.sendStanza(m);
        return m.getStanzaId();
    }

    /** Sends a chat state notice (composing, paused, active, ...) to the user. */
    public void chatState(String toUser, ChatState state) throws Exception {
        connection.sendStanza(connection.getStanzaFactory().buildMessageStanza().to(bare(toUser)).ofType(Message.Type.chat)
                .addExtension(new ChatStateExtension(state)).build());
    }

    /** Tells the user that this peer read up to the message with that id (chat marker "displayed"). */
    public void displayed(String toUser, String messageId) throws Exception {
        connection.sendStanza(connection.getStanzaFactory().buildMessageStanza().to(bare(toUser)).ofType(Message.Type.chat)
                .addExtension(new ChatMarkersElements.DisplayedExtension(messageId)).build());
    }

    /** Sends a presence stanza of that type (subscribe, subscribed, unsubscribe, unsubscribed) to the user. */
    public void presence(String toUser, Presence.Type type) throws Exception {
        connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza().to(bare(toUser)).ofType(type).build());
    }

    /** Makes the user a mutual contact from this side: puts it in the roster, grants and asks for subscription. */
    public void befriend(String toUser) throws Exception {
        roster.createItem(bare(toUser), toUser, null);
        presence(toUser, Presence.Type.subscribed);
        presence(toUser, Presence.Type.subscribe);
    }

    /**
     * Makes two users mutual contacts on the server (both subscriptions, roster items named by the
     * user names), with the app logged out: call it before the app logs in as one of them.
     */
    public static void friends(String userA, String userB) throws Exception {
        try (Peer a = new Peer(userA); Peer b = new Peer(userB)) {
            a.befriend(userB);
            b.befriend(userA);
            a.presence(userB, Presence.Type.subscribed);
            long end = System.currentTimeMillis() + 10000;
            while (!(a.subscribedBoth(userB) && b.subscribedBoth(userA))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(userA + " and " + userB + " did not become mutual contacts");
                }
                Thread.sleep(50);
            }
        }
    }

    private boolean subscribedBoth(String other) throws Exception {
        RosterEntry entry = roster.getEntry(bare(other));
        return entry != null && entry.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.both;
    }

    /** Removes the user from this peer's roster (cancels both subscriptions), e.g. to restore the server state. */
    public void unfriend(String toUser) throws Exception {
        RosterEntry entry = roster.getEntry(bare(toUser));
        if (entry != null) {
            roster.removeEntry(entry);
        }
    }

    /** The next received message stanza that matches, within millis; null if none came. Non-matching ones are dropped. */
    public Message next(Predicate<Message> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Message m = received.poll(left, TimeUnit.MILLISECONDS);
            if (m != null && match.test(m)) {
                return m;
            }
        }
        return null;
    }

    /** The next received message with a body, within millis; null if none came. */
    public Message nextBody(long millis) throws InterruptedException {
        return next(m -> m.getBody() != null, millis);
    }

    /** The next chat state notice received, within millis; null if none came. */
    public ChatState nextChatState(long millis) throws InterruptedException {
        Message m = next(x -> x.getExtension(ChatStateExtension.NAMESPACE) != null, millis);
        return m == null ? null : ((ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE)).getChatState();
    }

    /** The next presence of that type received from the user, within millis; null if none came. */
    public Presence nextPresence(String fromUser, Presence.Type type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Presence p = presences.poll(left, TimeUnit.MILLISECONDS);
            if (p != null && p.getType() == type && p.getFrom() != null && p.getFrom().asBareJid().toString().equals(jid(fromUser))) {
                return p;
            }
        }
        return null;
    }

    /** Keeps every file offered from now on, unanswered, for {@link #nextOffer}. */
    public void holdOffers() {
        FileTransferManager.getInstanceFor(connection).addFileTransferListener(offers::add);
    }

    /** The next file offered, within millis; null if none came. Accept it to fetch the file (SOCKS5 bytestreams). */
    public FileTransferRequest nextOffer(long millis) throws InterruptedException {
        return offers.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Offers a file to the user's client (resource "res"), returns the transfer (not waited for). */
    public OutgoingFileTransfer sendFile(String toUser, String resource, File file) throws Exception {
        OutgoingFileTransfer transfer = FileTransferManager.getInstanceFor(connection)
                .createOutgoingFileTransfer(JidCreate.entityFullFrom(jid(toUser) + "/" + resource));
        transfer.sendFile(file, file.getName());
        return transfer;
    }

    /** Drops what was received so far. */
    public void clear() {
        received.clear();
        presences.clear();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
