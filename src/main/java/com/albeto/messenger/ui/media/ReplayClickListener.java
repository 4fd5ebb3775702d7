package com.albeto.messenger.ui.media;

import android.view.View;

/**
 * Restarts audio from the stored path. Ignored while playing, since playAudio returns early then.
 */
final class ReplayClickListener implements View.OnClickListener {
    final MediaAdapter adapter;
    final String path;

    ReplayClickListener(MediaAdapter adapter, String path) {
        super();
        this.adapter = adapter;
        this.path = path;
    }

    @Override
    public final void onClick(View paramView) {
        adapter.playAudio(path);
    }
}
