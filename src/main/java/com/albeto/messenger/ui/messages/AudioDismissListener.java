/*
 * Tears down audio playback when the audio dialog closes. If the adapter's static playing flag is
 * set, it stops and releases the adapter's player, nulls it, then clears the flag.
 */
package com.albeto.messenger.ui.messages;

import android.content.DialogInterface;

final class AudioDismissListener implements DialogInterface.OnDismissListener {

    AudioDismissListener(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (MessageAdapter.isAudioPlaying) {
            adapter.mediaPlayer.stop();
            adapter.mediaPlayer.release();
            adapter.mediaPlayer = null;
            MessageAdapter.clearAudioPlaying();
        }
    }

    final MessageAdapter adapter;
}
