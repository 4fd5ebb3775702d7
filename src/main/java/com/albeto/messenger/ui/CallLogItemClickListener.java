/*
 * Click handler for a call-log row that opens the entry at the position captured at construction,
 * through the adapter's activity.
 */
package com.albeto.messenger.ui;

import android.view.View;

final class CallLogItemClickListener implements View.OnClickListener {
    final StartConversationActivity.CallLogAdapter adapter;
    final int position;

    CallLogItemClickListener(StartConversationActivity.CallLogAdapter callLogAdapter, int position) {
        adapter = callLogAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.openCallLogEntry(position);
    }
}
