package com.albeto;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    @Test
    public void peerSmoke() throws Exception {
        try (Peer a = new Peer("+250788000022"); Peer b = new Peer("+250788000023")) {
            a.send(b.user, "hello");
            assertEquals("hello", b.nextBody(5000).getBody());
            b.chatState(a.user, ChatState.composing);
            assertEquals(ChatState.composing, a.nextChatState(5000));
        }
    }
}
