/*
 * Builds and shows a block or unblock confirmation for an entity, choosing the title, text and
 * positive button from its blocked flag. Domain-wide wording is used when the entity's account
 * address is domain-only or its domain is already blocked, and per-contact wording otherwise. The
 * positive button acts only while the first account in the service's list is connected. It then
 * either unblocks, or sends a block notice to the contact and records the blocked state locally;
 * when not connected, a toast reports the network as unreachable.
 */
package com.albeto.messenger.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Entity;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.generator.MessageBuilder;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.xmpp.stanzas.OutgoingMessage;

public final class BlockContactDialog {
    public static void showBlockDialog(final Context context, final QTMMessageService service, final Entity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Read once here, so the button acts on the state the dialog was built with, even if the
        // entity changes while the dialog is open.
        final boolean blocked = entity.isBlocked();
        builder.setNegativeButton(R.string.cancel, null);
        if (entity.getAccountJid().isDomainOnly() || Account.isDomainBlocked(entity.getAccountJid().getDomain())) {
            builder.setTitle(blocked ? R.string.action_unblock_domain : R.string.action_block_domain);
            builder.setMessage(context.getResources().getString(blocked ? R.string.unblock_domain_text : R.string.block_domain_text, new Object[]{entity.getAccountJid().getDomain()}));
        } else {
            builder.setTitle(blocked ? R.string.action_unblock_contact : R.string.action_block_contact);
            Resources resources = context.getResources();
            int i = blocked ? R.string.unblock_contact_text : R.string.block_contact_text;
            Object[] objArr = new Object[1];
            QtmHelper.getInstance(context);
            // The contact text is formatted with the bare address after QtmHelper strips its
            // domain, not with the full address.
            objArr[0] = QtmHelper.stripDomain(entity.getAccountJid().toBareJid().toString());
            builder.setMessage(resources.getString(i, objArr));
        }
        builder.setPositiveButton(blocked ? R.string.unblock : R.string.block, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (blocked) {
                    // Only the first account in the service's list is checked, whichever account
                    // the entity belongs to.
                    if (service.accounts.get(0).isConnected()) {
                        service.unblockContact(entity);
                    } else {
                        Toast.makeText(context, "Network unreachable", Toast.LENGTH_LONG).show();
                    }
                    return;
                } else if (service.accounts.get(0).isConnected()) {
                    QTMMessageService messageService = service;
                    Entity target = entity;
                    // With no entity or no address, nothing is sent or saved and the dialog just
                    // closes.
                    if (target != null && target.getJid() != null) {
                        Jid addressJid = target.getJid();
                        final Conversation conversation = messageService.getOrCreateConversation(target.getAccount(), addressJid, false);
                        Message message = new Message(conversation, "BLOCKED");
                        OutgoingMessage pushMessage = new MessageBuilder(messageService).build(message);
                        // The body built from the "BLOCKED" message is replaced with "BLOCK:"
                        // followed by the own account's address.
                        pushMessage.setBody("BLOCK:" + conversation.getAccount().getAddress().toString());
                        QTMMessageService.sendOutgoing(conversation.getAccount(), pushMessage);
                        messageService.databaseBackend.updateConversation(conversation);
                        // Local changes come only after the notice is handed to sendOutgoing:
                        // metadata value "1", the blocked flag, the persisted block state, a
                        // second conversation write and a change notification.
                        conversation.getMetadata().put("1");
                        conversation.getContact().setBlocked(true);
                        messageService.saveBlockState(conversation.getAccount(), conversation.getContact());
                        messageService.databaseBackend.updateConversation(conversation);
                        messageService.notifyChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(context, "Network unreachable", Toast.LENGTH_LONG).show();
            }
        });
        builder.create().show();
    }
}
