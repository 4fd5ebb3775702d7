/*
 * Drives the logged-in home screen under Robolectric, end to end. Each test logs a user in with
 * LoginFixture.login and seeds friends, strangers, Peer connections or call-log rows. It then
 * clicks views, dialogs and menus and runs the app through AppHost until the expected screen, row,
 * toast or server-side effect appears. Peer objects act as the other XMPP users: they send
 * messages and presences, and they report what they receive or hold in their roster. Polling and
 * touch input come from ConversationTest's static helpers and the local waitForRow and fling. Each
 * test logs in with a different user number, while BOB and CAROL are partners shared across tests.
 */
package com.albeto;

import static com.albeto.ConversationTest.optionsMenu;
import static com.albeto.ConversationTest.rowWithText;
import static com.albeto.ConversationTest.strangers;
import static com.albeto.ConversationTest.tap;
import static com.albeto.ConversationTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.ui.ConferenceDetailsActivity;
import com.albeto.messenger.ui.ContactDetailsActivity;
import com.albeto.messenger.ui.ContactPickerActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.voip.CallManager;
import com.albeto.voip.CallOutgoingActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the home screen (conversations, contacts, call log) and the screens it leads to, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * BOB and CAROL are the partner numbers. Several tests make them friends of the logged-in
     * user, and some open a Peer as them.
     */
    static final String BOB = "+250788000052", CAROL = "+250788000053";

    /** Job 1: the bottom bar hides on an upward fling and comes back on a downward one; a conversation opens the chat; a removal asks first. */
    @Test
    public void conversationList() throws Exception {
        String me = "+250788000051";
        // The friendship is set up before the app logs in, so it is already on the server when the
        // app first loads the roster.
        Peer.friends(me, BOB);
        // The Peer is closed by try-with-resources right after sending. The message therefore goes
        // out before the app exists, and the conversation row must come from what the app receives
        // at or after login.
        try (Peer bob = new Peer(BOB)) {
            bob.send(me, "hello");
        }
        // login returns only once the home screen is host.current, which the cast on the next line
        // relies on.
        AppHost host = LoginFixture.login(me, "home5151");
        StartConversationActivity home = (StartConversationActivity) host.current;
        View bar = home.findViewById(R.id.bottom_navigation);
        // The conversations tab is selected explicitly so that conversations_list is the list
        // being shown and scrolled.
        home.findViewById(R.id.tab_conversations).performClick();
        RecyclerView list = home.findViewById(R.id.conversations_list);
        // The returned row is kept for the tap below, after both flings.
        View row = waitForRow(host, list, BOB);
        // fling(list, false) moves the finger upward (negative step), which must hide the bottom
        // bar. fling(list, true) moves it downward and must show the bar again.
        fling(list, false);
        assertEquals(View.GONE, bar.getVisibility());
        fling(list, true);
        assertEquals(View.VISIBLE, bar.getVisibility());

        tap(list, row);
        MessageConversationActivity chat = host.waitFor(MessageConversationActivity.class, 10000);
        // With no alias set, the chat's title is the partner's full number.
        assertEquals(BOB, chat.getSupportActionBar().getTitle().toString());
        chat.onBackPressed();
        // After going back, the home screen is fetched again with waitFor and its list is looked
        // up anew, rather than reusing home and list.
        StartConversationActivity again = host.waitFor(StartConversationActivity.class, 5000);
        again.findViewById(R.id.tab_conversations).performClick();
        RecyclerView list2 = again.findViewById(R.id.conversations_list);
        // A long press opens an options dialog. The item at position 1 is the remove entry, as the
        // confirm dialog's title checked next shows.
        waitForRow(host, list2, BOB).performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from appcompat's alertTitle view because this is a support
        // AlertDialog.
        assertEquals(again.getString(R.string.remove_conversation), ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal must show in both places: the service's conversation list is empty and the
        // RecyclerView has no children.
        waitUntil(host, "the conversation removed", () -> again.messageService.getConversations().isEmpty() && list2.getChildCount() == 0);
    }

    /** Job 2: a pending friend request shown as such, the search filter, "Accept Request?" and accepting it (the requester sees it granted). */
    @Test
    public void contactListAndRequest() throws Exception {
        String me = "+250788000054";
        // strangers keeps CAROL out of the user's roster, so her subscribe presence shows up as a
        // pending request. BOB is a normal friend for contrast.
        strangers(me, CAROL);
        Peer.friends(me, BOB);
        try (Peer carol = new Peer(CAROL)) {
            // The subscribe presence is sent before login. The Peer stays open for the whole test
            // so its roster can be read at the end.
            carol.presence(me, Presence.Type.subscribe);
            AppHost host = LoginFixture.login(me, "home5454");
            StartConversationActivity home = (StartConversationActivity) host.current;
            home.findViewById(R.id.tab_contacts).performClick();
            RecyclerView list = home.findViewById(R.id.contacts_list);
            // Waiting for BOB's row first means the contact list has loaded before CAROL's row is
            // looked for.
            waitForRow(host, list, BOB);
            View request = waitForRow(host, list, CAROL);
            // A pending request's row shows contact_request_pending as its subtitle.
            assertEquals(home.getString(R.string.contact_request_pending), ((TextView) request.findViewById(R.id.row_subtitle)).getText().toString());

            // The filter "0052" matches the end of BOB's number (+250788000052) but not CAROL's
            // (+250788000053). host.run(200) lets the filter apply before the rows are checked.
            LoginFixture.type(home, R.id.search_field, "0052");
            host.run(200);
            assertNotNull(rowWithText(list, BOB));
            assertNull(rowWithText(list, CAROL));
            // Clearing the filter brings CAROL's row back for the tap below.
            LoginFixture.type(home, R.id.search_field, "");

            tap(list, waitForRow(host, list, CAROL));
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Accept Request?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Accepting the request opens the alias editor, so the app is run briefly before that
            // dialog is taken as the latest.
            host.run(100);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.jid_alias)).setText("Carol");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Saving closes the editor, and the row is then found under the alias "Carol" rather
            // than the number.
            assertFalse(edit.isShowing());
            waitForRow(host, list, "Carol");
            RosterEntry granted = null;
            // This polls CAROL's own roster for up to 10 s, running the app 100 ms per step. It
            // waits until the entry for the user exists and canSeeHisPresence is true, which shows
            // the app granted the subscription.
            for (long end = System.currentTimeMillis() + 10000; (granted == null || !granted.canSeeHisPresence()) && System.currentTimeMillis() < end; host.run(100)) {
                granted = carol.roster.getEntry(JidCreate.bareFrom(Peer.jid(me)));
            }
            assertTrue("the request was not granted", granted != null && granted.canSeeHisPresence());
        }
    }

    /** Job 3: the add-contact dialog's checks, is_valid_friend through the account API, the subscription request the other side gets. */
    @Test
    public void addContact() throws Exception {
        String me = "+250788000055", dan = "+250788000056";
        // strangers makes sure dan is not yet in the user's roster, so adding him goes through the
        // whole request path.
        strangers(me, dan);
        try (Peer peer = new Peer(dan)) {
            AppHost host = LoginFixture.login(me, "home5555");
            StartConversationActivity home = (StartConversationActivity) host.current;
            shadowOf(home).clickMenuItem(R.id.action_add_contact);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText number = dialog.findViewById(R.id.jid), alias = dialog.findViewById(R.id.jid_alias);
            Button add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alias.setText("Dan");
            add.performClick();
            // With only the alias filled in, the empty number field gets the "Required" error.
            assertEquals("Required", number.getError().toString());
            // me.substring(4) drops the leading "+250", so this enters the user's own number,
            // 788000055. It is answered with the "Unable to connect." toast.
            number.setText(me.substring(4));
            add.performClick();
            assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
            // The dialog prefixes "+250" to "12", giving +25012. The account API reports that
            // number as unregistered, and the dialog stays open so the number can be corrected.
            number.setText("12");
            add.performClick();
            LoginFixture.until(host, 10000, () -> "No user +25012 is registered.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(dialog.isShowing());

            // dan.substring(4) is 788000056, a registered user. The request is sent, the dialog
            // closes, and dan's Peer must receive a subscribe presence within 10 s.
            number.setText(dan.substring(4));
            add.performClick();
            LoginFixture.until(host, 10000, () -> "Friend request has been sent.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(dialog.isShowing());
            assertNotNull("no subscription request", peer.nextPresence(me, Presence.Type.subscribe, 10000));
            home.findViewById(R.id.tab_contacts).performClick();
            // The new contact is listed under its alias "Dan", not its number.
            waitForRow(host, (RecyclerView) home.findViewById(R.id.contacts_list), "Dan");
        }
    }

    /** Jobs 5 and 4: the chat's menu opens the contact's details; its alias editor refuses a name another contact has, then renames. */
    @Test
    public void contactDetailsAndAlias() throws Exception {
        String me = "+250788000057";
        Peer.friends(me, BOB);
        Peer.friends(me, CAROL);
        AppHost host = LoginFixture.login(me, "home5757");
        MessageConversationActivity chat = ConversationTest.openChat(host, BOB);
        // The menu item is passed straight to onOptionsItemSelected instead of being clicked
        // through a shadow.
        chat.onOptionsItemSelected(optionsMenu(chat).findItem(R.id.action_contact_details));
        ContactDetailsActivity details = host.waitFor(ContactDetailsActivity.class, 5000);
        TextView name = details.findViewById(R.id.details_contact_name);
        waitUntil(host, "the contact's name", () -> BOB.equals(name.getText().toString()));
        // Because BOB is a friend, the status reads contact_in_roster.
        assertEquals(details.getString(R.string.contact_in_roster), ((TextView) details.findViewById(R.id.details_contact_status)).getText().toString());

        details.findViewById(R.id.details_edit_alias).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText alias = edit.findViewById(R.id.jid_alias);
        // The editor's jid field holds BOB without "+250", that is 788000052.
        assertEquals(BOB.substring(4), ((EditText) edit.findViewById(R.id.jid)).getText().toString());
        // Using CAROL's number as the alias collides with another contact's name. The dialog stays
        // open and shows "Name already exist".
        alias.setText(CAROL);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Name already exist", alias.getError().toString());
        assertTrue(edit.isShowing());
        alias.setText("Bobby");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(edit.isShowing());
        // After a valid rename, the details screen's name view is updated at once, with no
        // polling.
        assertEquals("Bobby", name.getText().toString());
    }

    /** Jobs 6 and 5: a chat's invite opens the picker without the partner; the choice comes back and makes a group of both; the group's menu opens its details. */
    @Test
    public void inviteIntoNewGroup() throws Exception {
        String me = "+250788000058";
        Peer.friends(me, BOB);
        Peer.friends(me, CAROL);
        try (Peer carol = new Peer(CAROL)) {
            AppHost host = LoginFixture.login(me, "home5858");
            MessageConversationActivity chat = ConversationTest.openChat(host, BOB);
            // The invite item is visible in a one-to-one chat.
            MenuItem invite = optionsMenu(chat).findItem(R.id.action_invite);
            assertTrue(invite.isVisible());
            chat.onOptionsItemSelected(invite);
            ContactPickerActivity picker = host.waitFor(ContactPickerActivity.class, 10000);
            ListView list = picker.findViewById(R.id.choose_contact_list);
            waitUntil(host, "the picker's contacts", () -> list.getAdapter().getCount() > 0);
            // The user's friends are BOB and CAROL. Leaving out the chat partner BOB leaves
            // exactly one entry.
            assertEquals("the partner is left out", 1, list.getAdapter().getCount());
            ConversationTest.pick(host, picker, CAROL);

            // Picking CAROL hands the choice back, and the app opens a new chat for a group. The
            // wait allows up to 15 s for it.
            MessageConversationActivity group = host.waitFor(MessageConversationActivity.class, 15000);
            // The conversation field is filled asynchronously, so the test waits for it before
            // reading the room's type.
            waitUntil(host, "the group chat", () -> group.conversation != null);
            Conversation room = group.conversation;
            assertEquals(Conversation.MODE_MULTI, room.type);
            // CAROL's Peer must receive a message carrying a MUC invite within 10 s.
            assertNotNull("carol is invited", carol.next(m -> MUCUser.from(m) != null && MUCUser.from(m).getInvite() != null, 10000));
            group.onOptionsItemSelected(optionsMenu(group).findItem(R.id.action_muc_details));
            ConferenceDetailsActivity details = host.waitFor(ConferenceDetailsActivity.class, 5000);
            TextView name = details.findViewById(R.id.conference_name);
            waitUntil(host, "the group's details", () -> name.getText().length() > 0);
            // The group's details show the room's display name, and its invite button is visible.
            assertEquals(room.getDisplayName(), name.getText().toString());
            assertEquals(View.VISIBLE, details.findViewById(R.id.conference_invite).getVisibility());
        }
    }

    /** Job 7: call-log rows from the table, newest first, the missed-call count until the tab opens (a seen missed call still reads missed), a tap on the name or on the row. */
    @Test
    public void callLog() throws Exception {
        String me = "+250788000059";
        Peer.friends(me, BOB);
        AppHost host = LoginFixture.login(me, "home5959");
        // Call-log rows are written straight into the database after login, not produced by real
        // calls.
        DatabaseBackend db = DatabaseBackend.getInstance(host.app);
        long now = System.currentTimeMillis();
        // call-1 is an incoming call from BOB, a minute old and rejected; it is the one missed
        // call the counter shows. call-2 is an outgoing, answered call at now to "Zed". Newest
        // first therefore puts Zed at index 0 and BOB at index 1.
        db.saveCallLogEntry(new CallLogEntry("call-1", BOB, BOB, CallLogEntry.DIRECTION_INCOMING, now - 60000, CallLogEntry.STATUS_REJECTED));
        db.saveCallLogEntry(new CallLogEntry("call-2", "+250788000099", "Zed", CallLogEntry.DIRECTION_OUTGOING, now, CallLogEntry.STATUS_ANSWERED));
        // The home screen is opened again so it reads the rows just saved.
        StartConversationActivity home = (StartConversationActivity) host.open(new Intent(host.app, StartConversationActivity.class));
        TextView missed = home.findViewById(R.id.missed_calls_count);
        waitUntil(host, "the missed-call count", () -> missed.getVisibility() == View.VISIBLE && "1".equals(missed.getText().toString()));
        // Opening the call-log tab hides the counter and resets countMissedCalls to 0. The row
        // below still reads as missed.
        home.findViewById(R.id.tab_call_log).performClick();
        assertEquals(View.GONE, missed.getVisibility());
        assertEquals(0, db.countMissedCalls());
        // A null filter clears any search, so both rows are shown.
        home.applySearchFilter(null);
        RecyclerView log = home.findViewById(R.id.call_log_list);
        waitUntil(host, "two rows", () -> log.getChildCount() == 2);
        assertTrue(((TextView) log.getChildAt(1).findViewById(R.id.row_subtitle)).getText().toString().startsWith(home.getString(R.string.call_missed)));
        assertEquals("Zed", ((TextView) log.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        // Tapping the title of a number outside the roster opens the add-contact dialog with the
        // number less "+250", 788000099. The negative button dismisses it.
        log.getChildAt(0).findViewById(R.id.row_title).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("788000099", ((EditText) add.findViewById(R.id.jid)).getText().toString());
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Tapping BOB's name opens a dialog. Its positive button starts a conversation, so the
        // service then holds exactly one.
        log.getChildAt(1).findViewById(R.id.row_title).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(host, "a conversation with Bob", () -> home.messageService.getConversations().size() == 1);

        // Tapping the row itself calls BOB. The outgoing-call screen opens, and the current call's
        // remote address contains his number.
        log.getChildAt(1).performClick();
        host.waitFor(CallOutgoingActivity.class, 5000);
        assertTrue(CallManager.getCore().getCurrentCall().getRemoteAddress().asString().contains(BOB));
    }

    /** Job 8: the connection status the base screen broadcasts becomes the home screen's subtitle, the profile update its title. */
    @Test
    public void statusBroadcasts() throws Exception {
        String me = "+250788000060";
        AppHost host = LoginFixture.login(me, "home6060");
        StartConversationActivity home = (StartConversationActivity) host.current;
        ActionBar bar = home.getSupportActionBar();
        // Once connected, the subtitle reads status_online and the title is the user's own number.
        waitUntil(host, "online", () -> home.getString(R.string.status_online).equals(String.valueOf(bar.getSubtitle())));
        assertEquals(me, bar.getTitle().toString());
        // The base screen's status broadcast is sent by hand. idle() delivers it on the main
        // looper before the subtitle is read. Status 1 shows connecting and status 0 shows
        // offline.
        host.app.sendBroadcast(new Intent("com.albeto.messenger.ui.activity_xmpp.update_status").putExtra("status", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.status_connecting), bar.getSubtitle().toString());
        host.app.sendBroadcast(new Intent("com.albeto.messenger.ui.activity_xmpp.update_status").putExtra("status", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.status_offline), bar.getSubtitle().toString());
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Runs the app until the list shows a row titled text (at most 20 s). */
    static View waitForRow(AppHost host, RecyclerView list, String text) throws Exception {
        View row = null;
        // The app runs 100 ms before every lookup, so even a row already present costs one step.
        // If no row appears within 20 s, row stays null and the assertion names the missing text.
        for (long end = System.currentTimeMillis() + 20000; row == null && System.currentTimeMillis() < end; ) {
            host.run(100);
            row = rowWithText(list, text);
        }
        assertNotNull("no row " + text, row);
        return row;
    }

    /** A quick vertical finger stroke over the list, downward or upward. */
    static void fling(RecyclerView list, boolean down) {
        // The stroke starts at the list's centre, and each step is a tenth of its height. With a
        // height of 1000 the step is 100, or -100 when down is false, so the moves go to y-100,
        // y-200 and y-300.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f, step = (down ? 1 : -1) * list.getHeight() / 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The three moves are 10 ms apart and the UP comes at t+40. Three steps in 40 ms give a
        // quick stroke.
        for (int i = 1; i <= 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        // All events share the down time t, and the UP is sent at the last move's position.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + step * 3, 0));
    }
}
