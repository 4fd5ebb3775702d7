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
    static final String ME = "+250788000101", BOB = "+250788000102";

    /**
     * Job 1: the app publishes its keys at login; sending a text to a contact with no trusted key
     * opens the trust screen, which fetches the contact's keys; while a key is still being fetched
     * the text and a call wait; then the screen trusts the fetched key and returns OK, and the text
     * goes out and the call starts.
     */
    @Test
    public void keysPublishedFetchedAndTrusted() throws Exception {
        Peer.friends(ME, BOB);
        try (OmemoPeer bob = new OmemoPeer(BOB)) {
            AppHost host = LoginFixture.login(ME, "trus0101");
            Account account = ((BaseActivity) host.current).currentAccount;
            LogPrefix keys = account.logPrefix;
            Map<Integer, IdentityKey> published = publishedKeys(host, bob, ME);
            assertEquals(keys.getIdentityKeyPair().getPublicKey(), published.get(keys.identity.deviceId));

            HeldBundles held = new HeldBundles(LogPrefix.transport);
            LogPrefix.transport = held;
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB);
            chat.inputField.setText("held");
            chat.findViewById(R.id.textSendButton).performClick();
            ShadowActivity.IntentForResult textRequest = trustRequest(chat);
            assertEquals(520, textRequest.requestCode);
            TrustKeysActivity forText = host.waitFor(TrustKeysActivity.class, 5000);
            LoginFixture.until(host, 10000, () -> !held.calls.isEmpty());
            assertTrue(creatingSessionShown());
            assertNull("sent while a key is pending", bob.peer.nextBody(1000));

            LoginFixture.until(host, 5000, () -> QTMMessageService.getSessionState(null) == 2);   // SIP registered again after the screen change
            shadowOf(chat).clickMenuItem(R.id.action_call);
            System.out.println("DBG toast=" + ShadowToast.getTextOfLatestToast() + " pend=" + keys.getPendingKeys(chat.conversation) + " calls=" + CallManager.getCore().getCallsNb());
            ShadowActivity.IntentForResult callRequest = trustRequest(chat);
            assertEquals(12, callRequest.requestCode);
            TrustKeysActivity forCall = host.waitFor(TrustKeysActivity.class, 5000);
            host.run(500);
            assertEquals(0, CallManager.getCore().getCallsNb());
            assertFalse(forText.isFinishing() || forCall.isFinishing());

            String bobKey = LogPrefix.fingerprintOf(bob.identity.getPublicKey());
            held.release();
            LoginFixture.until(host, 10000, () -> forText.isFinishing() && forCall.isFinishing());
            assertEquals(IdentityTrust.TrustLevel.TRUSTED, keys.getTrust(bobKey));
            for (TrustKeysActivity screen : new TrustKeysActivity[]{forText, forCall}) {
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
                assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("session", false));
            }
            returnResult(chat, textRequest, forText);
            assertEquals("held", bob.peer.nextBody(10000).getBody());
            returnResult(chat, callRequest, forCall);
            host.waitFor(CallOutgoingActivity.class, 5000);
            assertEquals(Peer.jid(BOB).replace("@localhost", ""), CallManager.getCore().getCurrentCall().getRemoteAddress().getUserName());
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

    static boolean creatingSessionShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing() && "Creating Session".equals(shadowOf((ProgressDialog) d).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The last trust screen the activity started for a result (older starts are dropped). */
    static ShadowActivity.IntentForResult trustRequest(Activity caller) {
        ShadowActivity.IntentForResult last = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(TrustKeysActivity.class.getName())) {
                last = r;
            }
        }
        return last;
    }

    /** Hands a finished screen's result to the activity that started it (as Android does on return). */
    static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity screen) {
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The app's key transport with bundle fetches held back until release(): a slow network, made deterministic. */
    static final class HeldBundles implements LogPrefix.KeyTransport {
        final LogPrefix.KeyTransport real;
        final List<Runnable> calls = new CopyOnWriteArrayList<>();

        HeldBundles(LogPrefix.KeyTransport real) {
            this.real = real;
        }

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
            calls.add(() -> real.fetchBundle(account, address));
        }

        void release() {
            for (Runnable call : calls) {
                call.run();
            }
            calls.clear();
        }
    }
}
