package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.messenger.ui.TrustKeysActivity;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    static final String ME = "+250788000021";
    static final String ME_PASSWORD = "conv2101";
    static final String BOB = "+250788000022";

    /** Job 1: title, presence subtitle, messages under day headers, sent/delivered/read ticks, the draft kept. */
    @Test
    public void openChat() throws Exception {
        Peer.friends(ME, BOB);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        System.out.println("T friends " + new Date());
        try (Peer bob = new Peer(BOB)) {
            long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
            bob.connection.sendStanza(bob.connection.getStanzaFactory().buildMessageStanza().to(Peer.jid(ME))
                    .ofType(org.jivesoftware.smack.packet.Message.Type.chat).setBody("from yesterday")
                    .addExtension(new DelayInformation(new Date(yesterday))).build());
            AppHost host = LoginFixture.login(ME, ME_PASSWORD);
            System.out.println("T logged in " + new Date());
            MessageConversationActivity chat = openChat(host, BOB);
            System.out.println("T chat " + new Date());
            assertEquals(BOB, chat.getSupportActionBar().getTitle().toString());
            assertEquals("online", chat.getSupportActionBar().getSubtitle().toString());
            bob.send(ME, "from today");
            waitUntil(host, "two messages", () -> chat.messages.size() == 2);
            System.out.println("NOW " + System.currentTimeMillis() + " " + android.text.format.DateUtils.isToday(System.currentTimeMillis()) + " " + new Message(chat.conversation, "x").getTimestamp());
            for (Message m : chat.messages) System.out.println("MSG " + m.getBody() + " " + new Date(m.getTimestamp()) + " " + m.getStatus());
            assertEquals("from yesterday", bodyAt(chat, 0));
            assertEquals("from today", bodyAt(chat, 1));
            assertEquals(chat.getString(R.string.media_yesterday), dayHeader(chat, 0));
            assertEquals(chat.getString(R.string.media_today), dayHeader(chat, 1));
            assertNotEquals(headers(chat).getHeaderId(0), headers(chat).getHeaderId(1));

            chat.inputField.setText("tick");
            chat.findViewById(R.id.textSendButton).performClick();
            returned(host, chat, TrustKeysActivity.class);
            org.jivesoftware.smack.packet.Message got = bob.nextBody(10000);
            assertEquals("tick", got.getBody());
            waitUntil(host, "the sent message listed", () -> chat.messages.size() == 3);
            Message sent = chat.messages.get(2);
            waitUntil(host, "delivered tick", () -> sent.getStatus() == 7 && indicatorShown(chat, 2));
            bob.displayed(ME, got.getStanzaId());
            waitUntil(host, "read tick", () -> sent.getStatus() == 8 && indicatorShown(chat, 2));

            chat.inputField.setText("half written");
            chat.onBackPressed();
            leave(chat);
            host.waitFor(StartConversationActivity.class, 5000);
            MessageConversationActivity again = openChat(host, BOB);
            assertEquals("half written", again.inputField.getText().toString());
        }
    }

    // ---- the screens ---------------------------------------------------------------------------

    /** On the home screen: the contacts tab, a tap on the user's row, the chat screen. */
    static MessageConversationActivity openChat(AppHost host, String user) throws Exception {
        StartConversationActivity home = (StartConversationActivity) host.current;
        home.findViewById(R.id.tab_contacts).performClick();
        RecyclerView list = home.findViewById(R.id.contacts_list);
        View row = null;
        for (long end = System.currentTimeMillis() + 20000; row == null && System.currentTimeMillis() < end; ) {
            host.run(100);
            row = rowWithText(list, user);
        }
        assertNotNull("no contact row for " + user, row);
        tap(list, row);
        MessageConversationActivity chat = host.waitFor(MessageConversationActivity.class, 10000);
        waitUntil(host, "the chat's subtitle", () -> chat.getSupportActionBar().getSubtitle() != null);
        return chat;
    }

    /** Runs the activity of that type the caller started for a result until it finishes, and hands its result back. */
    static void returned(AppHost host, Activity caller, Class<? extends Activity> type) throws Exception {
        Activity callee = host.waitFor(type, 15000);
        waitUntil(host, type.getSimpleName() + " to finish", callee::isFinishing);
        leave(callee);
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        host.current = caller;
    }

    /** Pauses and stops an activity the app left (the host does not). */
    static void leave(android.app.Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    static View rowWithText(RecyclerView list, String text) {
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
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String bodyAt(MessageConversationActivity chat, int position) {
        View row = row(chat, position);
        return row == null ? null : ((TextView) row.findViewById(R.id.message_body)).getText().toString();
    }

    static StickyRecyclerHeadersAdapter headers(MessageConversationActivity chat) {
        return (StickyRecyclerHeadersAdapter) ((RecyclerView) chat.findViewById(R.id.messages_view)).getAdapter();
    }

    /** The day header the sticky-header decoration shows above that row. */
    @SuppressWarnings("unchecked")
    static String dayHeader(MessageConversationActivity chat, int position) {
        RecyclerView.ViewHolder holder = headers(chat).onCreateHeaderViewHolder((RecyclerView) chat.findViewById(R.id.messages_view));
        headers(chat).onBindHeaderViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.txt_msg_day)).getText().toString();
    }

    static boolean indicatorShown(MessageConversationActivity chat, int position) {
        View row = row(chat, position);
        return row != null && row.findViewById(R.id.indicator_received).getVisibility() == View.VISIBLE;
    }

    /** A finger tap on a child of a list (down, up at its centre). */
    static void tap(RecyclerView list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the app until the condition holds (at most 15 s). */
    static void waitUntil(AppHost host, String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            host.run(50);
        }
    }
}
