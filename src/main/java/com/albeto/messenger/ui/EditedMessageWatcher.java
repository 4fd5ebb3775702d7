/*
 * Watches the edit-message field of a dialog. After each change it enables the dialog's positive
 * button only when the text has non-blank content, and during each change it shows a toast once
 * the text reaches 5000 characters.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;

final class EditedMessageWatcher implements TextWatcher
{
    final MessageConversationActivity activity;
    /**
     * The dialog whose positive button is toggled on every change.
     */
    final AlertDialog dialog;

    EditedMessageWatcher(MessageConversationActivity paramMessageView, AlertDialog paramMessageDialog)
    {
        activity = paramMessageView;
        dialog = paramMessageDialog;
    }

    @Override
    public final void afterTextChanged(Editable paramEditable)
    {
        // Whitespace-only text counts as empty here, unlike the plain length check on send.
        if (paramEditable.toString().trim().length() == 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
    {

    }

    @Override
    public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
        // Warns on every change while the length is above 4999, i.e. from 5000 characters on.
        if(paramCharSequence.toString().length() > 4999) {
            // The toast appears again on every further change past the limit, and the text itself
            // is not shortened.
            activity.showToast("Reached Max Char Limit");
        }
    }
}
