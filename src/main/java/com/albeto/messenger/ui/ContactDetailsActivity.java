/*
 * Shows one contact's name, number, roster state and the count of messages passed in. onCreate
 * reads the "messages" list and wires the alias and block buttons. onServiceReady then finds the
 * contact, first through the conversation uuid and otherwise through the account and contact
 * addresses, and updateContactInfo fills the views; it runs again on every state refresh. Until a
 * contact is found, the buttons and updates do nothing.
 */
package com.albeto.messenger.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import java.util.ArrayList;

/**
 * A contact's name, number and state, with its alias editor and block switch. Started with action
 * "view_contact" and the extras "messages", "account", "contact", "fingerprint" and
 * "conversationUuid".
 */
public class ContactDetailsActivity extends BaseActivity implements QTMMessageService.SessionListener {
    private Contact contact;
    /**
     * Only its size is shown, and it is assigned only in onCreate.
     */
    private ArrayList<Message> messages;
    private TextView nameView;
    private TextView numberView;
    private TextView statusView;
    private TextView messagesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        nameView = (TextView) findViewById(R.id.details_contact_name);
        numberView = (TextView) findViewById(R.id.details_contact_number);
        statusView = (TextView) findViewById(R.id.details_contact_status);
        messagesView = (TextView) findViewById(R.id.details_message_count);
        messages = getIntent().getParcelableArrayListExtra("messages");
        // A missing extra becomes an empty list, so the count shows zero.
        if (messages == null) {
            messages = new ArrayList<>();
        }
        findViewById(R.id.details_edit_alias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null) {
                    showContactEditDialog(contact, false);
                }
            }
        });
        findViewById(R.id.details_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The block dialog also needs the bound service, and a click can come before the
                // service is ready.
                if (contact != null && messageService != null) {
                    BlockContactDialog.showBlockDialog(ContactDetailsActivity.this, messageService, contact);
                }
            }
        });
    }

    @Override
    protected void onServiceReady() {
        String uuid = getIntent().getStringExtra("conversationUuid");
        // No uuid, or one that matches no conversation, falls through to the lookup by addresses.
        Conversation conversation = uuid == null ? null : messageService.getConversation(uuid);
        if (conversation != null) {
            contact = conversation.getContact();
        } else {
            try {
                // A malformed address throws AccountAddressException and leaves contact null; an
                // unknown account leaves it unset as well.
                Account account = messageService.findAccountByJid(Jid.parse(getIntent().getStringExtra("account")));
                if (account != null) {
                    contact = account.roster.getContact(Jid.parse(getIntent().getStringExtra("contact")), false);
                }
            } catch (AccountAddressException e) {
                contact = null;
            }
        }
        updateContactInfo();
    }

    @Override
    protected void onRefreshState() {
        updateContactInfo();
    }

    @Override
    public void refreshView() {
        refreshUi();
    }

    public final void updateContactInfo() {
        if (contact == null) {
            return;
        }
        setTitle(contact.getDisplayName());
        nameView.setText(contact.getDisplayName());
        // Shows the bare address with its domain removed by QtmHelper.stripDomain.
        numberView.setText(QtmHelper.stripDomain(contact.getJid().toBareJid().toString()));
        // The first matching state wins, in this order: blocked, in roster, pending subscription
        // request, else not in roster; so a blocked roster contact shows as blocked.
        statusView.setText(contact.isBlocked() ? R.string.contact_blocked
                : contact.isInRoster() ? R.string.contact_in_roster
                : contact.hasFlag(Contact.PENDING_SUBSCRIPTION_REQUEST) ? R.string.contact_request_pending : R.string.contact_not_in_roster);
        // For example, three messages passed in format messages_count with 3.
        messagesView.setText(getString(R.string.messages_count, messages.size()));
    }
}
