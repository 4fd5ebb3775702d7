/*
 * Replays the clip at path when the replay button is tapped, delegating to whichever adapter built
 * it; the constructor used decides which adapter field is set, and MediaAdapter.playAudio ignores
 * the tap while playing.
 */
package com.albeto.messenger.ui.media;

import android.view.View;

final class ReplayClickListener implements View.OnClickListener {
    final MediaAdapter mediaAdapter;
    final MediaSliderAdapter adapter;
    final String path;

    ReplayClickListener(MediaAdapter adapter, String path) {
        super();
        this.mediaAdapter = adapter;
        this.adapter = null;
        this.path = path;
    }

    ReplayClickListener(MediaSliderAdapter adapter, String path) {
        this.mediaAdapter = null;
        this.adapter = adapter;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        if (mediaAdapter != null) {
            mediaAdapter.playAudio(path);
        } else {
            adapter.playAudio(path);
        }
    }
}
