/*
 * Shows address-book groups by name, with one freshly inflated group_list_item row each.
 * adapterType decides whether the detail arrow is hidden (NO_DETAIL) or shown (WITH_DETAIL). Any
 * other value leaves the layout's default.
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

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Group> groups;
	private AdapterType adapterType;
	
	public GroupListAdapter(Context context, List<Group> groups, AdapterType adapterType) {
		this.context = context;
		this.groups = groups;
		this.adapterType = adapterType;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		// A null list counts as zero rows.
		return groups == null ? 0 : groups.size();
	}

	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View itemView = LayoutInflater.from(context).inflate(R.layout.group_list_item, null);
		
		Group group = groups.get(position);
		
		TextView groupName = (TextView)itemView.findViewById(R.id.group_name);
		groupName.setText(group.getName());
		
		ImageView groupDetail = (ImageView)itemView.findViewById(R.id.group_detail);
		// The type is fixed at construction and no setter exists, so all rows use the same arrow
		// visibility.
		if(adapterType.equals(AdapterType.NO_DETAIL)){
			groupDetail.setVisibility(View.GONE);
		}else if(adapterType.equals(AdapterType.WITH_DETAIL)){
			groupDetail.setVisibility(View.VISIBLE);
		}
		
		return itemView;
	}
}
