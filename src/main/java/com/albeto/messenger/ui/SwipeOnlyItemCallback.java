/*
 * Gesture handler that ignores taps and long presses and reacts only to vertical swipes: direction
 * 1 shows the activity's bottom navigation, and any other direction hides it.
 */
package com.albeto.messenger.ui;

import android.view.View;

final class SwipeOnlyItemCallback implements StartConversationActivity.ItemTouchListener.ItemGestureCallback {
    final StartConversationActivity activity;

    SwipeOnlyItemCallback(StartConversationActivity startConversationActivity) {
        activity = startConversationActivity;
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void onItemLongPress(int position) {
    }

    @Override
    public void onVerticalSwipe(int direction) {
        if (direction == 1) {
            activity.bottomNavigation.show();
        } else {
            activity.bottomNavigation.hide();
        }
    }
}
