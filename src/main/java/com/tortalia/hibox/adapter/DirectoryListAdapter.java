/*
 * Supplies list rows for a list of DirectoryEntity items, inflating a new file_row layout for each
 * position and showing the entry's name. Entries whose type is 1 get the group icon and a visible
 * detail icon, and all other entries keep the layout's defaults. setDirectoryEntities swaps the
 * list and triggers a redraw.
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
import com.tortalia.model.DirectoryEntity;

import java.util.List;

public class DirectoryListAdapter extends BaseAdapter {
	
	private Context context;
	private List<DirectoryEntity> directoryEntities;
	
	public DirectoryListAdapter(Context context, List<DirectoryEntity> directoryEntities) {
		this.context = context;
		this.directoryEntities = directoryEntities;
	}

	/**
	 * The row id is just the position, so ids mean nothing once the list is swapped.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		// A null list counts as zero rows, so the view shows nothing instead of reading a missing
		// list.
		return directoryEntities == null ? 0 : directoryEntities.size();
	}

	public DirectoryEntity getItem(int position) {
		return directoryEntities.get(position);
	}
	
	/**
	 * notifyDataSetChanged makes the list view ask again for the count and every visible row.
	 */
	public void setDirectoryEntities(List<DirectoryEntity> directoryEntities){
		this.directoryEntities = directoryEntities;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no icon state from
		// an earlier row carries over.
		View itemView = LayoutInflater.from(context).inflate(R.layout.file_row, null);
		DirectoryEntity directoryEntity = directoryEntities.get(position);
		ImageView iconTile = (ImageView)itemView.findViewById(R.id.icon_title);
		ImageView iconDetail = (ImageView)itemView.findViewById(R.id.icon_detail);
		TextView name = (TextView)itemView.findViewById(R.id.name);
		name.setText(directoryEntity.getName());
		if(directoryEntity.getType() == 1){
			iconTile.setImageResource(R.drawable.icon_group);
			iconDetail.setVisibility(View.VISIBLE);
		}
		return itemView;
	}
}
