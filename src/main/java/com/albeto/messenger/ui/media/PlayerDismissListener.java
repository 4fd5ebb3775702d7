/*
 * Stops audio when a playback dialog closes, for whichever of MediaAdapter or MediaSliderAdapter
 * built it. Each constructor sets one adapter field and leaves the other null, and onDismiss
 * branches on which is set.
 */
package com.albeto.messenger.ui.media;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;

final class PlayerDismissListener implements DialogInterface.OnDismissListener {
    final MediaAdapter mediaAdapter;
    final MediaSliderAdapter adapter;

    PlayerDismissListener(MediaAdapter mediaAdapter) {
        super();
        this.mediaAdapter = mediaAdapter;
        this.adapter = null;
    }

    PlayerDismissListener(MediaSliderAdapter adapter) {
        this.mediaAdapter = null;
        this.adapter = adapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (mediaAdapter != null) {
            // the focus taken by playAudio is given back whether or not it still plays
            ((AudioManager) mediaAdapter.activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mediaAdapter);
            // Stopping, releasing, then clearing the player and static flag lets the next
            // playAudio call start a fresh clip.
            if (MediaAdapter.playing) {
                mediaAdapter.mediaPlayer.stop();
                mediaAdapter.mediaPlayer.release();
                mediaAdapter.mediaPlayer = null;
                MediaAdapter.playing = false;
            }
        } else if (MediaSliderAdapter.isPlaying) {
            adapter.mediaPlayer.stop();
            adapter.mediaPlayer.release();
            adapter.mediaPlayer = null;
            MediaSliderAdapter.isPlaying = false;
        }
    }
}
