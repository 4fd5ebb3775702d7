/*
 * Base screen for picking a contact from a fast-scrolling list backed by the contacts list and a
 * ContactListAdapter. Subclasses supply filterContacts, which receives every typed or submitted
 * search query. It receives a null query when the service becomes ready or showAllContacts is
 * called; what it does with null is up to the subclass. The list is set up in onCreate, but the
 * search view only once the options menu is inflated, so filtering can run before searchView
 * exists.
 */
package com.albeto.messenger.ui;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.albeto.messenger.entities.RosterItem;
import com.albeto.messenger.ui.messages.ContactListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChooseContactActivity extends BaseActivity {
    SearchView searchView;
    ListView contactList;
    ArrayAdapter<RosterItem> adapter;
    final List<RosterItem> contacts = new ArrayList<>();
    /**
     * Forwards the text left after each edit to filterContacts; the before and during hooks do
     * nothing.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            filterContacts(editable.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
        }
    };
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // Submit and change filter the same way and return true to mark the query handled, so the
        // SearchView takes no default action of its own.
        @Override
        public boolean onQueryTextSubmit(String query) {
            filterContacts(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            filterContacts(query);
            return true;
        }
    };

    protected abstract void filterContacts(String str);

    protected final void showAllContacts() {
        filterContacts(null);
    }

    @Override
    protected void onServiceReady() {
        filterContacts(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.albeto.messenger.R.layout.activity_choose_contact);
        contactList = (ListView) findViewById(com.albeto.messenger.R.id.choose_contact_list);
        contactList.setFastScrollEnabled(true);
        adapter = new ContactListAdapter(this, contacts);
        contactList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.albeto.messenger.R.menu.choose_contact, menu);
        menu.findItem(com.albeto.messenger.R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(com.albeto.messenger.R.id.action_search).getActionView();
        // Searchable configuration is looked up in the system SearchManager for this activity's
        // own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(queryListener);
        return true;
    }
}
