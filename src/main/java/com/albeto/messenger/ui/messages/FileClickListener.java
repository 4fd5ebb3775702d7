/*
 * Opens a message's attachment when its file card is tapped. It hands the stored message to the
 * adapter's openFile, which picks a viewer by MIME type.
 */
package com.albeto.messenger.ui.messages;

import android.view.View;

import com.albeto.messenger.entities.Message;

final class FileClickListener implements View.OnClickListener {
    final Message message;

    FileClickListener(MessageAdapter adapter, Message message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        adapter.openFile(message);
    }

    final MessageAdapter adapter;
}
