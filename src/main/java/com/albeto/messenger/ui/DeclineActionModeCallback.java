/*
 * Action mode callback whose create, prepare and click handlers all return false and whose destroy
 * handler does nothing.
 */
package com.albeto.messenger.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

final class DeclineActionModeCallback implements ActionMode.Callback
{
    final MessageConversationActivity activity;

    DeclineActionModeCallback(MessageConversationActivity paramMessageView)
    {
        activity = paramMessageView;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode paramActionMode, MenuItem paramMenuItem)
    {
        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode paramActionMode, Menu paramMenu)
    {
        // Returning false from onCreateActionMode makes Android abort the action mode, so no
        // contextual action bar appears through this callback.
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode paramActionMode)
    {

    }

    @Override
    public final boolean onPrepareActionMode(ActionMode paramActionMode, Menu paramMenu)
    {
        return false;
    }
}
