/*
 * Lists the address-book groups held by PabManager, filtered by the text in the search box, and
 * lets the user open a group or mail it. onResume and doSearch both call resetList, which rebuilds
 * the groups field and a new GroupListAdapter from it, so list positions always index that field.
 * A tap passes the chosen Group to PabGroupContactActivity. A long press loads the group's
 * contacts through PabGroupDao and starts MailAddActivity with their first email addresses as
 * recipients. The "no data" label is visible only while the filtered list is empty.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.adapter.AdapterType;
import com.tortalia.hibox.adapter.GroupListAdapter;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Group;

import java.util.ArrayList;
import java.util.List;

public class PabMainGroupActivity extends ListActivity {
	
	private static final String TAG = "PabMainGroupActivity";
	
	// field items
	private EditText searchWordEt;
	private TextView listStateTv;
	
	// field data
	private List<Group> groups = null;
	/*
	 *	lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pab_main_group);
		
		Log.d(TAG, "onCreate");
		
		searchWordEt = (EditText)findViewById(R.id.search_word);
		listStateTv = (TextView)findViewById(R.id.list_state);
		// The label text is set once here; resetList only toggles whether it is visible.
		listStateTv.setText(getString(R.string.no_data_what, getString(R.string.group)));
		
		// long click on a group starts a mail to its contacts
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// groups is only null before the first onResume has run resetList.
				if(groups == null)
					return true;
				
				// resolve to email addresses of contacts
				Group group = groups.get(position);
				// Asks for page 1 with Integer.MAX_VALUE as the size argument, so a single call is
				// made and no paging loop follows.
				List<Contact> contacts = new PabGroupDao(getApplication()).getGroupPagePabContact(group.getId(), 1, Integer.MAX_VALUE).getContacts();
				if(contacts != null && contacts.size() > 0)
				{
					// resolve contacts to each email address
					ArrayList<MailDisplay> addressList = new ArrayList<MailDisplay>();
					for(Contact contact : contacts)
					{
						// Contacts without a first address are dropped, so a group of three
						// contacts where one has no email yields two recipients.
						if(contact.getFirstEmailAddress() != null)
						{	
							addressList.add(new MailDisplay(contact.getDisplayName(), contact.getFirstEmailAddress()));
						}
					}
					
					if(addressList.size() > 0)
					{
						Intent mailAddActivityIntent = new Intent(PabMainGroupActivity.this, MailAddActivity.class);
						 
				        // The "to" key must match the key the receiving activity reads its
				        // recipients from.
				        mailAddActivityIntent.putParcelableArrayListExtra("to", addressList);
						
				        startActivity(mailAddActivityIntent);
					}
					else
					{
						Utility.showMessage(getApplicationContext(), R.string.no_email_data);
					}
				}
				else
				{
					Utility.showMessage(getApplicationContext(), R.string.no_email_data);
				}
				// Returning true consumes the long press, so onListItemClick does not also open
				// the group.
				return true;
			}
			
		});
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilding on every resume picks up any change to PabManager's groups since the activity
		// was last shown.
		resetList();
	}
	
	/*
	 *	logics
	 */
	
	private void resetList() {
		
		String searchWord = searchWordEt.getText().toString();
		
		List<Group> currentGroups = PabManager.getInstance().getGroups();
		groups = new ArrayList<Group>();
		
		if(currentGroups != null)	{
			for(Group group : currentGroups)	{
				// Group.search decides whether a group matches the current search text; groups
				// that don't match are left out of both the list and the click positions.
				if(group.search(searchWord))
					groups.add(group);
			}
		}
		listStateTv.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
		
		setListAdapter(new GroupListAdapter(getApplicationContext(), groups, AdapterType.WITH_DETAIL));
	}
	
	/*
	 *	actions
	 */
	
	public void doSearch(View v) {
		resetList();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		if(groups == null)
			return;
		
		Group group = groups.get(position);
		
		Intent intent = new Intent(this, PabGroupContactActivity.class);
		intent.putExtra("group", group);
		startActivity(intent);
	}
}
