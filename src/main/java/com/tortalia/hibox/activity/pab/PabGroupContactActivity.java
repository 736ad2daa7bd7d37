/*
 * Pages through the contacts of one group, with an optional search, and opens a contact or a mail
 * to the whole group. The group arrives as a serialized extra. On each resume the screen first
 * closes if PabManager's group list no longer contains the group, and then resetList reloads the
 * current page, so coming back from the contact or edit screens shows fresh data. page and
 * pagePabContact form the paging state: resetList loads by page, stores the result in PabManager
 * and takes the page number back from it, while prePage, nextPage and doSearch only move page and
 * call resetList.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.adapter.AdapterType;
import com.tortalia.hibox.adapter.ContactListAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;

public class PabGroupContactActivity extends ListActivity {

	private ListView list;

	private TextView pageInfoTv;
	private EditText searchWordEt;

	/**
	 * Page number starting at 1; resetList overwrites it with the page the DAO actually returned.
	 */
	private int page = 1;
	private PagePabContact pagePabContact = null;

	private ContactListAdapter contactListAdapter;

	private TextView listStateTv;

	private PabContactDao pabContactDao;
	private PabGroupDao pabGroupDao;

	private Group group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pab_group_contact);

		this.findViewById(R.id.page_bar).setVisibility(View.VISIBLE);

		pageInfoTv = (TextView) this.findViewById(R.id.page_info);

		pabContactDao = new PabContactDao(this.getApplication());
		pabGroupDao = new PabGroupDao(this.getApplication());

		list = (ListView) findViewById(android.R.id.list);

		((RelativeLayout) findViewById(R.id.search_banner)).setBackgroundResource(R.drawable.background_searchbar);
		searchWordEt = (EditText) findViewById(R.id.search_word);

		listStateTv = (TextView) findViewById(R.id.list_state);
		// The empty-list text names contacts as the kind of data; resetList shows or hides it.
		listStateTv.setText(this.getString(R.string.no_data_what, this.getString(R.string.contact)));

		Intent intent = this.getIntent();
		group = (Group) intent.getSerializableExtra("group");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The check relies on Group's equals, so it compares with the group as last received,
		// including one replaced in onActivityResult.
		if (!PabManager.getInstance().getGroups().contains(group)) {
			finish();
			return;
		}

		resetList();
	}

	@Override
	protected void onDestroy() {
		if (contactListAdapter != null) {
			contactListAdapter.destory();
			contactListAdapter = null;
		}
		if (pagePabContact != null && pagePabContact.getContacts() != null) {
			pagePabContact.getContacts().clear();
			pagePabContact = null;
		}
		if (group != null) {
			group = null;
		}

		super.onDestroy();
	}

	private void resetList() {
		// The search word is read again on every reload, so paging stays inside the current
		// search; only doSearch sends page back to 1.
		String searchWord = searchWordEt.getText().toString();
		if (ValidationUtility.isEmpty(searchWord)) {
			pagePabContact = pabGroupDao.getGroupPagePabContact(group.getId(), page, Constant.PAB_CONTACT_PAGE_SIZE);
		} else {
			pagePabContact = pabGroupDao.searchGroupPagePabContact(group.getId(), searchWord, page, Constant.PAB_CONTACT_PAGE_SIZE);
		}
		PabManager.getInstance().setPagePabContact(pagePabContact);
		if (pagePabContact != null) {
			// The page number is synced from the result, so later prePage and nextPage checks work
			// from the page the DAO served.
			page = pagePabContact.getPage();
			pageInfoTv.setText(this.getString(R.string.page_info, pagePabContact.getPage(), pagePabContact.getPageCount()));
		}
		// The empty-state text shows whenever the result, its list or the list's contents are
		// missing.
		listStateTv
				.setVisibility((pagePabContact != null && pagePabContact.getContacts() != null && pagePabContact
						.getContacts().size() > 0) ? View.GONE : View.VISIBLE);

		// The old adapter is released before a new one is built for the fresh page.
		if (contactListAdapter != null) {
			contactListAdapter.destory();
			contactListAdapter = null;
		}
		contactListAdapter = new ContactListAdapter(this.getApplicationContext(),
				(pagePabContact != null && pagePabContact.getContacts() != null) ? pagePabContact.getContacts() : null, AdapterType.WITH_DETAIL, list);
		this.setListAdapter(contactListAdapter);
	}

	/**
	 * Go back.
	 *
	 * @param view
	 *            the view
	 */
	public void goBack(View view) {
		finish();
	}

	/**
	 * Edits the group.
	 *
	 * @param view
	 *            the view
	 */
	public void editGroup(View view) {
		Intent intent = new Intent(this, PabGroupEditActivity.class);
		intent.putExtra("mode", Constant.FUNCTION_MODIFY);
		intent.putExtra("group", group);
		// A null member list goes over as an empty array so the edit screen always gets an array.
		String[] selectedContactIds = group.getContactIds() == null ? new String[0] : group
				.getContactIds().toArray(new String[0]);
		intent.putExtra("selectedContactIds", selectedContactIds);
		// onActivityResult matches this same layout id to spot the edit screen's result.
		startActivityForResult(intent, R.layout.activity_pab_group_edit);
	}

	/**
	 * Pre page.
	 *
	 * @param view
	 *            the view
	 */
	public void prePage(View view) {
		if (page == 1) {
			return;
		}
		page--;
		resetList();
	}

	/**
	 * Next page.
	 *
	 * @param view
	 *            the view
	 */
	public void nextPage(View view) {
		// Example: with pageCount 3, page 3 stays put, while page 2 moves to 3 and reloads. A
		// failed load leaves pagePabContact null and blocks moving forward.
		if (pagePabContact == null || page >= pagePabContact.getPageCount()) {
			return;
		}
		page++;
		resetList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.layout.activity_pab_group_edit) {
			if (resultCode == RESULT_OK) {
				// The edited group replaces the held one before onResume runs, so the membership
				// check and the reload use the new data.
				group = (Group) data.getSerializableExtra("group");
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Do search.
	 *
	 * @param view
	 *            the view
	 */
	public void doSearch(View view) {
		page = 1;
		resetList();
	}

	/**
	 * Call new mail.
	 *
	 * @param view
	 *            the view
	 */
	public void callNewMail(View view) {
		if (pagePabContact == null || pagePabContact.getContacts() == null || pagePabContact.getContacts().size() <= 0) {
			Utility.showMessage(this.getApplicationContext(), R.string.no_email_data);
			return;
		}
		// The recipient list is the whole group's e-mails from the DAO, not just the current page;
		// the check above only requires the current page to be non-empty.
		ArrayList<MailDisplay> to = pabGroupDao.getGroupEmails(group.getId());
		if (to != null && to.size() > 0) {
			Intent intent = new Intent(this, MailAddActivity.class);
			intent.putParcelableArrayListExtra("to", to);
			startActivity(intent);
		} else {
			Utility.showMessage(this.getApplicationContext(), R.string.no_email_data);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (pagePabContact == null || pagePabContact.getContacts() == null) {
			return;
		}
		Intent intent = new Intent(this, PabContactGroupActivity.class);
		// position indexes the current page's contact list, the same list handed to the adapter.
		intent.putExtra("contactId", pagePabContact.getContacts().get(position).getId());
		startActivity(intent);
	}
}
