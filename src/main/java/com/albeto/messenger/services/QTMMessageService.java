/*
 * Keeps one XMPP connection per account, moves messages, presence, roster, group chats and files
 * between those connections and the SQLCipher database, and tells the bound screens what changed.
 * Accounts, contacts and conversations are read from the database once a database key is stored,
 * and a connection is then opened on a thread pool for each enabled account. The Smack listeners
 * that setUpConnection attaches send incoming stanzas into onMessage, onPresence, syncRoster and
 * the group chat handlers. Those handlers change the entities, write them to the database and post
 * one of the fire methods, which call the single registered listener of that kind on the main
 * thread. Outgoing text is queued on a single sender thread so it keeps its order, while blocking
 * network work runs on a cached pool and file copies run on the single executor. A static instance
 * field lets static helpers reach the running service.
 */
package com.albeto.messenger.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Conference;
import com.albeto.messenger.entities.ConferenceOptions;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Entity;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.PresenceInfo;
import com.albeto.messenger.generator.MessageBuilder;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.protocol.media.ImageFile;
import com.albeto.messenger.ui.ResultCallback;
import com.albeto.messenger.ui.SelectionListener;
import com.albeto.messenger.xmpp.ConnectionListener;
import com.albeto.messenger.xmpp.MessageStatusListener;
import com.albeto.messenger.xmpp.XmppConnection;
import com.albeto.messenger.xmpp.chatstate.ChatState;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.xmpp.stanzas.OutgoingMessage;
import com.albeto.messenger.xmpp.transfer.FileTransfers;
import com.albeto.messenger.xmpp.transfer.RetryQueue;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.csi.ClientStateIndicationManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.message_fastening.element.FasteningElement;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The message service: keeps the XMPP accounts connected (Smack), sends and receives messages,
 * presence, chat states, group chats and files, and keeps everything in DatabaseBackend. Screens
 * bind to it (LocalBinder) and register one listener of each kind (the fields below, with their
 * counters kept by BaseActivity).
 */
public class QTMMessageService extends Service {
    private static final String TAG = "QTMMessageService";
    public static final String ACTION_START = "com.albeto.messenger.START";
    /**
     * SERVICE_ACTION is the same string as ACTION_START, so an intent built with either name
     * starts the service with the same action.
     */
    public static final String SERVICE_ACTION = ACTION_START;

    /**
     * Set in onCreate and cleared in onDestroy. The static helpers (sendOutgoing,
     * inviteParticipant, sendAttachment, publishAvatar) reach the service through it, and each
     * returns or reports failure while it is null. Because it is volatile, pool and Smack threads
     * see the latest value without extra locking.
     */
    private static volatile QTMMessageService instance;

    /** Account or connection state changed. */
    public interface ServiceListener {
        void onAccountUpdate();
    }

    /** Conversations or their messages changed. */
    public interface ConnectionStateListener {
        void refreshOnChange();
    }

    /** Roster or presence of contacts changed. */
    public interface SessionListener {
        void refreshView();
    }

    /** A request failed; the argument is a string resource to show. */
    public interface AttachmentListener {
        void OnRequestFailed(int messageResId);
    }

    /** A message was received. */
    public interface MessageListener {
        void onMessageReceived();
    }

    /** The occupants of a group chat changed. */
    public interface RosterListener {
        void onRosterChanged();
    }

    public interface PasswordChangeCallback {
        void onPasswordChangeSucceeded();
    }

    public interface AttachmentCallback {
        /**
         * sendAttachment calls it with true, the prepared message and a null text on success, or
         * with false, a null message and an error text on failure.
         */
        void onAttachCompleted(boolean successful, Message message, String errorMessage);
    }

    public interface MoreMessagesCallback {
        /**
         * loadMoreMessages calls it after older messages were put at the front of the
         * conversation's list, whether they came from the database or from the server archive.
         */
        void onMessagesLoaded(Conversation conversation);

        /**
         * Called when neither the database nor the archive gave anything older. This also happens
         * when the account is offline, the archive is not supported, or the archive query threw.
         */
        void onNoMoreHistory();
    }

    /**
     * onBind returns a single instance of this binder. getService hands bound screens the service
     * object itself, so they call its public methods directly within the same process.
     */
    public class LocalBinder extends Binder {
        public QTMMessageService getService() {
            return QTMMessageService.this;
        }
    }

    /** Which conversation is on screen, and whether the screen is visible. */
    public static class ViewState {
        /**
         * Both fields are volatile, so a value written by a screen on the main thread is seen at
         * once by the service's other threads, without locking.
         */
        public volatile Conversation conversation;
        public volatile boolean visible;
    }

    /** Fetches the file of a received file message. */
    public class Downloader {
        /**
         * Passes the request straight to FileTransfers, which onCreate creates. userInitiated is
         * handed on unchanged.
         */
        public void download(Message message, boolean userInitiated) {
            fileTransfers.download(message, userInitiated);
        }
    }

    /** Server history (MAM) queries running per conversation. */
    public class HistoryQueries {
        /**
         * Keyed by conversation uuid. The list holds every callback waiting on the one running
         * query, so a second request for the same conversation joins the running query instead of
         * starting another. CopyOnWriteArrayList lets finish's caller loop over the list without a
         * lock while it is still reachable.
         */
        private final Map<String, List<MoreMessagesCallback>> running = new ConcurrentHashMap<>();

        /** True if a query runs for the conversation; the callback is then told its result too. */
        public synchronized boolean isRunning(Conversation conversation, MoreMessagesCallback callback) {
            // Holds this HistoryQueries' monitor, so the lookup and the add cannot interleave with
            // finish removing the list. A callback added here is told the result in the loop that
            // loadMoreMessages runs over finish's return value.
            List<MoreMessagesCallback> callbacks = running.get(conversation.uuid);
            if (callbacks == null) {
                return false;
            }
            callbacks.add(callback);
            return true;
        }

        /**
         * Calls isRunning under the same reentrant lock, so the check and the put form one step.
         * Example: A calls start and gets true; B calls while A's query runs, gets false, and the
         * list becomes [A, B]; finish then returns [A, B].
         */
        synchronized boolean start(Conversation conversation, MoreMessagesCallback callback) {
            if (isRunning(conversation, callback)) {
                return false;
            }
            List<MoreMessagesCallback> callbacks = new CopyOnWriteArrayList<>();
            callbacks.add(callback);
            running.put(conversation.uuid, callbacks);
            return true;
        }

        synchronized List<MoreMessagesCallback> finish(Conversation conversation) {
            // Removing the entry ends the query for the conversation, so the next start opens a
            // new query.
            List<MoreMessagesCallback> callbacks = running.remove(conversation.uuid);
            // When nothing was registered it returns an empty list, so the caller's loop simply
            // does nothing.
            return callbacks == null ? Collections.<MoreMessagesCallback>emptyList() : callbacks;
        }
    }

    /** The account's published avatar, from the file saved when it was published; null if there is none. */
    public class AvatarService {
        public Bitmap getAvatarBitmap(Account account, int size) {
            // Having no avatar name and having no saved file both give null. Callers get no
            // exception for an account that never published an avatar.
            if (account.getAvatar() == null) {
                return null;
            }
            File file = MessageFileResolver.getAvatarFile(account.getAvatar());
            if (!file.exists()) {
                return null;
            }
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // The first decode reads only the dimensions into options and allocates no pixels.
            // calculateSampleSize uses them to choose a power of two, so a large image is not
            // decoded at full size.
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = MessageFileResolver.calculateSampleSize(options, size);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // decodeFile returns null for a file it cannot read, and that also gives null here.
            // Otherwise the result is scaled to exactly size by size pixels with filtering.
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
    }

    /** Cancels work the service keeps pending for the screens. The service sets no session manager (the home screen checks for null). */
    public class SessionManager {
        public void cancelPending() {
            throw new UnsupportedOperationException("no session manager is set");
        }
    }

    /**
     * A single binder per service. Every client that binds receives this same object.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper. Every fire method posts through it, so listener callbacks never
     * run on the pool, executor or Smack threads that produce the events.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DatabaseBackend databaseBackend;
    /**
     * onCreate assigns the same DatabaseBackend to both fields, so database and databaseBackend
     * are always one object.
     */
    public DatabaseBackend database;
    /**
     * Copy-on-write, because the main thread, the pools and Smack threads loop over it while
     * accounts may be added. Each loop sees a snapshot and cannot fail with a
     * ConcurrentModificationException. Every add in this class is first checked with
     * findAccountByUuid.
     */
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    public UpdateService updateService;

    /**
     * Each kind holds one listener at a time, and a new registration replaces the old one. The
     * fire methods read the field once into a local before calling it.
     */
    public ConnectionStateListener connectionStateListener;
    /**
     * hasNoListeners treats a count of zero or below as no listener of that kind.
     */
    public int connectionStateListenerCount = 0;
    public ServiceListener serviceListener;
    public int serviceListenerCount = 0;
    public MessageListener messageListener;
    public int messageListenerCount = 0;
    public SessionListener sessionListener;
    public int sessionListenerCount = 0;
    public RosterListener rosterListener;
    public int rosterListenerCount = 0;
    public ConnectionListener connectionListener;
    public int connectionListenerCount = 0;
    public AttachmentListener attachmentListener;
    public int attachmentListenerCount = 0;
    public MessageStatusListener messageStatusListener;
    public int messageStatusListenerCount = 0;

    public final ViewState viewState = new ViewState();
    public final Downloader downloader = new Downloader();
    public MessageFileResolver fileResolver;
    public final RetryQueue retryQueue = new RetryQueue();
    public final HistoryQueries historyQueries = new HistoryQueries();
    /**
     * A single thread, so the file copies of prepareFile run one at a time, in the order they were
     * submitted, and off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Map<String, Bitmap> videoThumbnails = new ConcurrentHashMap<>();
    public final AvatarService avatarService = new AvatarService();
    /** No pending work is kept for the screens, so there is none to cancel. */
    public SessionManager sessionManager;

    /**
     * Holds every loaded conversation, active or archived. Copy-on-write, so the loops in
     * raiseStatus, onOnline and find on pool and Smack threads are not disturbed when
     * conversations are added or removed on other threads.
     */
    private final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    /**
     * One XmppConnection per account uuid. An entry exists while a connection attempt is pending
     * or live, and connectAccount will not start another while it does. Entries are removed by
     * disconnect, connectFailed, onDestroy and reset.
     */
    private final Map<String, XmppConnection> connections = new ConcurrentHashMap<>();
    /**
     * Cached pool for blocking network work: connecting, logging in, joining and leaving rooms,
     * roster and presence changes, file sends and disconnects. Its tasks may run in parallel, so
     * their order is not kept.
     */
    private final ExecutorService network = Executors.newCachedThreadPool();
    /** Messages go out one after the other, in the order they were sent. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate with this service. setUpConnection hands it each new connection.
     */
    private FileTransfers fileTransfers;
    /**
     * Guarded by the service's monitor. loadAccounts is synchronized, and reset clears the flag
     * inside synchronized(this).
     */
    private boolean loaded;

    public static QTMMessageService getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static boolean shouldStart() {
        // The exact negation of isRunning: true before onCreate has set instance, and again after
        // onDestroy has cleared it.
        return instance == null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static helpers and getInstance find the service while the rest of
        // onCreate still runs.
        instance = this;
        // SQLCipher's native libraries must be loaded before DatabaseBackend opens the encrypted
        // database on the next line.
        SQLiteDatabase.loadLibs(this);
        databaseBackend = DatabaseBackend.getInstance(this);
        database = databaseBackend;
        fileResolver = new MessageFileResolver();
        fileTransfers = new FileTransfers(this);
        updateService = new UpdateService(this);
        // Gives OmemoKeyService a static transport built on this service. Each onCreate replaces
        // it.
        com.albeto.messenger.crypto.trust.OmemoKeyService.transport = new com.albeto.messenger.xmpp.OmemoTransport(this);
        // Reads nothing while no database key is stored yet. onStartCommand calls it again on
        // every start, and the load happens once the key exists.
        loadAccounts();
        // The background update check: EventReceiver's CHECK_FOR_UPDATE, once a day.
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, new Intent(this, EventReceiver.class).setAction("CHECK_FOR_UPDATE"), 0));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, because loadAccounts does nothing until the key exists and then
        // runs only once.
        loadAccounts();
        // Before a successful login nothing is connected, even when enabled accounts are loaded.
        if (QtmHelper.isLoginSuccessful()) {
            for (Account account : accounts) {
                // containsKey keeps repeated start commands from opening a second connection for
                // an account that already has one pending or live.
                if (account.isEnabled() && !connections.containsKey(account.uuid)) {
                    connectAccount(account);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent. onStartCommand does not read the intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Disconnects on the calling thread, which is the main thread here. disconnect(Account)
        // instead hands the close to the pool.
        for (XmppConnection connection : connections.values()) {
            connection.disconnect();
        }
        connections.clear();
        // Cleared before the restart broadcast, so isRunning already reports false and shouldStart
        // true when EventReceiver handles it.
        instance = null;
        // Ended while the user is logged in (the logout clears that first), it asks EventReceiver for its restart.
        if (QtmHelper.isLoginSuccessful()) {
            sendBroadcast(new Intent(this, EventReceiver.class).setAction("SERVICE_RESTART"));
        }
        super.onDestroy();
    }

    // ---- state loading -------------------------------------------------------------------------

    /** Reads accounts, contacts and conversations once the database key exists (after a login). */
    private synchronized void loadAccounts() {
        // After one successful load nothing is read again until reset clears the flag, so repeated
        // start commands do not duplicate accounts, contacts or conversations.
        if (loaded) {
            return;
        }
        // With no key stored, loaded stays false, so a later call, made once a login has stored
        // the key, performs the load.
        if (getSharedPreferences("QTM", MODE_PRIVATE).getString("qtm_key", "").isEmpty()) {
            return;
        }
        loaded = true;
        // An account already in the list keeps its existing object, for example one added earlier
        // by startSession or connectAccount. Only unknown uuids are attached to the service and
        // added.
        for (Account account : databaseBackend.getAccounts()) {
            if (findAccountByUuid(account.uuid) == null) {
                account.attachService(this);
                accounts.add(account);
            }
        }
        // Contacts are read with a raw query on the contacts table, one cursor per account. Rows
        // that Contact.fromCursor turns into null are skipped.
        SQLiteDatabase db = databaseBackend.getReadableDatabase(DatabaseBackend.getDatabaseKey());
        for (Account account : accounts) {
            Cursor cursor = db.query("contacts", null, "accountUuid=?", new String[]{account.uuid}, null, null, null);
            while (cursor.moveToNext()) {
                Contact contact = Contact.fromCursor(account, cursor);
                if (contact != null) {
                    account.roster.add(contact);
                }
            }
            cursor.close();
        }
        // Available and archived conversations are both held in memory. archive only changes a
        // conversation's status, so it can be revived later without another load.
        List<Conversation> loadedConversations = new ArrayList<>(databaseBackend.getConversations(Conversation.STATUS_AVAILABLE));
        loadedConversations.addAll(databaseBackend.getConversations(Conversation.STATUS_ARCHIVED));
        for (Conversation conversation : loadedConversations) {
            Account account = findAccountByUuid(conversation.getAccountUuid());
            // A conversation whose account is not loaded, or which has no address, stays out of
            // memory, although its row stays in the database.
            if (account == null || conversation.getJid() == null) {
                continue;
            }
            conversation.setAccount(account);
            // The stored messages go to the front of the list, before any that are added later.
            conversation.addAll(0, databaseBackend.getMessages(conversation));
            conversations.add(conversation);
        }
    }

    /** After a restore the database was replaced: drop everything in memory and read it again. */
    public void reset() {
        // Connections are closed synchronously first, then both databases, and then the in-memory
        // lists are emptied, so nothing from the old data is left when loading starts again.
        for (XmppConnection connection : connections.values()) {
            connection.disconnect();
        }
        connections.clear();
        databaseBackend.close();
        com.albeto.voip.CallHistoryDatabase.getInstance(this).close();
        accounts.clear();
        conversations.clear();
        synchronized (this) {
            // Cleared under the same monitor loadAccounts holds, so the next call really reads the
            // replaced database instead of returning early.
            loaded = false;
        }
        loadAccounts();
        // Only enabled accounts are connected. If the key is missing, loadAccounts returns early
        // and the empty list connects nothing.
        for (Account account : accounts) {
            if (account.isEnabled()) {
                connectAccount(account);
            }
        }
        notifyAccountListChanged();
    }

    private Account findAccountByUuid(String uuid) {
        // A linear scan that matches the uuid exactly.
        for (Account account : accounts) {
            if (account.uuid.equals(uuid)) {
                return account;
            }
        }
        return null;
    }

    // ---- listeners -----------------------------------------------------------------------------

    public boolean hasNoListeners() {
        // True only when every one of the eight counters is zero or below. A counter that fell
        // below zero also counts as no listener.
        return connectionStateListenerCount <= 0 && serviceListenerCount <= 0 && messageListenerCount <= 0
                && sessionListenerCount <= 0 && rosterListenerCount <= 0 && connectionListenerCount <= 0
                && attachmentListenerCount <= 0 && messageStatusListenerCount <= 0;
    }

    /** A screen became visible: tell the server the client is active (XEP-0352) and available. */
    public void enterForeground() {
        setClientState(true);
    }

    /** The last screen went away: tell the server the client is inactive. */
    public void enterBackground() {
        setClientState(false);
    }

    private void setClientState(final boolean active) {
        // One pool task per connection. Each task checks, when it runs, that the connection is
        // online and the server supports client state indication (XEP-0352), because the state may
        // have changed since it was queued. Errors are only logged.
        for (final XmppConnection xc : connections.values()) {
            network.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (xc.isOnline() && ClientStateIndicationManager.isSupported(xc.connection)) {
                            if (active) {
                                ClientStateIndicationManager.active(xc.connection);
                            } else {
                                ClientStateIndicationManager.inactive(xc.connection);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "client state: " + e);
                    }
                }
            });
        }
    }

    /** Listener callbacks run on the main thread, as UI callbacks must. */
    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void fireAccountUpdate() {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Read into a local once, because the screen may clear or replace the field
                // between the null check and the call.
                ServiceListener l = serviceListener;
                if (l != null) {
                    l.onAccountUpdate();
                }
            }
        });
    }

    private void fireConversationUpdate() {
        onMain(new Runnable() {
            @Override
            public void run() {
                ConnectionStateListener l = connectionStateListener;
                if (l != null) {
                    l.refreshOnChange();
                }
            }
        });
    }

    private void fireRosterUpdate() {
        onMain(new Runnable() {
            @Override
            public void run() {
                SessionListener l = sessionListener;
                if (l != null) {
                    l.refreshView();
                }
            }
        });
    }

    private void fireBlockListUpdate() {
        onMain(new Runnable() {
            @Override
            public void run() {
                ConnectionListener l = connectionListener;
                if (l != null) {
                    l.refreshOnTick();
                }
            }
        });
    }

    private void fireMessageReceived() {
        onMain(new Runnable() {
            @Override
            public void run() {
                MessageListener l = messageListener;
                if (l != null) {
                    l.onMessageReceived();
                }
            }
        });
        // A received message also changes the conversation list, so the conversation listener is
        // told as well.
        fireConversationUpdate();
    }

    private void fireMucRosterUpdate() {
        onMain(new Runnable() {
            @Override
            public void run() {
                RosterListener l = rosterListener;
                if (l != null) {
                    l.onRosterChanged();
                }
            }
        });
        // Occupant, subject and join changes also show in the conversation list, so that listener
        // is told as well.
        fireConversationUpdate();
    }

    private void fireMessageStatus() {
        onMain(new Runnable() {
            @Override
            public void run() {
                MessageStatusListener l = messageStatusListener;
                if (l != null) {
                    l.onMessageStatusChanged();
                }
            }
        });
        // Status changes also show in the conversation list, so that listener is told as well.
        fireConversationUpdate();
    }

    /**
     * stringRes is a string resource id that the AttachmentListener shows. It may be called from
     * any thread, because it posts to the main thread.
     */
    public void showError(final int stringRes) {
        onMain(new Runnable() {
            @Override
            public void run() {
                AttachmentListener l = attachmentListener;
                if (l != null) {
                    l.OnRequestFailed(stringRes);
                }
            }
        });
    }

    public void refreshState() {
        fireConversationUpdate();
    }

    /**
     * Tells both the ConnectionListener, through refreshOnTick, and the conversation listener.
     * Block changes in unblockContact and in onMessage's block notes come through here.
     */
    public void notifyChanged() {
        fireBlockListUpdate();
        fireConversationUpdate();
    }

    public void notifyAccountListChanged() {
        fireAccountUpdate();
    }

    // ---- accounts and connections --------------------------------------------------------------

    /** 2 online, 1 connecting, 0 otherwise. */
    public static int getConnectionState(Account account, LoginProfile user) {
        // A null account gives 0. So does any status other than ONLINE and CONNECTING, such as
        // OFFLINE, UNAUTHORIZED or SERVER_NOT_FOUND.
        if (account == null) {
            return 0;
        }
        switch (account.getStatus()) {
            case ONLINE:
                return 2;
            case CONNECTING:
                return 1;
            default:
                return 0;
        }
    }

    /** SIP registration of the user's proxy config: 2 registered (also while it is refreshed), 1 in progress, 0 otherwise. */
    public static int getSipRegistrationState(LoginProfile user) {
        // Without a call core, or without a default proxy config, the result is 0.
        org.linphone.core.LinphoneCore core = com.albeto.voip.CallManager.getCore();
        org.linphone.core.LinphoneProxyConfig config = core == null ? null : core.getDefaultProxyConfig();
        if (config == null) {
            return 0;
        }
        if (config.getState() == org.linphone.core.LinphoneCore.RegistrationState.RegistrationOk) {
            return 2;
        }
        if (config.getState() == org.linphone.core.LinphoneCore.RegistrationState.RegistrationProgress) {
            // A progress state counts as 2 only while CallManager.registered is set, and as 1
            // otherwise. Every other state gives 0.
            return com.albeto.voip.CallManager.registered ? 2 : 1;
        }
        return 0;
    }

    public static int getSipRegistrationStatus(LoginProfile user) {
        return getSipRegistrationState(user);
    }

    public Account findAccountByJid(Jid jid) {
        if (jid == null) {
            return null;
        }
        // Compares bare address strings, so a resource on either side is ignored. Example:
        // user@host/phone matches the account user@host.
        String bare = jid.toBareJid().toString();
        for (Account account : accounts) {
            if (account.getJid() != null && account.getJid().toBareJid().toString().equals(bare)) {
                return account;
            }
        }
        return null;
    }

    public Account findAccount(Jid jid) {
        return findAccountByJid(jid);
    }

    public XmppConnection getXmppConnection(Account account) {
        // Null for a null account, or for one with no entry in connections. A connection that is
        // returned may still be connecting and not yet online.
        return account == null ? null : connections.get(account.uuid);
    }

    /** Saves the user record (musers). */
    public void updateUser(LoginProfile user) {
        // saveMultiUser stores the profile. Only the account listener is told.
        databaseBackend.saveMultiUser(user);
        fireAccountUpdate();
    }

    public void updateAccount(LoginProfile user) {
        updateUser(user);
    }

    /** Saves the account and reconnects it with its (possibly changed) settings. */
    public void updateAccount(Account account) {
        // Saved first, so the new connection uses the stored settings. The old connection is
        // dropped on every call, and a new one is opened only for an enabled account.
        databaseBackend.updateAccount(account);
        if (findAccountByUuid(account.uuid) == null) {
            account.attachService(this);
            accounts.add(account);
        }
        disconnect(account);
        if (account.isEnabled()) {
            connectAccount(account);
        } else {
            // A disabled account gets no connection, so the listener is told here. On the other
            // branch connectAccount tells it.
            fireAccountUpdate();
        }
    }

    /** The login finished: make sure the user's account is known and connected. */
    public void startSession(LoginProfile user, Account account) {
        if (account == null) {
            return;
        }
        if (findAccountByUuid(account.uuid) == null) {
            account.attachService(this);
            accounts.add(account);
        }
        // Any existing entry, whatever its state, is kept, so a second login call does not
        // reconnect.
        XmppConnection xc = connections.get(account.uuid);
        if (xc == null) {
            connectAccount(account);
        }
    }

    public void connectAccount(Account account, LoginProfile user) {
        if (account != null) {
            connectAccount(account);
        }
    }

    public void disconnectAccount(Account account, LoginProfile user) {
        if (account != null) {
            disconnect(account);
            // OFFLINE is set directly, because disconnect removes the map entry first and the
            // connection's own connectionClosed callback then ignores it.
            account.setStatus(Account.AccountStatus.OFFLINE);
            fireAccountUpdate();
        }
    }

    /** After a logout on the server: disable the account (a new login is needed) and go offline. */
    public void reconnectAccount(Context context, Account account, LoginProfile user) {
        if (account == null) {
            return;
        }
        // The disabled option is saved with the account before the connection is dropped, so the
        // account does not connect again by itself.
        account.setOption(Account.OPTION_DISABLED, true);
        databaseBackend.updateAccount(account);
        getSharedPreferences("QTM", MODE_PRIVATE).edit().putBoolean("is_login_successful", false).apply();
        disconnect(account);
        // As in disconnectAccount, the status is set here, because the closing connection is no
        // longer in the map and its callback leaves the status alone.
        account.setStatus(Account.AccountStatus.OFFLINE);
        fireAccountUpdate();
    }

    /** The password was changed: log in again with the account's new password. */
    public void updateAccountCredentials(Context context, Account account, LoginProfile user) {
        // Goes through updateAccount, which saves the account, drops the connection and logs in
        // again with the stored credentials.
        updateAccount(account);
    }

    private void disconnect(Account account) {
        // The entry is removed and detached from the account before the close. The connection's
        // close callbacks then no longer match and leave the status alone, and the blocking
        // disconnect runs on the pool.
        final XmppConnection xc = connections.remove(account.uuid);
        account.connection = null;
        if (xc != null) {
            network.execute(new Runnable() {
                @Override
                public void run() {
                    xc.disconnect();
                }
            });
        }
    }

    /** Connects (in the background) and logs the account in; its status goes CONNECTING, then ONLINE or an error. */
    public void connectAccount(final Account account) {
        // An account not yet in the list is added, so later lookups by uuid find it.
        if (findAccountByUuid(account.uuid) == null) {
            account.attachService(this);
            accounts.add(account);
        }
        // Returns for a disabled account or when an entry already exists, online or still
        // connecting. A repeated call while a connect is pending therefore starts nothing new.
        if (!account.isEnabled() || connections.containsKey(account.uuid)) {
            return;
        }
        final XmppConnection xc;
        try {
            // If building the connection throws, the status becomes SERVER_NOT_FOUND and no
            // network attempt is made.
            xc = new XmppConnection(account);
        } catch (Exception e) {
            Log.e(TAG, "connection settings", e);
            account.setStatus(Account.AccountStatus.SERVER_NOT_FOUND);
            fireAccountUpdate();
            return;
        }
        // The entry is put before the background connect. The status callbacks compare the map
        // value with this very connection, and later calls see that a connection already exists.
        connections.put(account.uuid, xc);
        account.connection = xc;
        account.setStatus(Account.AccountStatus.CONNECTING);
        // Listeners are attached before connect, so the authenticated event and the first stanzas
        // are not missed.
        setUpConnection(account, xc);
        fireAccountUpdate();
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success is not handled here. The authenticated callback from setUpConnection
                    // sets ONLINE and runs onOnline.
                    xc.connection.connect();
                    xc.connection.login();
                } catch (SASLErrorException e) {
                    connectFailed(account, xc, Account.AccountStatus.UNAUTHORIZED, e);
                } catch (SmackException.EndpointConnectionException e) {
                    connectFailed(account, xc, Account.AccountStatus.SERVER_NOT_FOUND, e);
                } catch (Exception e) {
                    connectFailed(account, xc, Account.AccountStatus.OFFLINE, e);
                }
            }
        });
    }

    private void connectFailed(Account account, XmppConnection xc, Account.AccountStatus status, Exception e) {
        Log.w(TAG, "connect " + account.getJid() + ": " + e);
        // Closes the half-open connection, then removes the entry only if it still maps to this
        // connection. A newer connection started for the account in the meantime is kept.
        xc.disconnect();
        connections.remove(account.uuid, xc);
        if (account.connection == xc) {
            account.connection = null;
        }
        account.setStatus(status);
        fireAccountUpdate();
    }

    private void setUpConnection(final Account account, final XmppConnection xc) {
        final XMPPConnection c = xc.connection;
        xc.connection.addConnectionListener(new org.jivesoftware.smack.ConnectionListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                // Fires on every login, including resumed streams. The follow-up work goes to the
                // pool, so the Smack thread that delivers this event is not blocked by roster
                // syncing, room joins and resending.
                account.setStatus(Account.AccountStatus.ONLINE);
                fireAccountUpdate();
                network.execute(new Runnable() {
                    @Override
                    public void run() {
                        onOnline(account, xc);
                    }
                });
            }

            @Override
            public void connectionClosed() {
                // Only the connection still in the map may change the status. One removed by
                // disconnect, or replaced by a newer connection, is ignored.
                if (connections.get(account.uuid) == xc) {
                    account.setStatus(Account.AccountStatus.OFFLINE);
                    fireAccountUpdate();
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                if (connections.get(account.uuid) == xc) {
                    // A close on error is shown as CONNECTING. The contacts' presences are
                    // cleared, since they are no longer known while the stream is down.
                    account.setStatus(Account.AccountStatus.CONNECTING);
                    markContactsOffline(account);
                    fireAccountUpdate();
                }
            }
        });
        Roster roster = Roster.getInstanceFor(c);
        // In manual mode Smack does not answer subscription requests by itself. processSubscribe
        // below flags the contact and returns null, which leaves the request unanswered until a
        // later sendPresence of type subscribed clears the flag.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(new org.jivesoftware.smack.roster.RosterListener() {
            @Override
            public void entriesAdded(Collection<org.jxmpp.jid.Jid> addresses) {
                // Any add, update or delete syncs the whole roster, not only the addresses that
                // changed.
                syncRoster(account, xc);
            }

            @Override
            public void entriesUpdated(Collection<org.jxmpp.jid.Jid> addresses) {
                syncRoster(account, xc);
            }

            @Override
            public void entriesDeleted(Collection<org.jxmpp.jid.Jid> addresses) {
                syncRoster(account, xc);
            }

            @Override
            public void presenceChanged(Presence presence) {
                onPresence(account, presence);
            }
        });
        roster.addSubscribeListener(new org.jivesoftware.smack.roster.SubscribeListener() {
            @Override
            public SubscribeAnswer processSubscribe(org.jxmpp.jid.Jid from, Presence presence) {
                Contact contact = account.roster.getContact(toJid(from.asBareJid()), true);
                if (contact != null) {
                    contact.setFlag(Contact.PENDING_SUBSCRIPTION_REQUEST);
                    fireRosterUpdate();
                }
                return null;
            }
        });
        DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(c);
        // Receipts are sent back for every received message that asks for one. A receipt we
        // receive is looked up by its id as a message uuid in raiseStatus, and that message moves
        // to SEND_RECEIVED.
        receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receipts.addReceiptReceivedListener(new org.jivesoftware.smackx.receipts.ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(org.jxmpp.jid.Jid from, org.jxmpp.jid.Jid to, String receiptId, Stanza receipt) {
                raiseStatus(account, receiptId, Message.STATUS_SEND_RECEIVED);
            }
        });
        // A sync listener runs on Smack's reader thread in arrival order, so incoming messages are
        // handled one at a time. Any exception is logged here and kept from reaching Smack.
        c.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                try {
                    onMessage(account, xc, (org.jivesoftware.smack.packet.Message) stanza);
                } catch (Exception e) {
                    Log.e(TAG, "incoming message", e);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        // Invitations are handled by onInvitation. onMessage returns early for stanzas that carry
        // an invite, so they are not handled twice.
        MultiUserChatManager.getInstanceFor(c).addInvitationListener(new org.jivesoftware.smackx.muc.InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, MultiUserChat room, org.jxmpp.jid.EntityJid inviter,
                                           String reason, String password, org.jivesoftware.smack.packet.Message message,
                                           org.jivesoftware.smackx.muc.packet.MUCUser.Invite invitation) {
                onInvitation(account, room.getRoom(), inviter);
            }
        });
        fileTransfers.setUp(account, xc);
    }

    /** Logged in: roster, waiting messages, group chats. */
    private void onOnline(Account account, XmppConnection xc) {
        // Runs on the pool after each login. The roster comes first, so contacts exist, then key
        // publishing, then rejoining rooms and resending.
        syncRoster(account, xc);
        if (account.keyService != null) {
            account.keyService.publish();
        }
        for (Conversation conversation : conversations) {
            if (conversation.getAccount() != account) {
                continue;
            }
            // Only active group chats with roomState 0 are rejoined. A room waiting on an
            // invitation (roomState 1) is left for the user to accept.
            if (conversation.type == Conversation.MODE_MULTI && conversation.isActive() && conversation.roomState == 0) {
                joinMuc(conversation);
            }
            for (Message message : conversation.getMessages()) {
                // Waiting and unsent messages go through sendMessage's resend path in list order.
                // Text messages keep that order on the single sender thread.
                if (message.getStatus() == Message.STATUS_WAITING || message.getStatus() == Message.STATUS_UNSEND) {
                    sendMessage(message, true, false);
                }
            }
        }
    }

    private void markContactsOffline(Account account) {
        for (Contact contact : account.roster.getContacts()) {
            // Every resource of every contact is dropped, so no contact is shown online.
            contact.getPresence().clear();
        }
        fireRosterUpdate();
    }

    // ---- roster and presence -------------------------------------------------------------------

    private static Jid toJid(CharSequence jid) {
        // Returns null for an address Jid.parse rejects. Callers skip such entries.
        try {
            return Jid.parse(jid.toString());
        } catch (AccountAddressException e) {
            return null;
        }
    }

    private static BareJid toBare(Jid jid) throws org.jxmpp.stringprep.XmppStringprepException {
        // Converts the app's Jid into jxmpp's BareJid through the bare address string. It throws
        // when stringprep rejects that string.
        return JidCreate.bareFrom(jid.toBareJid().toString());
    }

    /** Takes the server's roster into the account's contacts and the database. */
    private void syncRoster(Account account, XmppConnection xc) {
        Roster roster = Roster.getInstanceFor(xc.connection);
        // Collects the bare addresses the server lists, so the second loop can find local contacts
        // that are gone from the server.
        Set<String> onServer = new HashSet<>();
        for (RosterEntry entry : roster.getEntries()) {
            Jid jid = toJid(entry.getJid());
            if (jid == null) {
                continue;
            }
            onServer.add(jid.toBareJid().toString());
            Contact contact = account.roster.getContact(jid, true);
            contact.setFlag(Contact.IN_ROSTER);
            RosterPacket.ItemType type = entry.getType();
            // Flag 0 follows the to half of the subscription (we receive their presence) and flag
            // 1 the from half (they receive ours). Type both sets both. Example: type from sets 1
            // and clears 0.
            setFlag(contact, 0, type == RosterPacket.ItemType.to || type == RosterPacket.ItemType.both);
            setFlag(contact, 1, type == RosterPacket.ItemType.from || type == RosterPacket.ItemType.both);
            setFlag(contact, Contact.ASKING, entry.isSubscriptionPending());
            // The server's name fills the alias only while none is set, so a local rename wins.
            if (entry.getName() != null && contact.getAlias() == null) {
                contact.setAlias(entry.getName());
            }
            // Once the contact is subscribed to us, any pending request from them is settled.
            if (type == RosterPacket.ItemType.from || type == RosterPacket.ItemType.both) {
                contact.resetFlag(Contact.PENDING_SUBSCRIPTION_REQUEST);
            }
        }
        for (Contact contact : account.roster.getContacts()) {
            // A contact gone from the server loses its roster and subscription flags but stays in
            // the local roster.
            if (contact.isInRoster() && !onServer.contains(contact.getJid().toBareJid().toString())) {
                contact.resetFlag(Contact.IN_ROSTER);
                contact.resetFlag(Contact.ASKING);
                contact.resetFlag(0);
                contact.resetFlag(1);
            }
        }
        for (Contact contact : account.roster.getContacts()) {
            // Presences are replayed from Smack's roster cache through onPresence, so the app's
            // presence state matches the server after a login.
            List<Presence> available = roster.getAvailablePresences(toBareOrNull(contact.getJid()));
            for (Presence presence : available) {
                onPresence(account, presence);
            }
            // Only a contact whose presence we receive (flag 0) and who has no online resource is
            // asked for last activity. Each such query blocks the calling thread.
            if (available.isEmpty() && contact.hasFlag(0)) {
                lastSeen(account, xc, contact);
            }
        }
        account.roster.version = account.getRosterVersion();
        // Saved after every sync, and then the screens are told.
        databaseBackend.saveRoster(account.roster);
        fireRosterUpdate();
    }

    /** When an offline contact was last seen, from the server (XEP-0012). */
    private void lastSeen(Account account, XmppConnection xc, Contact contact) {
        try {
            // XEP-0012 reports idle seconds, which are turned into an absolute time. Example: idle
            // 120 at now 1,000,000 ms gives a last seen time of 880,000 ms.
            long idle = LastActivityManager.getInstanceFor(xc.connection).getLastActivity(toBare(contact.getJid())).getIdleTime();
            // A negative idle value changes nothing. Any error is only logged, and the last seen
            // time stays as it was.
            if (idle >= 0) {
                contact.lastSeen.time = System.currentTimeMillis() - idle * 1000;
                saveLastSeen(account, contact);
            }
        } catch (Exception e) {
            Log.d(TAG, "last activity: " + e);
        }
    }

    private static BareJid toBareOrNull(Jid jid) {
        try {
            return toBare(jid);
        } catch (Exception e) {
            return null;
        }
    }

    private static void setFlag(Contact contact, int flag, boolean value) {
        if (value) {
            contact.setFlag(flag);
        } else {
            contact.resetFlag(flag);
        }
    }

    /** Online resources of a contact; the last resource and time it went offline (last seen). */
    private void onPresence(Account account, Presence presence) {
        // A presence without a sender cannot be tied to a contact.
        if (presence.getFrom() == null) {
            return;
        }
        // With false the lookup may return null. Presence from an address not in the local roster
        // is then dropped.
        Contact contact = account.roster.getContact(toJid(presence.getFrom().asBareJid()), false);
        if (contact == null) {
            return;
        }
        String resource = presence.getFrom().getResourceOrEmpty().toString();
        if (presence.isAvailable()) {
            // The mode decides the code: away gives 1, xa gives 2, dnd gives 3, and available,
            // chat or no mode keep ONLINE.
            int code = PresenceInfo.ONLINE;
            Presence.Mode mode = presence.getMode();
            if (mode == Presence.Mode.away) {
                code = 1;
            } else if (mode == Presence.Mode.xa) {
                code = 2;
            } else if (mode == Presence.Mode.dnd) {
                code = 3;
            }
            contact.getPresence().update(resource, code);
        } else {
            // Going offline stores the resource and the current time as last seen, and writes them
            // to the contacts row at once through saveLastSeen.
            contact.getPresence().remove(resource);
            contact.lastSeen.presenceName = resource;
            contact.lastSeen.time = System.currentTimeMillis();
            saveLastSeen(account, contact);
        }
        fireRosterUpdate();
        fireConversationUpdate();
    }

    private void saveLastSeen(Account account, Contact contact) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("last_presence", contact.lastSeen.presenceName);
        values.put("last_time", contact.lastSeen.time);
        // A direct update of the two last seen columns only. No other contact field is written,
        // and nothing happens if no row matches.
        databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey()).update("contacts", values,
                "accountUuid=? AND jid=?", new String[]{account.uuid, contact.getJid().toBareJid().toString()});
    }

    /** Sends a presence stanza (e.g. "subscribed" to accept a friend request). */
    public void sendPresence(final Account account, final Presence presence) {
        // The local flags change before sending, so the screens update even when offline. The
        // stanza itself is dropped when the account has no connection entry.
        if (presence.getType() == Presence.Type.subscribed && presence.getTo() != null) {
            Contact contact = account.roster.getContact(toJid(presence.getTo().asBareJid()), false);
            if (contact != null) {
                contact.resetFlag(Contact.PENDING_SUBSCRIPTION_REQUEST);
                // Granting their request means they now receive our presence, so flag 1 is set.
                contact.setFlag(1);
            }
        }
        final XmppConnection xc = connections.get(account.uuid);
        if (xc == null) {
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    xc.connection.sendStanza(presence);
                } catch (Exception e) {
                    Log.w(TAG, "presence: " + e);
                }
            }
        });
    }

    /**
     * Puts the contact in the roster (alias, group) and asks for its presence subscription.
     * accepted: the contact's own request was just granted.
     */
    public void updateContact(final Contact contact, final boolean accepted) {
        final Account account = contact.getAccount();
        // The contact is added and saved locally first. The server part runs afterwards, and only
        // when a connection entry exists.
        account.roster.add(contact);
        contact.setFlag(Contact.IN_ROSTER);
        // ASKING stays set until the subscription to them exists, that is, until flag 0 is set.
        if (!contact.hasFlag(0)) {
            contact.setFlag(Contact.ASKING);
        }
        if (accepted) {
            contact.resetFlag(Contact.PENDING_SUBSCRIPTION_REQUEST);
        }
        databaseBackend.saveRoster(account.roster);
        fireRosterUpdate();
        final XmppConnection xc = connections.get(account.uuid);
        if (xc == null) {
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Roster roster = Roster.getInstanceFor(xc.connection);
                    BareJid jid = toBare(contact.getJid());
                    String group = contact.getGroupName();
                    // createItem adds or updates the server roster item with the alias and at most
                    // one group. The subscription request goes out only when we are not yet
                    // subscribed, so saving a contact again does not ask again.
                    roster.createItem(jid, contact.getAlias(), group == null ? null : new String[]{group});
                    if (!roster.iAmSubscribedTo(jid)) {
                        roster.sendSubscriptionRequest(jid);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "roster update: " + e);
                    // Only the pool task shows this error. The local changes made above stay as
                    // they are.
                    showError(R.string.server_unavailable);
                }
            }
        });
    }

    /** Saves the account's contacts and tells the screens. */
    public void refreshContact(Account account) {
        databaseBackend.saveRoster(account.roster);
        fireRosterUpdate();
    }

    public void addContact(Contact contact) {
        contact.getAccount().roster.add(contact);
        databaseBackend.saveRoster(contact.getAccount().roster);
        fireRosterUpdate();
    }

    // ---- blocking ------------------------------------------------------------------------------

    public void unblock(Conversation conversation) {
        Contact contact = conversation.getContact();
        // Clears the conversation's metadata and saves it before the contact-level unblock, which
        // clears it again only if it is still set.
        conversation.getMetadata().put(null);
        databaseBackend.updateConversation(conversation);
        unblockContact(contact);
    }

    /** Clears the block and tells the contact with an "UNBLOCK:" message (the block dialog sends "BLOCK:"). */
    public void unblockContact(Entity entity) {
        Account account = entity.getAccount();
        Contact contact = account.roster.getContact(entity.getAccountJid(), true);
        contact.setBlocked(false);
        saveBlockState(account, contact);
        // Opening the one-to-one conversation also revives it when it was archived.
        Conversation conversation = getOrCreateConversation(account, contact.getJid(), false);
        if (conversation.getMetadata().get() != null) {
            conversation.getMetadata().put(null);
            databaseBackend.updateConversation(conversation);
        }
        // Built with a fresh random id and sent through sendOutgoing, so it is not stored in the
        // conversation. When offline it is dropped and an error is shown.
        OutgoingMessage out = new OutgoingMessage(contact.getJid().toBareJid().toString(), false, UUID.randomUUID().toString());
        out.setBody("UNBLOCK:" + account.getAddress());
        sendOutgoing(account, out);
        notifyChanged();
    }

    /**
     * Updates the contact's row first, and inserts the same values when no row matched. Example: a
     * contact first seen through a BLOCK note has no row, so the update returns 0 and the insert
     * runs.
     */
    public void saveBlockState(Account account, Contact contact) {
        android.content.ContentValues values = contact.getContentValues();
        SQLiteDatabase db = databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey());
        if (db.update("contacts", values, "accountUuid=? AND jid=?",
                new String[]{account.uuid, contact.getJid().toBareJid().toString()}) == 0) {
            db.insert("contacts", null, values);
        }
        fireRosterUpdate();
    }

    // ---- conversations -------------------------------------------------------------------------

    public List<Conversation> getConversations() {
        // Returns a copy, so callers may keep or change it without touching the service's list.
        return new ArrayList<>(conversations);
    }

    public Conversation findConversation(String uuid) {
        if (uuid == null) {
            return null;
        }
        for (Conversation conversation : conversations) {
            if (conversation.uuid.equals(uuid)) {
                return conversation;
            }
        }
        return null;
    }

    public Conversation getConversation(String uuid) {
        return findConversation(uuid);
    }

    /**
     * Matches on the account object itself and on the bare address. A full occupant address such
     * as room@server/nick therefore finds its group conversation.
     */
    private Conversation find(Account account, Jid jid) {
        String bare = jid.toBareJid().toString();
        for (Conversation conversation : conversations) {
            if (conversation.getAccount() == account && conversation.getJid() != null
                    && conversation.getJid().toBareJid().toString().equals(bare)) {
                return conversation;
            }
        }
        return null;
    }

    /** The conversation of the account with that address; created (and for a group chat joined) when missing. */
    public Conversation getOrCreateConversation(Account account, Jid jid, boolean muc) {
        return getOrCreateConversation(account, jid, muc, true);
    }

    /**
     * Synchronized on the service, so two threads handling messages from the same new address
     * cannot both create a conversation for it.
     */
    private synchronized Conversation getOrCreateConversation(Account account, Jid jid, boolean muc, boolean join) {
        Conversation conversation = find(account, jid);
        if (conversation != null) {
            // An archived conversation is revived. A group chat is rejoined only when muc and join
            // are both true.
            if (!conversation.isActive()) {
                conversation.setStatus(Conversation.STATUS_AVAILABLE);
                databaseBackend.updateConversation(conversation);
                if (muc && join) {
                    joinMuc(conversation);
                }
            }
            return conversation;
        }
        String name;
        if (muc) {
            // A new group chat is named after the room's local part. A one-to-one chat takes the
            // contact's display name, or the local part when there is no contact.
            name = jid.localPart;
        } else {
            Contact contact = account.roster.getContact(jid, false);
            name = contact != null ? contact.getDisplayName() : jid.localPart;
        }
        conversation = new Conversation(name, account, jid.toBareJid(), muc ? Conversation.MODE_MULTI : Conversation.MODE_SINGLE);
        // The row is inserted into the conversations table before the conversation is listed in
        // memory.
        databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey()).insert("conversations", null, conversation.getContentValues());
        conversations.add(conversation);
        // Invitations and ad-hoc creation pass join as false because they handle joining
        // themselves: onInvitation waits for the user, and createAdhocConference has already
        // entered the room.
        if (muc && join) {
            joinMuc(conversation);
        }
        fireConversationUpdate();
        return conversation;
    }

    public Conversation openConversation(Account account, Jid jid, boolean muc) {
        return getOrCreateConversation(account, jid, muc);
    }

    public Conversation findOrCreateConversation(Account account, Jid jid, boolean muc) {
        return getOrCreateConversation(account, jid, muc);
    }

    public Conversation getConversation(Account account, Jid jid, boolean muc) {
        return getOrCreateConversation(account, jid, muc);
    }

    public void addConversation(Conversation conversation) {
        // contains relies on Conversation.equals. A conversation already listed is not added
        // twice, but listeners are told either way.
        if (!conversations.contains(conversation)) {
            conversations.add(conversation);
        }
        fireConversationUpdate();
    }

    /** Saves the conversation; a group chat is (re)joined. */
    public void saveConversation(Conversation conversation, boolean leave, Object unused) {
        // For a group chat, leave true leaves the room and false joins it. joinMuc returns early
        // for a room already joined or waiting on an invitation.
        databaseBackend.updateConversation(conversation);
        if (conversation.type == Conversation.MODE_MULTI) {
            if (leave) {
                leaveMuc(conversation);
            } else {
                joinMuc(conversation);
            }
        }
        fireConversationUpdate();
    }

    /** Archives the conversation (a group chat is left). */
    public void archive(Conversation conversation) {
        // The messages stay. Only the status changes and the room is left, and
        // getOrCreateConversation, sendMessage and onMessage revive an archived conversation
        // later.
        conversation.setStatus(Conversation.STATUS_ARCHIVED);
        if (conversation.type == Conversation.MODE_MULTI) {
            leaveMuc(conversation);
        }
        databaseBackend.updateConversation(conversation);
        fireConversationUpdate();
    }

    public void closeConversation(Conversation conversation) {
        archive(conversation);
    }

    /** Removes the conversation and its messages. */
    public void deleteConversationData(Conversation conversation) {
        // History is removed first, then the room is left and the row deleted. Both clearing and
        // deleting notify the conversation listener.
        clearConversationHistory(conversation);
        if (conversation.type == Conversation.MODE_MULTI) {
            leaveMuc(conversation);
        }
        databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey()).delete("conversations", "uuid=?", new String[]{conversation.uuid});
        conversations.remove(conversation);
        fireConversationUpdate();
    }

    public void deleteConversation(Conversation conversation) {
        deleteConversationData(conversation);
    }

    public void clearConversationHistory(Conversation conversation) {
        conversation.clearMessages();
        // Empties the in-memory list and deletes every row of this conversation from the messages
        // table.
        databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey()).delete("messages", "conversationUuid=?", new String[]{conversation.uuid});
        fireConversationUpdate();
    }

    /** Saves the account and pushes its group chat bookmarks (account.conferences) to the server. */
    public void saveAccount(final Account account) {
        databaseBackend.updateAccount(account);
        final XmppConnection xc = connections.get(account.uuid);
        // Without a connection, or while it is not online, only the database is updated.
        if (xc == null || !xc.isOnline()) {
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookmarkManager bookmarks = BookmarkManager.getBookmarkManager(xc.connection);
                    // Each conference with an address is bookmarked. autojoin is true only when
                    // its attribute is exactly the string true, and the nickname comes from a nick
                    // child element when one is present.
                    for (Conference conference : account.conferences) {
                        Jid jid = conference.getJid();
                        if (jid == null) {
                            continue;
                        }
                        com.albeto.messenger.xml.Stanza nick = conference.findChild("nick");
                        bookmarks.addBookmarkedConference(conference.getName(), JidCreate.entityBareFrom(jid.toBareJid().toString()),
                                "true".equals(conference.getAttribute("autojoin")),
                                nick == null || nick.content == null ? null : Resourcepart.from(nick.content), null);
                    }
                } catch (Exception e) {
                    // An exception stops the loop, so the remaining bookmarks are not added. It is
                    // only logged.
                    Log.w(TAG, "bookmarks: " + e);
                }
            }
        });
    }

    // ---- group chats ---------------------------------------------------------------------------

    private void joinMuc(final Conversation conversation) {
        final Account account = conversation.getAccount();
        final XmppConnection xc = connections.get(account.uuid);
        // Nothing happens without an online connection. onOnline rejoins active rooms after the
        // next login.
        if (xc == null || !xc.isOnline()) {
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                ConferenceOptions options = conversation.getConference();
                try {
                    EntityBareJid room = JidCreate.entityBareFrom(conversation.getJid().toBareJid().toString());
                    MultiUserChat muc = MultiUserChatManager.getInstanceFor(xc.connection).getMultiUserChat(room);
                    // rooms maps the bare room address to its MultiUserChat. Listeners are added
                    // only when the room is put for the first time.
                    if (xc.rooms.put(room.toString(), muc) == null) {
                        addMucListeners(conversation, muc);
                    }
                    // Stops for a room that is already joined, or one with an invitation waiting
                    // (roomState 1). The room stays in rooms with its listeners.
                    if (muc.isJoined() || conversation.roomState == 1) {
                        return;
                    }
                    // The stored nickname is used first, and the account's username otherwise.
                    String nick = options.nickname != null ? options.nickname : account.getUsername();
                    MucEnterConfiguration.Builder enter = muc.getEnterConfigurationBuilder(Resourcepart.from(nick));
                    Message last = conversation.getLastMessage();
                    // Asking for history from one millisecond after the newest message avoids
                    // receiving that message again. An empty conversation asks for the last 20
                    // stanzas instead.
                    if (last != null) {
                        enter.requestHistorySince(new Date(last.getTimestamp() + 1));
                    } else {
                        enter.requestMaxStanzasHistory(20);
                    }
                    muc.join(enter.build());
                    // The options change only after join returned without an exception.
                    options.nickname = nick;
                    options.joined = true;
                    options.errorCode = ConferenceOptions.ERROR_NONE;
                    options.subject = muc.getSubject();
                    try {
                        // When the room info query fails, membersOnly keeps its earlier value.
                        options.membersOnly = MultiUserChatManager.getInstanceFor(xc.connection).getRoomInfo(room).isMembersOnly();
                    } catch (Exception ignored) {
                    }
                    updateOccupants(conversation, muc);
                } catch (XMPPException.XMPPErrorException e) {
                    options.joined = false;
                    options.errorCode = mucError(e.getStanzaError().getCondition());
                } catch (Exception e) {
                    Log.w(TAG, "join " + conversation.getJid() + ": " + e);
                    options.joined = false;
                }
                // Reached after a join attempt, whether it succeeded or failed, but not after the
                // early return for a room that is joined or waiting.
                fireMucRosterUpdate();
            }
        });
    }

    private static int mucError(StanzaError.Condition condition) {
        // Example: conflict (nickname taken) gives ERROR_NICK_IN_USE. Conditions not listed fall
        // back to ERROR_NOT_FOUND.
        switch (condition) {
            case conflict:
                return ConferenceOptions.ERROR_NICK_IN_USE;
            case item_not_found:
            case remote_server_not_found:
                return ConferenceOptions.ERROR_NOT_FOUND;
            case forbidden:
                return ConferenceOptions.ERROR_BANNED;
            case registration_required:
                return ConferenceOptions.ERROR_MEMBERS_ONLY;
            default:
                return ConferenceOptions.ERROR_NOT_FOUND;
        }
    }

    private void addMucListeners(final Conversation conversation, final MultiUserChat muc) {
        // Runs on Smack's threads. Subject and participant changes refresh the options, and being
        // kicked, banned or losing membership clears the room's options and records why.
        muc.addSubjectUpdatedListener(new org.jivesoftware.smackx.muc.SubjectUpdatedListener() {
            @Override
            public void subjectUpdated(String subject, org.jxmpp.jid.EntityFullJid from) {
                conversation.getConference().subject = subject;
                fireMucRosterUpdate();
            }
        });
        muc.addParticipantListener(new org.jivesoftware.smack.PresenceListener() {
            @Override
            public void processPresence(Presence presence) {
                // Every participant presence rebuilds the whole occupant list.
                updateOccupants(conversation, muc);
                fireMucRosterUpdate();
            }
        });
        muc.addUserStatusListener(new UserStatusListener() {
            @Override
            public void kicked(org.jxmpp.jid.Jid actor, String reason) {
                removedFromRoom(conversation, ConferenceOptions.ERROR_KICKED);
            }

            @Override
            public void banned(org.jxmpp.jid.Jid actor, String reason) {
                removedFromRoom(conversation, ConferenceOptions.ERROR_BANNED);
            }

            @Override
            public void membershipRevoked() {
                removedFromRoom(conversation, ConferenceOptions.ERROR_MEMBERS_ONLY);
            }
        });
    }

    private void removedFromRoom(Conversation conversation, int error) {
        ConferenceOptions options = conversation.getConference();
        // The options are cleared first, so the error set afterwards is kept.
        options.clear();
        options.errorCode = error;
        fireMucRosterUpdate();
    }

    private void updateOccupants(Conversation conversation, MultiUserChat muc) {
        ConferenceOptions options = conversation.getConference();
        // The list is rebuilt from nothing, together with the room contact's presences, one ONLINE
        // entry per occupant nickname.
        for (ConferenceOptions.Participant p : options.getParticipants()) {
            options.removeParticipant(p.jid);
        }
        conversation.getContact().getPresence().clear();
        for (org.jxmpp.jid.EntityFullJid occupant : muc.getOccupants()) {
            Jid jid = toJid(occupant);
            // Our own occupant, matched by nickname, is left out of the participants.
            if (jid == null || jid.resource.equals(options.nickname)) {
                continue;
            }
            ConferenceOptions.Participant participant = new ConferenceOptions.Participant(jid);
            org.jivesoftware.smackx.muc.Occupant info = muc.getOccupant(occupant);
            if (info != null) {
                participant.role = info.getRole() == null ? null : info.getRole().toString();
                // When the room reveals the occupant's real address, it is linked to the matching
                // roster contact, which may be null.
                if (info.getJid() != null) {
                    participant.resolved = conversation.getAccount().roster.getContact(toJid(info.getJid().asBareJid()), false);
                }
            }
            options.addParticipant(participant);
            conversation.getContact().getPresence().update(jid.resource, PresenceInfo.ONLINE);
        }
        org.jivesoftware.smackx.muc.Occupant self = null;
        try {
            if (options.nickname != null) {
                self = muc.getOccupant(JidCreate.entityFullFrom(muc.getRoom(), Resourcepart.from(options.nickname)));
            }
        } catch (Exception ignored) {
        }
        // ownRole is our role in the room, or null when we are not found. An owner affiliation
        // overrides the role with owner.
        options.ownRole = self == null || self.getRole() == null ? null : self.getRole().toString();
        if (self != null && self.getAffiliation() == org.jivesoftware.smackx.muc.MUCAffiliation.owner) {
            options.ownRole = "owner";
        }
    }

    private void leaveMuc(final Conversation conversation) {
        final XmppConnection xc = connections.get(conversation.getAccount().uuid);
        // The options are cleared first, even without a connection, so the screens show the room
        // as left.
        conversation.getConference().clear();
        if (xc == null) {
            return;
        }
        // Removed from rooms, then left on the pool, and only if the room is still joined.
        final MultiUserChat muc = xc.rooms.remove(conversation.getJid().toBareJid().toString());
        if (muc == null) {
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (muc.isJoined()) {
                        muc.leave();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "leave: " + e);
                }
            }
        });
    }

    /** An invitation: the room's conversation waits to be joined (banner), with a note of who invited. */
    private void onInvitation(Account account, EntityBareJid room, org.jxmpp.jid.EntityJid inviter) {
        Jid roomJid = toJid(room);
        if (roomJid == null) {
            return;
        }
        // With join false the room is not entered automatically.
        Conversation conversation = getOrCreateConversation(account, roomJid, true, false);
        // An invitation to a room that is already joined is ignored.
        if (conversation.getConference().isJoined()) {
            return;
        }
        // roomState 1 keeps joinMuc and onOnline from joining until the user accepts.
        conversation.roomState = 1;
        conversation.setStatus(Conversation.STATUS_AVAILABLE);
        databaseBackend.updateConversation(conversation);
        // The note's body is the inviter's bare address, or empty when the inviter is unknown. It
        // is marked unread, so the conversation shows it as new.
        Message note = new Message(conversation, inviter == null ? "" : inviter.asBareJid().toString());
        note.setType(Message.TYPE_STATUS);
        note.setStatus(Message.STATUS_RECEIVED);
        note.markUnread();
        note.setCounterpart(toJid(inviter == null ? room : inviter));
        conversation.add(note);
        databaseBackend.insertMessage(note);
        fireMessageReceived();
    }

    /** Invites a contact into the group chat (members-only rooms also make the contact a member). */
    public static void inviteParticipant(final Conversation conversation, final Jid contact) {
        // Static, so it reaches the service through instance. The room must already be in rooms,
        // which means it was joined or created on the current connection.
        final QTMMessageService service = instance;
        if (service == null) {
            return;
        }
        final XmppConnection xc = service.connections.get(conversation.getAccount().uuid);
        final MultiUserChat muc = xc == null ? null : xc.rooms.get(conversation.getJid().toBareJid().toString());
        if (muc == null) {
            service.showError(R.string.not_connected_try_again);
            return;
        }
        service.network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(contact.toBareJid().toString());
                    // Members-only rooms refuse non-members, so membership is granted before the
                    // invitation is sent.
                    if (conversation.getConference().membersOnly) {
                        muc.grantMembership(jid);
                    }
                    muc.invite(jid, "");
                } catch (Exception e) {
                    Log.w(TAG, "invite: " + e);
                    service.showError(R.string.not_connected_try_again);
                }
            }
        });
    }

    /** A private (members-only, persistent) group chat with these contacts, the user its owner. */
    public void createAdhocConference(final Account account, final List<Jid> jids, final ResultCallback<Conversation> callback) {
        final XmppConnection xc = connections.get(account.uuid);
        if (xc == null || !xc.isOnline()) {
            callback.onFailure(R.string.not_connected_try_again);
            return;
        }
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(xc.connection);
                    List<DomainBareJid> services = manager.getMucServiceDomains();
                    // The room lives on the first MUC service the server lists, or on
                    // conference.<server> when it lists none.
                    String domain = services.isEmpty() ? "conference." + account.getServer() : services.get(0).toString();
                    // The local part is the first 16 of the 32 hex digits of a random UUID with
                    // its dashes removed.
                    Jid roomJid = Jid.create(UUID.randomUUID().toString().replace("-", "").substring(0, 16), domain, null);
                    EntityBareJid room = JidCreate.entityBareFrom(roomJid.toString());
                    MultiUserChat muc = manager.getMultiUserChat(room);
                    Resourcepart nick = Resourcepart.from(account.getUsername());
                    // A returned handle means a new room to configure. It is made members-only and
                    // persistent where the form offers those fields.
                    MultiUserChat.MucCreateConfigFormHandle handle = muc.create(nick);
                    if (handle != null) {
                        FillableForm form = muc.getConfigurationForm().getFillableForm();
                        if (form.hasField("muc#roomconfig_membersonly")) {
                            form.setAnswer("muc#roomconfig_membersonly", true);
                        }
                        if (form.hasField("muc#roomconfig_persistentroom")) {
                            form.setAnswer("muc#roomconfig_persistentroom", true);
                        }
                        muc.sendConfigurationForm(form);
                    }
                    // The conversation is created without joining, since create has already
                    // entered the room. The options are set by hand to match.
                    Conversation conversation = getOrCreateConversation(account, roomJid, true, false);
                    ConferenceOptions options = conversation.getConference();
                    options.nickname = nick.toString();
                    options.joined = true;
                    options.errorCode = ConferenceOptions.ERROR_NONE;
                    options.membersOnly = true;
                    options.ownRole = "owner";
                    if (xc.rooms.put(room.toString(), muc) == null) {
                        addMucListeners(conversation, muc);
                    }
                    // Each contact is made a member and then invited. An exception at any step
                    // reaches the single catch, which reports failure.
                    for (Jid jid : jids) {
                        EntityBareJid member = JidCreate.entityBareFrom(jid.toBareJid().toString());
                        muc.grantMembership(member);
                        muc.invite(member, "");
                    }
                    // The callback runs on the pool thread, not on the main thread.
                    callback.onSuccess(conversation);
                    fireConversationUpdate();
                } catch (Exception e) {
                    Log.w(TAG, "ad-hoc conference: " + e);
                    callback.onFailure(R.string.conference_creation_failed);
                }
            }
        });
    }

    // ---- messages ------------------------------------------------------------------------------

    /**
     * Stores a new message and sends it; resend sends a stored one again. Without a connection the
     * message waits (status 5) and goes out when the account is online again.
     */
    public void sendMessage(final Message message, boolean resend, boolean unused) {
        final Conversation conversation = message.getConversation();
        // A new message, one that is not a resend and not already in the conversation, is stored
        // as UNSEND, with the current time if it had none. A message already present is never
        // inserted twice.
        if (!resend && conversation.findMessage(message.uuid) == null) {
            message.setStatus(Message.STATUS_UNSEND);
            if (message.getTimestamp() == 0) {
                message.setTimestamp(System.currentTimeMillis());
            }
            conversation.add(message);
            databaseBackend.insertMessage(message);
        }
        // Sending revives an archived conversation.
        if (!conversation.isActive()) {
            conversation.setStatus(Conversation.STATUS_AVAILABLE);
            databaseBackend.updateConversation(conversation);
        }
        final Account account = conversation.getAccount();
        final XmppConnection xc = connections.get(account.uuid);
        // When offline, WAITING is saved, and onOnline sends the message again after the next
        // login.
        if (xc == null || !xc.isOnline()) {
            updateState(message, Message.STATUS_WAITING);
            return;
        }
        // A WAITING or failed message is set back to UNSEND and saved before dispatch, so it shows
        // as pending.
        if (message.getStatus() != Message.STATUS_UNSEND) {
            message.setStatus(Message.STATUS_UNSEND);
            databaseBackend.updateMessage(message);
        }
        // Outgoing files go to the parallel network pool, so a long upload does not hold up text.
        // Text uses the single sender thread, which keeps the order of sending.
        fireConversationUpdate();
        (message.isFile() && fileTransfers.isOutgoing(message) ? network : sender).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (message.isFile() && fileTransfers.isOutgoing(message)) {
                        fileTransfers.send(account, xc, message);
                        return;
                    }
                    // MessageBuilder turns the message into an OutgoingMessage. Any build or send
                    // exception marks the message SEND_FAILED.
                    OutgoingMessage out = new MessageBuilder(QTMMessageService.this).build(message);
                    send(account, xc, out, message);
                } catch (Exception e) {
                    Log.w(TAG, "send: " + e);
                    updateState(message, Message.STATUS_SEND_FAILED);
                }
            }
        });
    }

    /** Sends and marks the message sent (on the server's stream-management ack when it has one). */
    public void send(final Account account, XmppConnection xc, OutgoingMessage out, final Message message) throws Exception {
        org.jivesoftware.smack.packet.Message stanza = out.toStanza();
        // With stream management, the server's ack for this stanza id marks the message SEND. The
        // listener is registered before the stanza is sent, so the ack cannot arrive first.
        // Without stream management the message is marked SEND right after it is written.
        if (xc.connection.isSmEnabled()) {
            xc.connection.addStanzaIdAcknowledgedListener(stanza.getStanzaId(), new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {
                    raiseStatus(account, message.uuid, Message.STATUS_SEND);
                }
            });
            xc.connection.sendStanza(stanza);
        } else {
            xc.connection.sendStanza(stanza);
            raiseStatus(account, message.uuid, Message.STATUS_SEND);
        }
    }

    public void resend(Conversation conversation, Message message) {
        // UNSEND is set first, so sendMessage skips its own reset and sends the stored message
        // again without inserting it.
        message.setStatus(Message.STATUS_UNSEND);
        sendMessage(message, true, false);
    }

    /** Sends a built stanza through the account's connection. */
    public static void sendOutgoing(final Account account, final OutgoingMessage out) {
        // Static. With no service, no connection or an offline connection the stanza is dropped,
        // and an error is shown when the service exists. Nothing is stored.
        final QTMMessageService service = instance;
        final XmppConnection xc = service == null ? null : service.connections.get(account.uuid);
        if (xc == null || !xc.isOnline()) {
            if (service != null) {
                service.showError(R.string.not_connected_try_again);
            }
            return;
        }
        // Queued on sender, so it goes out after any message queued before it.
        service.sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    xc.connection.sendStanza(out.toStanza());
                } catch (Exception e) {
                    Log.w(TAG, "send: " + e);
                    service.showError(R.string.not_connected_try_again);
                }
            }
        });
    }

    public void updateState(Message message, int status) {
        // Sets the status, saves it and notifies, whatever the previous status was. raiseStatus
        // and markDisplayed apply their own forward-only checks before calling it.
        message.setStatus(status);
        databaseBackend.updateMessage(message);
        fireMessageStatus();
    }

    /** Moves a sent message's status forward (sent, delivered, read), never back. */
    private synchronized void raiseStatus(Account account, String uuid, int status) {
        // Synchronized, so acks, receipts and error bounces for one message cannot interleave.
        // Only a higher status number replaces a lower one, and received or retracted messages are
        // never changed. The search stops at the first conversation of the account that holds the
        // uuid.
        for (Conversation conversation : conversations) {
            if (conversation.getAccount() != account) {
                continue;
            }
            Message message = conversation.findMessage(uuid);
            if (message != null) {
                if (message.getStatus() != Message.STATUS_RECEIVED && message.getStatus() < status
                        && message.getStatus() != Message.STATUS_RETRACTED) {
                    updateState(message, status);
                }
                return;
            }
        }
    }

    public void saveMessages(List<Message> messages) {
        // Saves each message. No listener is told.
        for (Message message : messages) {
            databaseBackend.updateMessage(message);
        }
    }

    public void deleteMessage(Conversation conversation, Message message) {
        conversation.remove(message);
        // Removed from memory and from the messages table by uuid.
        databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey()).delete("messages", "uuid=?", new String[]{message.uuid});
        fireConversationUpdate();
    }

    /** Marks the conversation read and tells the contact (chat marker "displayed") for the newest received message. */
    public void markRead(Conversation conversation) {
        Message lastReceived = null;
        // Every unread received message is marked read and saved. The last one in list order is
        // the one acknowledged.
        for (Message message : conversation.getMessages()) {
            if (message.getStatus() == Message.STATUS_RECEIVED && !message.isRead()) {
                message.markRead();
                databaseBackend.updateMessage(message);
                lastReceived = message;
            }
        }
        // The marker goes only to one-to-one chats and only when the remote id is known, since the
        // marker names the sender's stanza id.
        if (lastReceived == null || conversation.type != Conversation.MODE_SINGLE || lastReceived.getRemoteMsgId() == null) {
            return;
        }
        OutgoingMessage out = new OutgoingMessage(conversation.getJid().toBareJid().toString(), false, UUID.randomUUID().toString());
        out.getParts().add(new ChatMarkersElements.DisplayedExtension(lastReceived.getRemoteMsgId()));
        // sendQuietly drops the marker when offline, and this method does not retry it.
        sendQuietly(conversation.getAccount(), out);
    }

    /** Sends the conversation's own chat state (XEP-0085). */
    public void publishChatState(Conversation conversation) {
        OutgoingMessage out = new OutgoingMessage(conversation.getJid().toBareJid().toString(),
                conversation.type == Conversation.MODE_MULTI, UUID.randomUUID().toString());
        // Carries the chat state currently set on the conversation, converted to Smack's type.
        out.getParts().add(new ChatStateExtension(conversation.getOutgoingChatState().toSmack()));
        sendQuietly(conversation.getAccount(), out);
    }

    /**
     * Like sendOutgoing, but no error is shown when offline or when sending fails. Markers and
     * chat states go through here.
     */
    private void sendQuietly(Account account, final OutgoingMessage out) {
        final XmppConnection xc = connections.get(account.uuid);
        if (xc == null || !xc.isOnline()) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    xc.connection.sendStanza(out.toStanza());
                } catch (Exception e) {
                    Log.d(TAG, "send: " + e);
                }
            }
        });
    }

    /** An incoming message stanza: errors, chat states, markers, retractions, block notes, bodies. */
    private void onMessage(Account account, XmppConnection xc, org.jivesoftware.smack.packet.Message stanza) {
        // Runs on Smack's reader thread. The order is: errors, invitations, our own group echoes,
        // chat state, markers, retractions, decryption, block notes, and then the body as a new
        // message.
        if (stanza.getFrom() == null) {
            return;
        }
        Jid from = toJid(stanza.getFrom());
        if (from == null) {
            return;
        }
        boolean groupChat = stanza.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat;
        // An error bounce carries our stanza id. The message with that uuid moves to SEND_FAILED
        // if that is higher than its status.
        if (stanza.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
            if (stanza.getStanzaId() != null) {
                raiseStatus(account, stanza.getStanzaId(), Message.STATUS_SEND_FAILED);
            }
            return;
        }
        org.jivesoftware.smackx.muc.packet.MUCUser mucUser = org.jivesoftware.smackx.muc.packet.MUCUser.from(stanza);
        if (mucUser != null && mucUser.getInvite() != null) {
            return; // an invitation: onInvitation takes it
        }
        Conversation conversation = find(account, from);
        // A group message from our own nickname is the room echoing ours. It confirms delivery
        // (SEND_RECEIVED) and is not added a second time.
        if (groupChat && conversation != null && from.resource.equals(conversation.getConference().nickname)) {
            if (stanza.getStanzaId() != null) {
                raiseStatus(account, stanza.getStanzaId(), Message.STATUS_SEND_RECEIVED);
            }
            return;
        }
        ExtensionElement chatState = stanza.getExtension(ChatStateExtension.NAMESPACE);
        // Chat states count only in one-to-one chats that already have a conversation.
        if (chatState instanceof ChatStateExtension && conversation != null && !groupChat) {
            conversation.setChatState(ChatState.fromSmack(((ChatStateExtension) chatState).getChatState()));
            fireConversationUpdate();
        }
        ChatMarkersElements.DisplayedExtension displayed = ChatMarkersElements.DisplayedExtension.from(stanza);
        // A displayed marker from the contact marks our messages read up to the id it names.
        if (displayed != null && conversation != null) {
            markDisplayed(conversation, displayed.getId());
        }
        boolean retracted = false;
        for (ExtensionElement element : stanza.getExtensions()) {
            // Without a conversation a retraction has nothing to act on, so the loop ends at once.
            if (conversation == null) {
                break;
            }
            // A fastening element (XEP-0422) with a retract payload retracts the referenced
            // message. The same request is also recognised when Smack leaves it as a generic
            // apply-to element.
            if (element instanceof FasteningElement) {
                FasteningElement f = (FasteningElement) element;
                for (ExtensionElement payload : f.getWrappedPayloads()) {
                    if ("retract".equals(payload.getElementName()) && f.getReferencedStanzasOriginId() != null) {
                        retractReceived(conversation, from, f.getReferencedStanzasOriginId().getId());
                        retracted = true;
                    }
                }
                continue;
            }
            if (!(element instanceof StandardExtensionElement)) {
                continue;
            }
            StandardExtensionElement e = (StandardExtensionElement) element;
            if ("apply-to".equals(e.getElementName()) && OutgoingMessage.FASTEN_NS.equals(e.getNamespace())
                    && e.getFirstElement("retract", OutgoingMessage.RETRACT_NS) != null) {
                retractReceived(conversation, from, e.getAttributeValue("id"));
                retracted = true;
            } else if ("retract-all".equals(e.getElementName()) && OutgoingMessage.RETRACT_ALL_NS.equals(e.getNamespace())) {
                for (Message message : conversation.getMessages()) {
                    if (message.getStatus() == Message.STATUS_RECEIVED) {
                        retractReceived(conversation, from, message.getRemoteMsgId());
                    }
                }
                retracted = true;
            }
        }
        String body = stanza.getBody();
        com.albeto.messenger.crypto.trust.OmemoKeyService.Encrypted encrypted = com.albeto.messenger.xmpp.OmemoTransport.read(stanza);
        // An OMEMO payload replaces the body when decryption succeeds. Otherwise the stanza's
        // plain body is kept.
        if (encrypted != null && account.keyService != null) {
            String plain = account.keyService.decrypt(from, encrypted);
            if (plain != null) {
                body = plain;
            }
        }
        // Stanzas that carried a retraction, and stanzas with no body or an empty one, add no
        // message.
        if (retracted || body == null || body.isEmpty()) {
            return;
        }
        // In one-to-one chats a body starting with BLOCK: or UNBLOCK: is a block note. It sets
        // blockedMe to "1" or "0", is saved, and is not shown as a message.
        if (!groupChat && (body.startsWith("BLOCK:") || body.startsWith("UNBLOCK:"))) {
            Contact contact = account.roster.getContact(from, true);
            contact.setBlockedMe(body.startsWith("BLOCK:") ? "1" : "0");
            saveBlockState(account, contact);
            notifyChanged();
            return;
        }
        // A group message for a room with no conversation is dropped. A one-to-one message opens a
        // new conversation.
        if (conversation == null) {
            if (groupChat) {
                return;
            }
            conversation = getOrCreateConversation(account, from, false);
        } else if (!conversation.isActive()) {
            conversation.setStatus(Conversation.STATUS_AVAILABLE);
            databaseBackend.updateConversation(conversation);
        }
        String remoteId = stanza.getStanzaId();
        // A stanza id already stored as a remote id means the message is known, and it is ignored.
        if (remoteId != null) {
            for (Message known : conversation.getMessages()) {
                if (remoteId.equals(known.getRemoteMsgId())) {
                    return;
                }
            }
        }
        Message message = new Message(conversation, body);
        message.setStatus(Message.STATUS_RECEIVED);
        message.setCounterpart(from);
        message.setRemoteMsgId(remoteId);
        message.markUnread();
        // The time is the earliest delay stamp, but never later than now. Example: at now 5,000 ms
        // a stamp of 2,000 gives 2,000, while a stamp of 9,000 gives 5,000.
        long sent = System.currentTimeMillis();
        for (ExtensionElement delay : stanza.getExtensions(DelayInformation.ELEMENT, DelayInformation.NAMESPACE)) {
            if (delay instanceof DelayInformation) {
                sent = Math.min(sent, ((DelayInformation) delay).getStamp().getTime());
            }
        }
        message.setTimestamp(sent);
        // A message from the contact sets their chat state to ACTIVE, replacing a composing state.
        if (!groupChat) {
            conversation.setChatState(ChatState.ACTIVE);
        }
        conversation.add(message);
        databaseBackend.insertMessage(message);
        fireMessageReceived();
    }

    private void retractReceived(Conversation conversation, Jid from, String id) {
        // A null id does nothing. Only received messages with that remote id are blanked and
        // marked RETRACTED, so our own messages are untouched.
        if (id == null) {
            return;
        }
        for (Message message : conversation.getMessages()) {
            if (id.equals(message.getRemoteMsgId()) && message.getStatus() == Message.STATUS_RECEIVED) {
                message.setBody("");
                message.setStatus(Message.STATUS_RETRACTED);
                databaseBackend.updateMessage(message);
            }
        }
        fireConversationUpdate();
    }

    /** The contact read up to this message: it and the sent ones before it are read (status 8). */
    private void markDisplayed(Conversation conversation, String id) {
        List<Message> messages = conversation.getMessages();
        // Finds the last index whose uuid equals the id. If none matches, upTo stays -1 and
        // nothing changes, but listeners are still told.
        int upTo = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).uuid.equals(id)) {
                upTo = i;
            }
        }
        // Example: the id at index 4 covers indices 0 to 4. Sent messages there below DISPLAYED
        // become DISPLAYED, while received, retracted and failed ones keep their status.
        for (int i = 0; i <= upTo; i++) {
            Message message = messages.get(i);
            int status = message.getStatus();
            if (status != Message.STATUS_RECEIVED && status != Message.STATUS_RETRACTED && status != Message.STATUS_SEND_FAILED
                    && status < Message.STATUS_SEND_DISPLAYED) {
                message.setStatus(Message.STATUS_SEND_DISPLAYED);
                databaseBackend.updateMessage(message);
            }
        }
        fireMessageStatus();
    }

    // ---- history -------------------------------------------------------------------------------

    /**
     * Older history for the conversation: first the database, then the server archive (MAM).
     * Runs on the caller's thread (LoadMoreMessagesTask runs it on the executor).
     */
    void loadMoreMessages(Conversation conversation, long before, MoreMessagesCallback callback) {
        // Database rows older than before, minus those already in memory by uuid, are put at the
        // front. When any exist the archive is not asked.
        List<Message> older = databaseBackend.getMessagesBefore(conversation, before);
        List<Message> loaded = new ArrayList<>();
        for (Message message : older) {
            if (conversation.findMessage(message.uuid) == null) {
                loaded.add(message);
            }
        }
        if (!loaded.isEmpty()) {
            conversation.addAll(0, loaded);
            callback.onMessagesLoaded(conversation);
            return;
        }
        // One archive query per conversation. A concurrent caller's callback joins the running
        // query's list, and this call returns at once to be told later.
        if (!historyQueries.start(conversation, callback)) {
            return;
        }
        int found = 0;
        // An exception from the query counts as finding nothing, so the waiting callbacks hear
        // onNoMoreHistory.
        try {
            found = queryArchive(conversation, before);
        } catch (Exception e) {
            Log.w(TAG, "archive query: " + e);
        }
        // Every queued callback gets the same outcome: loaded when the archive added at least one
        // message, otherwise no more history.
        for (MoreMessagesCallback cb : historyQueries.finish(conversation)) {
            if (found > 0) {
                cb.onMessagesLoaded(conversation);
            } else {
                cb.onNoMoreHistory();
            }
        }
    }

    private int queryArchive(Conversation conversation, long before) throws Exception {
        Account account = conversation.getAccount();
        XmppConnection xc = connections.get(account.uuid);
        if (xc == null || !xc.isOnline()) {
            return 0;
        }
        MamManager mam;
        // The last page of at most 50 results, that is, the newest 50 that match the limits set
        // below.
        MamManager.MamQueryArgs.Builder args = MamManager.MamQueryArgs.builder().setResultPageSizeTo(50).queryLastPage();
        // A group chat queries the room's own archive and needs the room in rooms. A one-to-one
        // chat queries the user's archive, filtered to the contact's bare address.
        if (conversation.type == Conversation.MODE_MULTI) {
            MultiUserChat muc = xc.rooms.get(conversation.getJid().toBareJid().toString());
            if (muc == null) {
                return 0;
            }
            mam = MamManager.getInstanceFor(muc);
        } else {
            mam = MamManager.getInstanceFor(xc.connection);
            args.limitResultsToJid(toBare(conversation.getJid()));
        }
        if (!mam.isSupported()) {
            return 0;
        }
        // A value of 0 or less sets no upper time limit.
        if (before > 0) {
            args.limitResultsBefore(new Date(before));
        }
        MamManager.MamQuery query = mam.queryArchive(args.build());
        List<Message> listed = conversation.getMessages();
        if (listed.isEmpty() || listed.get(0).getTimestamp() > before) {
            return 0;   // the messages it was asked to go back from are gone (history cleared meanwhile)
        }
        List<Message> older = new ArrayList<>();
        for (org.jivesoftware.smackx.forward.packet.Forwarded<org.jivesoftware.smack.packet.Message> forwarded : query.getPage().getForwarded()) {
            org.jivesoftware.smack.packet.Message stanza = forwarded.getForwardedStanza();
            String body = stanza.getBody();
            if (body == null || body.isEmpty() || stanza.getFrom() == null) {
                continue;
            }
            // Own messages are found by our nickname as resource in group chats, and by our bare
            // address as sender in one-to-one chats.
            boolean own = conversation.type == Conversation.MODE_MULTI
                    ? stanza.getFrom().getResourceOrEmpty().toString().equals(conversation.getConference().nickname)
                    : stanza.getFrom().asBareJid().toString().equals(account.getAddress());
            String id = stanza.getStanzaId();
            // Skips ids already known, either as a local uuid (own archived messages take the
            // stanza id as uuid) or as a remote id.
            if (id != null && (conversation.findMessage(id) != null || hasRemote(conversation, id))) {
                continue;
            }
            Message message = new Message(conversation, body);
            // Own messages keep the archive id as uuid, so later receipts and markers can find
            // them. They count as SEND.
            if (own) {
                if (id != null) {
                    message.uuid = id;
                }
                message.setStatus(Message.STATUS_SEND);
                message.setCounterpart(conversation.getJid());
            } else {
                message.setStatus(Message.STATUS_RECEIVED);
                message.setCounterpart(toJid(stanza.getFrom()));
                message.setRemoteMsgId(id);
                // Archived received messages are marked read, so they do not count as new.
                message.markRead();
            }
            // The archive's delay stamp becomes the time, or now when there is none.
            message.setTimestamp(forwarded.getDelayInformation() != null
                    ? forwarded.getDelayInformation().getStamp().getTime() : System.currentTimeMillis());
            // Each message is stored at once. The batch is put at the front of the list in the
            // server's order.
            databaseBackend.insertMessage(message);
            older.add(message);
        }
        if (!older.isEmpty()) {
            conversation.addAll(0, older);
        }
        return older.size();
    }

    private static boolean hasRemote(Conversation conversation, String id) {
        for (Message message : conversation.getMessages()) {
            if (id.equals(message.getRemoteMsgId())) {
                return true;
            }
        }
        return false;
    }

    // ---- files ---------------------------------------------------------------------------------

    public static String mimeTypeOf(String path) {
        String mime = null;
        // Takes the extension after the last dot, lowercased, and looks it up in MimeTypeMap. A
        // null path, no dot or an unknown extension gives application/octet-stream. Example:
        // photo.JPG becomes jpg and then image/jpeg.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
        }
        return mime == null ? "application/octet-stream" : mime;
    }

    /** Copies the picked file into the app's files and hands back a file message (not sent yet). */
    public void sendFile(final Conversation conversation, final Uri uri, final SelectionListener<Message> listener) {
        prepareFile(conversation, uri, Message.TYPE_FILE, listener);
    }

    public void sendImage(final Conversation conversation, final Uri uri, final SelectionListener<Message> listener) {
        prepareFile(conversation, uri, Message.TYPE_IMAGE, listener);
    }

    /**
     * Static. Without a running service it reports failure at once on the caller's thread.
     */
    public static void sendAttachment(final Conversation conversation, final Uri uri, final AttachmentCallback callback) {
        QTMMessageService service = instance;
        if (service == null) {
            callback.onAttachCompleted(false, null, "service not running");
            return;
        }
        String mime = service.getContentResolver().getType(uri);
        int type = mime != null && mime.startsWith("image/") ? Message.TYPE_IMAGE : Message.TYPE_FILE;
        service.prepareFile(conversation, uri, type, new SelectionListener<Message>() {
            @Override
            public void onItemSelected(Message message) {
                callback.onAttachCompleted(true, message, null);
            }

            @Override
            public void onPositionChanged(int error) {
                // The error resource is turned into text for the callback.
                callback.onAttachCompleted(false, null, getInstance().getString(error));
            }
        });
    }

    private void prepareFile(final Conversation conversation, final Uri uri, final int type, final SelectionListener<Message> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name comes from the file name of the resolved path, then the URI's last
                    // segment, and otherwise the word file.
                    String name = uri.getLastPathSegment();
                    String path = QtmHelper.getPathFromUri(QTMMessageService.this, uri);
                    if (path != null) {
                        name = new File(path).getName();
                    }
                    if (name == null || name.isEmpty()) {
                        name = "file";
                    }
                    File dir = new File(getFilesDir(), "Files");
                    dir.mkdirs();
                    // Prefixed with the current milliseconds, so copies of files with the same
                    // name do not replace each other in the Files folder.
                    File file = new File(dir, System.currentTimeMillis() + "_" + name);
                    InputStream in = getContentResolver().openInputStream(uri);
                    if (in == null) {
                        listener.onPositionChanged(R.string.file_copy_failed);
                        return;
                    }
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();
                    // The message has an empty body and the copied file's path. It is neither
                    // stored nor sent here.
                    Message message = new Message(conversation, "");
                    message.setType(type);
                    message.setFilePath(file.getAbsolutePath());
                    message.setCounterpart(conversation.getJid());
                    // The listener is called on the executor thread.
                    listener.onItemSelected(message);
                } catch (Exception e) {
                    Log.w(TAG, "file: " + e);
                    listener.onPositionChanged(R.string.file_copy_failed);
                }
            }
        });
    }

    // ---- calls, avatar -------------------------------------------------------------------------

    /**
     * Before a voice call: "" when it may start, "trust" when the contact's keys must be confirmed
     * first, otherwise the reason it cannot start.
     */
    public static String checkCallAllowed(Context context, Account account, Conversation conversation, Contact contact,
                                          LoginProfile user, QtmHelper helper) {
        // The checks run in order: XMPP connection, SIP registration state 2, then keys. The first
        // one that fails decides the result.
        if (account == null || !account.isConnected()) {
            return context.getString(R.string.not_connected_try_again);
        }
        if (getSipRegistrationState(user) != 2) {
            return context.getString(R.string.server_unavailable);
        }
        com.albeto.messenger.crypto.trust.OmemoKeyService keys = account.keyService;
        List<Jid> devices = keys.getDeviceJids(conversation);
        // Returns trust when any device is undecided, keys are pending, or an address has no
        // trusted key.
        if (!keys.filterByTrust(com.albeto.messenger.crypto.trust.IdentityTrust.TrustLevel.UNDECIDED, devices).isEmpty()
                || !keys.getPendingKeys(conversation).isEmpty() || keys.hasAddressWithoutTrustedKey(devices)) {
            return "trust";
        }
        return "";
    }

    /** Publishes the avatar data (a PEP publish IQ); the callback then publishes its metadata. */
    public static void publishAvatar(final Account account, final Object avatar, final PublishAvatarMetadataTask callback) {
        final QTMMessageService service = instance;
        final XmppConnection xc = service == null ? null : service.connections.get(account.uuid);
        // Set before anything else, so the metadata task's run has the account.
        callback.account = account;
        if (xc == null || !xc.isOnline()) {
            // With no service, no connection or an offline connection, failure is reported at once
            // on the caller's thread.
            callback.failed();
            return;
        }
        service.network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The data IQ must be answered (nextResultOrThrow) before the metadata step
                    // runs, and both run on the same pool thread.
                    xc.connection.createStanzaCollectorAndSend((org.jivesoftware.smack.packet.IQ) avatar).nextResultOrThrow();
                    callback.run();
                } catch (Exception e) {
                    Log.w(TAG, "avatar: " + e);
                    callback.failed();
                }
            }
        });
    }
}
