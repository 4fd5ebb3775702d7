/*
 * Holds one row of the accounts table: fromCursor reads its columns and getContentValues writes
 * the same columns back, with the address split into username and server. Options are bit flags
 * indexed by the OPTION_ constants, and the disabled bit overrides the reported status. Each
 * Account builds its own OmemoKeyService when constructed, which may store a new device id in
 * keys.
 */
package com.albeto.messenger.entities;

import android.content.ContentValues;

import com.albeto.messenger.R;
import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.XmppConnection;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import net.sqlcipher.Cursor;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An XMPP account; one row of the accounts table.
 */
public class Account {
    /**
     * Bit positions in options, not masks. OPTION_REGISTER, for example, is mask 1 << 2, which is
     * 4.
     */
    public static final int OPTION_USETLS = 0;
    public static final int OPTION_DISABLED = 1;
    public static final int OPTION_REGISTER = 2;
    public static final int OPTION_USECOMPRESSION = 3;

    /** Domains the user blocked as a whole (filled from the block list). */
    public static final Set<String> blockedDomains = new CopyOnWriteArraySet<>();

    /**
     * Each state carries the string resource shown for it. Only three of the states count as
     * errors.
     */
    public enum AccountStatus {
        DISABLED(R.string.account_status_disabled),
        OFFLINE(R.string.account_status_offline),
        CONNECTING(R.string.account_status_connecting),
        ONLINE(R.string.account_status_online),
        NO_INTERNET(R.string.account_status_no_internet),
        UNAUTHORIZED(R.string.account_status_unauthorized),
        SERVER_NOT_FOUND(R.string.account_status_not_found);

        private final int stringResource;

        AccountStatus(int stringResource) {
            this.stringResource = stringResource;
        }

        public int getStringResource() {
            return stringResource;
        }

        public boolean isError() {
            return this == NO_INTERNET || this == UNAUTHORIZED || this == SERVER_NOT_FOUND;
        }
    }

    public String uuid;
    private Jid jid;
    private String password;
    private String displayName;
    private String rosterVersion;
    /**
     * Bit set of the OPTION_ flags, stored as one integer column.
     */
    private int options;
    private String avatar;
    /**
     * JSON string that OmemoKeyService reads and writes for the device id.
     */
    private String keys;
    /**
     * May be null or empty; updateConnectionSettings then uses the address's domain.
     */
    private String hostname;
    private int port;
    /**
     * Kept in memory only; it is not among the written columns.
     */
    private AccountStatus status = AccountStatus.OFFLINE;

    public final Roster roster = new Roster(this);
    public final List<Conference> conferences = new CopyOnWriteArrayList<>();
    public final OmemoKeyService keyService;
    /** The XMPP connection while connected (set by the service). */
    public XmppConnection connection;
    public QTMMessageService service;

    public Account(Jid bareJid, String password) {
        // A new account gets a random uuid, no options set, port 5222 and no keys, so a device id
        // is made at once.
        this(UUID.randomUUID().toString(), bareJid, password, 0, null, null, null, null, 5222, null);
    }

    private Account(String uuid, Jid jid, String password, int options, String rosterVersion, String displayName,
                    String avatar, String hostname, int port, String keys) {
        this.uuid = uuid;
        this.jid = jid;
        this.password = password;
        this.options = options;
        this.rosterVersion = rosterVersion;
        this.displayName = displayName;
        this.avatar = avatar;
        this.hostname = hostname;
        this.port = port;
        this.keys = keys;
        // Must follow the keys assignment, because OmemoKeyService reads the keys while it is
        // constructed.
        this.keyService = new OmemoKeyService(this);
    }

    public static Account fromCursor(Cursor cursor) {
        Jid jid;
        try {
            jid = Jid.create(cursor.getString(cursor.getColumnIndex("username")),
                    cursor.getString(cursor.getColumnIndex("server")), null);
        } catch (AccountAddressException e) {
            // An invalid stored address still gives an Account, whose address getters then return
            // null.
            jid = null;
        }
        return new Account(cursor.getString(cursor.getColumnIndex("uuid")), jid,
                cursor.getString(cursor.getColumnIndex("password")),
                cursor.getInt(cursor.getColumnIndex("options")),
                cursor.getString(cursor.getColumnIndex("rosterversion")),
                cursor.getString(cursor.getColumnIndex("display_name")),
                cursor.getString(cursor.getColumnIndex("avatar")),
                cursor.getString(cursor.getColumnIndex("hostname")),
                cursor.getInt(cursor.getColumnIndex("port")),
                cursor.getString(cursor.getColumnIndex("keys")));
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        // Only the local part and domain are written, so a resource is not kept.
        values.put("username", jid == null ? null : jid.localPart);
        values.put("server", jid == null ? null : jid.domain);
        values.put("password", password);
        values.put("display_name", displayName);
        values.put("rosterversion", rosterVersion);
        values.put("options", options);
        values.put("avatar", avatar);
        values.put("keys", keys);
        values.put("hostname", hostname);
        values.put("port", port);
        return values;
    }

    public static boolean isDomainBlocked(String domain) {
        // A null domain is never blocked.
        return domain != null && blockedDomains.contains(domain);
    }

    public String getUuid() {
        return uuid;
    }

    public Jid getJid() {
        return jid;
    }

    public void setJid(Jid jid) {
        this.jid = jid;
    }

    public String getUsername() {
        return jid == null ? null : jid.localPart;
    }

    public String getServer() {
        return jid == null ? null : jid.domain;
    }

    /** The bare account address "user@domain". */
    public String getAddress() {
        return jid == null ? null : jid.toBareJid().toString();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The chat server is reached at the account's domain unless a host name was stored. */
    public void updateConnectionSettings() {
        // Does nothing while the account has no address.
        if ((hostname == null || hostname.isEmpty()) && jid != null) {
            hostname = jid.domain;
        }
    }

    public String getRosterVersion() {
        return rosterVersion;
    }

    public void setRosterVersion(String rosterVersion) {
        this.rosterVersion = rosterVersion;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public boolean isOptionSet(int option) {
        // Example: options 5, binary 101, has USETLS (bit 0) and REGISTER (bit 2) set.
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option, boolean value) {
        if (value) {
            options |= 1 << option;
        } else {
            // Clears only the one bit and leaves the other options as they are.
            options &= ~(1 << option);
        }
    }

    public boolean isEnabled() {
        return !isOptionSet(OPTION_DISABLED);
    }

    public AccountStatus getStatus() {
        // The stored status is ignored while the disabled bit is set.
        return isEnabled() ? status : AccountStatus.DISABLED;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public boolean hasErrorStatus() {
        // DISABLED is not an error state, so a disabled account never reports an error.
        return getStatus().isError();
    }

    public boolean isConnected() {
        return getStatus() == AccountStatus.ONLINE;
    }

    public XmppConnection getConnection() {
        return connection;
    }

    public void attachService(QTMMessageService service) {
        this.service = service;
    }
}
