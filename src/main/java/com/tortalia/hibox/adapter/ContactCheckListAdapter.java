/*
 * Shows contacts as rows with a checked or unchecked icon, depending on whether each contact's id
 * is in the selected id list. The adapter keeps references to both lists, and
 * setSelectedContactIds swaps the selection and redraws.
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
import com.tortalia.model.pab.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactCheckListAdapter extends BaseAdapter {

	private Context context;
	private List<Contact> contacts;
	private List<String> selectedContactIds;
	
	public ContactCheckListAdapter(Context context, List<Contact> contacts, List<String> selectedContactIds) {
		
		this.context = context;
		this.contacts = contacts;
		this.selectedContactIds = selectedContactIds;
		// A null selection becomes an empty list, so getView's contains check needs no null test.
		if(this.selectedContactIds == null)	{
			this.selectedContactIds = new ArrayList<String>();
		}
	}

	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}
	
	@Override
	public Contact getItem(int position) {
		return contacts.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View viewContainer = LayoutInflater.from(context).inflate(R.layout.check_list_item, null);

		// The row shape follows its position: a lone row is fully rounded, otherwise the first,
		// last and middle rows get the top, bottom and middle shapes.
		if (getCount() == 1) {
			viewContainer.setBackgroundResource(R.drawable.list_all);
		} else if (position == 0) {
			viewContainer.setBackgroundResource(R.drawable.list_top);
		} else if (position == getCount() - 1) {
			viewContainer.setBackgroundResource(R.drawable.list_bottom);
		} else {
			viewContainer.setBackgroundResource(R.drawable.list_middle);
		}

		Contact contact = contacts.get(position);

		ImageView checkIconIv = (ImageView) viewContainer.findViewById(R.id.check_icon);
		
		// Ids are matched with List.contains, so each check scans the whole selection.
		if(selectedContactIds.contains(contact.getId()))
			checkIconIv.setImageResource(R.drawable.icon_checked_blue);
		else
			checkIconIv.setImageResource(R.drawable.icon_unchecked);

		TextView nameV = (TextView)viewContainer.findViewById(R.id.display_name);
		nameV.setText(contact.getDisplayName());
		return viewContainer;
	}

	public void setSelectedContactIds(List<String> selectedContactIds)	{
		// The list is held by reference, and getView calls contains on it, so it needs a non-null
		// list.
		this.selectedContactIds = selectedContactIds;
		notifyDataSetChanged();
	}
}
