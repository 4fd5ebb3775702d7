/*
 * Adapts publish callbacks to the activity's UI thread. An integer result is a string resource id
 * shown as an error, while the success result object is ignored and only triggers
 * PublishSuccessRunnable.
 */
package com.albeto.messenger.ui;

final class PublishResultListener implements SelectionListener
{
    final PublishProfilePictureActivity activity;

    PublishResultListener(PublishProfilePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositionChanged(int positionIdx) {
        activity.runOnUiThread(new PublishErrorRunnable(this, positionIdx));
    }

    @Override
    public final void onItemSelected(Object result) {
        activity.runOnUiThread(new PublishSuccessRunnable(this));
    }

}
