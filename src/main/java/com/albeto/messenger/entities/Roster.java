package com.albeto.messenger.entities;

import com.albeto.messenger.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts of one account, keyed by bare address, with the server's roster version.
 */
public class Roster {
    public Account account;
    public String version;
    private final Map<String, Contact> contacts = new LinkedHashMap<>();

    public Roster(Account account) {
        this.account = account;
    }

    /** The contact with that bare address; with create, a new one is made and kept when missing. */
    public synchronized Contact getContact(Jid jid, boolean create) {
        if (jid == null) {
            return null;
        }
        String key = jid.toBareJid().toString();
        Contact contact = contacts.get(key);
        if (contact == null && create) {
            contact = new Contact(account, jid.toBareJid());
            contacts.put(key, contact);
        }
        return contact;
    }

    public synchronized void add(Contact contact) {
        contacts.put(contact.getJid().toBareJid().toString(), contact);
    }

    public synchronized List<Contact> getContacts() {
        return new ArrayList<>(contacts.values());
    }

    public synchronized void clear() {
        contacts.clear();
    }
}
