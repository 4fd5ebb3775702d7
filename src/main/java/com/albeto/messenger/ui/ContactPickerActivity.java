/*
 * Lists the current account's roster contacts for picking, narrowed by search text and by
 * addresses to leave out. filterContacts rebuilds and sorts the inherited contacts list, clears
 * the list choices and notifies the adapter, and onRefreshState reruns it with the current query.
 * In single mode a tap ends the picker at once; in multiple mode the done item collects the
 * checked rows. Both paths end in finishWith, which returns bare addresses together with the
 * echoed conversation extra.
 */
package com.albeto.messenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.RosterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The contact picker started for a group invite or a forward. Extras: "filter_contacts" (addresses
 * left out), "multiple" and "conversation". The result holds "conversation", "multiple" and either
 * "contacts" (bare addresses, when multiple) or "contact".
 */
public class ContactPickerActivity extends ChooseContactActivity {
    /**
     * Holds the "filter_contacts" addresses; a contact is left out when either its bare or its
     * full address is in this set.
     */
    private final Set<String> filtered = new HashSet<>();
    private boolean multiple;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] filter = getIntent().getStringArrayExtra("filter_contacts");
        if (filter != null) {
            filtered.addAll(Arrays.asList(filter));
        }
        multiple = getIntent().getBooleanExtra("multiple", false);
        // Single mode uses CHOICE_MODE_NONE, so rows are never checked and the tap listener makes
        // the pick.
        contactList.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple mode a tap is ignored here, and the list's own checking marks the
                // row.
                if (!multiple) {
                    finishWith(Collections.singletonList(contacts.get(position)));
                }
            }
        });
    }

    @Override
    protected void filterContacts(String needle) {
        // Lower-cased with the default locale to match the lower-cased names; the address is
        // compared unchanged against this text.
        String text = needle == null ? "" : needle.trim().toLowerCase(Locale.getDefault());
        contacts.clear();
        // Without a current account the list stays empty.
        if (currentAccount != null) {
            for (Contact contact : currentAccount.roster.getContacts()) {
                String address = contact.getJid().toBareJid().toString();
                // Only roster members that are not hidden pass, matched by name or by bare
                // address; for example, a search for "ann" matches the name "Anna".
                if (contact.isInRoster() && !contact.isHidden() && !filtered.contains(address) && !filtered.contains(contact.getJid().toString())
                        && (contact.getName().toLowerCase(Locale.getDefault()).contains(text) || address.contains(text))) {
                    contacts.add(contact);
                }
            }
        }
        // Sorted by name ignoring case after filtering, so row positions can change on each
        // filter.
        Collections.sort(contacts, new Comparator<RosterItem>() {
            @Override
            public int compare(RosterItem a, RosterItem b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Old checked positions would point at different contacts after the rebuild, so they are
        // cleared.
        contactList.clearChoices();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_choose_done).setVisible(multiple);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_choose_done) {
            List<RosterItem> chosen = new ArrayList<>();
            SparseBooleanArray checked = contactList.getCheckedItemPositions();
            for (int i = 0; i < contacts.size(); i++) {
                // Walks contacts by index because checked positions refer to the current list; a
                // null checked array selects nothing.
                if (checked != null && checked.get(i)) {
                    chosen.add(contacts.get(i));
                }
            }
            // If nothing is checked, the picker closes without setting a result.
            if (chosen.isEmpty()) {
                finish();
            } else {
                finishWith(chosen);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishWith(List<RosterItem> chosen) {
        Intent data = new Intent();
        data.putExtra("conversation", getIntent().getStringExtra("conversation"));
        data.putExtra("multiple", multiple);
        if (multiple) {
            String[] addresses = new String[chosen.size()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = chosen.get(i).getJid().toBareJid().toString();
            }
            data.putExtra("contacts", addresses);
        } else {
            // Single mode returns only the first chosen entry, under "contact".
            data.putExtra("contact", chosen.get(0).getJid().toBareJid().toString());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onRefreshState() {
        // Reapplies the current search text, so roster changes appear already filtered.
        filterContacts(searchView == null ? null : searchView.getQuery().toString());
    }
}
