/*
 * Bridges OmemoKeyService and the XMPP connection for OMEMO key exchange. The three KeyTransport
 * calls check for an online connection, then do their network work on one private worker thread
 * and report back through the key service: publishKeys writes the device list and this device's
 * bundle to PEP, fetchDeviceList hands a contact's device ids to registerDevices, and fetchBundle
 * turns a bundle into a PreKeyBundle for processBundle, with fetchFailed on errors. Bundle and
 * device XML is read with regular expressions on the payload text. The static read and write
 * convert between OmemoKeyService.Encrypted and the <encrypted/> message extension.
 */
package com.albeto.messenger.xmpp;

import android.util.Base64;
import android.util.Log;

import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.jid.Jid;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smackx.pep.PepManager;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jxmpp.jid.impl.JidCreate;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XMPP side of the account's OMEMO keys (legacy "eu.siacs.conversations.axolotl" PEP
 * nodes): publishes the own device list entry and bundle, fetches contacts' device lists and
 * bundles, and reads and writes <encrypted/> message elements.
 */
public class OmemoTransport implements OmemoKeyService.KeyTransport {
    public static final String NS = "eu.siacs.conversations.axolotl";
    public static final String DEVICE_LIST = NS + ".devicelist";
    public static final String BUNDLES = NS + ".bundles:";
    private static final String TAG = "OmemoTransport";
    /**
     * Captures the numeric id of each <device> element, with single or double quotes; e.g.
     * "<device id='4711'/>" gives 4711.
     */
    private static final Pattern DEVICE = Pattern.compile("<device[^>]*\\sid=['\"](\\d+)['\"]");

    private final QTMMessageService service;
    /**
     * One thread for all PEP traffic, so publishes and fetches run one at a time, in the order
     * they were queued, and never block the caller.
     */
    private final java.util.concurrent.Executor worker = java.util.concurrent.Executors.newSingleThreadExecutor();

    public OmemoTransport(QTMMessageService service) {
        this.service = service;
    }

    /**
     * Returns the connection only when it is both connected and authenticated, otherwise null, so
     * callers need one check.
     */
    private XmppConnection online(Account account) {
        XmppConnection xc = service.getXmppConnection(account);
        return xc != null && xc.isOnline() ? xc : null;
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Trimmed first, since text content taken from XML may carry surrounding whitespace or line
     * breaks.
     */
    private static byte[] unb64(String text) {
        return Base64.decode(text.trim(), Base64.DEFAULT);
    }

    /**
     * Fetches every item of the node and returns the XML text of each payload item; items without
     * a payload are skipped.
     */
    private static List<String> payloads(LeafNode node) throws Exception {
        List<String> out = new ArrayList<>();
        for (Item item : node.<Item>getItems()) {
            if (item instanceof PayloadItem) {
                out.add(((PayloadItem<?>) item).getPayload().toXML((org.jivesoftware.smack.packet.XmlEnvironment) null).toString());
            }
        }
        return out;
    }

    /**
     * Collects device ids from all items of the devicelist node of the given PubSub service;
     * duplicates collapse in the set.
     */
    private static Set<Integer> readDeviceList(PubSubManager pubsub) throws Exception {
        Set<Integer> ids = new HashSet<>();
        try {
            for (String xml : payloads(pubsub.getLeafNode(DEVICE_LIST))) {
                Matcher m = DEVICE.matcher(xml);
                while (m.find()) {
                    ids.add(Integer.parseInt(m.group(1)));
                }
            }
        } catch (XMPPException.XMPPErrorException e) {
            // A missing node means the address has never published a device list, so it yields an
            // empty set; any other server error goes to the caller.
            if (e.getStanzaError().getCondition() != StanzaError.Condition.item_not_found) {
                throw e;
            }
        }
        return ids;
    }

    @Override
    public void publishKeys(final Account account) {
        // Nothing is queued when the account is offline or has no key service.
        final XmppConnection xc = online(account);
        final OmemoKeyService keys = account.keyService;
        if (xc == null || keys == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int own = keys.identity.deviceId;
                    PepManager pep = PepManager.getInstanceFor(xc.connection);
                    // The own published list is read first, so the ids of the account's other
                    // devices are kept when the list is republished.
                    Set<Integer> ids = readDeviceList(PubSubManager.getInstanceFor(xc.connection,
                            JidCreate.bareFrom(account.getJid().toBareJid().toString())));
                    // Adding the own id makes the list contain this device even on first publish,
                    // e.g. stored {11, 22} plus own 33 gives {11, 22, 33}.
                    ids.add(own);
                    StringBuilder list = new StringBuilder("<list xmlns='" + NS + "'>");
                    for (int id : ids) {
                        list.append("<device id='").append(id).append("'/>");
                    }
                    list.append("</list>");
                    // Published under item id "current", the same id used for the bundle below.
                    pep.publish(DEVICE_LIST, new PayloadItem<>("current", new SimplePayload(list.toString())));
                    SignedPreKeyRecord signed = keys.getSignedPreKey();
                    StringBuilder bundle = new StringBuilder("<bundle xmlns='" + NS + "'>");
                    bundle.append("<signedPreKeyPublic signedPreKeyId='").append(signed.getId()).append("'>")
                            .append(b64(signed.getKeyPair().getPublicKey().serialize())).append("</signedPreKeyPublic>")
                            .append("<signedPreKeySignature>").append(b64(signed.getSignature())).append("</signedPreKeySignature>")
                            .append("<identityKey>").append(b64(keys.getIdentityKeyPair().getPublicKey().serialize())).append("</identityKey>")
                            .append("<prekeys>");
                    // Every stored pre-key goes into the bundle; a peer picks one of them in
                    // fetchBundle.
                    for (PreKeyRecord preKey : keys.getPreKeys()) {
                        bundle.append("<preKeyPublic preKeyId='").append(preKey.getId()).append("'>")
                                .append(b64(preKey.getKeyPair().getPublicKey().serialize())).append("</preKeyPublic>");
                    }
                    bundle.append("</prekeys></bundle>");
                    // The bundle node name ends with the device id, e.g. own id 33 gives
                    // "eu.siacs.conversations.axolotl.bundles:33", which is the node fetchBundle
                    // reads for that device.
                    pep.publish(BUNDLES + own, new PayloadItem<>("current", new SimplePayload(bundle.toString())));
                } catch (Exception e) {
                    Log.w(TAG, "publish keys: " + e);
                }
            }
        });
    }

    @Override
    public void fetchDeviceList(final Account account, final Jid jid) {
        // Offline or without a key service the request is dropped without a fetchFailed call.
        final XmppConnection xc = online(account);
        final OmemoKeyService keys = account.keyService;
        if (xc == null || keys == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    keys.registerDevices(jid, readDeviceList(PubSubManager.getInstanceFor(xc.connection,
                            JidCreate.bareFrom(jid.toBareJid().toString()))));
                } catch (Exception e) {
                    Log.w(TAG, "device list of " + jid + ": " + e);
                    // Failure is reported with device id 0, standing for the contact's whole
                    // device list rather than one device.
                    keys.fetchFailed(new SignalProtocolAddress(jid.toBareJid().toString(), 0));
                }
            }
        });
    }

    private static String element(String xml, String name) {
        // Returns the text of the first <name> element whose content contains no '<'; null when
        // there is none.
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(2) : null;
    }

    /**
     * Returns 0 when the element or the numeric attribute is missing.
     */
    private static int attribute(String xml, String name, String attribute) {
        Matcher m = Pattern.compile("<" + name + "[^>]*\\s" + attribute + "=['\"](\\d+)['\"]").matcher(xml);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Override
    public void fetchBundle(final Account account, final SignalProtocolAddress address) {
        final XmppConnection xc = online(account);
        final OmemoKeyService keys = account.keyService;
        // Unlike fetchDeviceList, an offline account is reported through fetchFailed at once, so
        // the key service gets an answer for this address either way.
        if (keys == null) {
            return;
        }
        if (xc == null) {
            keys.fetchFailed(address);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PubSubManager pubsub = PubSubManager.getInstanceFor(xc.connection, JidCreate.bareFrom(address.getName()));
                    List<String> items = payloads(pubsub.getLeafNode(BUNDLES + address.getDeviceId()));
                    // An empty node throws here; the catch then reports fetchFailed for this
                    // address.
                    String xml = items.get(0);
                    List<int[]> ids = new ArrayList<>();
                    // ids and preKeys are filled in step, so index i in both refers to the same
                    // <preKeyPublic> element.
                    Matcher m = Pattern.compile("<preKeyPublic[^>]*\\spreKeyId=['\"](\\d+)['\"][^>]*>([^<]*)</preKeyPublic>").matcher(xml);
                    List<String> preKeys = new ArrayList<>();
                    while (m.find()) {
                        ids.add(new int[]{Integer.parseInt(m.group(1))});
                        preKeys.add(m.group(2));
                    }
                    // One pre-key is chosen at random from those published; with none, nextInt(0)
                    // throws and the fetch counts as failed.
                    int pick = new java.util.Random().nextInt(preKeys.size());
                    // Registration id is passed as 0; keys are decoded from offset 0 of their
                    // Base64-decoded bytes, and the signed pre-key id comes from the
                    // signedPreKeyId attribute.
                    PreKeyBundle bundle = new PreKeyBundle(0, address.getDeviceId(),
                            ids.get(pick)[0], Curve.decodePoint(unb64(preKeys.get(pick)), 0),
                            attribute(xml, "signedPreKeyPublic", "signedPreKeyId"),
                            Curve.decodePoint(unb64(element(xml, "signedPreKeyPublic")), 0),
                            unb64(element(xml, "signedPreKeySignature")),
                            new IdentityKey(unb64(element(xml, "identityKey")), 0));
                    // Runs on the worker thread, so processBundle is called off the caller's
                    // thread.
                    keys.processBundle(address, bundle);
                } catch (Exception e) {
                    Log.w(TAG, "bundle of " + address + ": " + e);
                    keys.fetchFailed(address);
                }
            }
        });
    }

    /** The <encrypted/> element of a message, read into OmemoKeyService.Encrypted; null if it has none. */
    public static OmemoKeyService.Encrypted read(org.jivesoftware.smack.packet.Message stanza) {
        org.jivesoftware.smack.packet.ExtensionElement element = stanza.getExtension("encrypted", NS);
        // Any other class of element, or none, means the message is not OMEMO-encrypted here.
        if (!(element instanceof StandardExtensionElement)) {
            return null;
        }
        StandardExtensionElement encrypted = (StandardExtensionElement) element;
        StandardExtensionElement header = encrypted.getFirstElement("header");
        StandardExtensionElement payload = encrypted.getFirstElement("payload");
        // Header, payload and iv are all required; a message missing any of them is treated as
        // having no <encrypted/> element.
        if (header == null || payload == null || header.getFirstElement("iv") == null) {
            return null;
        }
        OmemoKeyService.Encrypted out = new OmemoKeyService.Encrypted();
        out.sourceDeviceId = Integer.parseInt(header.getAttributeValue("sid"));
        out.iv = unb64(header.getFirstElement("iv").getText());
        out.payload = unb64(payload.getText());
        // Each <key> maps its rid to the decoded key bytes; a later key with the same rid replaces
        // an earlier one.
        for (StandardExtensionElement key : header.getElements("key")) {
            int rid = Integer.parseInt(key.getAttributeValue("rid"));
            out.keys.put(rid, unb64(key.getText()));
            String prekey = key.getAttributeValue("prekey");
            // Both "true" and "1" are accepted as the prekey flag; write emits "true".
            if ("true".equals(prekey) || "1".equals(prekey)) {
                out.preKeyDevices.add(rid);
            }
        }
        return out;
    }

    /** The <encrypted/> element that read() reads back. */
    public static StandardExtensionElement write(OmemoKeyService.Encrypted in) {
        StandardExtensionElement.Builder header = StandardExtensionElement.builder("header", NS).addAttribute("sid", String.valueOf(in.sourceDeviceId));
        // One <key> per entry of keys, each flagged as prekey when its rid is in preKeyDevices,
        // matching what read collects.
        for (int rid : in.keys.keySet()) {
            StandardExtensionElement.Builder key = StandardExtensionElement.builder("key", NS).addAttribute("rid", String.valueOf(rid));
            if (in.preKeyDevices.contains(rid)) {
                key.addAttribute("prekey", "true");
            }
            header.addElement(key.setText(b64(in.keys.get(rid))).build());
        }
        // The iv goes after the keys inside the header, and payload is a sibling of header, the
        // layout read looks for.
        header.addElement("iv", b64(in.iv));
        return StandardExtensionElement.builder("encrypted", NS).addElement(header.build()).addElement("payload", b64(in.payload)).build();
    }
}
