/*
 * Shows a failed publish on the UI thread. The given string resource goes into the hint in warning
 * color, and the publish button gets its label back and is re-enabled for another try.
 */
package com.albeto.messenger.ui;

import com.albeto.messenger.R;

final class PublishErrorRunnable implements Runnable {
    final int messageId;

    final PublishResultListener listener;

    PublishErrorRunnable(PublishResultListener listener, int code) {
        this.listener = listener;
        messageId = code;
    }

    @Override
    public final void run() {
        listener.activity.hintView.setText(messageId);
        listener.activity.hintView.setTextColor(listener.activity.getWarningTextColor());
        listener.activity.publishButton.setText(R.string.publish);
        listener.activity.enablePublish();
    }
}
