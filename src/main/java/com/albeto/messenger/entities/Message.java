/*
 * Represents one chat message and maps it to and from a row of the messages table, with fromCursor
 * and getContentValues using the same columns. Parceling reuses that mapping: writeToParcel packs
 * getContentValues and CREATOR unpacks the same keys, so a new column must be added in fromCursor,
 * getContentValues and CREATOR alike. The conversation link, attachment, sender override and
 * related uuids are not stored. getSender, isHighlighted, getParent and isGrouped use the
 * conversation link to work out names, nick mentions and grouping with the message before.
 */
package com.albeto.messenger.entities;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import net.sqlcipher.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One chat message; one row of the messages table. getType() is the kind (TYPE_*), getStatus()
 * the delivery state (STATUS_*: 0 or less received, above 0 own).
 */
public class Message implements Parcelable {
    /**
     * Values at or below STATUS_RECEIVED are incoming and those above are own; getSender,
     * isHighlighted, isChainedTo and Conversation.hasUnreadMessages all split on that line.
     */
    public static final int STATUS_RETRACTED = -1;
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;
    public static final int STATUS_WAITING = 5;
    public static final int STATUS_OFFERED = 6;
    public static final int STATUS_SEND_RECEIVED = 7;
    public static final int STATUS_SEND_DISPLAYED = 8;
    public static final int STATUS_RESEND = 10;

    /**
     * TYPE_IMAGE, TYPE_FILE and TYPE_PRIVATE_FILE count as files in isFile; TYPE_STATUS never
     * groups in isChainedTo.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_STATUS = 3;
    public static final int TYPE_PRIVATE = 4;
    public static final int TYPE_PRIVATE_FILE = 5;

    /** getEncryption() of a message sent encrypted (0: plain). */
    public static final int ENCRYPTION_OMEMO = 1;

    /** Messages closer than this in time (ms) with the same sender are shown as one group. */
    private static final long GROUP_TIME = 120000;

    /** State of a message's file (getFileState()). */
    public interface MessageState {
        /**
         * getFileState derives these from the attachment's code; any other code gives NONE.
         */
        int NONE = 0;
        int PENDING_CHECK = 1;
        int DELETED = 2;
    }

    /** Size of a message's file and, for pictures, its width in pixels. */
    public static final class FileStats {
        public int width;
        public long size;
    }

    /** A geo: location sent as a message. */
    public static final class Location {
        public final Uri uri;

        Location(Uri uri) {
            this.uri = uri;
        }
    }

    /** Who wrote the message: address and a name to show. */
    public static final class Sender {
        public final Jid jid;
        public final String name;

        Sender(Jid jid, String name) {
            this.jid = jid;
            this.name = name;
        }

        @Override
        public String toString() {
            // An empty string when there is no address.
            return jid == null ? "" : jid.toString();
        }
    }

    public String uuid;
    private String conversationUuid;
    private long timeSent;
    private Jid counterpart;
    /** The real address behind a group chat nick (trueCounterpart column). */
    public Jid trueCounterpart;
    private String body;
    private int encryption;
    private String description;
    private int status;
    private int type;
    private String relativeFilePath;
    private String serverMsgId;
    private String fingerprint;
    private boolean carbon;
    /**
     * Defaults to 1, so messages built here count as read; only markUnread or a stored 0 makes one
     * unread.
     */
    private int read = 1;
    private String remoteMsgId;

    /**
     * None of these four is written by getContentValues, so they are lost on save and when
     * parceled, and the conversation link must be set again, as Conversation.add does.
     */
    private transient Conversation conversation;
    private transient MessageAttachment attachment;
    private transient Jid sender;
    private final transient List<String> relatedUuids = new ArrayList<>();

    public Message(Conversation conversation, String body) {
        // A new message starts as unsent text stamped now, with the conversation's address as
        // counterpart; a null conversation leaves both links null.
        this.uuid = UUID.randomUUID().toString();
        this.conversation = conversation;
        this.conversationUuid = conversation == null ? null : conversation.uuid;
        this.counterpart = conversation == null ? null : conversation.getJid();
        this.body = body;
        this.timeSent = System.currentTimeMillis();
        this.status = STATUS_UNSEND;
        this.type = TYPE_TEXT;
    }

    /**
     * Used by fromCursor and CREATOR, which fill every stored field themselves.
     */
    private Message() {
    }

    /**
     * Null or unparsable text gives null, so one bad address does not abort loading the message.
     */
    private static Jid jidOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Jid.parse(value);
        } catch (AccountAddressException e) {
            return null;
        }
    }

    public static Message fromCursor(Cursor cursor) {
        Message m = new Message();
        m.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        m.conversationUuid = cursor.getString(cursor.getColumnIndex("conversationUuid"));
        m.timeSent = cursor.getLong(cursor.getColumnIndex("timeSent"));
        m.counterpart = jidOrNull(cursor.getString(cursor.getColumnIndex("counterpart")));
        m.trueCounterpart = jidOrNull(cursor.getString(cursor.getColumnIndex("trueCounterpart")));
        m.body = cursor.getString(cursor.getColumnIndex("body"));
        m.encryption = cursor.getInt(cursor.getColumnIndex("encryption"));
        m.description = cursor.getString(cursor.getColumnIndex("description"));
        m.status = cursor.getInt(cursor.getColumnIndex("status"));
        m.type = cursor.getInt(cursor.getColumnIndex("type"));
        m.relativeFilePath = cursor.getString(cursor.getColumnIndex("relativeFilePath"));
        m.serverMsgId = cursor.getString(cursor.getColumnIndex("serverMsgId"));
        m.fingerprint = cursor.getString(cursor.getColumnIndex("axolotl_fingerprint"));
        // Stored as an integer; any positive value reads as true.
        m.carbon = cursor.getInt(cursor.getColumnIndex("carbon")) > 0;
        m.read = cursor.getInt(cursor.getColumnIndex("read"));
        m.remoteMsgId = cursor.getString(cursor.getColumnIndex("remoteMsgId"));
        return m;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("conversationUuid", conversationUuid);
        values.put("timeSent", timeSent);
        values.put("counterpart", counterpart == null ? null : counterpart.toString());
        values.put("trueCounterpart", trueCounterpart == null ? null : trueCounterpart.toString());
        values.put("body", body);
        values.put("encryption", encryption);
        values.put("description", description);
        values.put("status", status);
        values.put("type", type);
        values.put("relativeFilePath", relativeFilePath);
        values.put("serverMsgId", serverMsgId);
        values.put("axolotl_fingerprint", fingerprint);
        values.put("carbon", carbon ? 1 : 0);
        values.put("read", read);
        values.put("remoteMsgId", remoteMsgId);
        return values;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        this.conversationUuid = conversation.uuid;
    }

    public String getConversationUuid() {
        return conversationUuid;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Media caption (description column). */
    public String getCaption() {
        return description;
    }

    public void setCaption(String caption) {
        this.description = caption;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public long getTimestamp() {
        return timeSent;
    }

    public void setTimestamp(long timestamp) {
        this.timeSent = timestamp;
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public void setCounterpart(Jid counterpart) {
        this.counterpart = counterpart;
    }

    /** The real address behind a group chat nick when known, else the counterpart. */
    public Jid getRecipient() {
        return trueCounterpart != null ? trueCounterpart : counterpart;
    }

    public void setSender(Jid sender) {
        this.sender = sender;
    }

    public Sender getSender() {
        Jid jid = sender;
        // Without an explicit sender, own messages use the account's address and received ones, or
        // any message while no account is linked, the counterpart.
        if (jid == null) {
            if (status > STATUS_RECEIVED && conversation != null && conversation.getAccount() != null) {
                jid = conversation.getAccount().getJid();
            } else {
                jid = counterpart;
            }
        }
        String name;
        if (jid == null) {
            name = "";
        } else if (conversation != null && conversation.type == Conversation.MODE_MULTI && !jid.resource.isEmpty()) {
            name = jid.resource;
        } else if (conversation != null && status <= STATUS_RECEIVED && conversation.getContact() != null) {
            name = conversation.getContact().getDisplayName();
        } else {
            name = jid.localPart;
        }
        return new Sender(jid, name);
    }

    public String getServerMsgId() {
        return serverMsgId;
    }

    public void setServerMsgId(String serverMsgId) {
        this.serverMsgId = serverMsgId;
    }

    public String getRemoteMsgId() {
        return remoteMsgId;
    }

    public void setRemoteMsgId(String remoteMsgId) {
        this.remoteMsgId = remoteMsgId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public boolean isCarbon() {
        return carbon;
    }

    public void setCarbon(boolean carbon) {
        this.carbon = carbon;
    }

    /** read column: 0 unread, 1 or 2 read. */
    public boolean isRead() {
        return read != 0;
    }

    public void markRead() {
        // Uses 2, distinct from the default 1; isRead treats both as read.
        this.read = 2;
    }

    public void markUnread() {
        this.read = 0;
    }

    public String getFilePath() {
        return relativeFilePath;
    }

    public void setFilePath(String path) {
        this.relativeFilePath = path;
    }

    public String getFileName() {
        // Falls back to the uuid when there is no file path.
        return relativeFilePath == null ? uuid : new File(relativeFilePath).getName();
    }

    public String getMimeType() {
        // Uses the file path, else the body, which may carry a file name or link; text without a
        // dot gives null.
        String path = relativeFilePath != null ? relativeFilePath : body;
        return path == null ? null : Attachment.getMimeType(path);
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public int getFileState() {
        // Only attachments that are a MessageStatus are checked; any other attachment gives NONE.
        if (attachment instanceof MessageStatus) {
            int code = attachment.getCode();
            if (code == MessageAttachment.STATUS_DELETED) {
                return MessageState.DELETED;
            }
            if (code == MessageAttachment.STATUS_CHECKING) {
                return MessageState.PENDING_CHECK;
            }
        }
        return MessageState.NONE;
    }

    /** Parsed from a "size|width|height" body, else the size of the file on disk. */
    public FileStats getFileStats() {
        FileStats stats = new FileStats();
        // The split takes a regex, hence the escaped bar. "20480|640|480" gives size 20480 and
        // width 640; a third part is ignored and non-digit parts are skipped.
        String[] parts = body == null ? new String[0] : body.split("\\|");
        try {
            // A digit run too long for a long throws and is caught, leaving size and width at what
            // was read before it.
            if (parts.length >= 1 && parts[0].matches("\\d+")) {
                stats.size = Long.parseLong(parts[0]);
            }
            if (parts.length >= 2 && parts[1].matches("\\d+")) {
                stats.width = Integer.parseInt(parts[1]);
            }
        } catch (NumberFormatException ignored) {
        }
        // The file on disk is read only when no size came from the body and a path is set.
        if (stats.size == 0 && relativeFilePath != null) {
            File file = MessageFileResolver.getFile(this);
            if (file.exists()) {
                stats.size = file.length();
            }
        }
        return stats;
    }

    public boolean isFile() {
        // A file path makes any type count as a file, plain text included.
        return type == TYPE_IMAGE || type == TYPE_FILE || type == TYPE_PRIVATE_FILE || relativeFilePath != null;
    }

    public boolean isLocation() {
        // Leading spaces are ignored: " geo:52.5,13.4" counts as a location, and getLocation
        // parses the trimmed text.
        return body != null && body.trim().startsWith("geo:");
    }

    public Location getLocation() {
        return isLocation() ? new Location(Uri.parse(body.trim())) : null;
    }

    /** Received group chat text that names the own nick. */
    public boolean isHighlighted() {
        // Only received group chat messages with a body can be highlighted.
        if (conversation == null || conversation.type != Conversation.MODE_MULTI || status > STATUS_RECEIVED || body == null) {
            return false;
        }
        String nick = conversation.getConference().nickname;
        // A plain, case-sensitive substring test, so the nick "Al" also matches "Also".
        return nick != null && !nick.isEmpty() && body.contains(nick);
    }

    public List<String> getRelatedUuids() {
        // The live list, not a copy: callers add to it directly; it is not stored.
        return relatedUuids;
    }

    /** The message before this one in its conversation, null if first or not loaded. */
    public Message getParent() {
        if (conversation == null) {
            return null;
        }
        // Scans a copy from index 1 and matches by identity, so the first message and a message
        // from another list get null; each call copies the whole list.
        List<Message> messages = conversation.getMessages();
        for (int i = 1; i < messages.size(); i++) {
            if (messages.get(i) == this) {
                return messages.get(i - 1);
            }
        }
        return null;
    }

    /** Same kind, same side, same counterpart and close in time: shown as one group. */
    public boolean isChainedTo(Message other) {
        // Two received texts from the same counterpart 90 s apart chain, as 90000 < 120000; at 150
        // s they do not. Status messages and files never chain.
        return other != null
                && other.type == type
                && (other.status <= STATUS_RECEIVED) == (status <= STATUS_RECEIVED)
                && (counterpart == null ? other.counterpart == null : counterpart.equals(other.counterpart))
                && Math.abs(timeSent - other.timeSent) < GROUP_TIME
                && type != TYPE_STATUS && !isFile() && !other.isFile();
    }

    /** True when this message belongs to the group of the one before it. */
    public boolean isGrouped() {
        return isChainedTo(getParent());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parcel carries only the row's columns, so the transient fields do not survive the
        // trip.
        out.writeParcelable(getContentValues(), flags);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            // Reads back exactly the keys writeToParcel stored; the numeric keys are always
            // written there, so unboxing finds a value.
            ContentValues v = in.readParcelable(ContentValues.class.getClassLoader());
            Message m = new Message();
            m.uuid = v.getAsString("uuid");
            m.conversationUuid = v.getAsString("conversationUuid");
            m.timeSent = v.getAsLong("timeSent");
            m.counterpart = jidOrNull(v.getAsString("counterpart"));
            m.trueCounterpart = jidOrNull(v.getAsString("trueCounterpart"));
            m.body = v.getAsString("body");
            m.encryption = v.getAsInteger("encryption");
            m.description = v.getAsString("description");
            m.status = v.getAsInteger("status");
            m.type = v.getAsInteger("type");
            m.relativeFilePath = v.getAsString("relativeFilePath");
            m.serverMsgId = v.getAsString("serverMsgId");
            m.fingerprint = v.getAsString("axolotl_fingerprint");
            // Same rule as fromCursor: any positive value means carbon.
            m.carbon = v.getAsInteger("carbon") > 0;
            m.read = v.getAsInteger("read");
            m.remoteMsgId = v.getAsString("remoteMsgId");
            return m;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
