/*
 * Starts an outgoing SIP call: it takes the core from CallManager, builds fresh call parameters,
 * lets CallQualityConfig apply its mode, then adjusts video and bandwidth from the arguments
 * before inviting the address.
 */
package com.albeto.voip;

import com.albeto.QtmHelper;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * Thực hiện gọi đến một đối tượng có địa chỉ cụ thể.
 */
public final class CallLauncher {

    private static CallLauncher instance;

    private CallLauncher() {
    }

    public static final synchronized CallLauncher getInstance() {
        if (instance == null) {
            instance = new CallLauncher();
        }
        return instance;
    }

    public void inviteAddress(LinphoneAddress to, boolean isVideoCall, boolean lowBandwidth) throws LinphoneCoreException {

        LinphoneCore lc = CallManager.getCore();
        LinphoneCallParams params = lc.createCallParams(null);

        CallQualityConfig.getInstance().applyParams(params);

        // Video stays on only when the caller asks for it and the quality config left it enabled;
        // with mode 2 a video request still becomes audio-only.
        if (isVideoCall && params.getVideoEnabled()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        // Low-bandwidth mode is set when the connection is slow.
        if (lowBandwidth) {
            params.enableLowBandwidth(true);
            QtmHelper.getTimestampString();
        }

        lc.inviteAddressWithParams(to, params);
    }
}
