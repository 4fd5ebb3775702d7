/*
 * Holds one roster contact of an account and maps it to and from a row of the contacts table, with
 * fromCursor reading the same columns that getContentValues writes back. Subscription and roster
 * state live as bits of the single options int; hasFlag, setFlag and resetFlag change them, and
 * the is... helpers only combine those bits. Names fall back from the alias to the published name
 * to a part of the address, and getName, which compareTo sorts by, returns that display name.
 * Blocking in each direction is kept as the text "1" or "0".
 */
package com.albeto.messenger.entities;

import android.content.ContentValues;

import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import net.sqlcipher.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A roster contact of an account; one row of the contacts table. Option bits (hasFlag/setFlag):
 * 0 to, 1 from, 2 asking, 3 preemptive grant, 4 in roster, 5 incoming request, 6 outgoing request
 * not yet accepted, 7 being removed.
 */
public class Contact implements Entity, RosterItem {
    /**
     * Bit positions, not masks: IN_ROSTER 4 is tested as 1 << 4 = 16 in options.
     */
    public static final int IN_ROSTER = 4;
    public static final int PENDING_SUBSCRIPTION_REQUEST = 5;
    public static final int ASKING = 6;
    public static final int DIRTY_DELETE = 7;

    /** Last seen resource and time. */
    public static final class LastSeen {
        public String presenceName;
        public long time;
    }

    /**
     * Not final, because setAccount can move the contact; getContentValues reads its uuid for the
     * accountUuid column, so it must be set before the row is written.
     */
    private Account account;
    private final Jid jid;
    private String serverName;
    private String systemName;
    private String photoUri;
    /**
     * Bit field indexed by the constants above and by bits 0 and 1, which isSubscribed tests
     * directly.
     */
    private int options;
    private String systemAccount;
    private String avatar;
    /**
     * Kept as the column text, "0" until a row or setBlocked sets it; only "1" counts as blocked.
     */
    private String blockedHim = "0";
    private String blockedMe = "0";
    private String groups;
    /**
     * Filled from last_presence and last_time by fromCursor and written back by getContentValues.
     */
    public final LastSeen lastSeen = new LastSeen();
    /**
     * Kept only in memory: neither fromCursor nor getContentValues touches it, so presence starts
     * empty after each load.
     */
    private final PresenceInfo presence = new PresenceInfo();

    public Contact(Account account, Jid jid) {
        this.account = account;
        this.jid = jid;
    }

    /**
     * Returns null when the jid column does not parse, so callers must skip that row; every other
     * column is copied as stored.
     */
    public static Contact fromCursor(Account account, Cursor cursor) {
        Jid jid;
        try {
            jid = Jid.parse(cursor.getString(cursor.getColumnIndex("jid")));
        } catch (AccountAddressException e) {
            return null;
        }
        Contact contact = new Contact(account, jid);
        contact.serverName = cursor.getString(cursor.getColumnIndex("servername"));
        contact.systemName = cursor.getString(cursor.getColumnIndex("systemname"));
        contact.photoUri = cursor.getString(cursor.getColumnIndex("photouri"));
        contact.options = cursor.getInt(cursor.getColumnIndex("options"));
        contact.systemAccount = cursor.getString(cursor.getColumnIndex("systemaccount"));
        contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        contact.lastSeen.presenceName = cursor.getString(cursor.getColumnIndex("last_presence"));
        contact.lastSeen.time = cursor.getLong(cursor.getColumnIndex("last_time"));
        contact.blockedHim = cursor.getString(cursor.getColumnIndex("blocked_him"));
        contact.blockedMe = cursor.getString(cursor.getColumnIndex("blocked_me"));
        contact.groups = cursor.getString(cursor.getColumnIndex("groups"));
        return contact;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("accountUuid", account.uuid);
        values.put("servername", serverName);
        values.put("systemname", systemName);
        // Only the bare address is saved, so a resource on jid is not in the row.
        values.put("jid", jid.toBareJid().toString());
        values.put("photouri", photoUri);
        values.put("options", options);
        values.put("systemaccount", systemAccount);
        values.put("avatar", avatar);
        values.put("last_presence", lastSeen.presenceName);
        values.put("last_time", lastSeen.time);
        values.put("blocked_him", blockedHim);
        values.put("blocked_me", blockedMe);
        values.put("groups", groups);
        return values;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public Jid getJid() {
        return jid;
    }

    /** The contact's own address (Entity view). */
    @Override
    public Jid getAccountJid() {
        return jid;
    }

    /**
     * Example: with options 17 (bits 0 and 4), hasFlag(4) and hasFlag(0) are true and hasFlag(1)
     * is false.
     */
    public boolean hasFlag(int option) {
        return (options & (1 << option)) != 0;
    }

    public void setFlag(int option) {
        options |= 1 << option;
    }

    /**
     * The inverted mask clears only that bit; resetFlag(7) on 145 (bits 0, 4, 7) leaves 17.
     */
    public void resetFlag(int option) {
        options &= ~(1 << option);
    }

    public boolean isInRoster() {
        return hasFlag(IN_ROSTER);
    }

    public boolean isPendingRequest() {
        return hasFlag(PENDING_SUBSCRIPTION_REQUEST);
    }

    /** Both directions of the presence subscription are in place. */
    public boolean isSubscribed() {
        return hasFlag(0) && hasFlag(1);
    }

    /** Known only locally: neither in the roster nor in a friend request either way. */
    public boolean isPrivate() {
        // True only when bits 4, 5 and 6 are all clear, whatever bits 0, 1 and 7 hold.
        return !hasFlag(IN_ROSTER) && !hasFlag(PENDING_SUBSCRIPTION_REQUEST) && !hasFlag(ASKING);
    }

    /** The user blocked this contact ("1" in blocked_him). */
    @Override
    public boolean isBlocked() {
        return "1".equals(blockedHim);
    }

    public void setBlocked(boolean blocked) {
        // Changes only the user's side; the contact's side is set separately through setBlockedMe.
        blockedHim = blocked ? "1" : "0";
    }

    /** "1" when the contact blocked the user (blocked_me), else "0". */
    public String getBlockedMe() {
        // A missing value reads as not blocked.
        return blockedMe == null ? "0" : blockedMe;
    }

    public void setBlockedMe(String blockedMe) {
        this.blockedMe = blockedMe;
    }

    /** Hidden contacts (group "1") are not named on call screens. */
    public boolean isHidden() {
        return "1".equals(groups);
    }

    public String getDisplayName() {
        // A non-empty alias wins over every other name; an empty alias counts as unset.
        if (serverName != null && !serverName.isEmpty()) {
            return serverName;
        }
        return getProfileName();
    }

    /** The name the contact published, else its user name. */
    public String getProfileName() {
        if (systemName != null && !systemName.isEmpty()) {
            return systemName;
        }
        return jid.localPart.isEmpty() ? jid.domain : jid.localPart;
    }

    public void setProfileName(String systemName) {
        this.systemName = systemName;
    }

    public void setAlias(String alias) {
        this.serverName = alias;
    }

    public String getAlias() {
        return serverName;
    }

    public void setGroupName(String groups) {
        this.groups = groups;
    }

    public String getGroupName() {
        return groups;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public PresenceInfo getPresence() {
        return presence;
    }

    /** 0 online ... 4 offline. */
    public int getPresenceCode() {
        return presence.getCode();
    }

    /** True while the user's friend request waits for the contact's answer. */
    public boolean getRequestStatus() {
        return hasFlag(ASKING);
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    @Override
    public int compareTo(Object another) {
        // Case-insensitive order by display name; the cast throws ClassCastException if the other
        // object is not a RosterItem.
        return getName().compareToIgnoreCase(((RosterItem) another).getName());
    }

    @Override
    public int getUserCount() {
        // Fixed answers for a single contact: one user, no groups and no unread count.
        return 1;
    }

    @Override
    public List<GroupEntry> getGroups() {
        return new ArrayList<>();
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }
}
