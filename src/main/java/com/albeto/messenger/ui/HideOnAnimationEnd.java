/*
 * Animation listener that sets the given view to GONE once the animation ends, so it stops taking
 * layout space; start and repeat events are ignored.
 */
package com.albeto.messenger.ui;

import android.view.View;
import android.view.animation.Animation;

final class HideOnAnimationEnd implements Animation.AnimationListener {
    final StartConversationActivity.ConversationListFragment fragment;
    final View view;

    HideOnAnimationEnd(StartConversationActivity.ConversationListFragment conversationListFragment, View view) {
        fragment = conversationListFragment;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
