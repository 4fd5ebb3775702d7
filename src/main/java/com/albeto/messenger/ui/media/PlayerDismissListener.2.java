package com.albeto.messenger.ui.media;

import android.content.DialogInterface;

/**
 * Stops and releases the player when its dialog closes. The isPlaying check skips a player already
 * released and nulled by the completion listener. Clearing the flag also stops the progress
 * updater.
 */
final class PlayerDismissListener implements DialogInterface.OnDismissListener {
    final MediaSliderAdapter adapter;

    PlayerDismissListener(MediaSliderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (adapter.isPlaying) {
            adapter.mediaPlayer.stop();
            adapter.mediaPlayer.release();
            adapter.mediaPlayer = null;
            adapter.isPlaying = false;
        }
    }
}
