/*
 * Shows address-book groups as a check list, marking each group whose id is in selectedGroupIds.
 * Row backgrounds depend on position so the rows form one block: a single row, or top, middle and
 * bottom rows. setSelectedGroupIds replaces the selection and redraws.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.model.pab.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupCheckListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Group> groups;
	/**
	 * Matched against Group.getId with List.contains, so ids are compared with equals.
	 */
	private List<String> selectedGroupIds;

	public GroupCheckListAdapter(Context context, List<Group> groups, List<String> selectedGroupIds) {
		this.context = context;
		this.groups = groups;
		// A null list becomes an empty one so getView can call contains without a null check.
		this.selectedGroupIds = selectedGroupIds == null ? new ArrayList<String>() : selectedGroupIds;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View itemView = LayoutInflater.from(context).inflate(R.layout.check_list_item, null);
		
		// A single row gets the all-round background. With 3 rows, position 0 is top, 1 is middle
		// and 2 is bottom.
		if(getCount() == 1){
			itemView.setBackgroundResource(R.drawable.list_all);
		} else if(position == 0){
			itemView.setBackgroundResource(R.drawable.list_top);
		} else if(position == getCount() - 1){
			itemView.setBackgroundResource(R.drawable.list_bottom);
		} else {
			itemView.setBackgroundResource(R.drawable.list_middle);
		}
		
		Group group = groups.get(position);
		
		ImageView icon = (ImageView)itemView.findViewById(R.id.check_icon);
		if(selectedGroupIds.contains(group.getId())){
			icon.setImageResource(R.drawable.icon_checked_blue);
		} else {
			icon.setImageResource(R.drawable.icon_unchecked);
		}
		
		TextView name = (TextView)itemView.findViewById(R.id.display_name);
		name.setText(group.getName());
		
		return itemView;
	}
	
	public void setSelectedGroupIds(List<String> selectedGroupIds){
		// The caller's list is stored as given, so later changes to it show on the next redraw.
		this.selectedGroupIds = selectedGroupIds;
		notifyDataSetChanged();
	}
}
