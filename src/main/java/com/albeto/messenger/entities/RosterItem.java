package com.albeto.messenger.entities;

import com.albeto.messenger.xmpp.jid.Jid;

import java.util.List;

/**
 * Something shown in a contact list: a contact or a group chat bookmark.
 */
public interface RosterItem extends Comparable {
    String getName();

    Jid getJid();

    int getUserCount();

    List<GroupEntry> getGroups();

    int getUnreadCount();

    final class GroupEntry {
        public final String name;
        public final int color;

        public GroupEntry(String name, int color) {
            this.name = name;
            this.color = color;
        }
    }
}
