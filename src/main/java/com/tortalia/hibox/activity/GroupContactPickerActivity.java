package com.tortalia.hibox.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.AdapterType;
import com.tortalia.hibox.adapter.GroupListAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks recipients from the address book. Tab 0 lists the groups (a group gives the addresses of
 * all its members), tab 1 hosts ContactPickerActivity, whose pick arrives as the "contact.picker"
 * broadcast to this app. Either pick closes this screen with RESULT_OK, "type" (the class name of
 * Group or Contact) and "result" (ArrayList<MailDisplay>).
 */
public class GroupContactPickerActivity extends TabActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "GroupContactPickerActivity";

	private ContactPickerReceiver contactPickerReceiver;
	private PabGroupDao pabGroupDao;
	private List<Group> groups;
	private ListView groupListView;
	private GroupListAdapter groupListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_contact_picker);

		pabGroupDao = new PabGroupDao(getApplication());

		// ContactPickerActivity sends a Context broadcast to this app, so the receiver is registered
		// on the Context, not on LocalBroadcastManager. It is registered before the contact tab
		// starts.
		contactPickerReceiver = new ContactPickerReceiver();
		registerReceiver(contactPickerReceiver, new IntentFilter(Constant.INTENT_FILTER_CONTACT_PICKER));

		TabWidget tabWidget = getTabWidget();
		generateGroupTab();
		generateContactTab();
		// Index 0 is the group tab and index 1 the contact tab because of the order of the two
		// generate calls.
		tabWidget.getChildTabViewAt(0).setBackgroundResource(R.drawable.pab_left_group);
		tabWidget.getChildTabViewAt(1).setBackgroundResource(R.drawable.pab_right_contact);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetGroupList();
	}

	@Override
	protected void onDestroy() {
		if (contactPickerReceiver != null) {
			unregisterReceiver(contactPickerReceiver);
			contactPickerReceiver = null;
		}
		super.onDestroy();
	}

	private void generateGroupTab() {
		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.group));
		groupListView = (ListView) findViewById(R.id.group_list);
		groupListView.setEmptyView(findViewById(R.id.group_list_state));
		((TextView) findViewById(R.id.group_list_state)).setText(getString(R.string.no_data_what, getString(R.string.group)));
		groupListView.setOnItemClickListener(this);
		tabSpec.setContent(R.id.group_tab);
		tabSpec.setIndicator(getTabTitleLayout(R.string.group));
		tabHost.addTab(tabSpec);
	}

	private void generateContactTab() {
		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.contact));
		tabSpec.setContent(new Intent(this, ContactPickerActivity.class));
		tabSpec.setIndicator(getTabTitleLayout(R.string.contact));
		tabHost.addTab(tabSpec);
	}

	private LinearLayout getTabTitleLayout(int titleId) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout tabTitleLayout = (LinearLayout) layoutInflater.inflate(R.layout.tab_title_view, null);
		ImageView imageView = (ImageView) tabTitleLayout.findViewById(R.id.image);
		imageView.setVisibility(View.GONE);
		TextView titleTv = (TextView) tabTitleLayout.findViewById(R.id.title);
		titleTv.setText(titleId);
		return tabTitleLayout;
	}

	/**
	 * The groups held by PabManager; before it has any they are read from the database.
	 */
	private void resetGroupList() {
		groups = PabManager.getInstance().getGroups();
		if (groups == null || groups.size() <= 0) {
			groups = pabGroupDao.getGroups();
		}
		groupListAdapter = new GroupListAdapter(getApplicationContext(), groups, AdapterType.NO_DETAIL);
		groupListView.setAdapter(groupListAdapter);
	}

	public void goBack(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Group group = groupListAdapter.getItem(position);
		ArrayList<MailDisplay> emails = pabGroupDao.getGroupEmails(group.getId());
		// A group whose members have no address gives nothing to pick.
		if (emails == null || emails.size() <= 0) {
			Utility.showMessage(getApplicationContext(), R.string.no_email_data);
			return;
		}
		callBack(Group.class.getName(), emails);
	}

	private void callBack(String type, ArrayList<MailDisplay> result) {
		Intent data = new Intent();
		data.putExtra("type", type);
		data.putParcelableArrayListExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	class ContactPickerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			ArrayList<MailDisplay> result = intent.getParcelableArrayListExtra("result");
			callBack(intent.getStringExtra("type"), result);
		}
	}
}
