package com.albeto.messenger.entities;

import com.albeto.messenger.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of a group chat (MUC) conversation: joined or not, own nick, subject, occupants.
 * errorCode: 0 ok, 1 nick in use, 2 not found, 4 banned, 5 members only, 9 kicked.
 */
public class ConferenceOptions {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NICK_IN_USE = 1;
    public static final int ERROR_NOT_FOUND = 2;
    public static final int ERROR_BANNED = 4;
    public static final int ERROR_MEMBERS_ONLY = 5;
    public static final int ERROR_KICKED = 9;

    /** One occupant: its room address (resource = nick) and, when known, the matching contact. */
    public static class Participant {
        public Jid jid;
        public Contact resolved;
        public String role;

        public Participant(Jid jid) {
            this.jid = jid;
        }
    }

    private final Conversation conversation;
    private final List<Participant> participants = new CopyOnWriteArrayList<>();
    /** True once the own presence came back from the room (joined). */
    public boolean joined;
    public String nickname;
    public int errorCode = ERROR_NONE;
    public String subject;
    public boolean membersOnly;
    public String ownRole;

    public ConferenceOptions(Conversation conversation) {
        this.conversation = conversation;
    }

    public List<Participant> getParticipants() {
        return new ArrayList<>(participants);
    }

    public void addParticipant(Participant participant) {
        removeParticipant(participant.jid);
        participants.add(participant);
        conversation.occupantCount = participants.size();
    }

    public void removeParticipant(Jid jid) {
        for (Participant p : participants) {
            if (p.jid != null && p.jid.equals(jid)) {
                participants.remove(p);
            }
        }
        conversation.occupantCount = participants.size();
    }

    public void clear() {
        participants.clear();
        joined = false;
        conversation.occupantCount = 0;
    }

    public boolean isJoined() {
        return joined && errorCode == ERROR_NONE;
    }

    /** Anyone joined may invite in an open room; in a members-only room only moderators/owners. */
    public boolean canInvite() {
        return isJoined() && (!membersOnly || "moderator".equals(ownRole) || "owner".equals(ownRole));
    }
}
