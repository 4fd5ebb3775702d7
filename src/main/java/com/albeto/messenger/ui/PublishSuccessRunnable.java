/*
 * Completes a successful publish on the UI thread. In setup mode it first opens
 * StartConversationActivity with "init" always set, unlike the skip button; it then shows a
 * confirmation toast and closes the activity.
 */
package com.albeto.messenger.ui;

import android.content.Intent;
import android.widget.Toast;

import com.albeto.messenger.R;

final class PublishSuccessRunnable implements Runnable {
    final PublishResultListener listener;

    PublishSuccessRunnable(PublishResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (this.listener.activity.setupMode) {
            Intent intent = new Intent(listener.activity.getApplicationContext(), StartConversationActivity.class);
            intent.putExtra("init", true);
            listener.activity.startActivity(intent);
        }

        Toast.makeText(this.listener.activity, R.string.avatar_has_been_published, Toast.LENGTH_SHORT).show();
        listener.activity.finish();
    }
}
