/*
 * Tests of SIP voice calls that start the app, log in through its screens and reach the home
 * screen or a chat before any call is made. Each test gets the shared core from
 * `CallManager.getCore()` and uses it to play the far party: `receiveCall` brings in a call, and
 * `remoteRinging`, `remoteAnswer` and `remoteEnd` move an outgoing one along. The helpers `home`,
 * `until` and `settle` carry the shared steps. `home` makes the contacts and logs in, `until` runs
 * the app's looper while polling, and `settle` waits until every call is released before the next
 * call starts.
 */
package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.QTMCallActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.settings.VoipSettingsActivity;
import com.albeto.settings.VoipSettingsFragment;
import com.albeto.voip.BootReceiver;
import com.albeto.voip.CallActivity;
import com.albeto.voip.CallConfig;
import com.albeto.voip.CallIncomingActivity;
import com.albeto.voip.CallManager;
import com.albeto.voip.CallOutgoingActivity;
import com.albeto.voip.QTMCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.Reason;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Issue 7: voice calls over SIP, from the app's start (log in through the screens, home, a chat). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * ME is the user who logs in; BOB and CAROL become ME's mutual contacts only through `home`.
     */
    static final String ME = "+250788000071", BOB = "+250788000072", CAROL = "+250788000073";

    static String sip(String user) {
        return "sip:" + user + "@localhost:5061";
    }

    /** Runs the app until the condition holds. */
    static void until(AppHost host, String what, BooleanSupplier condition) throws Exception {
        // The 10 s deadline is measured on the wall clock. The condition is checked before each
        // run, so one that already holds returns without running the app at all.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure names the awaited step, e.g. "not reached: SIP registration".
                throw new AssertionError("not reached: " + what);
            }
            host.run(50);
        }
    }

    /** Logged in as ME, the given users mutual contacts, on the home screen with the SIP account registered. */
    static AppHost home(String... friends) throws Exception {
        // The friendships are made on the server before the login, so they are already in ME's
        // roster when the app starts; with no arguments, no contact is made.
        for (String friend : friends) {
            Peer.friends(ME, friend);
        }
        AppHost host = LoginFixture.login(ME, "voip0701");
        // `home` returns only after the registration state reads 2, the same value every later
        // registration wait in this class checks for.
        until(host, "SIP registration", () -> QTMMessageService.getSipRegistrationState(null) == 2);
        return host;
    }

    /** Runs the app until the calls are released and it is back on a screen of that type. */
    static void settle(AppHost host, Class<?> screen) throws Exception {
        // Both parts must hold together: the core has no call left, and the current screen is an
        // instance of the given class (a subclass also counts).
        until(host, "back with no call", () -> CallManager.getCore().getCallsNb() == 0 && screen.isInstance(host.current));
        // The extra 300 ms lets the work queued by the call's end run out before the test goes on.
        host.run(300);
    }

    static CallLogEntry row(AppHost host, LinphoneCall call) {
        // Looks up the call log row by the call's own id; a call the app never logged gives null,
        // which the hidden-contact check relies on.
        return DatabaseBackend.getInstance(host.app).getCallLogEntry(call.getCallLog().getCallId());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String missedCallNotification(AppHost host) {
        // Reads the notification posted under id 3 from the shadow notification manager: null when
        // none is shown, otherwise its `EXTRA_TEXT`.
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void callFromChat() throws Exception {
        AppHost host = home(BOB);
        BaseActivity home = (BaseActivity) host.current;
        home.switchToConversation(home.messageService.getOrCreateConversation(home.currentAccount, Jid.parse(Peer.jid(BOB)), false), null, false, true);
        MessageConversationActivity chat = host.waitFor(MessageConversationActivity.class, 10000);
        // Registration is checked again after the chat opens, before the key exchange that has to
        // come ahead of any call.
        until(host, "SIP registration", () -> QTMMessageService.getSipRegistrationState(null) == 2);
        LinphoneCore core = CallManager.getCore();
        try (OmemoPeer keys = new OmemoPeer(BOB)) {          // a call waits for bob's keys: published, trusted at a first text
            ConversationTest.waitUntil(host, "bob online", () -> "online".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
            chat.inputField.setText("hi");
            chat.findViewById(R.id.textSendButton).performClick();
            ConversationTest.passTrust(host, chat);
        }
        // After the trust exchange the account must still be registered, or the call menu item has
        // nothing to call through.
        until(host, "SIP registration", () -> QTMMessageService.getSipRegistrationState(null) == 2);

        shadowOf(chat).clickMenuItem(R.id.action_call);
        host.waitFor(CallOutgoingActivity.class, 10000);
        LinphoneCall call = core.getCurrentCall();
        assertEquals(sip(BOB), call.getRemoteAddress().asStringUriOnly());
        assertEquals(LinphoneCall.State.OutgoingProgress, call.getState());
        // Gives the outgoing screen time to bind the contact's name before it is read.
        host.run(200);
        assertEquals(BOB, text(CallOutgoingActivity.getInstance(), R.id.contact_name));
        core.remoteRinging(call);
        assertEquals(LinphoneCall.State.OutgoingRinging, call.getState());
        // A second press while the first call rings must not add a call; the core's call count
        // stays at one.
        shadowOf(chat).clickMenuItem(R.id.action_call);
        assertEquals("a call while one is active does nothing", 1, core.getCallsNb());

        core.remoteAnswer(call);
        CallActivity screen = host.waitFor(CallActivity.class, 10000);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        // The row is read while the call runs, so its `startTime` can be checked against the
        // `endTime` of a fresh read after the hang-up.
        CallLogEntry row = row(host, call);
        assertEquals(CallLogEntry.DIRECTION_OUTGOING, row.direction);
        assertEquals(CallLogEntry.STATUS_ANSWERED, row.status);
        screen.findViewById(R.id.hang_up).performClick();
        assertEquals(LinphoneCall.State.CallEnd, call.getState());
        settle(host, MessageConversationActivity.class);
        assertTrue(screen.isDestroyed());
        assertTrue(row(host, call).endTime >= row.startTime);
        // The call ended, and registration is waited for again before the next call is placed.
        until(host, "SIP registration", () -> QTMMessageService.getSipRegistrationState(null) == 2);
        shadowOf(chat).clickMenuItem(R.id.action_call);
        host.waitFor(CallOutgoingActivity.class, 10000);
        // The far side ends the call with `Declined` before any answer; the app has to show the
        // `error_call_declined` toast and return to the chat.
        core.remoteEnd(core.getCurrentCall(), Reason.Declined);
        settle(host, MessageConversationActivity.class);
        assertEquals(chat.getString(R.string.error_call_declined), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected, and the active network is cleared. The
        // connectivity broadcast then lets the app's receiver see the change, which makes the core
        // report the network unreachable.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
        assertFalse(core.isNetworkReachable());
        // The toast count is taken first, so the later check proves that no toast at all appeared.
        // The latest toast's text serves only as the failure message.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(chat).clickMenuItem(R.id.action_call);
        host.run(300);
        // Without network the code only logs error_network_unreachable: no call, no screen, no toast.
        assertEquals(0, core.getCallsNb());
        assertEquals(ShadowToast.getTextOfLatestToast(), toasts, ShadowToast.shownToastCount());
        assertFalse(host.current instanceof CallOutgoingActivity);
    }

    @Test
    public void incomingCalls() throws Exception {
        // Incoming calls from the home screen: accept, then mute and speaker, then a local
        // decline, then two calls the caller gives up on, and finally calls from a hidden contact
        // and from a stranger.
        AppHost host = home(BOB, CAROL);
        LinphoneCore core = CallManager.getCore();

        LinphoneCall call = core.receiveCall(sip(BOB));
        CallIncomingActivity ringing = host.waitFor(CallIncomingActivity.class, 10000);
        assertEquals(BOB, text(ringing, R.id.contact_name));
        ringing.findViewById(R.id.accept).performClick();
        CallActivity screen = host.waitFor(CallActivity.class, 10000);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertEquals(BOB, text(screen, R.id.contact_name));
        // Each press toggles its own setting, one press each: mute is turned on, and the speaker
        // is turned on.
        screen.findViewById(R.id.micro).performClick();
        screen.findViewById(R.id.speaker).performClick();
        assertTrue(core.isMicMuted() && core.isSpeakerEnabled());
        assertTrue(screen.findViewById(R.id.micro).isSelected());
        screen.findViewById(R.id.hang_up).performClick();
        assertEquals(LinphoneCall.State.CallEnd, call.getState());
        assertEquals(CallLogEntry.DIRECTION_INCOMING, row(host, call).direction);
        assertEquals(CallLogEntry.STATUS_ANSWERED, row(host, call).status);
        // The call was taken from the home screen, so the app must return to
        // `StartConversationActivity`.
        settle(host, StartConversationActivity.class);

        LinphoneCall declined = core.receiveCall(sip(BOB));
        host.waitFor(CallIncomingActivity.class, 10000).findViewById(R.id.decline).performClick();
        assertEquals(LinphoneCall.State.CallEnd, declined.getState());
        // A call declined on the phone is stored as missed, while a call the caller gives up on is
        // stored as rejected (see the loop below).
        assertEquals(CallLogEntry.STATUS_MISSED, row(host, declined).status);
        settle(host, StartConversationActivity.class);

        // Two calls the caller gave up on: the notification names the caller, then counts.
        for (String expected : new String[]{BOB, "2 missed calls"}) {
            LinphoneCall missed = core.receiveCall(sip(BOB));
            host.waitFor(CallIncomingActivity.class, 10000);
            core.remoteEnd(missed, Reason.NotAnswered);
            until(host, "missed-call notification", () -> expected.equals(missedCallNotification(host)));
            assertEquals(CallLogEntry.STATUS_REJECTED, row(host, missed).status);
            settle(host, StartConversationActivity.class);
        }
        // A fresh home screen is opened so that its missed-call count is read anew; it must match
        // the two given-up calls of the loop.
        Activity home = host.open(new Intent(host.app, StartConversationActivity.class));
        until(host, "missed-call count", () -> "2".equals(text(home, R.id.missed_calls_count)));

        // A hidden contact's call and a stranger's call are declined at once, with no screen and no row.
        ((BaseActivity) home).currentAccount.roster.getContact(Jid.parse(Peer.jid(CAROL)), false).setGroupName("1");
        LinphoneCall hidden = core.receiveCall(sip(CAROL));
        // The stranger's number is not in the roster, so its call ends with `Unknown` as the
        // reason, where the hidden contact's call ends with `Declined`.
        LinphoneCall stranger = core.receiveCall("sip:+250788000099@localhost:5061");
        assertEquals(Reason.Declined, hidden.getReason());
        assertEquals(Reason.Unknown, stranger.getReason());
        assertNull(row(host, hidden));
        // Gives the app time to open a screen if it wrongly would; none may appear.
        host.run(300);
        assertFalse(host.current instanceof CallIncomingActivity);
    }

    @Test
    public void secondCallWhileBusyIsDeclined() throws Exception {
        // A second caller gets `Busy` while the first call rings, again while it runs, and once
        // more just before an accept. The first call goes on each time.
        AppHost host = home(BOB, CAROL);
        LinphoneCore core = CallManager.getCore();
        LinphoneCall call = core.receiveCall(sip(BOB));
        CallIncomingActivity ringing = host.waitFor(CallIncomingActivity.class, 10000);
        // `receiveCall` hands back CAROL's call already refused, so its reason can be read at
        // once.
        assertEquals("while ringing", Reason.Busy, core.receiveCall(sip(CAROL)).getReason());
        // The refused call is released only later, so the core is waited on until one call remains
        // before going on.
        until(host, "declined call released", () -> core.getCallsNb() == 1);
        ringing.findViewById(R.id.accept).performClick();
        host.waitFor(CallActivity.class, 10000);
        assertEquals("in a call", Reason.Busy, core.receiveCall(sip(CAROL)).getReason());
        until(host, "declined call released", () -> core.getCallsNb() == 1);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());

        // accepted while the declined call is not yet released: the accepted call goes on
        host.current.findViewById(R.id.hang_up).performClick();
        settle(host, StartConversationActivity.class);
        LinphoneCall next = core.receiveCall(sip(BOB));
        ringing = host.waitFor(CallIncomingActivity.class, 10000);
        // This time the accept follows the busy refusal at once, without waiting for the refused
        // call to be released; the accepted call must still reach `StreamsRunning`.
        assertEquals(Reason.Busy, core.receiveCall(sip(CAROL)).getReason());
        ringing.findViewById(R.id.accept).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, next.getState());
    }

    @Test
    public void callServiceAndReceivers() throws Exception {
        AppHost host = new AppHost();
        shadowOf(host.app).clearStartedServices(); // the app's own start asks for it too: leave it to the boot
        // The broadcast targets the boot receiver by class, so only that receiver gets it and
        // starts `QTMCallService`.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, BootReceiver.class));
        until(host, "call service started on boot", QTMCallService::isRunning);
        LinphoneCore core = CallManager.getCore();

        // Keep-alive follows the screen: off with the screen, back on when the screen turns on.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run(50);
        assertFalse(core.isKeepAliveEnabled());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run(50);
        assertTrue(core.isKeepAliveEnabled());

        LinphoneCall call = core.receiveCall(sip(BOB));
        // Shutdown ends the running call and stops the core, so a new incoming call must throw
        // `LinphoneCoreException`.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.run(50);
        assertEquals(LinphoneCall.State.CallEnd, call.getState());
        try {
            core.receiveCall(sip(BOB));
            throw new AssertionError("the core still runs after shutdown");
        } catch (LinphoneCoreException expected) {
        }
    }

    @Test
    public void voipSettingsAndCallActivity() throws Exception {
        AppHost host = home(BOB);
        Activity settings = host.open(new Intent(host.app, VoipSettingsActivity.class));
        // The settings fragment is placed at `android.R.id.content`, so it is found there by id.
        VoipSettingsFragment fragment = (VoipSettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The account's summary begins with ME's SIP address followed by the registration text,
        // e.g. "sip:" + ME + "@localhost:5061 (Registration…".
        assertTrue(fragment.findPreference("voip_account").getSummary().toString().startsWith(sip(ME) + " (Registration"));
        ((CheckBoxPreference) fragment.findPreference(CallConfig.KEY_VIDEO_ENABLED)).setChecked(true);
        assertTrue(CallConfig.getInstance().isVideoEnabled());

        // The core is stopped first, so opening the call screen must start it again.
        CallManager.stopCore();
        Activity callScreen = host.open(new Intent(host.app, QTMCallActivity.class));
        assertTrue(CallManager.isCoreStarted());
        assertFalse("BOB can be called", callScreen.isFinishing());
        host.run(1000);   // made while the core was stopped, the screen gets its call listener 500 ms later
        // A stranger's call is refused with `Unknown` only once the screen's call listener is in
        // place, after the wait above.
        assertEquals(Reason.Unknown, CallManager.getCore().receiveCall("sip:+250788000099@localhost:5061").getReason());
        settle(host, QTMCallActivity.class);
        ((BaseActivity) callScreen).currentAccount.roster.getContact(Jid.parse(Peer.jid(BOB)), false).setGroupName("1");
        assertTrue("nobody to call", host.open(new Intent(host.app, QTMCallActivity.class)).isFinishing());
    }
}
