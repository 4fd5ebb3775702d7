/*
 * Replays the clip at the stored path when the dialog's replay button is tapped, by passing the
 * path to the adapter's playAudio.
 */
package com.albeto.messenger.ui.messages;

import android.view.View;

final class AudioReplayListener implements View.OnClickListener {
    final String path;

    AudioReplayListener(MessageAdapter adapter, String path) {
        this.adapter = adapter;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        adapter.playAudio(path);
    }

    final MessageAdapter adapter;
}
