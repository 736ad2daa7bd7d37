/*
 * Creates or edits a group and picks its member contacts from a paged list of all contacts; it can
 * also delete the group. The mode extra picks add, which starts from a new empty Group, or modify,
 * which takes the passed group, its name, the preselected contact ids and a bottom bar.
 * selectedContactIds is one list shared with the adapter: list clicks toggle it, and it survives
 * page changes. doComplete and doDeleteGroup hand the group, a mode and the ids to
 * EditGroupAsyncTask, which reports back through messageHandler.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.ContactCheckListAdapter;
import com.tortalia.hibox.async.EditGroupAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PabGroupEditActivity extends ListActivity {

	private EditText groupNameEt;

	private TextView pageInfoTv;

	private ProgressDialog progressDialog;

	private int page = 1;
	private PagePabContact pagePabContact = null;

	private ContactCheckListAdapter contactCheckListAdapter;

	private PabContactDao pabContactDao;

	private EditGroupAsyncTask editGroupAsyncTask;

	private List<String> selectedContactIds;
	
	private Group group;
	
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pab_group_edit);

		pageInfoTv = (TextView) this.findViewById(R.id.page_info);

		pabContactDao = new PabContactDao(this.getApplication());

		progressDialog = new ProgressDialog(this);

		groupNameEt = (EditText) findViewById(R.id.group_name);
		
		mode = this.getIntent().getIntExtra("mode", Constant.FUNCTION_ADD);
		if(mode == Constant.FUNCTION_ADD) {
			group = new Group();
		} else if(mode == Constant.FUNCTION_MODIFY) {
			((TextView)findViewById(R.id.edit_group_header)).setText(R.string.edit_group);

			group = (Group) this.getIntent().getSerializableExtra("group");
			groupNameEt.setText(group.getName());

			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// onListItemClick adds and removes ids.
			selectedContactIds = new ArrayList<String>(Arrays.asList(this.getIntent().getStringArrayExtra("selectedContactIds")));
			((RelativeLayout)this.findViewById(R.id.group_bottom)).setVisibility(View.VISIBLE);
		}
		
		// In add mode, or with any other mode value, selection starts empty.
		if(selectedContactIds == null) {
			selectedContactIds = new ArrayList<String>();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		resetList();
	}

	private void resetList() {
		// Lists every contact, not just members; membership is shown only through the checks
		// driven by selectedContactIds.
		pagePabContact = pabContactDao.getPagePabContact(page, Constant.PAB_CONTACT_PAGE_SIZE);
		PabManager.getInstance().setPagePabContact(pagePabContact);
		if (pagePabContact != null) {
			page = pagePabContact.getPage();
			pageInfoTv.setText(this.getString(R.string.page_info, pagePabContact.getPage(), pagePabContact.getPageCount()));
		}

		// The adapter gets the shared selection list, so checks set on one page still show after
		// paging away and back.
		contactCheckListAdapter = new ContactCheckListAdapter(this.getApplicationContext(), (pagePabContact != null && pagePabContact.getContacts() != null ? pagePabContact.getContacts() : null), selectedContactIds);
		this.setListAdapter(contactCheckListAdapter);

	}

	/**
	 * Go back.
	 *
	 * @param view the view
	 */
	public void goBack(View view) {
		finish();
	}

	/**
	 * Do complete.
	 * @param view the view
	 */
	public void doComplete(View view) {
		if (!Utility.haveInternet(this.getApplicationContext())) {
			Utility.showMessage(this.getApplicationContext(), R.string.no_network_service);
			return;
		}

		if (ValidationUtility.isEmpty(groupNameEt.getText().toString())) {
			Utility.showMessage(this.getApplicationContext(), R.string.group_name_empty);
			return;
		}
		
		// The name goes into the group before the task starts, so the group later returned through
		// the intent carries it.
		group.setName(groupNameEt.getText().toString());

		// The task gets the activity's own selection list, so it sees every toggle made on any
		// page.
		editGroupAsyncTask = new EditGroupAsyncTask(this.getApplicationContext(), progressDialog, messageHandler, mode, group, selectedContactIds);
		editGroupAsyncTask.execute();
	}

	/**
	 * Do delete group.
	 *
	 * @param view the view
	 */
	public void doDeleteGroup(View view) {
		if (!Utility.haveInternet(this.getApplicationContext())) {
			Utility.showMessage(this.getApplicationContext(), R.string.no_network_service);
			return;
		}

		// mode 3 deletes the group
		editGroupAsyncTask = new EditGroupAsyncTask(this.getApplicationContext(), progressDialog, messageHandler, Constant.FUNCTION_DELETE, group, selectedContactIds);
		editGroupAsyncTask.execute();
	}

	/**
	 * Pre page.
	 *
	 * @param view the view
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
	 * @param view the view
	 */
	public void nextPage(View view) {
		if (pagePabContact == null || page >= pagePabContact.getPageCount()) {
			return;
		}
		page++;
		resetList();
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 1 returns a result and closes the screen; any other value leaves the
			// screen open for another try.
			if (msg.what == 1) {
				// The group is put on this activity's own intent and returned with it;
				// PabGroupContactActivity reads the "group" extra from it.
				getIntent().putExtra("group", group);
				setResult(RESULT_OK, getIntent());
				finish();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (pagePabContact == null || pagePabContact.getContacts() == null) {
			return;
		}
		String contactId = pagePabContact.getContacts().get(position).getId();
		// A click toggles membership: a selected id is removed, any other id is added, so a
		// contact is never listed twice.
		if(selectedContactIds.contains(contactId)) {
			selectedContactIds.remove(contactId);
		} else {
			selectedContactIds.add(contactId);
		}
		// The adapter is given the updated selection so the row's check state is redrawn.
		contactCheckListAdapter.setSelectedContactIds(selectedContactIds);
		
		super.onListItemClick(l, v, position, id);
	}
	
}
