/*
 * Lets the user tick groups from the list held by PabManager and returns the ticked group ids. The
 * caller passes the starting ids as a string array extra "selectedGroupIds", which onCreate copies
 * into a mutable list. Each list click toggles an id in that list and pushes it to the adapter.
 * doComplete hands the list back under the same key with RESULT_OK, while goBack returns
 * RESULT_CANCELED with no data.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.GroupCheckListAdapter;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PabGroupPickerActivity extends ListActivity {
	private List<Group> groups;
	private List<String> selectedGroupIds;
	private GroupCheckListAdapter groupCheckListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pab_group_picker);
		
		if(getIntent().getStringArrayExtra("selectedGroupIds") != null){
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that clicks
			// can add to and remove from.
			selectedGroupIds = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra("selectedGroupIds")));
		}
		
		if(selectedGroupIds == null){
			selectedGroupIds = new ArrayList<String>();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		resetList();
	}
	
	private void resetList() {
		// Rebuilt on every resume so the list shows PabManager's current groups; ticks survive
		// because selectedGroupIds lives on the activity, not the adapter.
		groups = PabManager.getInstance().getGroups();
		
		groupCheckListAdapter = new GroupCheckListAdapter(getApplicationContext(), groups, selectedGroupIds);
		setListAdapter(groupCheckListAdapter);
	}
	
	public void goBack(View view) {
        setResult(RESULT_CANCELED);
		finish();
	}
	
	public void doComplete(View view) {
		getIntent().putExtra("selectedGroupIds", selectedGroupIds == null ? new String[0] : selectedGroupIds.toArray(new String[0]));
        setResult(RESULT_OK, getIntent());
        finish();
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		String selectedGroupId = groups.get(position).getId();
		if(selectedGroupIds.contains(selectedGroupId)){
			selectedGroupIds.remove(selectedGroupId);
		}else{
			selectedGroupIds.add(selectedGroupId);
		}
		
		groupCheckListAdapter.setSelectedGroupIds(selectedGroupIds);
		
		super.onListItemClick(list, view, position, id);
	}
}
