package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import net.sqlcipher.Cursor;

import androidx.test.platform.app.InstrumentationRegistry;

import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.XmppConnection;
import com.albeto.messenger.xmpp.chatstate.ChatState;
import com.albeto.messenger.xmpp.jid.Jid;

import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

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

    /** Job 1: the connection drops; the account goes connecting, listeners hear it, it comes back online, and a message sent meanwhile is delivered; the service itself is restarted. */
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

            // each service the manifest declares is one; the message service schedules the background update check,
            // and ended while logged in it is started again
            for (ServiceInfo declared : host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), PackageManager.GET_SERVICES).services) {
                assertTrue(declared.name, Service.class.isAssignableFrom(Class.forName(declared.name)));
            }
            ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
            assertEquals("CHECK_FOR_UPDATE", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
            service.onDestroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("SERVICE_RESTART", shadowOf(host.app).getNextStartedService().getAction());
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
            LoginFixture.until(host, 10000, () -> "1".equals(contact.getBlockedMe()));
            peer.send(ME, "UNBLOCK:" + Peer.jid(ME));
            LoginFixture.until(host, 10000, () -> "0".equals(contact.getBlockedMe()));
            long before = System.currentTimeMillis();
            peer.close();
            LoginFixture.until(host, 10000, () -> contact.getPresenceCode() == 4);
            assertTrue("last seen", contact.lastSeen.time >= before - 1000);
        } finally {
            peer.close();
        }
    }

    /**
     * Job 1: the last screen gone, the service goes to the background (the server then holds a typing
     * notice) and back with the screen; job 2: a message the other side bounces is failed, resent it is
     * delivered; job 3: the roster is kept in the database.
     */
    @Test
    public void backgroundForegroundFailedResendAndStoredRoster() throws Exception {
        String me = "+250788000151", other = "+250788000152";
        Peer.friends(me, other);
        try (Peer peer = new Peer(other)) {
            AppHost host = LoginFixture.login(me, "serv1515");
            QTMMessageService service = QTMMessageService.getInstance();
            Account account = service.accounts.get(0);
            Cursor row = service.databaseBackend.getReadableDatabase(DatabaseBackend.getDatabaseKey())
                    .query("contacts", null, "jid=?", new String[] {Peer.jid(other)}, null, null, null);
            assertTrue("roster row", row.moveToFirst() && Contact.fromCursor(account, row).hasFlag(Contact.IN_ROSTER));
            row.close();
            Conversation chat = service.getOrCreateConversation(account, Jid.parse(Peer.jid(other)), false);

            // Android keeps the started service when its last screen unbinds; Robolectric would end it: a binding stands in
            host.app.bindService(new Intent(host.app, QTMMessageService.class), new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) { }
                public void onServiceDisconnected(ComponentName name) { }
            }, 0);
            Instrumentation screens = InstrumentationRegistry.getInstrumentation();
            Activity home = host.current;
            screens.callActivityOnPause(home);
            screens.callActivityOnStop(home);
            assertTrue(service.hasNoListeners());
            host.run(1500);
            peer.chatState(me, org.jivesoftware.smackx.chatstates.ChatState.composing);
            host.run(3000);
            assertEquals("held while in the background", ChatState.ACTIVE, chat.chatState);
            screens.callActivityOnRestart(home);
            screens.callActivityOnStart(home);
            screens.callActivityOnResume(home);
            LoginFixture.until(host, 10000, () -> chat.chatState == ChatState.COMPOSING);

            DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(peer.connection);
            receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
            Message m = new Message(chat, "bounced");
            service.sendMessage(m, false, false);
            org.jivesoftware.smack.packet.Message got = peer.nextBody(10000);
            String id = got.getStanzaId();
            peer.connection.sendStanza(StanzaBuilder.buildMessage(id).to(got.getFrom())
                    .ofType(org.jivesoftware.smack.packet.Message.Type.error)
                    .setError(StanzaError.getBuilder(StanzaError.Condition.service_unavailable).build()).build());
            LoginFixture.until(host, 10000, () -> m.getStatus() == Message.STATUS_SEND_FAILED);
            receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
            service.resend(chat, m);
            assertEquals(id, peer.nextBody(10000).getStanzaId());
            LoginFixture.until(host, 10000, () -> m.getStatus() == Message.STATUS_SEND_RECEIVED);
        }
    }
}
