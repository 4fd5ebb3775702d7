/*
 * Stores and reads the messenger's local data in one SQLCipher database named qtm_history, shared
 * through a single lazily created instance. Every access opens the database with the key from
 * getDatabaseKey, which is loaded once and then kept in a static field. It covers accounts,
 * conversations, messages, contacts, call log entries, a single login profile row, and the
 * prekeys, signed prekeys, sessions and identities that libsignal keeps per account. Key material
 * sits in text columns as Base64 and is decoded into libsignal records on read. Cursor-returning
 * helpers leave closing to the caller, and the other read methods close their cursors themselves.
 */
package com.albeto.messenger.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import com.albeto.AppController;
import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.crypto.trust.IdentityTrust;
import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.Roster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

public final class DatabaseBackend extends SQLiteOpenHelper {
    /**
     * Schema version handed to the open helper; raising it above an existing file's version makes
     * onUpgrade run with the old and new numbers.
     */
    private static int DB_VERSION = 24;

    /**
     * Cached database key. An empty value means it has not been loaded yet, so getDatabaseKey
     * fetches it again on its next call.
     */
    public static String databaseKey = "";

    public Context context;

    /**
     * Single shared instance, created on the first getInstance call with a non-null context and
     * reused afterwards.
     */
    private static DatabaseBackend instance = null;

    /**
     * The UNIQUE(accountUuid, jid) ON CONFLICT REPLACE clause makes a plain insert of an existing
     * contact replace the old row; saveRoster relies on this.
     */
    private static String contactsTableSql = "create table contacts(accountUuid TEXT, servername TEXT, systemname TEXT,jid TEXT,pgpkey TEXT,photouri TEXT,options NUMBER,systemaccount NUMBER, avatar TEXT, last_presence TEXT, last_time NUMBER, blocked_him TEXT DEFAULT '0', blocked_me TEXT DEFAULT '0', groups TEXT, FOREIGN KEY(accountUuid) REFERENCES accounts(uuid) ON DELETE CASCADE, UNIQUE(accountUuid, jid) ON CONFLICT REPLACE);";
    /**
     * Conversations key on uuid, and the foreign key ties each one to an account row.
     */
    private static String conversationsTableSql = "create table conversations (uuid TEXT PRIMARY KEY, name TEXT, contactUuid TEXT, accountUuid TEXT, contactJid TEXT, created NUMBER, status NUMBER, mode NUMBER, attributes TEXT, joinStatus TEXT, FOREIGN KEY(accountUuid) REFERENCES accounts(uuid) ON DELETE CASCADE);";
    /**
     * Messages point to their conversation through conversationUuid, and the paging queries filter
     * and sort on timeSent.
     */
    private static String messagesTableSql = "create table messages( uuid TEXT PRIMARY KEY, conversationUuid TEXT, timeSent NUMBER, counterpart TEXT, trueCounterpart TEXT,body TEXT, encryption NUMBER, description TEXT,status NUMBER,type NUMBER, relativeFilePath TEXT, serverMsgId TEXT, axolotl_fingerprint TEXT, carbon INTEGER, read NUMBER DEFAULT 1, remoteMsgId TEXT, FOREIGN KEY(conversationUuid) REFERENCES conversations(uuid) ON DELETE CASCADE);";
    /**
     * Table of pending read markers, created with no key or constraint.
     */
    private static String pendingReadStatusTableSql = "CREATE TABLE pending_read_status (local_part TEXT,  counterpart TEXT,  remoteMsgId TEXT);";

    /**
     * One session per (account, name, device_id); storeSession's insert replaces an existing
     * session for that triple.
     */
    private static String sessionsTableSql = "CREATE TABLE sessions(account TEXT,  name TEXT, device_id INTEGER, key TEXT, FOREIGN KEY(account) REFERENCES accounts(uuid) ON DELETE CASCADE, UNIQUE( account, name, device_id) ON CONFLICT REPLACE);";
    /**
     * Prekeys are unique per (account, id), so storing a prekey again under the same id replaces
     * it.
     */
    private static String prekeysTableSql = "CREATE TABLE prekeys(account TEXT,  id INTEGER, key TEXT, FOREIGN KEY(account) REFERENCES accounts(uuid) ON DELETE CASCADE, UNIQUE( account, id) ON CONFLICT REPLACE);";
    private static String signedPrekeysTableSql = "CREATE TABLE signed_prekeys(account TEXT,  id INTEGER, key TEXT, FOREIGN KEY(account) REFERENCES accounts(uuid) ON DELETE CASCADE, UNIQUE( account, id) ON CONFLICT REPLACE);";
    /**
     * ON CONFLICT IGNORE keeps the first row for each (account, name, fingerprint). Inserting a
     * known fingerprint again leaves its stored trust unchanged, and only updateIdentityTrust
     * alters it.
     */
    private static String identitiesTableSql = "CREATE TABLE identities(account TEXT,  name TEXT, ownkey INTEGER, fingerprint TEXT, certificate BLOB, trusted INTEGER, key TEXT, FOREIGN KEY(account) REFERENCES accounts(uuid) ON DELETE CASCADE, UNIQUE( account, name, fingerprint) ON CONFLICT IGNORE);";

    private DatabaseBackend(Context context){
        // The null argument leaves the cursor factory at the library default.
        super(context, "qtm_history", null, DB_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that two threads cannot each create an instance. With a null context nothing
     * is created, so the result is null if no instance exists yet.
     */
    public static synchronized DatabaseBackend getInstance(Context context){
        if (context == null) {
            Log.e("DatabaseBackend","getInstance: "+context+"is null");
            return instance;
        }
        // The context given on the first successful call is the one stored; later contexts are
        // ignored.
        if (instance == null) {
            instance = new DatabaseBackend(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        new StringBuilder("onCreate: ").append(getDatabaseKey());
        QtmHelper.getTimestampString();
        // Sets the SQLCipher key on this connection before any table is written.
        db.execSQL("PRAGMA key='"+getDatabaseKey()+"';");
        try{
            // If this statement throws SQLiteException, the identical statement is run once more.
            // A second failure propagates out of onCreate.
            db.execSQL("create table accounts(uuid TEXT PRIMARY KEY,username TEXT,server TEXT,password TEXT,display_name TEXT, rosterversion TEXT,options NUMBER, avatar TEXT, keys TEXT, hostname TEXT, port NUMBER DEFAULT "+Constants.chatPort+")");
        }catch (SQLiteException e){
            db.execSQL("create table accounts(uuid TEXT PRIMARY KEY,username TEXT,server TEXT,password TEXT,display_name TEXT, rosterversion TEXT,options NUMBER, avatar TEXT, keys TEXT, hostname TEXT, port NUMBER DEFAULT "+Constants.chatPort+")");
        }
        // Column names come from the CallLogEntry constants, so these must match what
        // CallLogEntry.getContentValues and fromCursor use.
        db.execSQL("create table "+CallLogEntry.tableName+"(" +
                CallLogEntry.callIdColumn+" TEXT," +
                CallLogEntry.contactNameColumn+" TEXT," +
                CallLogEntry.contactIdColumn+" TEXT," +
                CallLogEntry.directionColumn+" NUMBER," +
                CallLogEntry.startTimeColumn+" NUMBER, " +
                CallLogEntry.endTimeColumn+" NUMBER, " +
                CallLogEntry.durationColumn+" NUMBER, " +
                CallLogEntry.statusColumn+" NUMBER )");
        // The remaining tables are created after accounts, which their foreign keys name.
        db.execSQL(conversationsTableSql);
        db.execSQL(messagesTableSql);
        db.execSQL(contactsTableSql);
        db.execSQL(sessionsTableSql);
        db.execSQL(prekeysTableSql);
        db.execSQL(signedPrekeysTableSql);
        db.execSQL(identitiesTableSql);
        db.execSQL(pendingReadStatusTableSql);

        // Backs saveMultiUser and getMultiUser, which only ever read or write the row with id 1.
        db.execSQL("create table musers(id integer primary key autoincrement,username TEXT,password1 TEXT,password2 TEXT,password3 TEXT,aesKey TEXT,blockStatus TEXT,appStatus TEXT,status TEXT )");
        db.execSQL("create table app_data(id integer primary key autoincrement,chat_password TEXT,voip_password TEXT,http_password TEXT )");
        db.execSQL("create table declinedcall (callId Text, is_deleted text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // the call log table exists from version 24 on
        if(oldVersion < 24 && newVersion >= 24) {
            db.execSQL("create table "+CallLogEntry.tableName+"(" +
                    CallLogEntry.callIdColumn+" TEXT," +
                    CallLogEntry.contactIdColumn+" TEXT," +
                    CallLogEntry.contactNameColumn+" TEXT," +
                    CallLogEntry.directionColumn+" NUMBER," +
                    CallLogEntry.startTimeColumn+" NUMBER, " +
                    CallLogEntry.endTimeColumn+" NUMBER, " +
                    CallLogEntry.durationColumn+" NUMBER, " +
                    CallLogEntry.statusColumn+" NUMBER )");
        }

    }

    /**
     * Reads the message row with this uuid. Because the cursor is walked from its last row back to
     * its first, the value returned is built from the first row, and null comes back when no row
     * matches.
     */
    public Message getMessage(String messageUuid){
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        Cursor cursor = db.query("messages", null,"uuid=?", new String[]{messageUuid}, null,  null, null);
        Message message = null;
        if(cursor.getCount() > 0){
            cursor.moveToLast();
            do{
                message = Message.fromCursor(cursor);
            }while(cursor.moveToPrevious());
        }
        cursor.close();
        return message;
    }

    /**
     * Passing -1 lifts the time limit, so this returns the newest page of the conversation.
     */
    public ArrayList<Message> getMessages(Conversation conversation) {
        return this.getMessagesBefore(conversation, -1);
    }

    /**
     * Returns up to 50 messages of the conversation that were sent before thisTimeStamp, or the
     * newest 50 when it is -1. Each message has its conversation set, so callers page backwards by
     * passing the timeSent of the oldest message they already hold.
     */
    public ArrayList<Message> getMessagesBefore(Conversation conversation, long thisTimeStamp) {
        ArrayList<Message> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        Cursor cursor = null;
        if(thisTimeStamp == -1){
            // Sorting DESC with limit 50 picks the 50 newest rows. For example, with 120 messages
            // the rows ranked 1 to 50 by recency are selected.
            cursor = db.query("messages", null,"conversationUuid=?", new String[]{conversation.uuid}, null,  null,"timeSent DESC", "50");

        }
        else
        {
            // The bound is strict, so a message whose timeSent equals thisTimeStamp is not fetched
            // again.
            cursor = db.query("messages", null,"conversationUuid=? and timeSent<?", new String[]{conversation.uuid, Long.toString(thisTimeStamp)}, null,  null,"timeSent DESC", "50");
        }

        // The loop walks the DESC cursor from its last row upwards, so the list comes out oldest
        // first even though the query picked the newest rows.
        if(cursor.getCount() > 0){
            cursor.moveToLast();
            do{
                Message message = Message.fromCursor(cursor);
                message.setConversation(conversation);
                list.add(message);
            }while(cursor.moveToPrevious());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns every account row in the order the database hands them back.
     */
    public List<Account> getAccounts(){
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        List<Account> list = new ArrayList<>();
        Cursor cursor = db.query("accounts", null, null, null, null, null, null);
        while(cursor.moveToNext()){
            list.add(Account.fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * own is passed as false, so only foreign keys of the address count. A null trust
     * accepts any trust level. Rows whose key fails to parse are skipped.
     */
    public Set<IdentityKey> getIdentityKeys(final Account account, String address, final IdentityTrust.TrustLevel trust) {
        Set<IdentityKey> keys = new HashSet<>();
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        Cursor cursor = queryIdentities(db, account, address, false, null);
        while (cursor.moveToNext()) {
            // The stored trusted integer is compared with the enum's code, the same value
            // insertIdentity and updateIdentityTrust write.
            if (trust == null || cursor.getInt(cursor.getColumnIndex("trusted")) == trust.code) {
                try {
                    // The stored text is Base64. The decoded bytes are parsed as a public identity
                    // key starting at offset 0.
                    keys.add(new IdentityKey(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT), 0));
                } catch (InvalidKeyException e) {
                    new StringBuilder().append(OmemoKeyService.forAccount(account)).append("Encountered invalid IdentityKey in database for account").append(account.getJid().toBareJid()).append(", address: ").append(address);
                    QtmHelper.getTimestampString();
                }
            }
        }
        cursor.close();
        return keys;
    }

    /**
     * Returns the conversations with the given status, newest created first. The result is a
     * CopyOnWriteArrayList, so callers may iterate it while other threads modify it.
     */
    public CopyOnWriteArrayList<Conversation> getConversations(int status){
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        CopyOnWriteArrayList<Conversation> list = new CopyOnWriteArrayList<>();
        Cursor cursor = db.rawQuery("select * from conversations where status = ? order by created desc", new String[]{Integer.toString(status)});
        while(cursor.moveToNext()){
            list.add(Conversation.fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns an open cursor over the key column of the one prekey with this id. The caller must
     * close it, as getPreKey does.
     */
    public Cursor getPreKeyCursor(Account account, int id) {
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        String[] columns = {"key"};
        String where = "account=? AND id=?";
        String[] whereArgs = {account.uuid, Integer.toString(id)};
        return db.query("prekeys", columns, where, whereArgs, null, null, null);
    }

    /**
     * The caller owns the returned cursor and must close it. The row is matched on contact.getName() as
     * name and contact.getDeviceId() as device_id.
     */
    public Cursor getSessionCursor(Account account, SignalProtocolAddress contact) {
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        String where = "account = ? AND name = ? AND device_id = ? ";
        String[] whereArgs = {account.uuid, contact.getName(), Integer.toString(contact.getDeviceId())};
        return db.query("sessions", null, where, whereArgs, null, null, null);
    }

    /**
     * The row comes from message.getContentValues. Because uuid is the primary key, inserting a
     * uuid that is already stored does not add a second row.
     */
    public void insertMessage(Message message){
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        db.insert("messages",null,message.getContentValues());
    }

    /**
     * Overwrites the account row with the same uuid. Any failure, including a failure to open the
     * database, is only printed, so callers get no error back.
     */
    public void updateAccount(Account account){
        try{
            SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
            String[] args = {account.uuid};
            db.update("accounts",account.getContentValues(),"uuid=?",args);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stores one identity row. own becomes ownkey 1 or 0, which the own filter in queryIdentities
     * matches. Because of the table's IGNORE rule, a repeated (account, address, fingerprint)
     * changes nothing.
     */
    public void insertIdentity(final Account account, String address, final boolean own, final String fingerprint, final String key, final IdentityTrust.TrustLevel trust) {
        final SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        final ContentValues values = new ContentValues();
        values.put("account", account.uuid);
        values.put("name", address);
        values.put("ownkey", own ? 1 : 0);
        values.put("fingerprint", fingerprint);
        values.put("key", key);
        values.put("trusted", trust.code);
        db.insert("identities", null, values);
    }

    /**
     * Inserts only when no row with this callId exists, so an existing entry is never overwritten;
     * updateCallLogEntry does that. The count and the insert are two separate statements.
     */
    public void saveCallLogEntry(CallLogEntry entry){
        // This handle is used for the insert, while the existence check below opens its own
        // writable handle.
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String ID = entry.callId;

        Cursor cursor = getWritableDatabase(getDatabaseKey()).rawQuery("SELECT * FROM "+CallLogEntry.tableName+" WHERE "+CallLogEntry.callIdColumn+"=?", new String[]{ID});
        int rowCount = cursor.getCount();
        cursor.close();
        // A callId that is already stored leaves the table unchanged.
        if(rowCount<=0){
            db.insert(CallLogEntry.tableName,null,entry.getContentValues());
        }
    }

    /**
     * Brings the contacts table in line with the roster and then stores the roster version on the
     * account. Because the version is written last, a failure during the contact loop leaves the
     * old version in the account.
     */
    public void saveRoster(Roster r) {
        Account account = r.account;
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        List<Contact> contacts = r.getContacts();
        for (Contact contact2 : contacts) {
            // Contacts flagged IN_ROSTER or ASKING are inserted, and the table's REPLACE rule
            // turns this into an update for a known jid. Every other contact of the roster is
            // removed by account and jid.
            if(contact2.hasFlag(Contact.IN_ROSTER) || contact2.hasFlag(Contact.ASKING)){
                db.insert("contacts",null,contact2.getContentValues());
            }
            else
            {
                String deleteString = "accountUuid=? AND jid=?";
                String args[] = {account.uuid, contact2.getJid().toString()};
                db.delete("contacts", deleteString,args);
            }
        }
        // updateAccount swallows its own errors, so a failed version write is not reported here.
        account.setRosterVersion(r.version);
        updateAccount(account);
    }

    /**
     * Keeps the single login profile in the musers row with id 1. The row is inserted when it is
     * missing and updated otherwise, so repeated saves never add a second profile row.
     */
    public void saveMultiUser(LoginProfile account)
    {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String condition = "id=?";
        String[] args = {"1"};
        Cursor cursor = db.query("musers", null, condition, args, null,  null, null);
        if(cursor.getCount()==0) {
            db.insert("musers", null, account.contentValues);
        }
        else
        {
            db.update("musers", account.contentValues, condition, args);
        }
        cursor.close();
    }

    /**
     * Deletes depth-first, removing every child before its directory, since File.delete only
     * removes a directory once it is empty. Individual failures are not reported.
     */
    public void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        f.delete();
    }

    /**
     * Loads the login profile from the musers row with id 1, or returns null when that row is
     * missing. If the database cannot be opened, for example because the key is not accepted, the
     * process kills itself instead of returning.
     */
    public LoginProfile getMultiUser()
    {
        SQLiteDatabase db = null;
        LoginProfile account = null;
        try{
            db = this.getWritableDatabase(getDatabaseKey());
        }
        catch(Exception e){
            e.printStackTrace();
            Process.killProcess(Process.myPid());
        }
        if(db != null){
            String condition = "id=?";
            String[] args = {"1"};
            Cursor cursor = db.query("musers", null, condition, args, null,  null, null);
            // At most one row can match id 1, so the backward walk builds a single LoginProfile
            // from that row's columns.
            if(cursor.getCount()>0){
                cursor.moveToLast();
                do{
                    account = new LoginProfile(context,
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("username")),
                            cursor.getString(cursor.getColumnIndex("password1")),
                            cursor.getString(cursor.getColumnIndex("password2")),
                            cursor.getString(cursor.getColumnIndex("aesKey")),
                            cursor.getString(cursor.getColumnIndex("blockStatus")),
                            cursor.getString(cursor.getColumnIndex("appStatus")),
                            cursor.getString(cursor.getColumnIndex("status")));
                }while(cursor.moveToPrevious());
            }
            if(cursor!=null)
            {
                cursor.close();
            }
        }
        return account;
    }

    /**
     * Decodes every signed prekey of the account. Rows that fail to parse are dropped, so the list
     * can be shorter than the row count.
     */
    public List<SignedPreKeyRecord> getSignedPreKeys(Account account){
        List<SignedPreKeyRecord> prekeys = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        Cursor cursor = db.query("signed_prekeys", new String[]{"key"}, "account=?", new String[]{account.uuid}, null, null, null);
        while(cursor.moveToNext()){
            try {
                prekeys.add(new SignedPreKeyRecord(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT)));
            } catch (IOException ignored) {
            }
        }
        cursor.close();
        return prekeys;
    }

    /**
     * Returns the prekey with this id, or null when none is stored. A stored key that does not
     * parse is turned into an AssertionError.
     */
    public PreKeyRecord getPreKey(Account account, int id) {
        PreKeyRecord prekey = null;
        Cursor cursor = getPreKeyCursor(account, id);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            try {
                prekey = new PreKeyRecord(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        cursor.close();
        return prekey;
    }

    /**
     * Returns the session for this account, name and device, or null when none is stored. On a
     * parse failure the cursor is closed before the AssertionError is thrown.
     */
    public SessionRecord getSession(Account account, SignalProtocolAddress contact) {
        SessionRecord session = null;
        Cursor cursor = getSessionCursor(account, contact);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            try {
                session = new SessionRecord(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT));
            } catch (IOException e) {
                cursor.close();
                throw new AssertionError(e);
            }
        }
        cursor.close();
        return session;
    }

    /**
     * Replaces every column of the message row matched by uuid. An unknown uuid updates nothing
     * and gives no error.
     */
    public void updateMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String[] args = {message.uuid};
        db.update("messages", message.getContentValues(), "uuid=?", args);
    }

    /**
     * Overwrites the call log row with this callId; saveCallLogEntry never does this.
     */
    public void updateCallLogEntry(CallLogEntry entry) {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String condition = CallLogEntry.callIdColumn+"=?";
        String[] args = {String.valueOf(entry.callId)};

        db.update(CallLogEntry.tableName, entry.getContentValues(), condition,args);

    }

    /**
     * Writes all conversation columns over the row with the same uuid.
     */
    public void updateConversation(Conversation conversation) {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String[] args = {conversation.uuid};
        db.update("conversations", conversation.getContentValues(), "uuid=?", args);
    }

    /**
     * Looks up a contact by the jid username@chatDomain and returns its servername. An empty
     * string comes back when no contact matches, and if several match, the first row returned is
     * used.
     */
    public String getServerName(String username){
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String condition = "jid=?";
        String[] args = {username+"@"+Constants.chatDomain};
        Cursor cursor = db.query("contacts", new String[]{"servername"}, condition, args, null,  null, null);
        String servername = "";
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            servername = cursor.getString(cursor.getColumnIndex("servername"));
        }
        cursor.close();
        return servername;
    }

    /**
     * Same lookup pattern as getPreKey but on signed_prekeys. It returns null when the id is
     * absent and throws AssertionError when the stored key does not parse.
     */
    public SignedPreKeyRecord getSignedPreKey(Account account, int id) {
        SignedPreKeyRecord prekey = null;
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        String[] columns = {"key"};
        String[] whereArgs = {account.uuid, Integer.toString(id)};
        Cursor cursor = db.query("signed_prekeys", columns, "account=? AND id=?", whereArgs, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            try {
                prekey = new SignedPreKeyRecord(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        cursor.close();
        return prekey;
    }

    /**
     * Counts only entries whose status is STATUS_REJECTED. markMissedCallsSeen brings this back to
     * 0.
     */
    public int countMissedCalls() {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        SQLiteStatement statement = db.compileStatement("Select count(*) from "+CallLogEntry.tableName+" where "+CallLogEntry.statusColumn+"='"+String.valueOf(CallLogEntry.STATUS_REJECTED)+"'");
        // The compiled statement returns one count cell, which simpleQueryForLong reads and which
        // is then narrowed to int.
        int count = (int) statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Returns the call log entry with this callId, or null when there is none. When rows share a
     * callId, the first one returned is used.
     */
    public CallLogEntry getCallLogEntry(String ID) {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String condition = CallLogEntry.callIdColumn+"=?";
        String[] args = {ID};
        Cursor cursor = db.query(CallLogEntry.tableName, null, condition, args, null,  null, null);
        CallLogEntry entry = null;
        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            entry = CallLogEntry.fromCursor(cursor);
        }
        cursor.close();
        return entry;
    }

    /**
     * Every STATUS_REJECTED entry becomes STATUS_ENDED, which clears what countMissedCalls reports.
     */
    public void markMissedCallsSeen() {
        SQLiteDatabase db = this.getWritableDatabase(getDatabaseKey());
        String whereClause = CallLogEntry.statusColumn+"=?";
        String whereArgs[] = {String.valueOf(CallLogEntry.STATUS_REJECTED)};
        ContentValues values = new ContentValues();
        values.put(CallLogEntry.statusColumn,CallLogEntry.STATUS_ENDED);
        db.update(CallLogEntry.tableName,values,whereClause,whereArgs);
    }

    /**
     * An empty path returns false without touching the file system. Otherwise the result is
     * whatever File.delete reports.
     */
    public static boolean deleteFile(final String path) {
        boolean result = false;
        if (!path.isEmpty()){
            result = new File(path).delete();
        }
        return result;
    }

    /**
     * Reads the account's own identity key pair, the row with ownkey 1 under the account's bare
     * JID. The first matching row is used, and null is returned when there is none or when its key
     * does not parse.
     */
    public static IdentityKeyPair loadIdentityKey(SQLiteDatabase db, Account account) {
        IdentityKeyPair identityKey = null;
        final String address = account.getJid().toBareJid().toString();
        Cursor cursor = queryOwnIdentities(db, account, address, true);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            try {
                identityKey = new IdentityKeyPair(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT));
            } catch (InvalidKeyException e) {
                new StringBuilder().append(OmemoKeyService.forAccount(account)).append("Encountered invalid IdentityKey in database for account").append(account.getJid().toBareJid()).append(", address: ").append(address);
                QtmHelper.getTimestampString();
            }
        }
        cursor.close();
        return identityKey;
    }

    /**
     * Sets the trust of the identity row with this fingerprint. It returns true only when exactly
     * one row changed, so an unknown fingerprint, or one stored under several names, yields false.
     */
    public static boolean updateIdentityTrust(SQLiteDatabase db, Account account, String fingerprint, final IdentityTrust.TrustLevel trust) {
        String[] args = {account.uuid, fingerprint};
        ContentValues values = new ContentValues();
        values.put("trusted", trust.code);
        return db.update("identities", values, "account = ? AND fingerprint = ? ", args) == 1;
    }

    private static Cursor queryOwnIdentities(SQLiteDatabase db, Account account, String address, boolean own) {
        return queryIdentities(db, account, address, own, null);
    }

    /**
     * Builds the identities query from the filters given, leaving out any that are null. For
     * example, address "a@b", fingerprint null and own false give "account = ? AND name = ? AND
     * ownkey = ?" with the arguments uuid, "a@b" and "0". Only the trusted and key columns are
     * returned, and the caller must close the cursor.
     */
    public static Cursor queryIdentities(SQLiteDatabase db, Account account, String address, Boolean own, String fingerprint) {
        String[] columns = {"trusted", "key"};
        String where = "account = ?";
        // The capacity of 4 is the most arguments the clause can take: account, name, fingerprint
        // and ownkey.
        ArrayList<String> whereArgs = new ArrayList<>(4);
        whereArgs.add(account.uuid);
        if (address != null) {
            where = where + " AND name = ?";
            whereArgs.add(address);
        }
        if (fingerprint != null) {
            where = where + " AND fingerprint = ?";
            whereArgs.add(fingerprint);
        }
        if (own != null) {
            where = where + " AND ownkey = ?";
            whereArgs.add(own ? "1" : "0");
        }
        return db.query("identities", columns, where, whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
    }

    /**
     * Returns the device_id of every stored session for contact.getName(), with no particular order.
     */
    public static List<Integer> getDeviceIds(SQLiteDatabase db, Account account, SignalProtocolAddress contact) {
        ArrayList<Integer> ret = new ArrayList<>();
        String where = "account = ? AND name = ?";
        String[] whereArgs = {account.uuid, contact.getName()};
        Cursor cursor = db.query("sessions", new String[]{"device_id"}, where, whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            ret.add(cursor.getInt(cursor.getColumnIndex("device_id")));
        }
        cursor.close();
        return ret;
    }

    /**
     * Builds a comma-separated list of cnt SQL placeholders, for example "?,?,?" for 3, which
     * needs 2*3-1 = 5 characters. A count of zero or less throws.
     */
    public static String buildPlaceholders(int cnt) {
        if (cnt <= 0) throw new RuntimeException("No placeholders");
        StringBuilder sb = new StringBuilder(cnt * 2 - 1);
        sb.append("?");
        for (int i = 1; i < cnt; ++i) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Returns the cached key, or loads it through QtmHelper using the application context and
     * caches it. Every getReadableDatabase and getWritableDatabase call in this class goes through
     * here.
     */
    public static String getDatabaseKey(){
        String key = "";
        if (!databaseKey.isEmpty()){
            key = databaseKey;
        }
        else
        {
            QtmHelper helper = QtmHelper.getInstance(AppController.getInstance());
            key = helper.loadEncryptionKey();
            databaseKey = key;
        }
        return key;
    }

    /**
     * Returns the account's prekeys sorted by id ascending, skipping any that fail to parse.
     */
    public List<PreKeyRecord> getPreKeys(Account account) {
        List<PreKeyRecord> prekeys = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase(getDatabaseKey());
        Cursor cursor = db.query("prekeys", new String[]{"key"}, "account=?", new String[]{account.uuid}, null, null, "id ASC");
        while (cursor.moveToNext()) {
            try {
                prekeys.add(new PreKeyRecord(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.DEFAULT)));
            } catch (IOException ignored) {
            }
        }
        cursor.close();
        return prekeys;
    }

    /**
     * The insert replaces an existing prekey with the same id, because of the table's REPLACE
     * rule.
     */
    public void storePreKey(Account account, int id, String key) {
        storeKey("prekeys", account, id, key);
    }

    public void deletePreKey(Account account, int id) {
        this.getWritableDatabase(getDatabaseKey()).delete("prekeys", "account=? AND id=?", new String[]{account.uuid, Integer.toString(id)});
    }

    public void storeSignedPreKey(Account account, int id, String key) {
        storeKey("signed_prekeys", account, id, key);
    }

    public void deleteSignedPreKey(Account account, int id) {
        this.getWritableDatabase(getDatabaseKey()).delete("signed_prekeys", "account=? AND id=?", new String[]{account.uuid, Integer.toString(id)});
    }

    /**
     * Shared by the prekey and signed prekey stores. Both tables are unique per (account, id) with
     * REPLACE, so storing under an existing id overwrites the key.
     */
    private void storeKey(String table, Account account, int id, String key) {
        ContentValues values = new ContentValues();
        values.put("account", account.uuid);
        values.put("id", id);
        values.put("key", key);
        this.getWritableDatabase(getDatabaseKey()).insert(table, null, values);
    }

    /**
     * Saves a session keyed by account, name and device id. A second store for the same triple
     * replaces the first.
     */
    public void storeSession(Account account, SignalProtocolAddress contact, String key) {
        ContentValues values = new ContentValues();
        values.put("account", account.uuid);
        values.put("name", contact.getName());
        values.put("device_id", contact.getDeviceId());
        values.put("key", key);
        this.getWritableDatabase(getDatabaseKey()).insert("sessions", null, values);
    }

    /**
     * Removes the session of one device only; deleteSessions removes every device under the name.
     */
    public void deleteSession(Account account, SignalProtocolAddress contact) {
        this.getWritableDatabase(getDatabaseKey()).delete("sessions", "account=? AND name=? AND device_id=?",
                new String[]{account.uuid, contact.getName(), Integer.toString(contact.getDeviceId())});
    }

    public void deleteSessions(Account account, String name) {
        this.getWritableDatabase(getDatabaseKey()).delete("sessions", "account=? AND name=?", new String[]{account.uuid, name});
    }
}
