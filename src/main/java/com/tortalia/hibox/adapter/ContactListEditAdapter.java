/*
 * Shows a list of mail addresses as rows, each displaying the full text from
 * MailDisplay.getDisplayAllData. The adapter keeps the given list by reference; setAddresses
 * replaces it and redraws.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.parcelable.MailDisplay;

import java.util.ArrayList;

public class ContactListEditAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<MailDisplay> addresses;
	
	public ContactListEditAdapter(Context context, ArrayList<MailDisplay> addresses) {
		this.context = context;
		this.addresses = addresses;
	}
	
	public void setAddresses(ArrayList<MailDisplay> addresses) {
		this.addresses = addresses;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list counts as no rows, so the list can be shown before any addresses are set.
		return addresses == null ? 0 : addresses.size();
	}
	
	@Override
	public MailDisplay getItem(int position) {
		return addresses.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call; convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.activity_contact_list_edit, null);
		
		MailDisplay address = addresses.get(position);
		
		TextView addressV = (TextView)view.findViewById(R.id.address);
		addressV.setText(address.getDisplayAllData());
		
		return view;
	}
}
