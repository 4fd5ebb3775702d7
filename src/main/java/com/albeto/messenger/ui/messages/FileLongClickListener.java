/*
 * Long-press handler for file cards. It returns false, so the press is not consumed and the view's
 * default long-click handling continues.
 */
package com.albeto.messenger.ui.messages;

import android.view.View;

final class FileLongClickListener implements View.OnLongClickListener {

    FileLongClickListener(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View view) {
        return false;
    }

    final MessageAdapter adapter;
}
