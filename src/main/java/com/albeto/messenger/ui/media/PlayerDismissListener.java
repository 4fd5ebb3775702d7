package com.albeto.messenger.ui.media;

import android.content.DialogInterface;

final class PlayerDismissListener implements DialogInterface.OnDismissListener {
    final MediaAdapter mediaAdapter;

    PlayerDismissListener(MediaAdapter mediaAdapter) {
        super();
        this.mediaAdapter = mediaAdapter;
    }

    @Override
    public final void onDismiss(DialogInterface paramDialogInterface) {
        // Acts only while playing: after stopPlayback the player is already released and null, so
        // touching it would throw.
        if (MediaAdapter.playing) {
            mediaAdapter.mediaPlayer.stop();
            mediaAdapter.mediaPlayer.release();
            mediaAdapter.mediaPlayer = null;
            MediaAdapter.playing = false;
        }
    }
}
