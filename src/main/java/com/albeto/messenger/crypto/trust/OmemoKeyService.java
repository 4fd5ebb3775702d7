/*
 * Keeps one account's OMEMO state: a Signal protocol store (Store) whose reads and writes go to
 * DatabaseBackend, the contacts' device lists in memory, and a fetch state per device in
 * FetchStatus. fetchMissingKeys asks the transport for device lists and bundles. The transport
 * answers through registerDevices, processBundle or fetchFailed, which update FetchStatus and
 * notify the KeyFetchListeners. encrypt seals one random message key for every device that has a
 * stored session and is not marked untrusted, and decrypt opens the copy sealed for this device.
 * The identity key pair is loaded or made lazily under this object's monitor.
 */
package com.albeto.messenger.crypto.trust;

import android.util.Base64;

import com.albeto.AppController;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.ConferenceOptions;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.protocol.KeyFetchListener;
import com.albeto.messenger.xmpp.jid.Jid;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SignalProtocolStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.util.KeyHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The per-account OMEMO key service:
 * the Signal key store over DatabaseBackend's identities, sessions, prekeys and signed_prekeys
 * tables, the contacts' device lists, the key-fetch state, the trust checks the screens make, and
 * the per-message encryption. Publishing and fetching over XMPP go through {@link #transport}.
 */
public class OmemoKeyService {
    /**
     * Target size of the unused prekey pool in getPreKeys: with 60 prekeys stored, 40 new ones are
     * made and stored.
     */
    public static final int PREKEY_COUNT = 100;
    /**
     * Name of the entry in the account's keys JSON that holds this device's id.
     */
    private static final String DEVICE_ID_KEY = "axolotl_device_id";

    /** State of a key fetch for one device. */
    public enum SessionState {
        /**
         * A fetch is put to PENDING when it starts and to SUCCESS or ERROR when the transport
         * answers.
         */
        PENDING, SUCCESS, SUCCESS_VERIFIED, TIMEOUT, ERROR
    }

    /** The XMPP side (set by the message service): PEP device lists and bundles. */
    public interface KeyTransport {
        /** Publish the own device list entry and bundle (getBundle...). */
        void publishKeys(Account account);

        /** Fetch jid's device list; the answer goes to registerDevices. */
        void fetchDeviceList(Account account, Jid jid);

        /** Fetch one device's bundle; the answer goes to processBundle or fetchFailed. */
        void fetchBundle(Account account, SignalProtocolAddress address);
    }

    /**
     * Null until the message service sets it, and while it is null, publishing and fetching do
     * nothing. Every user reads it once into a local variable, so the null check and the calls
     * after it see the same instance.
     */
    public static volatile KeyTransport transport;

    /** The own device. */
    public static final class LocalIdentity {
        /**
         * This device's id. It is left out of pending keys and encryption targets, and it is
         * removed from the account's own device list.
         */
        public final int deviceId;

        LocalIdentity(int deviceId) {
            this.deviceId = deviceId;
        }
    }

    /** Identity keys of an address, read from the identities table. */
    public final class IdentityStore {
        /**
         * countKeys passes a null trust. The result is whatever set DatabaseBackend returns for
         * this account and address.
         */
        public Set<IdentityKey> getKeys(String address, IdentityTrust.TrustLevel trust) {
            return db().getIdentityKeys(account, address, trust);
        }

        /**
         * Counts the entries of the returned set, for every trust level passed as null.
         */
        public int countKeys(String address) {
            return getKeys(address, null).size();
        }
    }

    /** Key-fetch state per device, keyed by bare address. */
    public final class FetchStatus {
        /**
         * Maps a bare address to a map of device id to fetch state. Both levels are concurrent
         * maps, so states can be read while transport callbacks write them.
         */
        private final Map<String, Map<Integer, SessionState>> map = new ConcurrentHashMap<>();

        /** All devices of address.getName() with their fetch state. */
        public Map<Integer, SessionState> getSessions(SignalProtocolAddress address) {
            Map<Integer, SessionState> states = map.get(address.getName());
            // Returns a copy, so callers cannot change the stored states. An address never fetched
            // gives an empty map.
            return states == null ? new HashMap<Integer, SessionState>() : new HashMap<>(states);
        }

        /**
         * Creates the inner map for an address the first time one of its devices gets a state.
         */
        void put(SignalProtocolAddress address, SessionState state) {
            Map<Integer, SessionState> states = map.get(address.getName());
            if (states == null) {
                states = new ConcurrentHashMap<>();
                map.put(address.getName(), states);
            }
            states.put(address.getDeviceId(), state);
        }

        /**
         * Returns the state that was removed, or null. registerDevices uses this to learn whether
         * a device-list fetch was waiting.
         */
        SessionState remove(SignalProtocolAddress address) {
            Map<Integer, SessionState> states = map.get(address.getName());
            return states == null ? null : states.remove(address.getDeviceId());
        }

        SessionState get(SignalProtocolAddress address) {
            Map<Integer, SessionState> states = map.get(address.getName());
            return states == null ? null : states.get(address.getDeviceId());
        }
    }

    /** One encrypted message (legacy OMEMO layout): per-device key blobs, IV and payload. */
    public static final class Encrypted {
        public int sourceDeviceId;
        /**
         * Device id mapped to a serialized Signal message. Each message carries the same 32 bytes:
         * the 16-byte AES key followed by the 16-byte GCM tag.
         */
        public final Map<Integer, byte[]> keys = new HashMap<>();
        /**
         * Devices whose entry must be parsed as a PreKeySignalMessage instead of a SignalMessage.
         */
        public final Set<Integer> preKeyDevices = new HashSet<>();
        /**
         * The 12-byte GCM nonce shared by every device entry.
         */
        public byte[] iv;
        /**
         * The GCM cipher text with its 16-byte tag cut off, because the tag travels inside each
         * device key.
         */
        public byte[] payload;
    }

    public final Account account;
    public final IdentityStore identities = new IdentityStore();
    public final FetchStatus sessions = new FetchStatus();
    public final LocalIdentity identity;
    public final Store store = new Store();
    /**
     * Bare address mapped to its known device ids, without this device. Only registerDevices fills
     * it. An address missing here means its list was never received.
     */
    private final Map<String, Set<Integer>> deviceLists = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so notifyFetch can go over it while listeners are added or removed.
     */
    private final List<KeyFetchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Cached identity key pair. It is filled by Store.getIdentityKeyPair while holding this
     * object's monitor.
     */
    private IdentityKeyPair identityKeyPair;

    public OmemoKeyService(Account account) {
        this.account = account;
        // loadDeviceId may write a fresh device id into the account's keys string, so the
        // account's keys must already be set when this runs.
        this.identity = new LocalIdentity(loadDeviceId(account));
    }

    public static String forAccount(Account account) {
        // A log prefix that uses the account's bare address, or its uuid while the account has no
        // address.
        return "OMEMO(" + (account.getJid() == null ? account.uuid : account.getJid().toBareJid()) + "): ";
    }

    /** The device id is kept in the account's keys JSON; a new one is made when there is none. */
    private static int loadDeviceId(Account account) {
        JSONObject keys;
        try {
            // A null keys string and a malformed one are both treated as an empty JSON object. The
            // malformed string is then replaced by one that holds only the new id.
            keys = account.getKeys() == null ? new JSONObject() : new JSONObject(account.getKeys());
        } catch (JSONException e) {
            keys = new JSONObject();
        }
        int id = keys.optInt(DEVICE_ID_KEY, 0);
        if (id == 0) {
            // With extended range set, libsignal returns an id of at least 1, so the zero check
            // finds it as stored the next time.
            id = KeyHelper.generateRegistrationId(true);
            try {
                keys.put(DEVICE_ID_KEY, id);
            } catch (JSONException ignored) {
            }
            account.setKeys(keys.toString());
        }
        return id;
    }

    private static DatabaseBackend db() {
        // Looks up the singleton on every call instead of holding it in a field.
        return DatabaseBackend.getInstance(AppController.getInstance());
    }

    private static SQLiteDatabase writable() {
        return db().getWritableDatabase(DatabaseBackend.getDatabaseKey());
    }

    /**
     * Needs the account's address to be set; account.getJid() is dereferenced without a null
     * check.
     */
    private String ownAddress() {
        return account.getJid().toBareJid().toString();
    }

    public static String fingerprintOf(IdentityKey key) {
        // Strips every whitespace character, so this compact form is what setTrust and getTrust
        // look up in the identities table.
        return key.getFingerprint().replaceAll("\\s", "");
    }

    // ---- listeners ----

    public void addKeyFetchListener(KeyFetchListener listener) {
        // The same listener is never added twice, so it is not notified twice per result.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeKeyFetchListener(KeyFetchListener listener) {
        listeners.remove(listener);
    }

    private void notifyFetch(SessionState state) {
        // Listeners get only the state, not which address or device it belongs to.
        for (KeyFetchListener listener : listeners) {
            listener.onKeyFetchResult(state);
        }
    }

    // ---- trust ----

    public Set<IdentityKey> getKeysByTrust(IdentityTrust.TrustLevel trust, Contact contact) {
        return identities.getKeys(contact.getJid().toBareJid().toString(), trust);
    }

    public void setTrust(String fingerprint, IdentityTrust.TrustLevel trust) {
        DatabaseBackend.updateIdentityTrust(writable(), account, fingerprint, trust);
    }

    public IdentityTrust.TrustLevel getTrust(String fingerprint) {
        // Looks up identities of this account by fingerprint alone. The trust of the first
        // matching row is returned, and null means the fingerprint is not stored. encrypt compares
        // the result only with UNTRUSTED, so an unknown fingerprint is still encrypted for.
        Cursor cursor = DatabaseBackend.queryIdentities(writable(), account, null, null, fingerprint);
        try {
            if (cursor.moveToFirst()) {
                return IdentityTrust.TrustLevel.fromCode(cursor.getInt(cursor.getColumnIndex("trusted")));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** The addresses a message of this conversation is encrypted for. */
    public List<Jid> getDeviceJids(Conversation conversation) {
        List<Jid> jids = new ArrayList<>();
        // A one-to-one chat targets its own bare address. A group targets the bare address of each
        // participant that resolved to a contact, each address once, and skips unresolved
        // participants.
        if (conversation.type == Conversation.MODE_SINGLE) {
            jids.add(conversation.getJid().toBareJid());
        } else {
            for (ConferenceOptions.Participant p : conversation.getConference().getParticipants()) {
                if (p.resolved != null && !jids.contains(p.resolved.getJid().toBareJid())) {
                    jids.add(p.resolved.getJid().toBareJid());
                }
            }
        }
        return jids;
    }

    /** Keys of these addresses (and the own other devices) with that trust. */
    public Set<IdentityKey> filterByTrust(IdentityTrust.TrustLevel trust, List<Jid> jids) {
        // Starts with the account's own address, so keys of its other devices are filtered along
        // with the contacts' keys.
        Set<IdentityKey> keys = new HashSet<>(identities.getKeys(ownAddress(), trust));
        for (Jid jid : jids) {
            keys.addAll(identities.getKeys(jid.toBareJid().toString(), trust));
        }
        return keys;
    }

    /** True when one of these addresses has no trusted key (the callers pass it as "has_no_trusted"). */
    public boolean hasAddressWithoutTrustedKey(List<Jid> jids) {
        // An empty list returns false.
        for (Jid jid : jids) {
            if (identities.getKeys(jid.toBareJid().toString(), IdentityTrust.TrustLevel.TRUSTED).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Known devices of the conversation's targets and the own account without a session yet. */
    public Set<SignalProtocolAddress> getPendingKeys(Conversation conversation) {
        return getPendingKeys(conversation, false);
    }

    /** As above; a device whose fetch failed counts only when failed is set. */
    private Set<SignalProtocolAddress> getPendingKeys(Conversation conversation, boolean failed) {
        Set<SignalProtocolAddress> pending = new HashSet<>();
        List<String> names = new ArrayList<>();
        for (Jid jid : getDeviceJids(conversation)) {
            names.add(jid.toString());
        }
        // The own address is added, so the account's other devices need sessions too.
        names.add(ownAddress());
        for (String name : names) {
            // An address whose device list has not arrived yet adds nothing. fetchMissingKeys
            // requests such lists separately.
            Set<Integer> devices = deviceLists.get(name);
            if (devices == null) {
                continue;
            }
            for (int device : devices) {
                SignalProtocolAddress address = new SignalProtocolAddress(name, device);
                // Example: own device 5, known list {7, 9}, device 7 has a session and device 9's
                // fetch failed. With failed false nothing is pending, and with failed true device
                // 9 is pending.
                if (device != identity.deviceId && !store.containsSession(address)
                        && (failed || sessions.get(address) != SessionState.ERROR)) {
                    pending.add(address);
                }
            }
        }
        return pending;
    }

    /**
     * Starts what the trust screen waits for: device lists not known yet are fetched, and each
     * device without a session has its bundle fetched (state PENDING until it is answered), one
     * whose fetch failed before too.
     */
    public void fetchMissingKeys(Conversation conversation) {
        // Without a transport, nothing is marked PENDING, so no screen waits on a fetch that never
        // starts.
        KeyTransport t = transport;
        if (t == null) {
            return;
        }
        for (Jid jid : getDeviceJids(conversation)) {
            if (!deviceLists.containsKey(jid.toString())) {
                // device 0 stands for the address's list: pending until registerDevices answers
                sessions.put(new SignalProtocolAddress(jid.toString(), 0), SessionState.PENDING);
                t.fetchDeviceList(account, jid);
            }
        }
        // Devices whose fetch failed are included, so they are fetched again. Devices of lists
        // requested just above are not known yet; registerDevices fetches them when their list
        // arrives.
        for (SignalProtocolAddress address : getPendingKeys(conversation, true)) {
            sessions.put(address, SessionState.PENDING);
            t.fetchBundle(account, address);
        }
    }

    // ---- device lists and bundles (called by the transport) ----

    public void registerDevices(Jid jid, Set<Integer> deviceIds) {
        String name = jid.toBareJid().toString();
        // The given set is copied, and for the own address this device is removed, so it never
        // becomes a fetch or encryption target.
        Set<Integer> ids = new HashSet<>(deviceIds);
        if (name.equals(ownAddress())) {
            ids.remove(identity.deviceId);
        }
        // Replaces the old list, so devices dropped from the list are no longer pending for the
        // address.
        deviceLists.put(name, ids);
        // True when fetchMissingKeys had put the device-0 placeholder for this address and was
        // waiting for the list.
        boolean listWaited = sessions.remove(new SignalProtocolAddress(name, 0)) != null;
        KeyTransport t = transport;
        if (t != null) {
            for (int device : ids) {
                SignalProtocolAddress address = new SignalProtocolAddress(name, device);
                // Fetches only devices without a session that never had a state. A device that
                // failed before keeps its ERROR here and is retried by fetchMissingKeys.
                if (!store.containsSession(address) && sessions.get(address) == null) {
                    sessions.put(address, SessionState.PENDING);
                    // Once a bundle fetch starts, processBundle or fetchFailed notifies later, so
                    // the list answer itself must not notify. Example: list {3, 4} where device 3
                    // has a session. Device 4 is fetched and no notification is sent now.
                    listWaited = false;
                    t.fetchBundle(account, address);
                }
            }
        }
        if (listWaited) {
            notifyFetch(SessionState.SUCCESS);   // nothing more to fetch: the waiting screen decides now
        }
    }

    public Set<Integer> getDevices(Jid jid) {
        Set<Integer> ids = deviceLists.get(jid.toBareJid().toString());
        // Returns a copy, and an empty set for an address whose list is unknown.
        return ids == null ? new HashSet<Integer>() : new HashSet<>(ids);
    }

    /** Builds a session from a fetched bundle; its identity key is stored undecided. */
    public void processBundle(SignalProtocolAddress address, PreKeyBundle bundle) {
        SessionState state;
        try {
            // SessionBuilder writes the new session through Store.storeSession and the bundle's
            // identity key through Store.saveIdentity, which stores it as UNDECIDED.
            new SessionBuilder(store, address).process(bundle);
            state = SessionState.SUCCESS;
        } catch (Exception e) {
            state = SessionState.ERROR;
        }
        sessions.put(address, state);
        notifyFetch(state);
    }

    public void fetchFailed(SignalProtocolAddress address) {
        // Listeners are notified even on failure, so a waiting screen stops waiting.
        sessions.put(address, SessionState.ERROR);
        notifyFetch(SessionState.ERROR);
    }

    // ---- own bundle (for publishing) ----

    public synchronized IdentityKeyPair getIdentityKeyPair() {
        // Reentrant with the monitor that Store.getIdentityKeyPair takes on this same object.
        return store.getIdentityKeyPair();
    }

    /** The current signed prekey; made and stored when there is none. */
    public synchronized SignedPreKeyRecord getSignedPreKey() {
        List<SignedPreKeyRecord> keys = store.loadSignedPreKeys();
        if (!keys.isEmpty()) {
            // Takes the last record in the order DatabaseBackend returns them.
            return keys.get(keys.size() - 1);
        }
        try {
            // A new signed prekey gets id 1 and is signed with the identity key, which is made
            // first if needed.
            SignedPreKeyRecord record = KeyHelper.generateSignedPreKey(getIdentityKeyPair(), 1);
            store.storeSignedPreKey(record.getId(), record);
            return record;
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unused prekeys; topped up to PREKEY_COUNT. */
    public synchronized List<PreKeyRecord> getPreKeys() {
        List<PreKeyRecord> keys = db().getPreKeys(account);
        if (keys.size() < PREKEY_COUNT) {
            // start is one past the highest stored id, so new prekeys do not reuse the ids of
            // stored ones.
            int start = 1;
            for (PreKeyRecord key : keys) {
                start = Math.max(start, key.getId() + 1);
            }
            // Makes exactly the missing number: PREKEY_COUNT minus the stored count.
            for (PreKeyRecord key : KeyHelper.generatePreKeys(start, PREKEY_COUNT - keys.size())) {
                store.storePreKey(key.getId(), key);
                keys.add(key);
            }
        }
        return keys;
    }

    public void publish() {
        KeyTransport t = transport;
        if (t != null) {
            t.publishKeys(account);
        }
    }

    // ---- messages ----

    /**
     * Encrypts body for every device with a session of these addresses and of the own account
     * (AES-128-GCM payload, key and tag sealed per device). Null when no device can read it.
     */
    public Encrypted encrypt(List<Jid> jids, String body) {
        try {
            SecureRandom random = new SecureRandom();
            // A fresh random 16-byte key and 12-byte nonce for every message, shared by all
            // recipients.
            byte[] key = new byte[16];
            byte[] iv = new byte[12];
            random.nextBytes(key);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(body.getBytes("UTF-8"));
            // doFinal appends the 128-bit tag to the cipher text. For a 5-byte body, sealed is 21
            // bytes, the payload is its first 5, and the tag is its last 16.
            byte[] payload = new byte[sealed.length - 16];
            // 32 bytes: the key at 0 to 15 and the tag at 16 to 31. decrypt reads them back in
            // this same layout.
            byte[] keyAndTag = new byte[32];
            System.arraycopy(sealed, 0, payload, 0, payload.length);
            System.arraycopy(key, 0, keyAndTag, 0, 16);
            System.arraycopy(sealed, payload.length, keyAndTag, 16, 16);
            Encrypted out = new Encrypted();
            out.sourceDeviceId = identity.deviceId;
            out.iv = iv;
            out.payload = payload;
            List<String> names = new ArrayList<>();
            for (Jid jid : jids) {
                names.add(jid.toBareJid().toString());
            }
            names.add(ownAddress());
            for (String name : names) {
                // Only devices with a stored session are targeted. Devices without one need
                // fetchMissingKeys first.
                for (int device : store.getSubDeviceSessions(name)) {
                    if (device == identity.deviceId) {
                        continue;
                    }
                    SignalProtocolAddress address = new SignalProtocolAddress(name, device);
                    IdentityKey remote = store.getIdentity(address);
                    // Only devices whose identity is UNTRUSTED are skipped. Undecided, compromised
                    // and unknown identities still receive the key.
                    if (remote != null && getTrust(fingerprintOf(remote)) == IdentityTrust.TrustLevel.UNTRUSTED) {
                        continue;
                    }
                    CiphertextMessage message = new SessionCipher(store, address).encrypt(keyAndTag);
                    out.keys.put(device, message.serialize());
                    // The first message on a session built from a bundle has the prekey type, and
                    // the receiver must parse it differently.
                    if (message.getType() == CiphertextMessage.PREKEY_TYPE) {
                        out.preKeyDevices.add(device);
                    }
                }
            }
            // Null when no device received a key. Any exception along the way also gives null, and
            // the caller cannot tell the two apart.
            return out.keys.isEmpty() ? null : out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a message sent by from's device; null when it is not for this device or fails. */
    public String decrypt(Jid from, Encrypted in) {
        // Only the entry sealed for this device is used; a message without one returns null.
        byte[] sealedKey = in.keys.get(identity.deviceId);
        if (sealedKey == null) {
            return null;
        }
        try {
            // The session is looked up by the sender's bare address and the device id the message
            // names.
            SignalProtocolAddress address = new SignalProtocolAddress(from.toBareJid().toString(), in.sourceDeviceId);
            SessionCipher sessionCipher = new SessionCipher(store, address);
            byte[] keyAndTag;
            // The Encrypted object says which format the entry has, so the right Signal message
            // type is parsed.
            if (in.preKeyDevices.contains(identity.deviceId)) {
                keyAndTag = sessionCipher.decrypt(new PreKeySignalMessage(sealedKey));
            } else {
                keyAndTag = sessionCipher.decrypt(new SignalMessage(sealedKey));
            }
            // Rebuilds the cipher text with its tag appended, the form that GCM decryption
            // expects. A wrong key or tag makes doFinal throw, and that gives null.
            byte[] sealed = new byte[in.payload.length + 16];
            System.arraycopy(in.payload, 0, sealed, 0, in.payload.length);
            System.arraycopy(keyAndTag, 16, sealed, in.payload.length, 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndTag, 0, 16, "AES"), new GCMParameterSpec(128, in.iv));
            return new String(cipher.doFinal(sealed), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** The Signal protocol store over DatabaseBackend. */
    public final class Store implements SignalProtocolStore {
        @Override
        public IdentityKeyPair getIdentityKeyPair() {
            // Locks the outer service, the same monitor as its synchronized methods, so the pair
            // is made and stored at most once.
            synchronized (OmemoKeyService.this) {
                if (identityKeyPair == null) {
                    identityKeyPair = DatabaseBackend.loadIdentityKey(writable(), account);
                }
                if (identityKeyPair == null) {
                    identityKeyPair = KeyHelper.generateIdentityKeyPair();
                    // A new pair is stored under the account's own address as TRUSTED.
                    db().insertIdentity(account, ownAddress(), true, fingerprintOf(identityKeyPair.getPublicKey()),
                            Base64.encodeToString(identityKeyPair.serialize(), Base64.DEFAULT), IdentityTrust.TrustLevel.TRUSTED);
                }
                return identityKeyPair;
            }
        }

        @Override
        public int getLocalRegistrationId() {
            return identity.deviceId;
        }

        @Override
        public boolean saveIdentity(SignalProtocolAddress address, IdentityKey key) {
            // Each identity learned from a bundle or message is stored as UNDECIDED; the trust
            // screens set its level later.
            db().insertIdentity(account, address.getName(), false, fingerprintOf(key),
                    Base64.encodeToString(key.serialize(), Base64.DEFAULT), IdentityTrust.TrustLevel.UNDECIDED);
            // Reports false on every call.
            return false;
        }

        /** Trust is decided per message (untrusted devices get no key), not here. */
        @Override
        public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey key, Direction direction) {
            // Sessions are always built and kept; UNTRUSTED devices are left out only when encrypt
            // hands out keys.
            return true;
        }

        @Override
        public IdentityKey getIdentity(SignalProtocolAddress address) {
            // The identity is read from the stored session's remote key, so an address without a
            // session gives null.
            SessionRecord record = db().getSession(account, address);
            if (record != null && record.getSessionState().getRemoteIdentityKey() != null) {
                return record.getSessionState().getRemoteIdentityKey();
            }
            return null;
        }

        @Override
        public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
            PreKeyRecord record = db().getPreKey(account, id);
            if (record == null) {
                // libsignal expects this exception for an unknown id when a prekey message names a
                // missing prekey.
                throw new InvalidKeyIdException("No such prekey: " + id);
            }
            return record;
        }

        @Override
        public void storePreKey(int id, PreKeyRecord record) {
            db().storePreKey(account, id, Base64.encodeToString(record.serialize(), Base64.DEFAULT));
        }

        @Override
        public boolean containsPreKey(int id) {
            return db().getPreKey(account, id) != null;
        }

        /** A used prekey is removed; the bundle is published again with a new one. */
        @Override
        public void removePreKey(int id) {
            db().deletePreKey(account, id);
            // Announces the keys again through the transport after one prekey is used up.
            publish();
        }

        @Override
        public SessionRecord loadSession(SignalProtocolAddress address) {
            SessionRecord record = db().getSession(account, address);
            // An empty record stands for no session, which libsignal expects instead of null.
            return record != null ? record : new SessionRecord();
        }

        @Override
        public List<Integer> getSubDeviceSessions(String name) {
            // Device 0 only carries the name; the result lists the device ids with a stored
            // session for that address.
            return DatabaseBackend.getDeviceIds(writable(), account, new SignalProtocolAddress(name, 0));
        }

        @Override
        public void storeSession(SignalProtocolAddress address, SessionRecord record) {
            db().storeSession(account, address, Base64.encodeToString(record.serialize(), Base64.DEFAULT));
        }

        @Override
        public boolean containsSession(SignalProtocolAddress address) {
            return db().getSession(account, address) != null;
        }

        @Override
        public void deleteSession(SignalProtocolAddress address) {
            db().deleteSession(account, address);
        }

        @Override
        public void deleteAllSessions(String name) {
            db().deleteSessions(account, name);
        }

        @Override
        public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
            SignedPreKeyRecord record = db().getSignedPreKey(account, id);
            if (record == null) {
                throw new InvalidKeyIdException("No such signed prekey: " + id);
            }
            return record;
        }

        @Override
        public List<SignedPreKeyRecord> loadSignedPreKeys() {
            return db().getSignedPreKeys(account);
        }

        @Override
        public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
            db().storeSignedPreKey(account, id, Base64.encodeToString(record.serialize(), Base64.DEFAULT));
        }

        @Override
        public boolean containsSignedPreKey(int id) {
            return db().getSignedPreKey(account, id) != null;
        }

        @Override
        public void removeSignedPreKey(int id) {
            db().deleteSignedPreKey(account, id);
        }
    }
}
