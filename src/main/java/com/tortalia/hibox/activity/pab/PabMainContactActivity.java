/*
 * Shows one page of the locally stored contacts, optionally filtered by the search box, with
 * previous and next buttons. resetList loads the data: it queries PabContactDao for the current
 * page, shares the result through PabManager, updates the page label and empty-state text, and
 * replaces the adapter. It runs on every resume, search and page change. A tap opens the contact's
 * group view, and a long press opens a new mail addressed to the contact's first email address.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.adapter.AdapterType;
import com.tortalia.hibox.adapter.ContactListAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;

public class PabMainContactActivity extends ListActivity{
	private ListView list;
	private ContactListAdapter contactListAdapter;
	private PabContactDao pabContactDao;
	private int page = 1;
	private PagePabContact pagePabContact = null;
	private TextView pageInfoTv;
	private TextView listStateTv;
	private EditText searchWordEt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the group tab's layout and turns on its page bar for paging.
		setContentView(R.layout.activity_pab_main_group);
		findViewById(R.id.page_bar).setVisibility(View.VISIBLE);
		
		pageInfoTv = (TextView) findViewById(R.id.page_info);
		pabContactDao = new PabContactDao(getApplication());
		list = (ListView) findViewById(android.R.id.list);
		searchWordEt = (EditText) findViewById(R.id.search_word);
		listStateTv = (TextView) findViewById(R.id.list_state);
		listStateTv.setText(getString(R.string.no_data_what, getString(R.string.contact)));
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Returning true consumes the long press, so it does not also fire as a click.
				if(pagePabContact == null || pagePabContact.getContacts() == null){
					return true;
				}else{
					// The position indexes into the current page's contacts, which the adapter was
					// built from.
					Contact contact = pagePabContact.getContacts().get(position);
					if(contact == null || contact.getFirstEmailAddress() == null){
						Utility.showMessage(getApplicationContext(), R.string.no_email_data);
					}else{
						ArrayList<MailDisplay> receivers = new ArrayList<MailDisplay>();
						receivers.add(new MailDisplay(contact.getDisplayName(), contact.getFirstEmailAddress()));
						
						Intent intent = new Intent(PabMainContactActivity.this, MailAddActivity.class);
						intent.putParcelableArrayListExtra("to", receivers);
						startActivity(intent);
					}
				}
				
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resetList();
	}
	
	@Override
	protected void onDestroy() {
		if(contactListAdapter != null){
			contactListAdapter.destory();
			contactListAdapter = null;
		}
		
		if(pagePabContact != null && pagePabContact.getContacts() != null){
			pagePabContact.getContacts().clear();
			pagePabContact = null;
		}
		super.onDestroy();
	}
	
	private void resetList(){
		String searchWord = searchWordEt.getText().toString();
		if(ValidationUtility.isEmpty(searchWord)){
			pagePabContact = pabContactDao.getPagePabContact(page, Constant.PAB_CONTACT_PAGE_SIZE);
		}else{
			pagePabContact = pabContactDao.searchPagePabContact(searchWord, page, Constant.PAB_CONTACT_PAGE_SIZE);
		}
		PabManager.getInstance().setPagePabContact(pagePabContact);
		
		if(pagePabContact != null){
			// page is taken from the result, so later previous and next moves start from the page
			// the DAO returned; on a null result the label keeps its old text.
			page = pagePabContact.getPage();
			pageInfoTv.setText(getString(R.string.page_info
					, pagePabContact.getPage()
					, pagePabContact.getPageCount()));
		}
		
		// The no-data text shows only when a contact list came back empty; a null page or a null
		// list hides it.
		listStateTv.setVisibility(pagePabContact == null || pagePabContact.getContacts() == null || pagePabContact.getContacts().size() > 0 ? View.GONE : View.VISIBLE);
		
		if(contactListAdapter != null){
			// The old adapter is destroyed before a new one is built over the new page.
			contactListAdapter.destory();
			contactListAdapter = null;
		}
		
		contactListAdapter = new ContactListAdapter(this, pagePabContact != null ? pagePabContact.getContacts() : null, AdapterType.WITH_DETAIL, list);
		setListAdapter(contactListAdapter);
	}
	
	public void doSearch(View view){
		// A new search starts from page 1, since the old page number may exceed the filtered page
		// count.
		page = 1;
		resetList();
	}
	
	public void prePage(View view){
		// Going back stops at page 1.
		if(page == 1){
			return;
		}else{
			page--;
		}
		resetList();
	}
	
	public void nextPage(View view){
		// Moves forward only while a page is loaded and its page count is above the current page;
		// for example, on page 3 of 3 nothing happens.
		if(pagePabContact != null && page < pagePabContact.getPageCount()){
			page++;
		}else{
			return;
		}
		resetList();
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		if(pagePabContact == null || pagePabContact.getContacts() == null){
			return;
		}else{
			Contact contact = pagePabContact.getContacts().get(position);
			
			Intent intent = new Intent(this, PabContactGroupActivity.class);
			// PabContactGroupActivity receives the tapped contact's id under the key contactId.
			intent.putExtra("contactId", contact.getId());
			startActivity(intent);
		}
	}
}
