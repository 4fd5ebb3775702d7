/*
 * Represents a group-chat bookmark as an XML element named conference. Its state lives in the
 * stanza's attributes (jid, name, autojoin) and children (nick, group), so it can be read from and
 * written back to a bookmark list. It also acts as a roster entry: its display name, sort order
 * and group list come from that element. When a conversation is linked, that conversation supplies
 * the room subject and the occupant count.
 */
package com.albeto.messenger.entities;

import com.albeto.messenger.utils.FileDisplayUtils;
import com.albeto.messenger.xml.Stanza;
import com.albeto.messenger.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.List;

public final class Conference extends Stanza implements RosterItem {

    public Account account;
    public Conversation conversation;
    private Conversation presence;

    /**
     * Sets no jid attribute; fromRosterItem fills it by taking over an existing item's attributes.
     */
    private Conference(Account account) {
        super("conference");
        this.account = account;
    }

    public Conference(Account account, Jid jid) {
        super("conference");
        this.setAttribute("jid", jid.toString());
        this.account = account;
    }

    public static Conference fromRosterItem(Stanza item, Account account) {
        Conference conference = new Conference(account);
        // Assigns the item's attributes object itself rather than a copy, so the new conference
        // and the source stanza share it.
        conference.attributes = item.attributes;
        conference.setChildren(item.getChildren());
        return conference;
    }

    @Override
    public final String getName() {
        // Picks the first one available: the linked conversation's conference subject when
        // subjects are enabled, then the name attribute, then the local part of the jid.
        if (conversation != null && conversation.getConference().subject != null && Conversation.useSubject()) {
            return conversation.getConference().subject;
        } else if (this.getAttribute("name") != null) {
            return this.getAttribute("name");
        } else {
            return this.getAttributeAsJid("jid").localPart;
        }
    }

    public final void setNick(String nick) {
        // Reuses an existing nick child, so a repeated call overwrites its content instead of
        // adding a second one.
        Stanza children = this.findChild("nick");
        if (children == null) {
            children = this.addChild("nick");
        }
        children.setContent(nick);

    }

	public final void setAutoJoin(boolean isAutoJoin) {
		if(isAutoJoin)
			this.setAttribute("autojoin","true");
		else
			this.setAttribute("autojoin","false");
	}

	/**
	 * A null wanted name counts as unchanged; when no name attribute is set, any non-null name
	 * counts as a change.
	 */
	public boolean isNameChanged(String wantedName) {
        String current=getAttribute("name");
		return (wantedName!=null && !wantedName.equals(current));
	}

	@Override
    public Jid getJid() {
		return getAttributeAsJid("jid");
	}

	@Override
	public int compareTo(Object another) {
		// The cast throws ClassCastException for objects that are not roster items; ordering is
		// case-insensitive by display name, so it can shift when the subject changes.
		RosterItem that = (RosterItem)another;
		return this.getName().compareToIgnoreCase(that.getName());
	}

	@Override
	public int getUserCount() {
		// Reports zero until a conversation holds this bookmark (Conversation.setBookmark).
		return conversation != null ? conversation.occupantCount : 0;
	}

	@Override
	public List<RosterItem.GroupEntry> getGroups() {
		List<RosterItem.GroupEntry> returnList = new ArrayList<>();
		// Only group children that have text content become entries, each colored according to its
		// group name.
		for(Stanza child:getChildren()) {
			if(child.name.equals("group") && child.content != null) {
				String groupName = child.content;
				returnList.add(new RosterItem.GroupEntry(groupName,FileDisplayUtils.getGroupColor(groupName)));
			}
		}
		return returnList;
	}

	@Override
	public int getUnreadCount() {
		return 0;
	}

}
