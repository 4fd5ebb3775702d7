/*
 * Opens a video message when its thumbnail is tapped. It hands the stored message to the adapter's
 * openFile, which launches a viewer chosen by MIME type.
 */
package com.albeto.messenger.ui.messages;

import android.view.View;

import com.albeto.messenger.entities.Message;

final class MediaClickListener implements View.OnClickListener {
    final Message message;

    MediaClickListener(MessageAdapter adapter, Message message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        adapter.openFile(message);
    }

    final MessageAdapter adapter;
}
