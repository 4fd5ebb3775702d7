/*
 * Hosts the home screen's three lists (conversations, contacts and call log) and shows one at a
 * time through tab buttons. applySearchFilter rebuilds all three backing lists from the message
 * service, the current account's roster and the call-log table, then notifies each adapter. It
 * runs when the service becomes ready, on state refresh and after every edit of the search field.
 * setUpList wires each RecyclerView to an ItemTouchListener that turns taps, long presses and
 * flings into callbacks. The conversation list lives in a fragment that calls back into the
 * activity for its adapter and data. A broadcast receiver registered in onCreate and unregistered
 * in onDestroy keeps the action bar title and connection subtitle current.
 */
package com.albeto.messenger.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.albeto.CallUtils;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import net.sqlcipher.Cursor;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The home screen: the conversation list, the contact list and the call log, switched by a bottom
 * navigation bar that hides on upward swipes and shows on downward ones.
 */
public class StartConversationActivity extends BaseActivity implements QTMMessageService.ServiceListener, QTMMessageService.ConnectionStateListener, QTMMessageService.SessionListener {

    /**
     * Tab indexes are passed to showTab by TabClickListener and compared with currentTab in
     * loadCallLog to decide whether the missed-call badge is shown.
     */
    static final int TAB_CONVERSATIONS = 0;
    static final int TAB_CONTACTS = 1;
    static final int TAB_CALL_LOG = 2;

    /**
     * The three lists below are cleared and refilled together by applySearchFilter and read by
     * position in the adapters, so they only change on the UI thread just before the adapters are
     * notified.
     */
    final List<Contact> contactList = new ArrayList<>();
    final List<Conversation> filteredConversations = new ArrayList<>();
    final List<CallLogEntry> callLog = new ArrayList<>();
    /**
     * openSelectedConversation opens this conversation when it is not null.
     */
    Conversation currentConversation;
    /**
     * Flipped exactly once by compareAndSet in onServiceReady, so the first-start switch to the
     * contacts tab can happen at most once per activity instance.
     */
    final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Kept so that a new error toast can cancel the one still on screen.
     */
    Toast toast;
    BottomNavigation bottomNavigation;
    ConversationListFragment conversationListFragment;
    final ConversationsAdapter conversationsAdapter = new ConversationsAdapter();
    private final ContactsAdapter contactsAdapter = new ContactsAdapter();
    private final CallLogAdapter callLogAdapter = new CallLogAdapter(this);
    /**
     * Created with the activity, so the delayed toast cancellation runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private EditText searchField;
    private RecyclerView contactsView;
    private RecyclerView callLogView;
    private View conversationsContainer;
    private TextView missedCallsView;
    /**
     * Starts on the conversations tab, and onCreate shows that tab.
     */
    private int currentTab = TAB_CONVERSATIONS;

    /**
     * The title is set for any action other than the status update, which with the registered
     * filter means the profile update action.
     */
    private final BroadcastReceiver statusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return;
            }
            if ("com.albeto.messenger.ui.activity_start.update_action".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                // Status 2 gives online, 1 gives connecting, and anything else gives offline,
                // including a missing extra, which reads as the default 0.
                actionBar.setSubtitle(status == 2 ? R.string.status_online : status == 1 ? R.string.status_connecting : R.string.status_offline);
            } else {
                actionBar.setTitle(accountJid.isEmpty() ? getString(R.string.app_name) : accountJid);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_conversation);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        searchField = (EditText) findViewById(R.id.search_field);
        conversationsContainer = findViewById(R.id.conversations_container);
        contactsView = (RecyclerView) findViewById(R.id.contacts_list);
        callLogView = (RecyclerView) findViewById(R.id.call_log_list);
        missedCallsView = (TextView) findViewById(R.id.missed_calls_count);
        bottomNavigation = new BottomNavigation(findViewById(R.id.bottom_navigation));

        // Contacts and the call log are set up here because their views are in the activity
        // layout. The conversation list is set up by the fragment, since its RecyclerView is
        // created in the fragment's own layout.
        setUpList(contactsView, contactsAdapter, new ContactItemCallback(this));
        setUpList(callLogView, callLogAdapter, new SwipeOnlyItemCallback(this));

        // After the activity is recreated, the fragment manager has already restored the fragment
        // in this container, so a new one is added only when none is found and no duplicate
        // appears.
        conversationListFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.conversations_container);
        if (conversationListFragment == null) {
            conversationListFragment = new ConversationListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.conversations_container, conversationListFragment).commit();
        }

        findViewById(R.id.tab_conversations).setOnClickListener(new TabClickListener(TAB_CONVERSATIONS));
        findViewById(R.id.tab_contacts).setOnClickListener(new TabClickListener(TAB_CONTACTS));
        findViewById(R.id.tab_call_log).setOnClickListener(new TabClickListener(TAB_CALL_LOG));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the whole filter, including the call-log database query.
                applySearchFilter(s.toString());
            }
        });
        IntentFilter filter = new IntentFilter("com.albeto.messenger.ui.activity_start.update_action");
        filter.addAction("com.albeto.messenger.ui.activity_start.update_profile");
        // Both actions share one receiver, whose onReceive tells them apart by the action string.
        registerReceiver(statusUpdateReceiver, filter);
        // All views used by showTab and loadCallLog must be found before this call and before the
        // service can trigger applySearchFilter.
        showTab(currentTab);
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate. Without it, the receiver would stay registered
        // against a destroyed activity.
        unregisterReceiver(statusUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Each list gets its own linear layout manager, divider decoration, adapter and a touch
     * listener that forwards gestures to the callback given for that list.
     */
    final void setUpList(RecyclerView list, RecyclerView.Adapter<?> adapter, ItemTouchListener.ItemGestureCallback callback) {
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new DividerItemDecoration(this));
        list.setAdapter(adapter);
        list.addOnItemTouchListener(new ItemTouchListener(this, list, callback));
    }

    /**
     * The search text is kept when the service connects. The contacts tab is chosen only if this
     * is the first call, no conversation matches and the intent carries the init flag. Because
     * compareAndSet is evaluated first, the flag is set on the first call even when the other two
     * conditions fail, so later calls never switch tabs.
     */
    @Override
    protected void onServiceReady() {
        applySearchFilter(null);
        // On the first start the contact list is shown when there is no conversation yet.
        if (initialized.compareAndSet(false, true) && filteredConversations.isEmpty() && getIntent().getBooleanExtra("init", false)) {
            showTab(TAB_CONTACTS);
        }
    }

    @Override
    protected void onRefreshState() {
        applySearchFilter(null);
    }

    @Override
    public void onAccountUpdate() {
        refreshUi();
    }

    @Override
    public void refreshOnChange() {
        refreshUi();
    }

    @Override
    public void refreshView() {
        refreshUi();
    }

    /**
     * Reloads the three lists, keeping only the items whose name or number contains the search
     * text. A null text keeps the current one.
     */
    public final void applySearchFilter(String text) {
        // A null text rereads the search field, and if the field is not yet found the filter is
        // empty, so everything matches.
        if (text == null) {
            text = searchField == null ? "" : searchField.getText().toString();
        }
        // Trimmed and lowercased in the default locale, so input such as "  Ann " becomes the
        // needle "ann".
        final String needle = text.trim().toLowerCase(Locale.getDefault());
        filteredConversations.clear();
        contactList.clear();
        // Without the service both lists stay empty, but the call log is still loaded because it
        // comes straight from the database.
        if (messageService != null) {
            for (Conversation conversation : messageService.getConversations()) {
                if (matches(needle, conversation.getDisplayName(), conversation.getJid().toString())) {
                    filteredConversations.add(conversation);
                }
            }
            if (currentAccount != null) {
                for (Contact contact : currentAccount.roster.getContacts()) {
                    // A contact is listed if it is in the roster or has a pending subscription
                    // request, is not hidden, and its name or address matches.
                    if ((contact.isInRoster() || contact.hasFlag(Contact.PENDING_SUBSCRIPTION_REQUEST)) && !contact.isHidden()
                            && matches(needle, contact.getDisplayName(), contact.getJid().toString())) {
                        contactList.add(contact);
                    }
                }
                // Contacts are sorted case-insensitively by display name, while conversations keep
                // the order the service returns.
                Collections.sort(contactList, new java.util.Comparator<Contact>() {
                    @Override
                    public int compare(Contact a, Contact b) {
                        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
                    }
                });
            }
        }
        // Besides refilling the call log, this updates the missed-call badge.
        loadCallLog(needle);
        // All three adapters are notified only after every list is rebuilt, so no adapter sees a
        // half-filled list.
        conversationsAdapter.notifyDataSetChanged();
        contactsAdapter.notifyDataSetChanged();
        callLogAdapter.notifyDataSetChanged();
        // updateEmptyView does nothing until the fragment has created its view, so calling it
        // early is harmless.
        if (conversationListFragment != null) {
            conversationListFragment.updateEmptyView(filteredConversations.isEmpty());
        }
    }

    /**
     * An empty needle matches everything. Otherwise, either field must contain it after
     * lowercasing. For example, "55" matches an address "4455@host" whatever the name is, and a
     * null field never matches.
     */
    private static boolean matches(String needle, String name, String address) {
        return needle.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(needle))
                || (address != null && address.toLowerCase(Locale.getDefault()).contains(needle));
    }

    /**
     * The newest calls first, from the call-log table, and the count of missed calls on the call
     * log tab.
     */
    private void loadCallLog(String needle) {
        callLog.clear();
        DatabaseBackend backend = DatabaseBackend.getInstance(this);
        // Every row of the table is read, newest start time first, and the filter is applied in
        // memory rather than in the query.
        Cursor cursor = backend.getReadableDatabase(DatabaseBackend.getDatabaseKey()).query(CallLogEntry.tableName, null, null, null, null, null, CallLogEntry.startTimeColumn + " DESC");
        try {
            while (cursor.moveToNext()) {
                CallLogEntry entry = CallLogEntry.fromCursor(cursor);
                if (matches(needle, entry.contactName, entry.contactId)) {
                    callLog.add(entry);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading an entry throws.
            cursor.close();
        }
        // While the call-log tab is open the count is forced to 0, which hides the badge.
        // Elsewhere a count of 3 shows "3", and 0 hides the badge.
        int missed = currentTab == TAB_CALL_LOG ? 0 : backend.countMissedCalls();
        missedCallsView.setText(String.valueOf(missed));
        missedCallsView.setVisibility(missed > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * currentTab is set first because loadCallLog reads it later to keep the badge hidden on the
     * call-log tab. Exactly one of the three views ends up visible.
     */
    final void showTab(int tab) {
        currentTab = tab;
        conversationsContainer.setVisibility(tab == TAB_CONVERSATIONS ? View.VISIBLE : View.GONE);
        contactsView.setVisibility(tab == TAB_CONTACTS ? View.VISIBLE : View.GONE);
        callLogView.setVisibility(tab == TAB_CALL_LOG ? View.VISIBLE : View.GONE);
        if (tab == TAB_CALL_LOG) {
            // Opening the call log marks the missed calls as seen.
            DatabaseBackend.getInstance(this).markMissedCallsSeen();
            // Hides the badge at once, without waiting for the next call-log reload.
            missedCallsView.setVisibility(View.GONE);
        }
    }

    public final void openSelectedConversation() {
        if (currentConversation != null) {
            openConversation(currentConversation, null, false);
        }
    }

    /**
     * A long press on a conversation: its details screen, or its removal.
     */
    final void showConversationOptions(final Conversation conversation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(conversation.getDisplayName());
        // Item 0 is details and item 1 is removal.
        builder.setItems(new String[]{getString(R.string.details), getString(R.string.remove)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    showRemoveConversationDialog(conversation);
                } else if (conversation.type == Conversation.MODE_MULTI) {
                    Intent intent = new Intent(StartConversationActivity.this, ConferenceDetailsActivity.class);
                    intent.setAction("view_muc");
                    intent.putExtra("uuid", conversation.uuid);
                    startActivity(intent);
                } else {
                    ArrayList<Message> messages = new ArrayList<>();
                    // The messages are passed through CollectMessagesCallback into the list, which
                    // then goes to the contact details along with the contact and the uuid.
                    conversation.forEachMessage(new CollectMessagesCallback(StartConversationActivity.this, messages));
                    showContactDetails(conversation.getContact(), messages, conversation.uuid);
                }
            }
        });
        builder.create().show();
    }

    final void showRemoveConversationDialog(Conversation conversation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_conversation);
        builder.setMessage(conversation.getDisplayName());
        // Cancel only dismisses, and OK hands the conversation to RemoveConversationListener.
        builder.setNegativeButton(R.string.cancel, new DismissDialogListener(this));
        builder.setPositiveButton(R.string.ok, new RemoveConversationListener(this, conversation));
        builder.create().show();
    }

    /**
     * A toast that is cancelled after two seconds.
     */
    public final void showErrorMessage(int resId) {
        if (toast != null) {
            // Cancelling the previous toast makes a new error replace it instead of queueing
            // behind it.
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        toast.show();
        // Without this delayed cancel, a LENGTH_LONG toast would stay visible for longer than two
        // seconds.
        handler.postDelayed(new CancelToastTask(this), 2000);
    }

    /**
     * The caller of a call-log row: a roster contact gets the start-conversation dialog, any other
     * number the add-contact dialog.
     */
    public final void openContactFromLog(int position) throws AccountAddressException {
        // The position indexes the filtered call log, so it must come from the current adapter
        // contents.
        CallLogEntry entry = callLog.get(position);
        // The stored number has a domain added before it is parsed, and a number that cannot be
        // parsed throws AccountAddressException to the caller.
        Jid jid = Jid.parse(QtmHelper.withDomain(entry.contactId));
        Contact contact = currentAccount == null ? null : currentAccount.roster.getContact(jid, false);
        // When there is no account, no contact, or a contact outside the roster, the add-contact
        // dialog opens prefilled with the row's number and name.
        if (contact == null || !contact.isInRoster()) {
            showAddContactDialog(entry.contactId, entry.contactName);
            return;
        }
        CheckBox endConversation = new CheckBox(this);
        endConversation.setText(R.string.end_conversation);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(contact.getDisplayName());
        builder.setView(endConversation);
        builder.setNegativeButton(R.string.cancel, new DismissDialogListener(this));
        // The checkbox is handed to the positive-button listener together with the contact.
        builder.setPositiveButton(R.string.start_conversation, new CreateConversationListener(this, endConversation, contact));
        builder.create().show();
    }

    /**
     * Calls the number of a call-log row back.
     */
    public final void openCallLogEntry(int position) {
        // The stored contact id is used as is, without the domain that openContactFromLog adds.
        CallUtils.placeCall(callLog.get(position).contactId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_conversation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_contact) {
            // With null arguments, the add-contact dialog opens with nothing prefilled.
            showAddContactDialog(null, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each tab button gets its own listener with a fixed tab index.
     */
    private final class TabClickListener implements View.OnClickListener {
        private final int tab;

        TabClickListener(int tab) {
            this.tab = tab;
        }

        @Override
        public void onClick(View v) {
            showTab(tab);
        }
    }

    /**
     * The bar of tab buttons at the bottom of the screen.
     */
    static final class BottomNavigation {
        /**
         * GONE removes the bar from the layout, so the list above it can use that space.
         */
        final View view;

        BottomNavigation(View view) {
            this.view = view;
        }

        void show() {
            view.setVisibility(View.VISIBLE);
        }

        void hide() {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Turns taps, long presses and vertical flings on a list into item callbacks. Direction 1 is a
     * downward fling, 0 an upward one.
     */
    static final class ItemTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Positions are adapter positions, and the swipe direction is 1 or 0 as described for the
         * listener.
         */
        interface ItemGestureCallback {
            void onItemClick(View view, int position);

            void onItemLongPress(int position);

            void onVerticalSwipe(int direction);
        }

        private final GestureDetector detector;

        ItemTouchListener(Context context, final RecyclerView list, final ItemGestureCallback callback) {
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    View child = list.findChildViewUnder(e.getX(), e.getY());
                    // Taps on empty space, and on a child whose adapter position is NO_POSITION,
                    // are ignored.
                    if (child != null && list.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
                        callback.onItemClick(child, list.getChildAdapterPosition(child));
                    }
                    // The tap is always consumed by the detector, whether or not it hit an item.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = list.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && list.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
                        callback.onItemLongPress(list.getChildAdapterPosition(child));
                    }
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only flings that are more vertical than horizontal are reported. For
                    // example, velocityX 200 with velocityY -900 gives direction 0.
                    if (Math.abs(velocityY) > Math.abs(velocityX)) {
                        callback.onVerticalSwipe(velocityY > 0 ? 1 : 0);
                    }
                    // Returning false leaves the fling to the list, so it still scrolls.
                    return false;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView list, MotionEvent e) {
            // Every event is fed to the detector, but returning false means the list never takes
            // over the gesture, so scrolling and child touches work as usual.
            detector.onTouchEvent(e);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView list, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
        }
    }

    /**
     * All three adapters use this holder with the same row layout.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            subtitle = (TextView) view.findViewById(R.id.row_subtitle);
        }
    }

    final class ConversationsAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(getLayoutInflater().inflate(R.layout.start_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            final Conversation conversation = filteredConversations.get(position);
            holder.title.setText(conversation.getDisplayName());
            holder.subtitle.setText(QtmHelper.stripDomain(conversation.getJid().toString()));
            // The listener captures the conversation bound at this position and is replaced on
            // each rebind.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConversationOptions(conversation);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredConversations.size();
        }
    }

    final class ContactsAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(getLayoutInflater().inflate(R.layout.start_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            Contact contact = contactList.get(position);
            holder.title.setText(contact.getDisplayName());
            // A pending request shows the request text instead of the number.
            holder.subtitle.setText(contact.hasFlag(Contact.PENDING_SUBSCRIPTION_REQUEST) ? getString(R.string.contact_request_pending) : QtmHelper.stripDomain(contact.getJid().toString()));
        }

        @Override
        public int getItemCount() {
            return contactList.size();
        }
    }

    /**
     * Rows of the call log. The name part opens the contact, the rest of the row calls back.
     */
    static final class CallLogAdapter extends RecyclerView.Adapter<RowHolder> {
        /**
         * A static class, so it holds the activity only through this explicit reference.
         */
        final StartConversationActivity activity;

        CallLogAdapter(StartConversationActivity activity) {
            this.activity = activity;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(activity.getLayoutInflater().inflate(R.layout.start_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            CallLogEntry entry = activity.callLog.get(position);
            // When the name is null or empty, the number is shown instead.
            holder.title.setText(entry.contactName == null || entry.contactName.isEmpty() ? entry.contactId : entry.contactName);
            // Outgoing calls are labelled outgoing whatever their status. An incoming call is
            // incoming only if answered and missed otherwise, so an unanswered incoming call shows
            // as missed.
            int kind = entry.direction == CallLogEntry.DIRECTION_OUTGOING ? R.string.call_outgoing
                    : entry.status == CallLogEntry.STATUS_ANSWERED ? R.string.call_incoming : R.string.call_missed;
            // The date and time use the short style of the default locale.
            holder.subtitle.setText(activity.getString(kind) + "  " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(entry.startTime)));
            // The listeners are rebuilt on each bind with the current position. A tap on the title
            // opens the contact, and a tap elsewhere on the row calls back.
            holder.title.setOnClickListener(new CallLogContactClickListener(this, position));
            holder.itemView.setOnClickListener(new CallLogItemClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return activity.callLog.size();
        }
    }

    /**
     * The conversation list, with a hint that fades out once there is a conversation.
     */
    public static final class ConversationListFragment extends Fragment {
        private View emptyView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
            // The cast means this fragment can only be hosted by this activity.
            StartConversationActivity activity = (StartConversationActivity) getActivity();
            emptyView = view.findViewById(R.id.conversations_empty);
            activity.setUpList((RecyclerView) view.findViewById(R.id.conversations_list), activity.conversationsAdapter, new ConversationItemCallback(activity));
            updateEmptyView(activity.filteredConversations.isEmpty());
            return view;
        }

        final void updateEmptyView(boolean empty) {
            // Before onCreateView has run, emptyView is null and updates are skipped. onCreateView
            // applies the current state itself.
            if (emptyView == null) {
                return;
            }
            if (empty) {
                // Clearing the animation stops a fade-out that is still running, so the hint stays
                // visible when the list becomes empty again.
                emptyView.clearAnimation();
                emptyView.setVisibility(View.VISIBLE);
            } else if (emptyView.getVisibility() == View.VISIBLE) {
                Animation fadeOut = new AlphaAnimation(1f, 0f);
                // The fade lasts 300 ms.
                fadeOut.setDuration(300);
                fadeOut.setAnimationListener(new HideOnAnimationEnd(this, emptyView));
                emptyView.startAnimation(fadeOut);
            }
        }
    }
}
