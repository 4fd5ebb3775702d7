package com.albeto.messenger.ui.messages;

import android.view.View;

/**
 * Day header holder. Only dayText is bound, through MessageAdapter.onBindHeaderViewHolder.
 */
final class TimeViewHolder extends MessageAdapter.MessageViewHolder {

    TimeViewHolder(MessageAdapter messageAdapter, View view) {
        super(view);
        this.adapter = messageAdapter;
    }

    final MessageAdapter adapter;
}
