package com.albeto.messenger.xmpp.chatstate;

/**
 * Chat states of XEP-0085, as kept on a conversation and sent with publishChatState.
 */
public enum ChatState {
    ACTIVE, INACTIVE, GONE, COMPOSING, PAUSED;

    public org.jivesoftware.smackx.chatstates.ChatState toSmack() {
        return org.jivesoftware.smackx.chatstates.ChatState.valueOf(name().toLowerCase(java.util.Locale.US));
    }

    public static ChatState fromSmack(org.jivesoftware.smackx.chatstates.ChatState state) {
        return valueOf(state.name().toUpperCase(java.util.Locale.US));
    }
}
