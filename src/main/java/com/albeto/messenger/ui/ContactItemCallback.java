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
    public void onItemClick(View itemView, int selectedContact) {
        Contact contact = activity.contactList.get(selectedContact);
        if (contact.hasStatus(5)) {
            if (!(activity.service == null || activity.service.sessionManager == null)) {
                activity.service.sessionManager.cancelPending();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.a();
            builder.b("Accept Request?");
            builder.a("YES", new AcceptRequestListener(activity, contact));
            builder.b("NO", new DismissOnClickListener(activity));
            builder.b().show();
            return;
        }
        activity.openConversation(activity.service.findOrCreateConversation(contact.getConference(), contact.getAccountJid(), false), null, false, true);
    }

    @Override
    public void onItemLongPress(int selectedContact) {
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
