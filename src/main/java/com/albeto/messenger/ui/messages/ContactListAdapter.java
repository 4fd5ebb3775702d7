package com.albeto.messenger.ui.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albeto.QtmHelper;
import com.albeto.messenger.entities.RosterItem;

import java.util.List;

/**
 * Rows of the contact picker: the name and the number of each contact, checkable when the list
 * allows several choices.
 */
public class ContactListAdapter extends ArrayAdapter<RosterItem> {

    public ContactListAdapter(Context context, List<RosterItem> items) {
        super(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        RosterItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName() + "  " + QtmHelper.stripDomain(item.getJid().toString()));
        return view;
    }
}
