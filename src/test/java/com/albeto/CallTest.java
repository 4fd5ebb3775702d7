package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.ui.MessageConversationActivity;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.voip.CallActivity;
import com.albeto.voip.CallManager;
import com.albeto.voip.CallOutgoingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: voice calls over SIP, from the app's start (log in, the home screen, a chat). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    static final String ME = "+250788000071", BOB = "+250788000072", CAROL = "+250788000073";

    /** Logged in as ME with BOB a mutual contact; the host is on the chat with BOB. */
    static AppHost chatWithBob() throws Exception {
        Peer.friends(ME, BOB);
        AppHost host = LoginFixture.login(ME, "voip0701");
        BaseActivity home = (BaseActivity) host.current;
        LinphoneCore c = CallManager.getCore();
        System.out.println("CORE " + c.getProxyConfigList().length + " " + c.getAuthInfosList().length + " " + c.getDefaultProxyConfig());
        for (org.linphone.core.LinphoneProxyConfig p : c.getProxyConfigList()) System.out.println("PROXY " + p.getIdentity() + " " + p.getState());
        home.switchToConversation(home.messageService.getOrCreateConversation(home.currentAccount, Jid.parse(Peer.jid(BOB)), false), null, false, true);
        host.waitFor(MessageConversationActivity.class, 10000);
        return host;
    }

    @Test
    public void callFromChat() throws Exception {
        AppHost host = chatWithBob();
        MessageConversationActivity chat = (MessageConversationActivity) host.current;
        shadowOf(chat).clickMenuItem(R.id.action_call);
        System.out.println("AFTER " + CallManager.getCore().getCallsNb() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " reach=" + CallManager.getCore().isNetworkReachable());
        CallOutgoingActivity outgoing = host.waitFor(CallOutgoingActivity.class, 5000);
        LinphoneCore core = CallManager.getCore();
        LinphoneCall call = core.getCurrentCall();
        System.out.println("STATE " + call.getState() + " " + call.getRemoteAddress().asString());
        host.run(500);
        core.remoteRinging(call);
        core.remoteAnswer(call);
        CallActivity screen = host.waitFor(CallActivity.class, 5000);
        System.out.println("STATE " + call.getState());
        CallLogEntry row = DatabaseBackend.getInstance(host.app).getRoom(call.getCallLog().getCallId());
        assertNotNull(row);
        System.out.println("ROW " + row.status + " " + row.direction + " " + row.contactName);
    }
}
