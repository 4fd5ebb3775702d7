/*
 * Gesture handler for the conversation list: a tap makes the tapped filtered conversation current
 * and opens it, long presses are ignored, and vertical swipes toggle the bottom navigation.
 */
package com.albeto.messenger.ui;

import android.view.View;

final class ConversationItemCallback implements StartConversationActivity.ItemTouchListener.ItemGestureCallback {
    final StartConversationActivity activity;

    ConversationItemCallback(StartConversationActivity startConversationActivity) {
        activity = startConversationActivity;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Reference comparison; either way the tapped entry is current before
        // openSelectedConversation reads it.
        if (activity.currentConversation != activity.filteredConversations.get(position)) {
            activity.currentConversation = activity.filteredConversations.get(position);
        }
        activity.openSelectedConversation();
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
