/*
 * Click handler for a call-log row that asks the adapter's activity to open the contact at the
 * position fixed when the listener was created.
 */
package com.albeto.messenger.ui;

import android.view.View;

import com.albeto.messenger.xmpp.jid.AccountAddressException;

final class CallLogContactClickListener implements View.OnClickListener {
    final StartConversationActivity.CallLogAdapter adapter;
    final int position;

    CallLogContactClickListener(StartConversationActivity.CallLogAdapter callLogAdapter, int position) {
        adapter = callLogAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        try {
            adapter.activity.openContactFromLog(position);
        } catch (AccountAddressException e) {
            // An AccountAddressException from opening is only printed and not rethrown, so the
            // click ends there.
            e.printStackTrace();
        }
    }
}
