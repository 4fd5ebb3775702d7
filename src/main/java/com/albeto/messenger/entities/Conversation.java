/*
 * Represents one conversation as a row of the conversations table plus an in-memory list of its
 * messages. fromCursor and getContentValues map the row, and free-form values such as the draft,
 * the mute time and the blocked marker live in a JSON attributes object saved in one column. Every
 * method that touches the message list directly is synchronized on the object, and callers get
 * copies so they can iterate without holding the lock. Group-chat state is created on first use,
 * and the contact, names and sender addresses are resolved through the Account, which must be set
 * after loading.
 */
package com.albeto.messenger.entities;

import android.content.ContentValues;
import android.content.Context;

import com.albeto.AppController;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.xmpp.chatstate.ChatState;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A chat with one contact (type 0) or a group chat (type 1); one row of the conversations table
 * plus the messages loaded into memory.
 */
public class Conversation implements Entity {
    /**
     * Stored in the mode column and held in type; getDisplayName, isBlocked and Message.getSender
     * branch on it.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;
    /**
     * Only STATUS_AVAILABLE counts as open in isActive.
     */
    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_ARCHIVED = 1;

    public interface MessageCallback {
        void onMessage(Message message);
    }

    /** The "blocked" marker kept in the conversation's attributes. */
    public final class Metadata {
        /**
         * Inner, not static, so put and get act on the enclosing conversation's attributes; the
         * value reaches the database only when the row is next written.
         */
        public String getKey() {
            return "blocked";
        }

        public void put(String value) {
            setAttribute(getKey(), value);
        }

        public String get() {
            return getAttribute(getKey());
        }
    }

    public String uuid;
    private String name;
    private String contactUuid;
    private String accountUuid;
    private Jid contactJid;
    private long created;
    private int status;
    /** 0 one-to-one, 1 group chat (mode column). */
    public int type;
    /**
     * Stays an empty object when the column is null or not valid JSON, so attribute reads need no
     * null check on it.
     */
    private JSONObject attributes = new JSONObject();
    /** 1 when the group chat waits to be joined (joinStatus column). */
    public int roomState;

    public String draft;
    /** Private-message target inside a group chat, null for the whole room. */
    public Jid privateMessageTarget;
    /** The resource chosen for calls and files, null for any. */
    public Jid targetJid;
    /** The partner's last chat state. */
    public ChatState chatState = ChatState.ACTIVE;
    private ChatState outgoingChatState = ChatState.ACTIVE;
    /**
     * Kept in step by ConferenceOptions on each participant add, remove and clear.
     */
    public int occupantCount;

    /**
     * Not part of the row: only accountUuid is stored, so after fromCursor this stays null until
     * setAccount, and getContact returns null until then.
     */
    private Account account;
    private Conference bookmark;
    private ConferenceOptions conferenceOptions;
    private final Metadata metadata = new Metadata();
    /**
     * Kept oldest first; getLastMessage and Message.getParent rely on that order.
     */
    private final List<Message> messages = new ArrayList<>();

    public Conversation(String name, Account account, Jid contactJid, int mode) {
        // A new conversation gets a random uuid, the current time, open status, no attributes and
        // join state "0".
        this(UUID.randomUUID().toString(), name, null, account == null ? null : account.uuid, contactJid,
                System.currentTimeMillis(), STATUS_AVAILABLE, mode, null, "0");
        this.account = account;
    }

    private Conversation(String uuid, String name, String contactUuid, String accountUuid, Jid contactJid,
                         long created, int status, int mode, String attributes, String joinStatus) {
        this.uuid = uuid;
        this.name = name;
        this.contactUuid = contactUuid;
        this.accountUuid = accountUuid;
        this.contactJid = contactJid;
        this.created = created;
        this.status = status;
        this.type = mode;
        // Bad attributes JSON or a non-number joinStatus fall back to empty and 0 rather than
        // failing the load.
        if (attributes != null) {
            try {
                this.attributes = new JSONObject(attributes);
            } catch (JSONException e) {
                this.attributes = new JSONObject();
            }
        }
        try {
            this.roomState = joinStatus == null ? 0 : Integer.parseInt(joinStatus);
        } catch (NumberFormatException e) {
            this.roomState = 0;
        }
        // The draft has no column of its own: it lives in the attributes and is copied back in
        // getContentValues.
        this.draft = getAttribute("draft");
    }

    /**
     * An unparsable contactJid leaves the address null rather than dropping the row, unlike
     * Contact.fromCursor.
     */
    public static Conversation fromCursor(Cursor cursor) {
        Jid jid;
        try {
            jid = Jid.parse(cursor.getString(cursor.getColumnIndex("contactJid")));
        } catch (AccountAddressException e) {
            jid = null;
        }
        return new Conversation(cursor.getString(cursor.getColumnIndex("uuid")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("contactUuid")),
                cursor.getString(cursor.getColumnIndex("accountUuid")),
                jid,
                cursor.getLong(cursor.getColumnIndex("created")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("mode")),
                cursor.getString(cursor.getColumnIndex("attributes")),
                cursor.getString(cursor.getColumnIndex("joinStatus")));
    }

    public ContentValues getContentValues() {
        // Writes the draft into attributes before they are serialised, so the attributes column
        // carries it; a null draft removes the key.
        setAttribute("draft", draft);
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("contactUuid", contactUuid);
        values.put("accountUuid", accountUuid);
        values.put("contactJid", contactJid == null ? null : contactJid.toString());
        values.put("created", created);
        values.put("status", status);
        values.put("mode", type);
        values.put("attributes", attributes.toString());
        // Stored as text: roomState 1 writes "1".
        values.put("joinStatus", String.valueOf(roomState));
        return values;
    }

    /** Saves the row (draft, attributes, state). */
    public void persist() {
        // When no backend is available the change stays in memory only.
        DatabaseBackend backend = DatabaseBackend.getInstance(AppController.getInstance());
        if (backend != null) {
            backend.updateConversation(this);
        }
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
        // Keeps accountUuid in step, so the next write stores the new account.
        this.accountUuid = account.uuid;
    }

    public Contact getContact() {
        return account == null ? null : account.roster.getContact(contactJid, true);
    }

    @Override
    public Jid getJid() {
        return contactJid;
    }

    public void setJid(Jid jid) {
        this.contactJid = jid;
    }

    /** The partner's bare address (Entity view). */
    @Override
    public Jid getAccountJid() {
        return contactJid == null ? null : contactJid.toBareJid();
    }

    public String getDisplayName() {
        // Group chats use the subject when set and the setting allows it, then the bookmark's
        // name, then the room address's user part.
        if (type == MODE_MULTI) {
            if (getConference().subject != null && useSubject()) {
                return getConference().subject;
            }
            if (bookmark != null) {
                return bookmark.getName();
            }
            return contactJid.localPart;
        }
        Contact contact = getContact();
        return contact != null ? contact.getDisplayName() : name;
    }

    /** Settings' "Show group subject": a room's subject stands for its name. */
    static boolean useSubject() {
        // Reads "use_subject" from the app's private "QTM" preferences and defaults to true when
        // never set.
        return AppController.getInstance().getSharedPreferences("QTM", Context.MODE_PRIVATE).getBoolean("use_subject", true);
    }

    public long getCreated() {
        return created;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ConferenceOptions getConference() {
        // Created once and kept, so join state, nick and occupants persist for the life of this
        // object, though none of it is saved in the row.
        if (conferenceOptions == null) {
            conferenceOptions = new ConferenceOptions(this);
        }
        return conferenceOptions;
    }

    /** The group chat bookmark, null if none. */
    public Conference getBookmark() {
        return bookmark;
    }

    public void setBookmark(Conference bookmark) {
        this.bookmark = bookmark;
        if (bookmark != null) {
            // Links back so the bookmark can reach this conversation; passing null clears only
            // this side.
            bookmark.conversation = this;
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public String getAttribute(String key) {
        // Returns null when the key is absent.
        return attributes.optString(key, null);
    }

    public void setAttribute(String key, String value) {
        try {
            // A null value removes the key, so cleared values leave no entry in the saved JSON.
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
        } catch (JSONException ignored) {
        }
    }

    /** Open (not archived). */
    public boolean isActive() {
        return status == STATUS_AVAILABLE;
    }

    /** Blocked by the user: the marker set when blocking, or the contact blocked. */
    @Override
    public boolean isBlocked() {
        // The marker counts for any conversation; the contact's blocked flag is checked only for
        // one-to-one chats.
        if ("1".equals(metadata.get())) {
            return true;
        }
        Contact contact = type == MODE_SINGLE ? getContact() : null;
        return contact != null && contact.isBlocked();
    }

    /** True while a received message is not marked read yet. */
    public synchronized boolean hasUnreadMessages() {
        for (Message message : messages) {
            // Statuses at or below STATUS_RECEIVED are incoming, retracted ones included, so own
            // messages never count as unread.
            if (message.getStatus() <= Message.STATUS_RECEIVED && !message.isRead()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void markRead() {
        for (Message message : messages) {
            message.markRead();
        }
    }

    public long getMutedTill() {
        try {
            // A missing or non-numeric attribute throws NumberFormatException and gives 0, which
            // isMuted treats as not muted.
            return Long.parseLong(getAttribute("muted_till"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setMutedTill(long value) {
        setAttribute("muted_till", String.valueOf(value));
    }

    public boolean isMuted() {
        return System.currentTimeMillis() < getMutedTill();
    }

    public void setChatState(ChatState state) {
        this.chatState = state;
    }

    /** Sets the own chat state; true when it changed (and should be sent). */
    public boolean updateChatState(ChatState state) {
        // A repeat returns false so the same state is not sent twice; COMPOSING then COMPOSING
        // gives true, then false.
        if (this.outgoingChatState == state) {
            return false;
        }
        this.outgoingChatState = state;
        return true;
    }

    public ChatState getOutgoingChatState() {
        return outgoingChatState;
    }

    /** Replaces the content of the given list by the loaded messages, oldest first. */
    public synchronized void copyMessagesTo(List<Message> out) {
        // Clearing and filling happen under the lock, so the caller's list gets one consistent
        // snapshot.
        out.clear();
        out.addAll(messages);
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void add(Message message) {
        // Links the message so it can reach this conversation and stores this uuid as its
        // conversationUuid.
        message.setConversation(this);
        messages.add(message);
    }

    /** Adds older messages in front (oldest first). */
    public synchronized void addAll(int index, List<Message> older) {
        for (Message message : older) {
            message.setConversation(this);
        }
        // Index 0 puts an older page before the loaded messages, keeping oldest-first order; each
        // is linked as in add.
        messages.addAll(index, older);
    }

    public synchronized void remove(Message message) {
        // Message does not override equals, so only this same instance is removed.
        messages.remove(message);
    }

    public synchronized void clearMessages() {
        messages.clear();
    }

    public synchronized Message findMessage(String uuid) {
        for (Message message : messages) {
            // Linear scan; every loaded message needs a non-null uuid, since equals is called on
            // it.
            if (message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    public synchronized Message getLastMessage() {
        // The newest message, given the oldest-first order; null when nothing is loaded.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public void forEachMessage(MessageCallback callback) {
        // Iterates a copy without holding the lock, so a callback may add or remove messages
        // without a ConcurrentModificationException.
        for (Message message : getMessages()) {
            callback.onMessage(message);
        }
    }
}
