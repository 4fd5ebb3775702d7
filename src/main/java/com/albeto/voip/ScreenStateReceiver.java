/*
 * Follows screen on and off broadcasts to switch the Linphone core's keep-alive on or off, but
 * only while QTMCallService reports it is running; otherwise it just fetches a timestamp string.
 */
package com.albeto.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albeto.QtmHelper;

import org.linphone.core.LinphoneCore;

/**
 * BroadcastReceiver theo dõi thay đổi trạng thái màn hình
 */
public final class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!QTMCallService.isRunning()) {
            QtmHelper.getTimestampString();
        } else {
            String action = intent.getAction();
            // Action names are compared ignoring case; any other action leaves keep-alive
            // unchanged.
            if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                LinphoneCore lc = CallManager.getCore();
                lc.enableKeepAlive(true);
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                LinphoneCore lc = CallManager.getCore();
                lc.enableKeepAlive(false);
            }
        }
    }
}
