/*
 * Runnable that cancels whatever toast the activity's toast field holds when it runs; that field
 * must be non-null by then.
 */
package com.albeto.messenger.ui;

final class CancelToastTask implements Runnable {
    final StartConversationActivity activity;

    CancelToastTask(StartConversationActivity startConversationActivity) {
        activity = startConversationActivity;
    }

    @Override
    public void run() {
        activity.toast.cancel();
    }
}
