/*
 * Gesture handler for the contact list. A tap on a contact with a pending subscription request
 * asks whether to accept it, any other tap opens or creates that contact's conversation, and
 * vertical swipes show or hide the bottom navigation.
 */
package com.albeto.messenger.ui;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.albeto.messenger.entities.Contact;

final class ContactItemCallback implements StartConversationActivity.ItemTouchListener.ItemGestureCallback {
    final StartConversationActivity activity;

    ContactItemCallback(StartConversationActivity startConversationActivity) {
        activity = startConversationActivity;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // The position indexes activity.contactList directly, so it must match the list the
        // adapter currently shows.
        Contact contact = activity.contactList.get(position);
        if (contact.hasFlag(Contact.PENDING_SUBSCRIPTION_REQUEST)) {
            // Pending session-manager work is cancelled first, but only when both the service and
            // its manager exist.
            if (!(activity.messageService == null || activity.messageService.sessionManager == null)) {
                activity.messageService.sessionManager.cancelPending();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancellable: YES accepts through AcceptRequestListener, and NO only dismisses.
            builder.setCancelable(false);
            builder.setMessage("Accept Request?");
            builder.setPositiveButton("YES", new AcceptRequestListener(activity, contact));
            builder.setNegativeButton("NO", new DismissOnClickListener(activity));
            builder.create().show();
            return;
        }
        activity.switchToConversation(activity.messageService.getOrCreateConversation(contact.getAccount(), contact.getAccountJid(), false), null, false, true);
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
