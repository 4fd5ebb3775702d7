package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.XmppConnection;
import com.albeto.messenger.xmpp.jid.Jid;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 4's service jobs the screen tests do not take: the connection dropping and coming back,
 * and what the other party does to a contact (blocks, unblocks, goes offline: last seen).
 * The app logs in through the login screen; the other party is a {@link Peer} on prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    static final String ME = "+250788000111";
    static final String ME_PASSWORD = "serv1111";
    static final String PEER = "+250788000112";

    @Before
    public void ownUsers() throws Exception {
        new AppHost(LoginFixture.deviceOf(ME));   // the last test's app ends first
        LoginFixture.restoreUser(ME);
        LoginFixture.restoreUser(PEER);
        Peer.friends(ME, PEER);
    }

    /** Job 1: the connection drops; the account goes connecting, listeners hear it, it comes back online, and a message sent meanwhile is delivered. */
    @Test
    public void reconnectsAfterTheConnectionDrops() throws Exception {
        try (Peer peer = new Peer(PEER)) {
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            QTMMessageService service = QTMMessageService.getInstance();
            Account account = service.accounts.get(0);
            assertEquals(2, QTMMessageService.getConnectionState(account, null));
            final List<Account.AccountStatus> heard = new ArrayList<>();
            final QTMMessageService.ServiceListener screen = service.serviceListener;
            service.serviceListener = () -> {
                heard.add(account.getStatus());
                if (screen != null) {
                    screen.onAccountUpdate();
                }
            };

            Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((Socket) socket.get(((XmppConnection) account.connection).connection)).close();
            LoginFixture.until(host, 10000, () -> QTMMessageService.getConnectionState(account, null) != 2);
            Conversation chat = service.getOrCreateConversation(account, Jid.parse(Peer.jid(PEER)), false);
            Message m = new Message(chat, "while away");
            service.sendMessage(m, false, false);
            LoginFixture.until(host, 40000, () -> QTMMessageService.getConnectionState(account, null) == 2
                    && heard.contains(Account.AccountStatus.ONLINE));
            assertEquals("listeners heard the drop, then the way back", Account.AccountStatus.CONNECTING, heard.get(0));
            org.jivesoftware.smack.packet.Message got = peer.nextBody(20000);
            assertNotNull("sent again once online", got);
            assertEquals("while away", got.getBody());
            LoginFixture.until(host, 10000, () -> m.getStatus() == Message.STATUS_SEND_RECEIVED);
        }
    }

    /** Jobs 3 and 5: the peer online, "BLOCK:" and "UNBLOCK:" from it mark the contact, then it leaves: offline with a last-seen time. */
    @Test
    public void whatThePeerDoesToTheContact() throws Exception {
        Peer peer = new Peer(PEER);
        try {
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            Account account = QTMMessageService.getInstance().accounts.get(0);
            Contact contact = account.roster.getContact(Jid.parse(Peer.jid(PEER)), true);
            LoginFixture.until(host, 10000, () -> contact.getPresenceCode() == 0);
            peer.send(ME, "BLOCK:" + Peer.jid(ME));
            LoginFixture.until(host, 10000, () -> "1".equals(contact.getStatusText()));
            peer.send(ME, "UNBLOCK:" + Peer.jid(ME));
            LoginFixture.until(host, 10000, () -> "0".equals(contact.getStatusText()));
            long before = System.currentTimeMillis();
            peer.close();
            LoginFixture.until(host, 10000, () -> contact.getPresenceCode() == 4);
            assertTrue("last seen", contact.rosterItem.time >= before - 1000);
        } finally {
            peer.close();
        }
    }
}
