package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.albeto.messenger.R;
import com.albeto.messenger.crypto.trust.IdentityTrust;
import com.albeto.messenger.crypto.trust.LogPrefix;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.TrustKeysActivity;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.voip.CallManager;
import com.albeto.voip.CallOutgoingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SignalProtocolAddress;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 10 jobs 1-2: OMEMO keys over PEP, the trust screen and its gates, messages between trusting accounts. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {
    static final String ME = "+250788000101", BOB = "+250788000102", ME2 = "+250788000103", BOB2 = "+250788000104";

    /**
     * Job 1: the app publishes its keys at login; a text to a contact with no trusted key opens the
     * trust screen, which fetches the contact's keys; while a key is still being fetched neither the
     * text nor a call goes out; once it arrives the screen trusts it and returns OK, and the call starts.
     */
    @Test
    public void keysPublishedFetchedAndTrusted() throws Exception {
        Peer.friends(ME, BOB);
        try (OmemoPeer bob = new OmemoPeer(BOB)) {
            AppHost host = LoginFixture.login(ME, "trus0101");
            LogPrefix keys = ((BaseActivity) host.current).currentAccount.logPrefix;
            Map<Integer, IdentityKey> published = publishedKeys(host, bob, ME);
            assertEquals(keys.getIdentityKeyPair().getPublicKey(), published.get(keys.identity.deviceId));

            HeldFetches held = new HeldFetches(LogPrefix.transport);
            LogPrefix.transport = held;
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB);
            chat.inputField.setText("held");
            chat.findViewById(R.id.textSendButton).performClick();
            TrustKeysActivity forText = host.waitFor(TrustKeysActivity.class, 5000);
            host.run(500);                                   // bob's device list is on its way
            assertTrue(creatingSessionShown());
            assertFalse(forText.isFinishing());
            held.release();                                  // the list comes; bob's bundle is on its way
            LoginFixture.until(host, 10000, () -> !held.calls.isEmpty());
            host.run(500);
            assertFalse(forText.isFinishing());
            forText.onBackPressed();                         // the user stops waiting: nothing is sent
            LoginFixture.until(host, 5000, () -> host.current == chat);
            host.run(1000);
            assertNull("sent while a key is pending", bob.peer.nextBody(100));

            LoginFixture.until(host, 5000, () -> QTMMessageService.getSessionState(null) == 2);   // SIP registered again
            shadowOf(chat).clickMenuItem(R.id.action_call);
            TrustKeysActivity forCall = host.waitFor(TrustKeysActivity.class, 5000);
            host.run(500);
            assertEquals(0, CallManager.getCore().getCallsNb());
            String bobKey = LogPrefix.fingerprintOf(bob.identity.getPublicKey());
            assertNull("trusted before it was fetched", keys.getTrust(bobKey));

            held.release();
            LoginFixture.until(host, 10000, forCall::isFinishing);
            assertEquals(IdentityTrust.TrustLevel.TRUSTED, keys.getTrust(bobKey));
            assertEquals(Activity.RESULT_OK, shadowOf(forCall).getResultCode());
            assertTrue(shadowOf(forCall).getResultIntent().getBooleanExtra("session", false));
            try {
                host.waitFor(CallOutgoingActivity.class, 5000);
            } catch (AssertionError e) {
                throw new AssertionError("no call; toast: " + ShadowToast.getTextOfLatestToast(), e);
            }
            assertEquals(BOB, CallManager.getCore().getCurrentCall().getRemoteAddress().getUserName());
        }
    }

    /**
     * Job 2: once each side holds the other's keys and the app has trusted them, texts go out at once
     * (as plain text: the code sets no encryption on what it sends) and the contact's encrypted
     * message is read.
     */
    @Test
    public void trustingAccountsExchangeMessages() throws Exception {
        Peer.friends(ME2, BOB2);
        try (OmemoPeer bob = new OmemoPeer(BOB2)) {
            AppHost host = LoginFixture.login(ME2, "trus0103");
            publishedKeys(host, bob, ME2);                   // bob takes the app's keys
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB2);
            chat.inputField.setText("first");
            chat.findViewById(R.id.textSendButton).performClick();
            host.waitFor(TrustKeysActivity.class, 5000);     // the app takes bob's: fetched and trusted
            assertEquals("first", nextBody(host, bob.peer).getBody());

            chat.inputField.setText("second");
            chat.findViewById(R.id.textSendButton).performClick();
            assertNull(shadowOf(host.app).peekNextStartedActivity());
            org.jivesoftware.smack.packet.Message second = nextBody(host, bob.peer);
            assertEquals("second", second.getBody());
            assertNull(second.getExtension("encrypted", OmemoPeer.NS));

            bob.sendEncrypted(ME2, "secret");
            ConversationTest.waitUntil(host, "the decrypted message", () -> chat.messages.size() == 3);
            assertEquals("secret", chat.messages.get(2).getBody());
        }
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** What the contact reads of the user's published keys (device id -> identity key), once there are some. */
    static Map<Integer, IdentityKey> publishedKeys(AppHost host, OmemoPeer reader, String user) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; host.run(200)) {
            try {
                return reader.startSessions(user);
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no keys of " + user + " published", e);
                }
            }
        }
    }

    /** The next message with a body the peer receives while the app runs (at most 15 s). */
    static org.jivesoftware.smack.packet.Message nextBody(AppHost host, Peer peer) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            host.run(100);
            org.jivesoftware.smack.packet.Message m = peer.nextBody(50);
            if (m != null) {
                return m;
            }
        }
        throw new AssertionError(peer.user + " received nothing");
    }

    static boolean creatingSessionShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing() && "Creating Session".equals(shadowOf((ProgressDialog) d).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The app's key transport with its fetches held back until release(): a slow network, made deterministic. */
    static final class HeldFetches implements LogPrefix.KeyTransport {
        final LogPrefix.KeyTransport real;
        final List<Runnable> calls = new CopyOnWriteArrayList<>();

        HeldFetches(LogPrefix.KeyTransport real) {
            this.real = real;
        }

        @Override
        public void publishKeys(Account account) {
            real.publishKeys(account);
        }

        @Override
        public void fetchDeviceList(Account account, Jid jid) {
            calls.add(() -> real.fetchDeviceList(account, jid));
        }

        @Override
        public void fetchBundle(Account account, SignalProtocolAddress address) {
            calls.add(() -> real.fetchBundle(account, address));
        }

        /** Lets the fetches made so far go (those they lead to are held again). */
        void release() {
            List<Runnable> now = new java.util.ArrayList<>(calls);
            calls.clear();
            for (Runnable call : now) {
                call.run();
            }
        }
    }
}
