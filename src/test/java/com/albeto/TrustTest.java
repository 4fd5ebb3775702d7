package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.albeto.messenger.ui.ProfileEditActivity;
import com.albeto.messenger.ui.PublishProfilePictureActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.settings.AppSettingsActivity;
import com.albeto.voip.CallIncomingActivity;
import org.linphone.core.LinphoneCall;
import org.jivesoftware.smackx.pep.PepManager;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jxmpp.jid.impl.JidCreate;
import java.io.File;

import com.albeto.messenger.R;
import com.albeto.messenger.crypto.trust.IdentityTrust;
import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.ui.ContactPickerActivity;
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

/** Issue 10: OMEMO keys over PEP, the trust screen and its gates, messages between trusting accounts, profile and avatar. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {
    static final String ME = "+250788000101", BOB = "+250788000102", ME2 = "+250788000103", BOB2 = "+250788000104";
    static final String ME3 = "+250788000105", READER = "+250788000106", ME4 = "+250788000107", BOB4 = "+250788000108", CAROL4 = "+250788000109";

    /**
     * Job 1: the app publishes its keys at login; a call or a text to a contact with no trusted key opens the
     * trust screen, which fetches the contact's keys; while a key is still being fetched neither the
     * text nor a call goes out; a key that arrives after the user closed the screen stays undecided;
     * the next trust screen trusts it and returns OK, and the call starts.
     */
    @Test
    public void keysPublishedFetchedAndTrusted() throws Exception {
        Peer.friends(ME, BOB);
        try (OmemoPeer bob = new OmemoPeer(BOB)) {
            AppHost host = LoginFixture.login(ME, "trus0101");
            OmemoKeyService keys = ((BaseActivity) host.current).currentAccount.keyService;
            Map<Integer, IdentityKey> published = publishedKeys(host, bob, ME);
            assertEquals(keys.getIdentityKeyPair().getPublicKey(), published.get(keys.identity.deviceId));

            HeldFetches held = new HeldFetches(OmemoKeyService.transport);
            OmemoKeyService.transport = held;
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB);
            LoginFixture.until(host, 5000, () -> QTMMessageService.getSipRegistrationState(null) == 2);   // SIP registered
            shadowOf(chat).clickMenuItem(R.id.action_call);  // bob's keys never fetched: no call before the trust screen
            host.waitFor(TrustKeysActivity.class, 5000).onBackPressed();
            LoginFixture.until(host, 5000, () -> host.current == chat);
            assertEquals(0, CallManager.getCore().getCallsNb());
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
            String bobKey = OmemoKeyService.fingerprintOf(bob.identity.getPublicKey());
            assertNull("trusted before it was fetched", keys.getTrust(bobKey));

            held.release();                                  // bob's key comes while no trust screen shows
            LoginFixture.until(host, 10000, () -> keys.getTrust(bobKey) != null);
            host.run(500);
            assertEquals("decided by a closed trust screen", IdentityTrust.TrustLevel.UNDECIDED, keys.getTrust(bobKey));
            LoginFixture.until(host, 5000, () -> QTMMessageService.getSipRegistrationState(null) == 2);   // SIP registered again
            shadowOf(chat).clickMenuItem(R.id.action_call);
            TrustKeysActivity forCall = host.waitFor(TrustKeysActivity.class, 5000);
            LoginFixture.until(host, 10000, forCall::isFinishing);
            assertEquals(IdentityTrust.TrustLevel.TRUSTED, keys.getTrust(bobKey));
            assertEquals(Activity.RESULT_OK, shadowOf(forCall).getResultCode());
            assertTrue(shadowOf(forCall).getResultIntent().getBooleanExtra("session", false));
            try {
                LoginFixture.until(host, 5000, () -> host.current instanceof CallOutgoingActivity);   // may open while the trust screen closes
            } catch (AssertionError e) {
                throw new AssertionError("no call; toast: " + ShadowToast.getTextOfLatestToast(), e);
            }
            assertEquals(BOB, CallManager.getCore().getCurrentCall().getRemoteAddress().getUserName());
        }
    }

    /**
     * Job 2: once each side holds the other's keys and the app has trusted them, texts go out at once,
     * encrypted (a "BLOCK:" notice stays plain), and the contact's encrypted message is read. A key
     * fetch that failed is made again when the trust screen shows once more.
     */
    @Test
    public void trustingAccountsExchangeMessages() throws Exception {
        Peer.friends(ME2, BOB2);
        try (OmemoPeer bob = new OmemoPeer(BOB2)) {
            AppHost host = LoginFixture.login(ME2, "trus0103");
            publishedKeys(host, bob, ME2);                   // bob takes the app's keys
            OmemoKeyService.KeyTransport real = OmemoKeyService.transport;
            OmemoKeyService.transport = new OmemoKeyService.KeyTransport() {   // the first fetch of bob's bundle fails (as one that timed out)
                boolean failed;

                @Override
                public void publishKeys(Account account) {
                    real.publishKeys(account);
                }

                @Override
                public void fetchDeviceList(Account account, Jid jid) {
                    real.fetchDeviceList(account, jid);
                }

                @Override
                public void fetchBundle(Account account, SignalProtocolAddress address) {
                    if (failed) {
                        real.fetchBundle(account, address);
                    } else {
                        failed = true;
                        account.keyService.fetchFailed(address);
                    }
                }
            };
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB2);
            chat.inputField.setText("first");
            chat.findViewById(R.id.textSendButton).performClick();
            host.waitFor(TrustKeysActivity.class, 5000);
            assertEquals("first", nextBody(host, bob.peer).getBody());   // no key of bob's: plain

            chat.inputField.setText("second");
            chat.findViewById(R.id.textSendButton).performClick();
            ConversationTest.passTrust(host, chat);          // asked once more: the failed fetch is made again, and trusted
            org.jivesoftware.smack.packet.Message second = nextBody(host, bob.peer);
            assertNull(second.getBody());
            assertEquals("second", bob.decrypt(second));
            assertEquals(com.albeto.messenger.entities.Message.ENCRYPTION_OMEMO, chat.conversation.findMessage(second.getStanzaId()).getEncryption());

            bob.sendEncrypted(ME2, "secret");
            ConversationTest.waitUntil(host, "the decrypted message", () -> chat.messages.size() == 3);
            assertEquals("secret", chat.messages.get(2).getBody());
            chat.onOptionsItemSelected(ConversationTest.optionsMenu(chat).findItem(R.id.action_block));
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            org.jivesoftware.smack.packet.Message block = nextBody(host, bob.peer);
            assertEquals("BLOCK:" + Peer.jid(ME2), block.getBody());
            assertNull(block.getExtension("encrypted", OmemoPeer.NS));
        }
    }

    /**
     * Job 3: edit profile from settings. Each check refuses its input with an error on its field;
     * input that passes every check goes nowhere (the code only checks the network, and says so offline).
     */
    @Test
    public void profileEditChecks() throws Exception {
        AppHost host = LoginFixture.login(ME3, "trus0105");
        SettingsTest.click(SettingsTest.settings(host), "profile_edit");
        ProfileEditActivity p = host.waitFor(ProfileEditActivity.class, 3000);
        int[] fields = {R.id.user_name, R.id.user_email_id, R.id.user_phone_number};
        String[][] refused = {{"", "a@b.co", "5551234567"}, {"Jean-Luc", "a@b.co", "5551234567"},
                {"Anne Lee", "", "5551234567"}, {"Anne Lee", "a@b", "5551234567"},
                {"Anne Lee", "a@b.co", "555123456"}, {"Anne Lee", "a@b.co", "555 123 45"}};
        for (int i = 0; i < refused.length; i++) {
            fillAndSave(p, fields, refused[i]);
            assertNotNull(refused[i][i / 2], ((EditText) p.findViewById(fields[i / 2])).getError());
        }
        ShadowToast.reset();
        fillAndSave(p, fields, new String[]{"Anne Lee", "anne@example.com", "5551234567"});
        host.run(300);
        for (int field : fields) {
            assertNull(((EditText) p.findViewById(field)).getError());
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertSame(p, host.current);
        ConnectivityManager cm = (ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        p.findViewById(R.id.save_button).performClick();
        assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
    }

    static void fillAndSave(Activity screen, int[] fields, String[] values) {
        for (int i = 0; i < fields.length; i++) {
            EditText field = screen.findViewById(fields[i]);
            field.setText(values[i]);
            field.setError(null);
        }
        screen.findViewById(R.id.save_button).performClick();
    }

    /**
     * Job 4: from settings, the avatar screen (the server's avatar support read over XMPP) takes a
     * picture from the picker and publishes it to the account's PEP avatar nodes; the account then
     * has it and the screen shows it when opened again; skip leaves the screen.
     */
    @Test
    public void avatarChosenPublishedAndShown() throws Exception {
        Peer.friends(ME3, READER);
        AppHost host = LoginFixture.login(ME3, "trus0105");
        AppSettingsActivity.SettingsFragment settings = SettingsTest.settings(host);
        SettingsTest.click(settings, "profile_picture");
        PublishProfilePictureActivity screen = host.waitFor(PublishProfilePictureActivity.class, 3000);
        host.run(300);
        assertFalse(screen.findViewById(R.id.publish_button).isEnabled());
        File picture = new File(host.app.getCacheDir(), "me.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        screen.findViewById(R.id.account_image).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue("no avatar support read: " + ((TextView) screen.findViewById(R.id.hint_or_warning)).getText(),
                screen.findViewById(R.id.publish_button).isEnabled());

        screen.findViewById(R.id.publish_button).performClick();
        LoginFixture.until(host, 15000, screen::isFinishing);
        assertEquals("Avatar has been published", ShadowToast.getTextOfLatestToast());
        Account account = ((BaseActivity) host.current).currentAccount;
        assertNotNull(account.getAvatar());
        try (Peer reader = new Peer(READER)) {
            PubSubManager pep = PubSubManager.getInstanceFor(reader.connection, JidCreate.bareFrom(Peer.jid(ME3)));
            assertEquals(account.getAvatar(), pep.getLeafNode("urn:xmpp:avatar:metadata").getItems().get(0).getId());
        }

        host.run(300);
        SettingsTest.click(settings, "profile_picture");
        screen = host.waitFor(PublishProfilePictureActivity.class, 3000);
        host.run(300);
        assertNotNull(((ImageView) screen.findViewById(R.id.account_image)).getDrawable());
        screen.findViewById(R.id.cancel_button).performClick();
        LoginFixture.until(host, 3000, () -> host.current instanceof AppSettingsActivity);
    }

    /**
     * The file (521) and forward (529) gates: no picker and nothing forwarded while the contact's
     * key is pending; both go on once it is trusted. A contact whose device list cannot be read
     * ends the trust screen's wait.
     */
    @Test
    public void fileAndForwardGatesAndAFailedKeyFetch() throws Exception {
        Peer.friends(ME4, BOB4);
        Peer.friends(ME4, CAROL4);
        Peer.friends(ME4, READER);
        try (OmemoPeer bob = new OmemoPeer(BOB4); OmemoPeer reader = new OmemoPeer(READER)) {
            AppHost host = LoginFixture.login(ME4, "trus0107");
            HeldFetches held = new HeldFetches(OmemoKeyService.transport);
            OmemoKeyService.transport = held;
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB4);
            ResolveInfo picker = new ResolveInfo();
            picker.activityInfo = new ActivityInfo();
            picker.activityInfo.packageName = "com.android.documentsui";
            picker.activityInfo.name = "Picker";
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
            chat.onOptionsItemSelected(ConversationTest.optionsMenu(chat).findItem(R.id.action_attach_file));
            TrustKeysActivity forFile = host.waitFor(TrustKeysActivity.class, 5000);
            host.run(500);
            held.release();                                  // the list comes; bob's bundle is on its way
            LoginFixture.until(host, 10000, () -> !held.calls.isEmpty());
            host.run(500);
            assertFalse(forFile.isFinishing());
            assertTrue("a picker while a key is pending", host.handedOut.isEmpty());
            held.release();
            LoginFixture.until(host, 10000, () -> !host.handedOut.isEmpty());
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) host.handedOut.get(0).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            OmemoKeyService.transport = held.real;

            // carol's published device list cannot be read (an id out of range): the wait ends
            try (Peer carol = new Peer(CAROL4)) {
                PepManager.getInstanceFor(carol.connection).publish(OmemoPeer.NS + ".devicelist", new PayloadItem<>("current",
                        new SimplePayload("<list xmlns='" + OmemoPeer.NS + "'><device id='99999999999'/></list>")));
                chat.switchToConversation(chat.messageService.getOrCreateConversation(chat.currentAccount, Jid.parse(Peer.jid(CAROL4)), false), null, false, true);
                MessageConversationActivity withCarol = host.waitFor(MessageConversationActivity.class, 10000);
                ConversationTest.waitUntil(host, "carol online", () -> "online".equals(String.valueOf(withCarol.getSupportActionBar().getSubtitle())));
                carol.send(ME4, "pass it on");                  // forwarded below
                LoginFixture.until(host, 20000, () -> ConversationTest.message(withCarol, "pass it on") != null);
                withCarol.onOptionsItemSelected(ConversationTest.optionsMenu(withCarol).findItem(R.id.action_attach_file));
                TrustKeysActivity forCarol = host.waitFor(TrustKeysActivity.class, 5000);
                LoginFixture.until(host, 15000, forCarol::isFinishing);

                // forwarding carol's message (529) to a contact whose key is pending waits; it goes once trusted
                OmemoKeyService.transport = held;
                LoginFixture.until(host, 5000, () -> host.current == withCarol);
                withCarol.onContextItemSelected(ConversationTest.contextMenu(host, withCarol, "pass it on").findItem(R.id.forward_message));
                ConversationTest.pick(host, host.waitFor(ContactPickerActivity.class, 5000), READER);
                TrustKeysActivity forForward = host.waitFor(TrustKeysActivity.class, 10000);
                host.run(500);
                held.release();
                LoginFixture.until(host, 10000, () -> !held.calls.isEmpty());
                host.run(500);
                assertFalse(forForward.isFinishing());
                assertNull("forwarded while a key is pending", reader.peer.nextBody(100));
                held.release();
                assertEquals("pass it on", reader.decrypt(nextBody(host, reader.peer)));
            }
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

    /** The next message with a body or an encrypted one the peer receives while the app runs (at most 15 s). */
    static org.jivesoftware.smack.packet.Message nextBody(AppHost host, Peer peer) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            host.run(100);
            org.jivesoftware.smack.packet.Message m = peer.next(x -> x.getBody() != null || x.getExtension("encrypted", OmemoPeer.NS) != null, 50);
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
    static final class HeldFetches implements OmemoKeyService.KeyTransport {
        final OmemoKeyService.KeyTransport real;
        final List<Runnable> calls = new CopyOnWriteArrayList<>();

        HeldFetches(OmemoKeyService.KeyTransport real) {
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
