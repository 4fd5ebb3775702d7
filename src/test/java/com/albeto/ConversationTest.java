/*
 * Tests of the chat screen that start the app and log in through `LoginFixture`. The chat is
 * reached by taps on the home screen's lists. `Peer` connections play the other users on a local
 * XMPP server, and some of them also set up server state: friendships, pending requests, rooms and
 * archived messages. The helpers at the bottom drive the screens and wait. `waitUntil`, `next` and
 * `nextOffer` run the app's looper in 50 ms steps while they poll, so the app's timers and
 * callbacks keep running while a test waits. The menu tests use ANN, BEN and CAT, users of their
 * own, because blocking, clearing and archiving change the server state those users are left in.
 */
package com.albeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.albeto.messenger.R;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.RosterItem;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.ConferenceDetailsActivity;
import com.albeto.messenger.ui.ContactDetailsActivity;
import com.albeto.messenger.ui.ContactPickerActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.messenger.ui.TrustKeysActivity;
import com.albeto.messenger.xmpp.XmppConnection;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The chat screen (issue 6), from the app's start: log in through the login screen, open the chat
 * from the home screen, with prosody and {@link Peer}s as the other parties.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * ME logs in with `ME_PASSWORD`; BOB, CAROL, DAVE and ERIN take the contact roles that each
     * test sets up on the server.
     */
    static final String ME = "+250788000021";
    static final String ME_PASSWORD = "conv2101";
    static final String BOB = "+250788000022";
    static final String CAROL = "+250788000023";
    static final String DAVE = "+250788000024";
    static final String ERIN = "+250788000025";
    /**
     * The file tests have a pair of their own: FILER logs in with `FILER_PASSWORD`, and FILE_PEER
     * is the live party that takes or makes the offers.
     */
    static final String FILER = "+250788000131";
    static final String FILER_PASSWORD = "file131131";
    static final String FILE_PEER = "+250788000132";
    // the menu tests' own users (they block, clear, retract and archive)
    static final String ANN = "+250788000141";
    static final String ANN_PASSWORD = "conv1411";
    static final String BEN = "+250788000142";
    static final String CAT = "+250788000143";

    @Before
    public void endTheLastApp() throws Exception {
        // the last test's app ends before the peers change the server state it would still hear
        new AppHost(LoginFixture.deviceOf(ME));
        // its late refreshes, still queued, fail on the fresh process: let them run out here
        for (int i = 0; i < 20; i++) {
            try {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
                break;
            } catch (RuntimeException lastApp) {
                // a callback of the last test's app
            }
        }
    }

    /** Job 1: title, presence subtitle, messages under day headers, sent/delivered/read ticks, the draft kept. */
    @Test
    public void openChat() throws Exception {
        Peer.friends(ME, BOB);
        try (Peer bob = new Peer(BOB)) {
            // The message carries a delay stamp 24 h in the past and is sent before ME logs in, so
            // the app gets it dated yesterday.
            bob.connection.sendStanza(bob.connection.getStanzaFactory().buildMessageStanza().to(Peer.jid(ME))
                    .ofType(org.jivesoftware.smack.packet.Message.Type.chat).setBody("from yesterday")
                    .addExtension(new DelayInformation(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L))).build());
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            MessageConversationActivity chat = openChat(host, BOB);
            assertEquals(BOB, chat.getSupportActionBar().getTitle().toString());
            assertEquals("online", chat.getSupportActionBar().getSubtitle().toString());
            bob.send(ME, "from today");
            waitUntil(host, "two messages", () -> chat.messages.size() == 2);
            assertEquals("from yesterday", bodyAt(chat, 0));
            assertEquals("from today", bodyAt(chat, 1));
            assertEquals(chat.getString(R.string.media_yesterday), dayHeader(chat, 0));
            assertEquals(chat.getString(R.string.media_today), dayHeader(chat, 1));
            // Different header ids put the two messages under separate day headers.
            assertNotEquals(headers(chat).getHeaderId(0), headers(chat).getHeaderId(1));

            // `send` returns BOB's copy of the message; its stanza id is what the displayed marker
            // refers to later.
            org.jivesoftware.smack.packet.Message got = send(host, chat, bob, "tick");
            waitUntil(host, "the sent message listed", () -> chat.messages.size() == 3);
            Message sent = chat.messages.get(2);
            // The delivered state is proven by the status value 7 together with the visible
            // received indicator on row 2.
            waitUntil(host, "delivered tick", () -> sent.getStatus() == 7 && indicatorShown(chat, 2));
            bob.displayed(ME, got.getStanzaId());
            waitUntil(host, "read tick", () -> sent.getStatus() == 8 && indicatorShown(chat, 2));

            chat.inputField.setText("half written");
            // The draft must survive going back to the home screen and opening the same chat
            // again.
            MessageConversationActivity again = reopen(host, chat, BOB);
            assertEquals("half written", again.inputField.getText().toString());
        }
    }

    /** Job 2: IME send and Enter send (only when the setting allows it); an empty box and the 5000-character limit send nothing. */
    @Test
    public void sendByImeAndEnterWithinTheLimit() throws Exception {
        Peer.friends(ME, BOB);
        try (Peer bob = new Peer(BOB)) {
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            MessageConversationActivity chat = openChat(host, BOB);
            chat.inputField.setText("by ime");
            chat.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // Each send to BOB first passes the trust screen, which returns to the same chat.
            passTrust(host, chat);
            assertEquals("by ime", bob.nextBody(10000).getBody());

            chat.inputField.setText("by enter");
            // Only a key-down event is sent; that alone is enough to send while the setting is on.
            chat.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            passTrust(host, chat);
            assertEquals("by enter", bob.nextBody(10000).getBody());

            chat.inputField.setText("   ");
            chat.findViewById(R.id.textSendButton).performClick();
            // Spaces alone are not sent; the box is left empty.
            assertEquals("", chat.inputField.getText().toString());
            // Builds exactly 5000 'a' characters: a fresh `char[5000]` is all '\0', and each of
            // those is replaced with 'a'.
            String tooLong = new String(new char[5000]).replace('\0', 'a');
            chat.inputField.setText(tooLong);
            host.run(200);
            assertEquals("You've reached max character limit 5000", ShadowToast.getTextOfLatestToast());
            assertFalse(chat.findViewById(R.id.textSendButton).isEnabled());
            // The IME path checks the same limit but shows its own toast text, different from the
            // typing toast.
            chat.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
            host.run(200);
            assertEquals("Reached message length limit of 5000 characters", ShadowToast.getTextOfLatestToast());
            assertSame("no trust screen either", chat, host.current);

            // The setting is written to the "QTM" preferences with `commit`, so it is stored
            // before the chat is reopened and reads it.
            chat.getSharedPreferences("QTM", Context.MODE_PRIVATE).edit().putBoolean("enter_to_send", false).commit();
            MessageConversationActivity again = reopen(host, chat, BOB);   // set elsewhere, read when the chat opens
            again.inputField.setText("enter off");
            again.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            host.run(500);
            assertSame("Enter does not send when the setting is off", again, host.current);
            // Waits 2 s for any body at BOB; null proves the Enter press sent nothing.
            assertNull("nothing else was sent", bob.nextBody(2000));
        }
    }

    /** Jobs 2 and 7: sending is refused without a network, to an offline contact, to one yet to accept, and to one who added me (banner "add back"). */
    @Test
    public void sendIsRefusedWhenTheContactCannotReceive() throws Exception {
        Peer.friends(ME, BOB);
        // ME's request to ERIN stays unanswered, which makes ERIN the contact yet to accept.
        asks(ME, ERIN);
        try (Peer bob = new Peer(BOB); Peer dave = new Peer(DAVE)) {
            // DAVE requests ME's presence and then writes, so ME gets a conversation with DAVE
            // listed, together with the added-you banner.
            dave.roster.createItemAndRequestSubscription(JidCreate.bareFrom(Peer.jid(ME)), DAVE, null);
            dave.send(ME, "hi, it's dave");
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            MessageConversationActivity chat = openChat(host, BOB);
            ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With both the mobile and the Wi-Fi info null the app finds no network, which gives
            // the `network_unavailable` toast.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            assertRefused(host, chat, chat.getString(R.string.network_unavailable));
            // Wi-Fi is brought back first, so the next refusal is about BOB being offline and not
            // about the network.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
            bob.close();
            waitUntil(host, "bob offline", () -> "offline".equals(chat.getSupportActionBar().getSubtitle().toString()));
            assertRefused(host, chat, "User is not online");
            chat.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
            host.run(200);
            assertEquals("User is not online", ShadowToast.getTextOfLatestToast());

            MessageConversationActivity erin = reopen(host, chat, ERIN);
            assertRefused(host, erin, "User yet to accept your friend request.");

            erin.onBackPressed();
            StartConversationActivity home = host.waitFor(StartConversationActivity.class, 5000);
            // DAVE is reached through the conversations tab, from the conversation his message
            // created.
            home.findViewById(R.id.tab_conversations).performClick();
            MessageConversationActivity withDave = tapRow(host, home.findViewById(R.id.conversations_list), DAVE);
            assertBanner(withDave, R.string.contact_added_you, R.string.add_back);
            // The banner's "add back" action opens an alias dialog; confirming it makes the app
            // send DAVE a subscribed presence.
            withDave.findViewById(R.id.snackbar_action).performClick();
            host.run(200);
            AlertDialog accept = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) accept.findViewById(R.id.jid_alias)).setText("Dave");
            accept.getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertNotNull("dave is accepted", dave.nextPresence(ME, Presence.Type.subscribed, 10000));
        } finally {
            // ME and DAVE are put back to strangers, so the next run starts from the same server
            // state.
            strangers(ME, DAVE);
        }
    }

    /** Job 3: a message that arrives while the chat is open is listed; typing notices both ways. */
    @Test
    public void incomingMessageAndTypingNotices() throws Exception {
        Peer.friends(ME, BOB);
        try (Peer bob = new Peer(BOB)) {
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            MessageConversationActivity chat = openChat(host, BOB);
            bob.send(ME, "while you look");
            waitUntil(host, "the message listed", () -> "while you look".equals(bodyAt(chat, chat.messages.size() - 1)));
            bob.chatState(ME, ChatState.composing);
            waitUntil(host, "typing...", () -> "typing...".equals(chat.getSupportActionBar().getSubtitle().toString()));
            bob.chatState(ME, ChatState.paused);
            waitUntil(host, "online again", () -> "online".equals(chat.getSupportActionBar().getSubtitle().toString()));

            bob.clear();
            chat.inputField.setText("I am wri");
            assertEquals(ChatState.composing, bob.nextChatState(5000));
            // The paused notice depends on the app's own timer, so it is read through the
            // host-driven `nextChatState`, which runs the looper while it waits.
            assertEquals("paused 3 s after the last key", ChatState.paused, nextChatState(host, bob, 8000));
        }
    }



    /** Issue 4 job 6, issue 6 jobs 3 and 7, issue 15: join from the banner (then the box is on), messages both ways, Tab completion, the subject setting, invite, kicked. */
    @Test
    public void groupChat() throws Exception {
        String me = "+250788000121", bobUser = "+250788000122", carolUser = "+250788000123";
        Peer.friends(me, bobUser);
        Peer.friends(me, carolUser);
        try (Peer bob = new Peer(bobUser); Peer carol = new Peer(carolUser)) {
            // BOB creates the room and joins it under bobUser as nick. The invitation is sent
            // before the login, so the room is already listed on the home screen.
            MultiUserChat room = room(bob, bobUser);
            room.invite(JidCreate.entityBareFrom(Peer.jid(me)), "join us");
            AppHost host = LoginFixture.login(me, "group121");
            StartConversationActivity home = (StartConversationActivity) host.current;
            home.findViewById(R.id.tab_conversations).performClick();
            MessageConversationActivity chat = tapRow(host, home.findViewById(R.id.conversations_list), room.getRoom().getLocalpart().toString());
            waitUntil(host, "the join banner", () -> chat.findViewById(R.id.snackbar).getVisibility() == View.VISIBLE);
            assertBanner(chat, R.string.join_conference, R.string.join);
            chat.findViewById(R.id.snackbar_action).performClick();
            // Joined alone is not enough: the test also waits for BOB in the participant list and
            // for the banner to be gone.
            waitUntil(host, "joined with bob there", () -> chat.conversation.getConference().isJoined()
                    && !chat.conversation.getConference().getParticipants().isEmpty()
                    && chat.findViewById(R.id.snackbar).getVisibility() == View.GONE);
            assertTrue("joined: one can type and send", chat.inputField.isEnabled() && chat.findViewById(R.id.textSendButton).isEnabled());
            room.sendMessage("hello room");
            waitUntil(host, "bob's message listed", () -> message(chat, "hello room") != null);
            // With the cursor at the end of "+2507", Tab completes the nick to bobUser followed by
            // ": ".
            chat.inputField.setText("+2507");
            chat.inputField.setSelection(5);
            chat.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
            assertEquals(bobUser + ": ", chat.inputField.getText().toString());
            chat.inputField.append("hi");
            chat.findViewById(R.id.textSendButton).performClick();
            // BOB's connection receives the room message as sent, with the completed prefix in
            // front.
            assertNotNull("the room got it", next(host, bob, m -> (bobUser + ": hi").equals(m.getBody())));

            // "Show group subject": the subject stands for the room's name only while it is on
            room.changeSubject("Weekend");
            chat.onOptionsItemSelected(optionsMenu(chat).findItem(R.id.action_muc_details));
            ConferenceDetailsActivity details = host.waitFor(ConferenceDetailsActivity.class, 5000);
            TextView name = details.findViewById(R.id.conference_name);
            waitUntil(host, "the subject as its name", () -> "Weekend".equals(name.getText().toString()));
            // The setting is turned off in the "QTM" preferences, and `refreshUi` makes the
            // details screen read it again, so the room's own name comes back.
            details.getSharedPreferences("QTM", 0).edit().putBoolean("use_subject", false).commit();
            details.refreshUi();
            waitUntil(host, "its own name", () -> room.getRoom().getLocalpart().toString().equals(name.getText().toString()));
            details.finish();
            // Finishing the details screen must return to the same chat instance.
            waitUntil(host, "back in the chat", () -> host.current == chat);

            RoboMenu menu = optionsMenu(chat);
            assertTrue(menu.findItem(R.id.action_invite).isVisible());
            chat.onOptionsItemSelected(menu.findItem(R.id.action_invite));
            pick(host, host.waitFor(ContactPickerActivity.class, 10000), carolUser);
            waitUntil(host, "back in the chat", () -> host.current == chat);
            // CAROL's connection gets a room invitation, found by the MUC user extension of the
            // stanza.
            assertNotNull("carol is invited", next(host, carol, m -> MUCUser.from(m) != null && MUCUser.from(m).getInvite() != null));

            // The app is kicked under the nickname its conference reports; the banner must then
            // offer to join again.
            room.kickParticipant(Resourcepart.from(chat.conversation.getConference().nickname), "bye");
            waitUntil(host, "the kicked banner", () -> chat.findViewById(R.id.snackbar).getVisibility() == View.VISIBLE);
            assertBanner(chat, R.string.conference_kicked, R.string.join);
        }
    }

    /** Issue 4 job 6, issue 6 job 7: joining fails with the banner for a taken nick, a gone room, a ban, a members-only room. */
    @Test
    public void roomErrors() throws Exception {
        String me = "+250788000124";
        try (Peer owner = new Peer("+250788000125")) {
            // The owner joins this room under me's own name; that is what leads to the
            // `nick_in_use` banner with an edit action.
            MultiUserChat taken = room(owner, me);
            MultiUserChat gone = room(owner, "owner");
            MultiUserChat banned = room(owner, "owner");
            MultiUserChat members = room(owner, "owner");
            // Every room invites me before the room is changed, so each room is listed on the home
            // screen.
            for (MultiUserChat room : new MultiUserChat[]{taken, gone, banned, members}) {
                room.invite(JidCreate.entityBareFrom(Peer.jid(me)), "join us");
            }
            // This room is made persistent and then destroyed, so the join meets a room that is
            // gone.
            configure(gone, "muc#roomconfig_persistentroom");
            gone.destroy("gone", null);
            banned.banUser(JidCreate.entityBareFrom(Peer.jid(me)), "no");
            configure(members, "muc#roomconfig_membersonly");
            AppHost host = LoginFixture.login(me, "group124");
            // Each check returns to the home screen, so the four run one after another.
            assertJoinRefused(host, taken, R.string.nick_in_use, R.string.edit);
            assertJoinRefused(host, gone, R.string.conference_not_found, R.string.leave);
            assertJoinRefused(host, banned, R.string.conference_banned, R.string.leave);
            assertJoinRefused(host, members, R.string.conference_members_only, R.string.leave);
        }
    }

    /** Issue 4 job 6: invite in a chat with bob starts an ad-hoc group chat with the chosen contact and bob. */
    @Test
    public void adhocConference() throws Exception {
        String me = "+250788000126", bobUser = "+250788000127", carolUser = "+250788000128";
        Peer.friends(me, bobUser);
        Peer.friends(me, carolUser);
        try (Peer bob = new Peer(bobUser); Peer carol = new Peer(carolUser)) {
            AppHost host = LoginFixture.login(me, "group126");
            MessageConversationActivity chat = openChat(host, bobUser);
            chat.onOptionsItemSelected(optionsMenu(chat).findItem(R.id.action_invite));
            pick(host, host.waitFor(ContactPickerActivity.class, 10000), carolUser);
            // Waits for a chat whose conversation type is 1, the one the invite switches to.
            waitUntil(host, "the group chat opened", () -> host.current instanceof MessageConversationActivity
                    && ((MessageConversationActivity) host.current).conversation.type == 1);
            assertEquals(chat.getString(R.string.conference_created), ShadowToast.getTextOfLatestToast());
            MessageConversationActivity group = (MessageConversationActivity) host.current;
            assertTrue(group.conversation.getConference().canInvite());
            // Each invitation must come from the new room's own address.
            for (Peer invited : new Peer[]{bob, carol}) {
                assertNotNull(invited.user + " is invited", next(host, invited, m -> MUCUser.from(m) != null && MUCUser.from(m).getInvite() != null
                        && m.getFrom().toString().equals(group.conversation.getJid().toString())));
            }
        }
    }

    /** Job 5: the message context menu: copy text and URL, share, forward, delete; retract and re-edit an own message; send a failed one again. */
    @Test
    public void messageContextMenu() throws Exception {
        Peer.friends(ANN, BEN);
        Peer.friends(ANN, CAT);
        // A time-stamped link, so no message left from an earlier run matches it.
        String link = "https://example.org/page" + System.currentTimeMillis();
        try (Peer ben = new Peer(BEN); Peer cat = new Peer(CAT)) {
            AppHost host = LoginFixture.login(ANN, ANN_PASSWORD);
            MessageConversationActivity chat = openChat(host, BEN);
            ben.send(ANN, link);
            ContextMenu menu = contextMenu(host, chat, link);
            assertTrue(menu.findItem(R.id.forward_message).isVisible());
            assertFalse("only own messages are retracted", menu.findItem(R.id.retract_message).isVisible());
            assertFalse(menu.findItem(R.id.redit_message).isVisible());
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            chat.onContextItemSelected(menu.findItem(R.id.copy_text));
            assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(chat.getString(R.string.message_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
            // The clipboard is emptied first, so the URL check proves a new copy was made.
            clipboard.setText("");
            chat.onContextItemSelected(menu.findItem(R.id.copy_url));
            assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            chat.onContextItemSelected(menu.findItem(R.id.share_with));
            host.run(200);
            // The last intent the host recorded is a chooser; its `EXTRA_INTENT` is the send
            // intent that carries the link.
            Intent share = host.handedOut.get(host.handedOut.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

            // Each selection uses a freshly built menu of the row as it is shown now.
            chat.onContextItemSelected(contextMenu(host, chat, link).findItem(R.id.forward_message));
            pick(host, host.waitFor(ContactPickerActivity.class, 10000), CAT);
            assertNotNull("forwarded", next(host, cat, m -> link.equals(m.getBody()), 20000));
            waitUntil(host, "the chat with cat", () -> host.current instanceof MessageConversationActivity
                    && CAT.equals(((MessageConversationActivity) host.current).getSupportActionBar().getTitle().toString()));
            // After the forward the app is in CAT's chat; going back and reopening BEN's chat
            // gives the screen for the next steps.
            MessageConversationActivity withBen = reopen(host, (MessageConversationActivity) host.current, BEN);

            String typo = "my typo " + System.currentTimeMillis();
            send(host, withBen, ben, typo);
            // Retraction is tried only once the message reaches status 7.
            waitUntil(host, "my message delivered", () -> message(withBen, typo) != null && message(withBen, typo).getStatus() == 7);
            ContextMenu own = contextMenu(host, withBen, typo);
            assertTrue(own.findItem(R.id.retract_message).isVisible());
            assertTrue(own.findItem(R.id.redit_message).isVisible());
            withBen.onContextItemSelected(own.findItem(R.id.retract_message));
            assertNotNull("ben gets the retraction", next(host, ben, m -> m.getExtension("apply-to", "urn:xmpp:fasten:0") != null, 10000));

            withBen.onContextItemSelected(contextMenu(host, withBen, typo).findItem(R.id.redit_message));
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText box = edit.findViewById(R.id.clipboardText);
            assertEquals(typo, box.getText().toString());
            String fixed = "my text " + System.currentTimeMillis();
            box.setText(fixed);
            edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
            // The correction and the new text arrive as two stanzas in either order, so both are
            // collected into a set before the comparison.
            java.util.Set<String> got = new java.util.HashSet<>();   // the two may come in either order
            for (int i = 0; i < 2; i++) {
                org.jivesoftware.smack.packet.Message m = next(host, ben, x -> x.getExtension("apply-to", "urn:xmpp:fasten:0") != null || fixed.equals(x.getBody()), 15000);
                assertNotNull("ben gets the correction and the new text", m);
                got.add(m.getExtension("apply-to", "urn:xmpp:fasten:0") != null ? "correction" : m.getBody());
            }
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("correction", fixed)), got);
            // The list must drop the old text and show the corrected one.
            waitUntil(host, "the old text replaced", () -> message(withBen, typo) == null && message(withBen, fixed) != null);

            withBen.onContextItemSelected(contextMenu(host, withBen, link).findItem(R.id.delete_message));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitUntil(host, "ben's link deleted", () -> message(withBen, link) == null);

            // Sets the message's state to 3; from there the menu offers `send_again`.
            withBen.messageService.updateState(message(withBen, fixed), 3);
            ContextMenu again = contextMenu(host, withBen, fixed);
            assertTrue(again.findItem(R.id.send_again).isVisible());
            withBen.onContextItemSelected(again.findItem(R.id.send_again));
            assertNotNull("sent again", next(host, ben, m -> fixed.equals(m.getBody()), 10000));
        }
    }

    /**
     * Job 6 (issue 4 jobs 5, 8; issues 15, 18): contact details, block and unblock there (no error after it); clear
     * history, which a history load still queued does not refill; mute for an hour (banner) and unmute; retract all;
     * block and unblock (what the contact gets, the banner, IME and Enter send nothing); archive.
     */
    @Test
    public void optionsMenu() throws Exception {
        Peer.friends(ANN, BEN);
        try (Peer ben = new Peer(BEN)) {
            // A second connection of ANN's takes the message while the app is not running, so that
            // message is in the server archive and not only in the app.
            try (Peer annElsewhere = new Peer(ANN)) {
                ben.send(ANN, "in the archive");
                assertNotNull(annElsewhere.nextBody(5000));
            }
            AppHost host = LoginFixture.login(ANN, ANN_PASSWORD);
            // the chat's history load waits behind other work of the service
            CountDownLatch busy = new CountDownLatch(1);
            // This task holds the service's executor until `busy` is counted down. Per the comment
            // above, the history load of the chat that opens next waits behind it, and it is
            // released only after the history is cleared.
            com.albeto.messenger.services.QTMMessageService.getInstance().executor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            MessageConversationActivity chat = openChat(host, BEN);
            chat.onOptionsItemSelected(optionsMenu(chat).findItem(R.id.action_contact_details));
            ContactDetailsActivity details = host.waitFor(ContactDetailsActivity.class, 10000);
            assertEquals(Peer.jid(BEN), details.getIntent().getStringExtra("contact"));
            TextView status = details.findViewById(R.id.details_contact_status);
            // Each pass presses block and confirms. BEN must then get a body made of the step's
            // prefix and ANN's address, and the status line must change: first blocked, then back
            // in the roster.
            for (String[] step : new String[][]{{"BLOCK:", details.getString(R.string.contact_blocked)}, {"UNBLOCK:", details.getString(R.string.contact_in_roster)}}) {
                details.findViewById(R.id.details_block).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
                assertEquals(step[0] + Peer.jid(ANN), next(host, ben, m -> m.getBody() != null, 10000).getBody());
                waitUntil(host, step[1], () -> step[1].equals(status.getText().toString()));
            }
            assertFalse("no error after an unblock that worked", ShadowToast.showedToast("Network unreachable"));
            details.finish();
            waitUntil(host, "back in the chat", () -> host.current == chat);

            ben.send(ANN, "to be cleared");
            waitUntil(host, "ben's message", () -> message(chat, "to be cleared") != null);
            // The field read by reflection turns false once older history has been asked for; the
            // clear must come after that request.
            waitUntil(host, "older history asked for", () -> !(Boolean) ReflectionHelpers.getField(chat, "autoScrollEnabled"));
            RoboMenu menu = optionsMenu(chat);
            assertTrue(menu.findItem(R.id.action_clear_history).isEnabled());
            chat.onOptionsItemSelected(menu.findItem(R.id.action_clear_history));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            MessageConversationActivity cleared = host.waitFor(MessageConversationActivity.class, 10000);
            // The held history load is let go only after the clear, so it runs late on purpose.
            busy.countDown();
            // Waits up to 20 s for an empty task queued behind the released load, so the load has
            // had its chance to refill the list.
            cleared.messageService.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            MessageConversationActivity again = reopen(host, cleared, BEN);
            assertTrue("history cleared", again.messages.isEmpty());

            again.onOptionsItemSelected(optionsMenu(again).findItem(R.id.action_mute));
            long now = System.currentTimeMillis();
            // Item 1 of the mute list; the assertion below checks that it mutes for an hour,
            // within a 5000 ms tolerance.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            host.run(200);
            assertEquals("muted for an hour", now + 3600 * 1000L, again.conversation.getMutedTill(), 5000);
            assertBanner(again, R.string.notifications_disabled, R.string.enable);
            menu = optionsMenu(again);
            // While muted, the mute item is hidden and unmute takes its place; unmuting removes
            // the banner and shows mute again.
            assertFalse(menu.findItem(R.id.action_mute).isVisible());
            again.onOptionsItemSelected(menu.findItem(R.id.action_unmute));
            host.run(200);
            assertEquals(View.GONE, again.findViewById(R.id.snackbar).getVisibility());
            assertTrue(optionsMenu(again).findItem(R.id.action_mute).isVisible());

            again.onOptionsItemSelected(optionsMenu(again).findItem(R.id.action_retract_all));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertNotNull("ben gets retract-all", next(host, ben, m -> m.getExtension("retract-all", "urn:albeto:retract-all:0") != null, 10000));

            again.onOptionsItemSelected(optionsMenu(again).findItem(R.id.action_block));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("BLOCK:" + Peer.jid(ANN), next(host, ben, m -> m.getBody() != null, 10000).getBody());
            // Gives the block time to reach the banner before the banner is checked.
            host.run(600);
            assertBanner(again, R.string.contact_blocked, R.string.unblock);
            again.inputField.setText("after block");
            again.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
            again.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            host.run(500);
            assertSame("IME and Enter send nothing to a blocked contact", again, host.current);
            // Neither IME nor Enter sent or cleared the text; it is still in the box.
            assertEquals("after block", again.inputField.getText().toString().trim());
            assertFalse("a blocked chat has no retract all", optionsMenu(again).findItem(R.id.action_retract_all).isVisible());
            again.onOptionsItemSelected(optionsMenu(again).findItem(R.id.action_unblock));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals("UNBLOCK:" + Peer.jid(ANN), next(host, ben, m -> m.getBody() != null, 10000).getBody());
            waitUntil(host, "the banner gone", () -> again.findViewById(R.id.snackbar).getVisibility() == View.GONE);

            // archive: the handler of the item a one-to-one chat hides (J30)
            again.onOptionsItemSelected(optionsMenu(again).findItem(R.id.action_archive));
            host.waitFor(StartConversationActivity.class, 10000);
            assertEquals(Conversation.STATUS_ARCHIVED, again.conversation.getStatus());
        }
    }

    /** Job 8: at the top of the list older history loads from the server archive, until there is none. */
    @Test
    public void olderHistoryOnScrollToTop() throws Exception {
        Peer.friends(ME, BOB);
        try (Peer bob = new Peer(BOB)) {
            // A second connection of ANN's reads both messages, so they are in the server archive
            // when the app logs in.
            try (Peer meElsewhere = new Peer(ME)) {
                bob.send(ME, "archived one");
                bob.send(ME, "archived two");
                assertNotNull(meElsewhere.nextBody(5000));
                assertNotNull(meElsewhere.nextBody(5000));
            }
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            MessageConversationActivity chat = openChat(host, BOB);
            bob.send(ME, "newest");
            waitUntil(host, "older history loaded", () -> chat.messages.size() >= 3);
            int two = indexOf(chat, "archived two");
            assertTrue(indexOf(chat, "archived one") < two && two < indexOf(chat, "newest"));
            RecyclerView list = chat.findViewById(R.id.messages_view);
            // Each round scrolls to the bottom and then back to the top, so the list asks again
            // for what lies above. After 30 s without the toast the test fails.
            for (long end = System.currentTimeMillis() + 30000; !"No more history on server".equals(ShadowToast.getTextOfLatestToast()); ) {
                assertTrue("no 'no more history' notice", System.currentTimeMillis() < end);
                list.scrollToPosition(chat.messages.size() - 1);
                host.run(200);
                list.scrollToPosition(0);
                host.run(300);
            }
        }
    }

    /** Job 4 (issue 4 job 7): attach from the menu; an image asks for a caption, is offered to the contact, who fetches its bytes; the row goes offering, then delivered. */
    @Test
    public void attachImage() throws Exception {
        Peer.friends(FILER, FILE_PEER);
        File dir = Files.createTempDirectory("attach").toFile();
        try (Peer peer = new Peer(FILE_PEER)) {
            peer.holdOffers();
            AppHost host = LoginFixture.login(FILER, FILER_PASSWORD);
            MessageConversationActivity chat = openChat(host, FILE_PEER);
            // Six bytes, 0 to 5; the received copy is compared with them byte for byte.
            File image = file(dir, "picture.jpg", 6);
            pickFile(host, chat, image);
            waitUntil(host, "the caption prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) caption.findViewById(R.id.txt_caption)).setText("my picture");
            caption.getButton(Dialog.BUTTON_POSITIVE).performClick();
            FileTransferRequest offer = nextOffer(host, peer);
            // The offered message is the last one listed, which is also where its caption is
            // checked.
            Message sent = chat.messages.get(chat.messages.size() - 1);
            assertEquals("my picture", sent.getCaption());
            waitUntil(host, "the row says offering", () -> timeText(chat, sent).contains(chat.getString(R.string.offering)));
            File got = new File(dir, "got");
            // Accepting the offer and saving it as "got" is what lets the app mark the message as
            // received.
            offer.accept().receiveFile(got);
            waitUntil(host, "the delivered tick", () -> sent.getStatus() == Message.STATUS_SEND_RECEIVED
                    && indicatorShown(chat, chat.messages.indexOf(sent)));
            assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(got.toPath()));
        }
    }

    /** Job 4 (issue 4 job 7): a file the contact offers shows a download button; offline a press says try again and keeps it; online it fetches the bytes into the app's files. */
    @Test
    public void downloadOfferedFile() throws Exception {
        Peer.friends(FILER, FILE_PEER);
        File notes = file(Files.createTempDirectory("offer").toFile(), "notes.txt", 10);
        try (Peer peer = new Peer(FILE_PEER)) {
            AppHost host = LoginFixture.login(FILER, FILER_PASSWORD);
            MessageConversationActivity chat = openChat(host, FILE_PEER);
            peer.sendFile(FILER, "mobile", notes);
            waitUntil(host, "the download button", () -> downloadButton(chat) != null);
            Message offered = chat.messages.get(chat.messages.size() - 1);
            XmppConnection xc = QTMMessageService.getInstance().getXmppConnection(chat.conversation.getAccount());
            // The socket of the Smack connection is closed through reflection, so the app drops
            // offline without any logout.
            Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((Socket) socket.get(xc.connection)).close();
            waitUntil(host, "offline", () -> !xc.isOnline());
            downloadButton(chat).performClick();
            assertEquals(chat.getString(R.string.not_connected_try_again), ShadowToast.getTextOfLatestToast());
            // Waits up to 30 s for the app to reconnect by itself.
            LoginFixture.until(host, 30000, xc::isOnline);
            downloadButton(chat).performClick();
            // After the fetch the message has no attachment left and its button is hidden.
            waitUntil(host, "the file fetched", () -> offered.getAttachment() == null && downloadButton(chat) == null);
            // The saved path lies under the app's files directory, and its bytes match the file
            // the peer sent.
            assertTrue(offered.getFilePath().startsWith(host.app.getFilesDir().getPath()));
            assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(offered.getFilePath()).toPath()));
        }
    }

    /** Jobs 4, 5: a video over 15 MB is refused; on a file row cancel transfer fails the offer and share hands the file out; copy URL copies a link. */
    @Test
    public void fileRules() throws Exception {
        Peer.friends(FILER, FILE_PEER);
        File dir = Files.createTempDirectory("rules").toFile();
        try (Peer peer = new Peer(FILE_PEER)) {
            peer.holdOffers();
            AppHost host = LoginFixture.login(FILER, FILER_PASSWORD);
            MessageConversationActivity chat = openChat(host, FILE_PEER);
            // 16 × 1024 × 1024 bytes is over the 15 MB limit, which gives the size toast and no
            // caption prompt.
            pickFile(host, chat, file(dir, "film.mp4", 16 * 1024 * 1024));
            waitUntil(host, "the size refusal", () -> "File Size must be less than or equals to 15MB".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse("no caption prompt", ShadowDialog.getLatestDialog() instanceof AlertDialog);
            chat.onActivityResult(514, Activity.RESULT_CANCELED, null);   // a result that is not OK drops what was pending, and ends

            // Unlike the image, this text file goes straight to an offer with no caption step, so
            // the next offer is awaited at once.
            pickFile(host, chat, file(dir, "notes.txt", 10));
            nextOffer(host, peer);
            Message sent = chat.messages.get(chat.messages.size() - 1);
            ContextMenu menu = contextMenu(chat, chat.messages.indexOf(sent));
            assertTrue(menu.findItem(R.id.cancel_transmission).isVisible());
            // Cancel transfer fails the held offer; the row must then show `send_failed`.
            chat.onContextItemSelected(menu.findItem(R.id.cancel_transmission));
            waitUntil(host, "the row says failed", () -> sent.getStatus() == Message.STATUS_SEND_FAILED
                    && timeText(chat, sent).contains(chat.getString(R.string.send_failed)));
            chat.onContextItemSelected(contextMenu(chat, chat.messages.indexOf(sent)).findItem(R.id.share_with));
            // Share starts a chooser; its wrapped send intent carries the file path as
            // `EXTRA_STREAM`, with the type text/plain.
            Intent share = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals(sent.getFilePath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

            peer.send(FILER, "http://localhost:5280/notes");
            chat.onContextItemSelected(contextMenu(host, chat, "http://localhost:5280/notes").findItem(R.id.copy_url));
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("http://localhost:5280/notes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    // ---- server state --------------------------------------------------------------------------

    /** From's own request to a user that user leaves unanswered. */
    static void asks(String from, String to) throws Exception {
        // The request is made only when the roster has no entry for the user yet, so runs after
        // the first send nothing again.
        try (Peer p = new Peer(from)) {
            if (p.roster.getEntry(JidCreate.bareFrom(Peer.jid(to))) == null) {
                p.roster.createItemAndRequestSubscription(JidCreate.bareFrom(Peer.jid(to)), to, null);
            }
        }
    }

    /** Two users back to strangers (no roster items, no subscriptions). */
    static void strangers(String a, String b) throws Exception {
        // Each side removes the other, so neither keeps a roster item or a subscription.
        try (Peer pa = new Peer(a); Peer pb = new Peer(b)) {
            pa.unfriend(b);
            pb.unfriend(a);
        }
    }

    /** A new room the peer owns, joined under that nick. */
    static MultiUserChat room(Peer owner, String nick) throws Exception {
        // `System.nanoTime()` makes each room name new. `makeInstant` takes the default
        // configuration, so the room opens at once with the owner in it.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(owner.connection)
                .getMultiUserChat(JidCreate.entityBareFrom("room" + System.nanoTime() + "@conference.localhost"));
        room.create(Resourcepart.from(nick)).makeInstant();
        return room;
    }

    /** Sets a yes/no field of the room's configuration. */
    static void configure(MultiUserChat room, String field) throws Exception {
        // Takes the room's configuration form, sets the one field to true and sends the form back.
        org.jivesoftware.smackx.xdata.form.FillableForm form = room.getConfigurationForm().getFillableForm();
        form.setAnswer(field, true);
        room.sendConfigurationForm(form);
    }

    // ---- the screens ---------------------------------------------------------------------------

    /** On the home screen: the contacts tab, a tap on the user's row, the chat screen. */
    static MessageConversationActivity openChat(AppHost host, String user) throws Exception {
        // The current screen must be the home screen, or the cast fails.
        StartConversationActivity home = (StartConversationActivity) host.current;
        home.findViewById(R.id.tab_contacts).performClick();
        return tapRow(host, home.findViewById(R.id.contacts_list), user);
    }

    /** Back from a chat to the home screen, then the chat with another user. */
    static MessageConversationActivity reopen(AppHost host, MessageConversationActivity chat, String user) throws Exception {
        chat.onBackPressed();
        host.waitFor(StartConversationActivity.class, 5000);
        return openChat(host, user);
    }

    static MessageConversationActivity tapRow(AppHost host, RecyclerView list, String title) throws Exception {
        // Searches for up to 20 s. Each pass runs the app for 100 ms, then scrolls to every
        // adapter position and reads that row's title once it is laid out, stopping at the first
        // exact match.
        View row = null;
        for (long end = System.currentTimeMillis() + 20000; row == null && System.currentTimeMillis() < end; ) {
            host.run(100);
            for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                host.run(20);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                TextView text = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.row_title);
                row = text != null && title.equals(text.getText().toString()) ? holder.itemView : null;
            }
        }
        assertNotNull("no row for " + title, row);
        // A real down-and-up touch, so the list's own click handling opens the chat.
        tap(list, row);
        MessageConversationActivity chat = host.waitFor(MessageConversationActivity.class, 10000);
        // The chat is returned only once its subtitle is set.
        waitUntil(host, "the chat's subtitle", () -> chat.getSupportActionBar().getSubtitle() != null);
        return chat;
    }

    /** Types and sends with the send button; the trust screen lets it through; the contact's copy. */
    static org.jivesoftware.smack.packet.Message send(AppHost host, MessageConversationActivity chat, Peer to, String text) throws Exception {
        // Sends with the button, passes the trust screen, and then waits up to 10 s for the
        // contact's copy, which must match the text.
        chat.inputField.setText(text);
        chat.findViewById(R.id.textSendButton).performClick();
        passTrust(host, chat);
        org.jivesoftware.smack.packet.Message got = to.nextBody(10000);
        assertNotNull(text + " did not arrive", got);
        assertEquals(text, got.getBody());
        return got;
    }

    /** The send button with some text gives this toast, and no screen opens. */
    static void assertRefused(AppHost host, MessageConversationActivity chat, String toast) throws Exception {
        // Some text is put in the box first, so the refusal is about the contact's state and not
        // about an empty box.
        chat.inputField.setText("refused");
        chat.findViewById(R.id.textSendButton).performClick();
        host.run(200);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertSame("no screen opened", chat, host.current);
    }

    /** From the home screen: the room's row, the join banner's button, then this banner; back home. */
    static void assertJoinRefused(AppHost host, MultiUserChat room, int text, int action) throws Exception {
        // The room's row is titled with its localpart; the join banner's button starts the attempt
        // that fails.
        StartConversationActivity home = (StartConversationActivity) host.current;
        home.findViewById(R.id.tab_conversations).performClick();
        MessageConversationActivity chat = tapRow(host, home.findViewById(R.id.conversations_list), room.getRoom().getLocalpart().toString());
        waitUntil(host, "the join banner", () -> chat.findViewById(R.id.snackbar).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.snackbar_action).performClick();
        waitUntil(host, "the error banner", () -> chat.getString(text).equals(((TextView) chat.findViewById(R.id.snackbar_message)).getText().toString()));
        assertBanner(chat, text, action);
        // Goes back home, so the next call starts from the home screen.
        chat.onBackPressed();
        host.waitFor(StartConversationActivity.class, 5000);
    }

    static void assertBanner(MessageConversationActivity chat, int text, int action) {
        // Checks that the banner is shown with the expected message and action texts.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.snackbar).getVisibility());
        assertEquals(chat.getString(text), ((TextView) chat.findViewById(R.id.snackbar_message)).getText().toString());
        assertEquals(chat.getString(action), ((TextView) chat.findViewById(R.id.snackbar_action)).getText().toString());
    }

    /** Attach file from the options menu, past the trust screen, then the file picker's answer. */
    static void pickFile(AppHost host, MessageConversationActivity chat, File file) throws Exception {
        // Maps the three extensions the tests use to their MIME types, so the app can tell an
        // image, a video and a text file apart by name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // A resolver entry for ACTION_GET_CONTENT, so the app finds a picker for the chooser it
        // starts.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "Picker";
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(getContent, picker);
        chat.onOptionsItemSelected(optionsMenu(chat).findItem(R.id.action_attach_file));
        TrustKeysActivity trust = host.waitFor(TrustKeysActivity.class, 15000);
        // the host would open the chooser the chat starts on the trust screen's result: run the
        // looper only until the trust screen finishes, then one round that hands its result back
        for (long end = System.currentTimeMillis() + 15000; !trust.isFinishing(); Thread.sleep(50)) {
            assertTrue("the trust screen stays", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // One short run delivers the trust screen's result; the chat then starts the chooser.
        host.run(1);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertNotNull("no file chooser", chooser);
        Intent asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("*/*", asked.getType());
        // Hands the file's URI back to the chat as the picker's result, with RESULT_OK.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Ticks the user's row in the contact picker and presses done. */
    static void pick(AppHost host, ContactPickerActivity picker, String user) throws Exception {
        ListView list = picker.findViewById(R.id.choose_contact_list);
        // Waits for the rows. Every row whose address starts with the user string is ticked, so
        // two users sharing that start would both be picked.
        waitUntil(host, "the picker's rows", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RosterItem) list.getAdapter().getItem(i)).getJid().toString().startsWith(user)) {
                list.setItemChecked(i, true);
            }
        }
        shadowOf(picker).clickMenuItem(R.id.action_choose_done);
    }

    static RoboMenu optionsMenu(Activity activity) {
        // A new menu on every call, so visibility and enabled state reflect the chat as it is now.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The listed message with that body (null if none). */
    static Message message(MessageConversationActivity chat, String body) {
        // Iterates over a copy, so changes the app makes to the list meanwhile do not disturb the
        // loop. The first body that matches wins.
        for (Message m : new java.util.ArrayList<>(chat.messages)) {
            if (body.equals(m.getBody())) {
                return m;
            }
        }
        return null;
    }

    /** The context menu of the row showing that message, once it is listed (scrolled into view). */
    static ContextMenu contextMenu(AppHost host, MessageConversationActivity chat, String body) throws Exception {
        waitUntil(host, body + " listed", () -> message(chat, body) != null);
        // Scrolls to the message's position and waits until its row is laid out before the menu is
        // built.
        int position = chat.messages.indexOf(message(chat, body));
        ((RecyclerView) chat.findViewById(R.id.messages_view)).scrollToPosition(position);
        waitUntil(host, body + " shown", () -> row(chat, position) != null);
        return contextMenu(chat, position);
    }

    /** The context menu a long press on the row at that position builds (as Android builds it). */
    static ContextMenu contextMenu(MessageConversationActivity chat, int position) throws Exception {
        // Builds the platform's internal context menu class through reflection, the same kind
        // Android fills on a long press.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(chat);
        View row = row(chat, position);
        assertNotNull("no row " + position, row);
        // The row adds its items to the menu the way it would on a long press.
        row.createContextMenu(menu);
        return menu;
    }

    /** The trust screen the chat opens before sending to a contact without trusted keys lets it through. */
    static void passTrust(AppHost host, MessageConversationActivity chat) throws Exception {
        // Waits for the trust screen to open, then for the chat to be current again.
        host.waitFor(TrustKeysActivity.class, 15000);
        waitUntil(host, "back from the trust screen", () -> host.current == chat);
    }

    /** The shown row of a list whose title reads text (null if none is laid out). */
    static View rowWithText(RecyclerView list, String text) {
        // Looks only at the children laid out now, not at adapter positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(R.id.row_title);
            if (title != null && text.equals(title.getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** The shown row of the chat's list at that adapter position. */
    static View row(MessageConversationActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.messages_view);
        // Null when that position has no laid-out row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A file of that size in dir (bytes 0, 1, 2, ...). */
    static File file(File dir, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is the low 8 bits of its index, so the values wrap every 256: byte 300
            // holds 44.
            bytes[i] = (byte) i;
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The next file the app offers to the peer, while the app runs. */
    static FileTransferRequest nextOffer(AppHost host, Peer peer) throws Exception {
        // Asks the peer once per 50 ms run, without blocking, for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; host.run(50)) {
            FileTransferRequest offer = peer.nextOffer(0);
            if (offer != null) {
                return offer;
            }
        }
        throw new AssertionError("no file offered");
    }

    /** The shown download button of the last row (null if none). */
    static View downloadButton(MessageConversationActivity chat) {
        // Only the last row is looked at; a missing row or a hidden button both give null.
        View row = row(chat, chat.messages.size() - 1);
        View button = row == null ? null : row.findViewById(R.id.download_button);
        return button != null && button.getVisibility() == View.VISIBLE ? button : null;
    }

    /** The status and time line of the row showing that message ("" if not shown). */
    static String timeText(MessageConversationActivity chat, Message message) {
        View row = row(chat, chat.messages.indexOf(message));
        // An empty string when the row is not laid out, so `contains` checks simply keep waiting.
        return row == null ? "" : ((TextView) row.findViewById(R.id.message_time)).getText().toString();
    }

    static String bodyAt(MessageConversationActivity chat, int position) {
        View row = row(chat, position);
        return row == null ? null : ((TextView) row.findViewById(R.id.message_body)).getText().toString();
    }

    static int indexOf(MessageConversationActivity chat, String body) {
        // The first message with that body; a missing body fails the test at once.
        for (int i = 0; i < chat.messages.size(); i++) {
            if (body.equals(chat.messages.get(i).getBody())) {
                return i;
            }
        }
        throw new AssertionError("no message " + body);
    }

    static StickyRecyclerHeadersAdapter headers(MessageConversationActivity chat) {
        return (StickyRecyclerHeadersAdapter) ((RecyclerView) chat.findViewById(R.id.messages_view)).getAdapter();
    }

    /** The day header the sticky-header decoration shows above that row. */
    @SuppressWarnings("unchecked")
    static String dayHeader(MessageConversationActivity chat, int position) {
        // Creates and binds a header holder directly, reading the text the decoration would draw
        // above that position.
        RecyclerView.ViewHolder holder = headers(chat).onCreateHeaderViewHolder((RecyclerView) chat.findViewById(R.id.messages_view));
        headers(chat).onBindHeaderViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.txt_msg_day)).getText().toString();
    }

    static boolean indicatorShown(MessageConversationActivity chat, int position) {
        View row = row(chat, position);
        // False when the row is not laid out, so the waits that use it keep polling.
        return row != null && row.findViewById(R.id.indicator_received).getVisibility() == View.VISIBLE;
    }

    /** A finger tap on a child of a list (down, up at its centre). */
    static void tap(RecyclerView list, View child) {
        // Taps at the centre of the child's bounds; the up event is stamped 50 ms after the down.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The contact's next chat state notice while the app runs (the app's timers need the looper). */
    static ChatState nextChatState(AppHost host, Peer peer, long millis) throws Exception {
        // Null when no chat state notice comes in time.
        org.jivesoftware.smack.packet.Message m = next(host, peer, x -> x.getExtension(ChatStateExtension.NAMESPACE) != null, millis);
        return m == null ? null : ((ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE)).getChatState();
    }

    /** The contact's next message that matches, while the app runs (null if none came in time). */
    static org.jivesoftware.smack.packet.Message next(AppHost host, Peer peer, java.util.function.Predicate<org.jivesoftware.smack.packet.Message> match, long millis) throws Exception {
        // Each round asks the peer with a 50 ms wait and then runs the app for 50 ms, until the
        // match comes or the time runs out.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; host.run(50)) {
            org.jivesoftware.smack.packet.Message m = peer.next(match, 50);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /** The peer's next message that matches, while the app runs (at most 15 s). */
    static org.jivesoftware.smack.packet.Message next(AppHost host, Peer peer, java.util.function.Predicate<org.jivesoftware.smack.packet.Message> match) throws Exception {
        return next(host, peer, match, 15000);
    }

    /** Runs the app until the condition holds (at most 15 s). */
    static void waitUntil(AppHost host, String what, BooleanSupplier condition) throws Exception {
        // Checks the condition before each 50 ms run, so one that already holds returns without
        // running the app; after 15 s the test fails and names what it waited for.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            host.run(50);
        }
    }
}
