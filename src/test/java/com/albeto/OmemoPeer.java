/*
 * Plays a second OMEMO client for tests. The constructor makes a libsignal identity, a device id,
 * one signed prekey and ten one-time prekeys, keeps them in an in-memory store and publishes a
 * device list and bundle over PEP. startSessions reads another user's device list and bundles and
 * turns each into a session. It must run before sendEncrypted, which only seals keys for devices
 * whose sessions the store already holds. decrypt undoes the same AES-GCM layout for stanzas
 * carrying a key for this device, and close ends the underlying Peer connection.
 */
package com.albeto;

import android.util.Base64;

import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.xmpp.OmemoTransport;

import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.pep.PepManager;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jxmpp.jid.impl.JidCreate;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.libsignal.util.KeyHelper;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link Peer} that speaks OMEMO as the app does (the legacy "eu.siacs.conversations.axolotl" PEP
 * device list and bundle nodes, AES-128-GCM payload with key and tag sealed per device), on
 * libsignal's in-memory store: it publishes its keys when created, reads another user's published
 * keys, and sends and opens encrypted messages.
 */
final class OmemoPeer implements AutoCloseable {
    static final String NS = "eu.siacs.conversations.axolotl";

    final Peer peer;
    /**
     * The registration id also serves as the OMEMO device id: it names the bundle node, fills the
     * device list, and is the sid of sent headers and the rid looked up when decrypting.
     */
    final int deviceId = KeyHelper.generateRegistrationId(true);
    final IdentityKeyPair identity = KeyHelper.generateIdentityKeyPair();
    final InMemorySignalProtocolStore store = new InMemorySignalProtocolStore(identity, deviceId);

    OmemoPeer(String user) throws Exception {
        peer = new Peer(user);
        // Id 1 must match the signedPreKeyId='1' attribute written into the bundle below, or a
        // sender would build its session against the wrong key.
        SignedPreKeyRecord signed = KeyHelper.generateSignedPreKey(identity, 1);
        store.storeSignedPreKey(1, signed);
        StringBuilder bundle = new StringBuilder("<bundle xmlns='" + NS + "'><signedPreKeyPublic signedPreKeyId='1'>")
                .append(b64(signed.getKeyPair().getPublicKey().serialize())).append("</signedPreKeyPublic><signedPreKeySignature>")
                .append(b64(signed.getSignature())).append("</signedPreKeySignature><identityKey>")
                .append(b64(identity.getPublicKey().serialize())).append("</identityKey><prekeys>");
        for (PreKeyRecord key : KeyHelper.generatePreKeys(1, 10)) {
            // Each prekey is stored before it is published, so that a PreKeySignalMessage naming
            // its id can later be opened in decrypt.
            store.storePreKey(key.getId(), key);
            bundle.append("<preKeyPublic preKeyId='").append(key.getId()).append("'>")
                    .append(b64(key.getKeyPair().getPublicKey().serialize())).append("</preKeyPublic>");
        }
        PepManager pep = PepManager.getInstanceFor(peer.connection);
        // The list names only this device; the bundle node name carries the same id, so a reader
        // can go from the list to the bundle.
        pep.publish(NS + ".devicelist", new PayloadItem<>("current",
                new SimplePayload("<list xmlns='" + NS + "'><device id='" + deviceId + "'/></list>")));
        pep.publish(NS + ".bundles:" + deviceId, new PayloadItem<>("current", new SimplePayload(bundle + "</prekeys></bundle>")));
    }

    /**
     * Reads the user's published device list and each device's bundle, builds a session with it
     * (as a contact that takes those keys) and returns the devices with their identity keys.
     */
    Map<Integer, IdentityKey> startSessions(String user) throws Exception {
        PubSubManager pubsub = PubSubManager.getInstanceFor(peer.connection, JidCreate.bareFrom(Peer.jid(user)));
        Map<Integer, IdentityKey> devices = new HashMap<>();
        // Every device id in the list leads to one bundle fetch and one session, so a list with
        // two devices gives a map of two entries.
        Matcher ids = Pattern.compile("<device[^>]*\\sid=['\"](\\d+)['\"]").matcher(payload(pubsub, NS + ".devicelist"));
        while (ids.find()) {
            int id = Integer.parseInt(ids.group(1));
            String xml = payload(pubsub, NS + ".bundles:" + id);
            // Only the first preKeyPublic in the bundle is used; one prekey is enough to start one
            // session.
            Matcher preKey = Pattern.compile("<preKeyPublic[^>]*preKeyId=['\"](\\d+)['\"][^>]*>([^<]*)<").matcher(xml);
            Matcher signedId = Pattern.compile("signedPreKeyId=['\"](\\d+)['\"]").matcher(xml);
            if (!preKey.find() || !signedId.find()) {
                throw new AssertionError("bundle of " + user + ":" + id + " incomplete: " + xml);
            }
            // Offset 0 is used because serialize() output starts with the key-type byte, which
            // decodePoint and IdentityKey expect.
            IdentityKey key = new IdentityKey(unb64(text(xml, "identityKey")), 0);
            // The session is stored under the user's bare JID and the device id. sendEncrypted
            // lists sessions by that same JID. A bad signed-prekey signature makes process throw,
            // which fails the test.
            new SessionBuilder(store, new SignalProtocolAddress(Peer.jid(user), id)).process(new PreKeyBundle(0, id,
                    Integer.parseInt(preKey.group(1)), Curve.decodePoint(unb64(preKey.group(2)), 0),
                    Integer.parseInt(signedId.group(1)), Curve.decodePoint(unb64(text(xml, "signedPreKeyPublic")), 0),
                    unb64(text(xml, "signedPreKeySignature")), key));
            devices.put(id, key);
        }
        return devices;
    }

    /** Sends body to every device of the user this peer has a session with, encrypted (no plain body). */
    void sendEncrypted(String toUser, String body) throws Exception {
        SecureRandom random = new SecureRandom();
        // AES-128 needs a 16-byte key; GCM uses a 12-byte IV.
        byte[] key = new byte[16], iv = new byte[12];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // GCM appends a 16-byte tag to the ciphertext. For example, the 2-byte body "hi" gives 18
        // sealed bytes: 2 of ciphertext, then 16 of tag.
        byte[] sealed = cipher.doFinal(body.getBytes("UTF-8"));
        // keyAndTag holds the 16 key bytes padded to 32; the tag is copied into positions 16 to
        // 31, so each device receives both the key and the tag in one sealed value.
        byte[] keyAndTag = Arrays.copyOf(key, 32);
        System.arraycopy(sealed, sealed.length - 16, keyAndTag, 16, 16);
        StandardExtensionElement.Builder header = StandardExtensionElement.builder("header", NS).addAttribute("sid", String.valueOf(deviceId));
        // If no session exists for the user, the loop adds no key element, and the stanza is still
        // sent with only the iv and payload.
        for (int device : store.getSubDeviceSessions(Peer.jid(toUser))) {
            CiphertextMessage m = new SessionCipher(store, new SignalProtocolAddress(Peer.jid(toUser), device)).encrypt(keyAndTag);
            StandardExtensionElement.Builder k = StandardExtensionElement.builder("key", NS).addAttribute("rid", String.valueOf(device));
            // A session's first message is a PreKeySignalMessage. The prekey attribute tells the
            // receiver which parser to use, as decrypt does with preKeyDevices.
            if (m.getType() == CiphertextMessage.PREKEY_TYPE) {
                k.addAttribute("prekey", "true");
            }
            header.addElement(k.setText(b64(m.serialize())).build());
        }
        header.addElement("iv", b64(iv));
        StandardExtensionElement encrypted = StandardExtensionElement.builder("encrypted", NS).addElement(header.build())
                .addElement("payload", b64(Arrays.copyOf(sealed, sealed.length - 16))).build();
        peer.connection.sendStanza(peer.connection.getStanzaFactory().buildMessageStanza().to(JidCreate.bareFrom(Peer.jid(toUser)))
                .ofType(org.jivesoftware.smack.packet.Message.Type.chat).addExtension(encrypted).build());
    }

    /** The text of a message's encrypted element (read as the app reads it), opened with this device's key. */
    String decrypt(org.jivesoftware.smack.packet.Message m) throws Exception {
        OmemoKeyService.Encrypted in = OmemoTransport.read(m);
        // The sender's address, its bare JID plus its sid, matches the one startSessions would
        // have used on the other side.
        SessionCipher session = new SessionCipher(store, new SignalProtocolAddress(m.getFrom().asBareJid().toString(), in.sourceDeviceId));
        byte[] sealedKey = in.keys.get(deviceId);
        byte[] keyAndTag = in.preKeyDevices.contains(deviceId) ? session.decrypt(new PreKeySignalMessage(sealedKey)) : session.decrypt(new SignalMessage(sealedKey));
        // The tag is put back after the ciphertext because doFinal expects it at the end. A 2-byte
        // payload becomes 18 bytes with the tag at 2 to 17. A wrong key or tag makes doFinal
        // throw.
        byte[] sealed = Arrays.copyOf(in.payload, in.payload.length + 16);
        System.arraycopy(keyAndTag, 16, sealed, in.payload.length, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndTag, 0, 16, "AES"), new GCMParameterSpec(128, in.iv));
        return new String(cipher.doFinal(sealed), "UTF-8");
    }

    private static String payload(PubSubManager pubsub, String node) throws Exception {
        // The first payload item found is returned; items of other kinds are skipped.
        for (Item item : pubsub.getLeafNode(node).<Item>getItems()) {
            if (item instanceof PayloadItem) {
                return ((PayloadItem<?>) item).getPayload().toXML((org.jivesoftware.smack.packet.XmlEnvironment) null).toString();
            }
        }
        throw new AssertionError("nothing published on " + node);
    }

    private static String text(String xml, String element) {
        // Only the first occurrence is taken, and only text with no child elements matches, since
        // the capture stops at the next '<'.
        Matcher m = Pattern.compile("<" + element + "[^>]*>([^<]*)</" + element + ">").matcher(xml);
        if (!m.find()) {
            throw new AssertionError("no " + element + " in " + xml);
        }
        return m.group(1);
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] unb64(String text) {
        // Trimming drops surrounding whitespace around the element text; DEFAULT decoding also
        // accepts embedded line breaks.
        return Base64.decode(text.trim(), Base64.DEFAULT);
    }

    @Override
    public void close() {
        // Only the connection ends here; the published nodes and the in-memory keys are left as
        // they are.
        peer.close();
    }
}
