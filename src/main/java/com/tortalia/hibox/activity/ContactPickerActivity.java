/*
 * Lets the user pick a contact from the address book one page at a time, with an optional search
 * word. resetList loads the current page from PabContactDao, stores it in PabManager, updates the
 * page label and the empty-state text, and replaces the list adapter; onResume, the search button
 * and the page buttons all go through it. Tapping a contact whose first email is valid sends an
 * app-scoped broadcast with the action contact.picker. It carries that contact's name and address
 * as a one-element MailDisplay list.
 */
package com.tortalia.hibox.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.AdapterType;
import com.tortalia.hibox.adapter.ContactListAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerActivity extends ListActivity {
    private ListView list;
    private EditText searchWordEt;
    private TextView pageInfoTv;
    private TextView listStateTv;
    /**
     * 1-based page index; prePage stops at 1 and nextPage stops at the page count of the last
     * result.
     */
    private int page = 1;
    private PagePabContact pagePabContact = null;
    private PabContactDao pabContactDao;
    private ContactListAdapter contactListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
        findViewById(R.id.page_bar).setVisibility(View.VISIBLE);
        pageInfoTv = (TextView)findViewById(R.id.page_info);
        pabContactDao = new PabContactDao(getApplication());
        list = (ListView)findViewById(android.R.id.list);
        searchWordEt = (EditText)findViewById(R.id.search_word);
        listStateTv = (TextView)findViewById(R.id.list_state);
        listStateTv.setText(getString(R.string.no_data_what,getString(R.string.contact)));

    }

    @Override
    protected void onResume() {
        super.onResume();
        resetList();
    }

    private void resetList() {
        // An empty search word lists all contacts and anything else runs a search; both use the
        // same page and page size.
        String searchWord = searchWordEt.getText().toString();
        if (ValidationUtility.isEmpty(searchWord)) {
            pagePabContact = pabContactDao.getPagePabContact(page, Constant.PAB_CONTACT_PAGE_SIZE);
        } else {
            pagePabContact = pabContactDao.searchPagePabContact(searchWord,page, Constant.PAB_CONTACT_PAGE_SIZE);
        }
        PabManager.getInstance().setPagePabContact(pagePabContact);

        if (pagePabContact != null) {
            // page is taken back from the result, so paging continues from the page the dao
            // actually returned.
            page = pagePabContact.getPage();
            pageInfoTv.setText(getString(R.string.page_info, pagePabContact.getPage(), pagePabContact.getPageCount()));
        }
        // The no-data text is shown when there is no result, no contact list, or an empty one.
        listStateTv.setVisibility(pagePabContact != null && pagePabContact.getContacts() != null && pagePabContact.getContacts().size() > 0 ? View.GONE : View.VISIBLE);

        // The previous adapter is destroyed before a new one is built over the fresh contacts, or
        // over null when none were loaded.
        if (contactListAdapter != null) {
            contactListAdapter.destory();
            contactListAdapter = null;
        }
        contactListAdapter = new ContactListAdapter(getApplicationContext(), pagePabContact!= null && pagePabContact.getContacts() != null ? pagePabContact.getContacts() :null, AdapterType.NO_DETAIL, list);
        setListAdapter(contactListAdapter);
    }

    public void doSearch(View v) {
        // A new search always starts again from the first page.
        page = 1;
        resetList();
    }

    public void prePage(View v) {
        if (page == 1) {
            return;
        }
        page--;
        resetList();
    }

    public void nextPage(View v) {
        if (pagePabContact != null && page < pagePabContact.getPageCount()) {
            page++;
            resetList();
        }
    }

    @Override
    protected void onDestroy() {
        if (contactListAdapter != null) {
            contactListAdapter.destory();
            contactListAdapter = null;
        }

        // Clears the loaded contact list itself, which is the same object handed to PabManager in
        // resetList.
        if (pagePabContact != null && pagePabContact.getContacts() != null) {
            pagePabContact.getContacts().clear();
            pagePabContact = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (pagePabContact != null && pagePabContact.getContacts() != null) {
            // position indexes straight into the page's contact list, the same list the adapter
            // was built over.
            Contact contact = pagePabContact.getContacts().get(position);
            // Only the first email is considered; a contact with no email, or whose first one is
            // invalid, gets the no_email_data message instead.
            if (contact.getEmails() != null && contact.getEmails().size() > 0 && ValidationUtility.isEmail(contact.getEmails().get(0).getAddress())) {
                List<MailDisplay> mailDisplays = new ArrayList<MailDisplay>();
                mailDisplays.add(new MailDisplay(contact.getDisplayName(), contact.getEmails().get(0).getAddress()));
                Intent intent = new Intent("contact.picker");
                intent.putExtra("type", Contact.class.getName());
                intent.putParcelableArrayListExtra("result", (ArrayList<MailDisplay>) mailDisplays);
                // Unlike the attachment pickers this is not a LocalBroadcastManager broadcast, so
                // receivers register through Context.registerReceiver; only this app receives it.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                return;
            }
            Utility.showMessage(getApplicationContext(), R.string.no_email_data);
        }
    }
}
