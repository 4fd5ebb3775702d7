package com.albeto.messenger.ui.media;

import android.view.View;

/**
 * Replays the same file. Clicks while audio is still playing are ignored by playAudio.
 */
final class ReplayClickListener implements View.OnClickListener {
    final MediaSliderAdapter adapter;
    final String path;

    ReplayClickListener(MediaSliderAdapter adapter, String path) {
        this.adapter = adapter;
        this.path = path;
    }

    @Override
    public void onClick(View view) {
        adapter.playAudio(path);
    }
}
